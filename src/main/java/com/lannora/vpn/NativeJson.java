/*
 * Holds a flat, insertion-ordered map of string, long, int and boolean values and converts it to
 * and from single-level JSON object text. parse scans key/value pairs left to right, using
 * nextUnescapedQuote to find where each quoted string ends and unescape to decode it. The put
 * overloads fill the same map, the opt getters read it back with type coercion and a fallback, and
 * toString writes it out through quote and escape.
 */
package com.lannora.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

final class NativeJson {
    /**
     * Insertion order is kept, so toString emits keys in the order they were first put; putting an
     * existing key again replaces its value but keeps its position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
     * not doubled a second time; other control characters pass through unchanged.
     */
    private static String escape(String v) {
        return v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Returns the index of the first quote at or after start that is not escaped, or -1. A
     * backslash skips the character after it, so in the text a\"b" the quote at index 2 is passed
     * over and 4 is returned.
     */
    private static int nextUnescapedQuote(String s, int start) {
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
                continue;
            }
            if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null input, or trimmed text not wrapped in braces, gives an empty object. Parsing stops at
     * the first missing key quote, missing colon or unterminated string and keeps the pairs read
     * so far; for example {"a":1,"b"} yields only a=1.
     */
    static NativeJson parse(String json) {
        NativeJson out = new NativeJson();
        String body = (json == null ? "" : json).trim();
        if (body.length() < 2 || body.charAt(0) != '{' || body.charAt(body.length() - 1) != '}') {
            return out;
        }
        body = body.substring(1, body.length() - 1).trim();
        int index = 0;
        while (index < body.length()) {
            // Skips separators and whitespace, so leading or repeated commas are tolerated.
            while (index < body.length() && (body.charAt(index) == ',' || Character.isWhitespace(body.charAt(index)))) {
                index++;
            }
            if (index >= body.length() || body.charAt(index) != '"') {
                break;
            }
            int keyEnd = nextUnescapedQuote(body, index + 1);
            if (keyEnd < 0) {
                break;
            }
            String key = unescape(body.substring(index + 1, keyEnd));
            index = keyEnd + 1;
            while (index < body.length() && Character.isWhitespace(body.charAt(index))) {
                index++;
            }
            if (index >= body.length() || body.charAt(index) != ':') {
                break;
            }
            index++;
            while (index < body.length() && Character.isWhitespace(body.charAt(index))) {
                index++;
            }
            if (index >= body.length()) {
                break;
            }
            char first = body.charAt(index);
            if (first == '"') {
                int valueEnd = nextUnescapedQuote(body, index + 1);
                if (valueEnd < 0) {
                    break;
                }
                out.put(key, unescape(body.substring(index + 1, valueEnd)));
                index = valueEnd + 1;
            } else {
                // An unquoted value runs up to the next comma or the end of the body and is then
                // trimmed.
                int valueEnd = index;
                while (valueEnd < body.length() && body.charAt(valueEnd) != ',') {
                    valueEnd++;
                }
                String raw = body.substring(index, valueEnd).trim();
                // Only lowercase true and false become booleans; other words such as null fail the
                // number parses below and are stored as raw text.
                if ("true".equals(raw) || "false".equals(raw)) {
                    out.put(key, Boolean.parseBoolean(raw));
                } else if (raw.indexOf('.') >= 0) {
                    try {
                        out.put(key, (long) Double.parseDouble(raw));
                    } catch (NumberFormatException ignored) {
                        out.put(key, raw);
                    }
                } else {
                    try {
                        out.put(key, Long.parseLong(raw));
                    } catch (NumberFormatException ignored) {
                        out.put(key, raw);
                    }
                }
                // Leaves index on the comma, which the separator skip at the top of the loop
                // consumes.
                index = valueEnd;
            }
        }
        return out;
    }

    private static String quote(String v) {
        return '"' + escape(v == null ? "" : v) + '"';
    }

    /**
     * Only backslash-n and backslash-r become control characters; any other escaped character is
     * kept literally, so backslash-quote gives a quote and backslash-t gives a plain t. A lone
     * trailing backslash is kept as is.
     */
    private static String unescape(String v) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\' || i + 1 >= v.length()) {
                out.append(c);
                continue;
            }
            char n = v.charAt(++i);
            if (n == 'n') {
                out.append('\n');
            } else if (n == 'r') {
                out.append('\r');
            } else {
                out.append(n);
            }
        }
        return out.toString();
    }

    /**
     * Stored booleans are returned directly; a string gives true only for true in any letter case
     * after trimming, and false otherwise rather than the fallback. Numbers and missing keys give
     * the fallback.
     */
    boolean optBoolean(String key, boolean fallback) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return fallback;
    }

    /**
     * Narrows the long with a plain cast, so values outside the int range wrap, for example
     * 4294967297 becomes 1.
     */
    int optInt(String key, int fallback) {
        return (int) optLong(key, fallback);
    }

    /**
     * Numbers convert directly; strings are trimmed and parsed as whole numbers, so a string such
     * as 2.5 gives the fallback.
     */
    long optLong(String key, long fallback) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A present value of any type is rendered with String.valueOf, so a stored boolean comes back
     * as the text true or false; a missing key gives the fallback, or an empty string when the
     * fallback is null too.
     */
    String optString(String key, String fallback) {
        Object value = values.get(key);
        return value == null ? (fallback == null ? "" : fallback) : String.valueOf(value);
    }

    /**
     * Null is stored as an empty string, so toString writes "" for it.
     */
    NativeJson put(String key, String value) {
        values.put(key, value == null ? "" : value);
        return this;
    }

    /**
     * Strings are quoted and escaped, booleans and numbers written bare, with no spaces; for
     * example put("a",1).put("b","x") gives {"a":1,"b":"x"}.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append(quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            if (value instanceof String) {
                out.append(quote((String) value));
            } else if (value instanceof Boolean) {
                out.append(((Boolean) value) ? "true" : "false");
            } else {
                out.append(String.valueOf(value));
            }
        }
        out.append('}');
        return out.toString();
    }

    /**
     * Numbers stored by the long and int overloads are written bare by toString and read back by
     * optLong through Number.
     */
    NativeJson put(String key, long value) {
        values.put(key, value);
        return this;
    }

    NativeJson put(String key, int value) {
        values.put(key, value);
        return this;
    }

    NativeJson put(String key, boolean value) {
        values.put(key, value);
        return this;
    }
}
