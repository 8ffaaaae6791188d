package com.lannora.vpn;

import java.util.Locale;

/** Redacts user material from logs, diagnostics and core diagnostic snippets. */
public final class TransportSecretRedactor {
    /**
     * Matched case-insensitively as a "key=" substring anywhere in the text, so the key need not
     * start a query parameter.
     */
    private static final String[] SENSITIVE_QUERY_KEYS = {
            "pbk",
            "sid",
            "password",
            "obfs-password",
            "auth",
            "pinsha256",
            "path",
            "servicename",
            "pqv",
    };

    /** Redact user information components, including authorities in URL detail. */
    public static String redactUserInfo(String text) {
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (true) {
            // Each pass handles one "://" occurrence and resumes after that authority.
            final int scheme = text.indexOf("://", index);
            if (scheme < 0) break;
            final int authorityStart = scheme + 3;
            int delimiter = authorityStart;
            // The authority ends at a path, query or fragment mark, a space, a quote or a comma.
            while (delimiter < text.length()) {
                final char value = text.charAt(delimiter);
                if (value == '/' || value == '?' || value == '#'
                        || value == ' ' || value == '"' || value == '\'' || value == ',') {
                    break;
                }
                delimiter++;
            }
            final int at = text.lastIndexOf('@', delimiter - 1);
            if (at >= authorityStart) {
                out.append(text, index, authorityStart).append("***@");
                index = at + 1;
            } else {
                // An authority without '@' is copied unchanged.
                out.append(text, index, delimiter);
                index = delimiter;
            }
        }
        // Index 0 means no "://" was found, so the input is returned as is.
        return index == 0 ? text : out.append(text.substring(index)).toString();
    }

    /** Redact endpoint and secret material from one URI without changing its protocol. */
    public static String redactUri(String text) {
        if (text == null) return "";
        final String trimmed = text.trim();
        if (trimmed.isEmpty()) return "";
        try {
            final int scheme = trimmed.indexOf("://");
            // Text without a scheme is labelled "vpn".
            final String protocol = scheme > 0 ? trimmed.substring(0, scheme) : "vpn";
            String rest = scheme > 0 ? trimmed.substring(scheme + 3) : trimmed;
            int boundary = rest.length();
            for (int index = 0; index < rest.length(); index++) {
                final char value = rest.charAt(index);
                if (value == '?' || value == '#' || value == '/') {
                    boundary = index;
                    break;
                }
            }
            final int at = rest.lastIndexOf('@', boundary - 1);
            if (at < 0 && rest.indexOf('@') >= 0) return protocol + "://***";
            if (at >= 0) rest = rest.substring(at + 1);
            int hostEnd = rest.length();
            for (int index = 0; index < rest.length(); index++) {
                final char value = rest.charAt(index);
                if (value == '?' || value == '#' || value == '/') {
                    hostEnd = index;
                    break;
                }
            }
            return protocol + "://***@" + rest.substring(0, hostEnd);
        } catch (Exception exception) {
            return "[redacted]";
        }
    }

    /** Redact known secret query values, including obfuscation passwords. */
    public static String redactSensitiveParams(String text) {
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        // Each key runs its own pass over the output of the previous one.
        for (String key : SENSITIVE_QUERY_KEYS) text = maskParam(text, key);
        return text;
    }

    private static String maskParam(String text, String key) {
        // The search runs on a Locale.ROOT lowercase copy, and its indexes are used to cut the
        // original text.
        final String lower = text.toLowerCase(Locale.ROOT);
        final String needle = key + "=";
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (true) {
            final int found = lower.indexOf(needle, index);
            if (found < 0) break;
            int value = found + needle.length();
            // The value ends at '&', '#', a space or a quote; "pbk=AbC&sid=12" becomes
            // "pbk=***&sid=***", and an empty value still gains "***".
            while (value < text.length()) {
                final char current = text.charAt(value);
                if (current == '&' || current == '#' || current == ' '
                        || current == '"' || current == '\'') break;
                value++;
            }
            out.append(text, index, found + needle.length()).append("***");
            index = value;
        }
        return index == 0 ? text : out.append(text.substring(index)).toString();
    }

    private TransportSecretRedactor() {
    }
}
