/*
 * Turns lists and strings into short, stable hex fingerprints so underlay values can be compared
 * without keeping them; hashValues normalizes a list and then, like direct callers, ends in
 * shortHash.
 */
package com.lannora.vpn;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Hashing helpers for underlay values.
final class UnderlayDigest {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UnderlayDigest() {
    }

    // Trimmed, sorted, newline-joined values hashed with shortHash. Returns empty
    // when no non-blank value is given.
    static String hashValues(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        List<String> cleaned = new ArrayList<String>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                cleaned.add(trimmed);
            }
        }
        if (cleaned.isEmpty()) {
            return "";
        }
        // Sorting makes the result independent of input order: [" b", "a", null, ""] and ["a",
        // "b"] both hash "a\nb\n".
        Collections.sort(cleaned);
        StringBuilder joined = new StringBuilder();
        for (String value : cleaned) {
            joined.append(value).append('\n');
        }
        return shortHash(joined.toString());
    }

    // First 8 bytes of SHA-256 as hex; falls back to a 31-based hash prefixed with 'f'.
    static String shortHash(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
            // Eight bytes give 16 lowercase hex digits; the masks keep a sign-extended byte from
            // indexing outside HEX.
            StringBuilder out = new StringBuilder(16);
            for (int index = 0; index < 8 && index < digest.length; index++) {
                out.append(HEX[(digest[index] >> 4) & 0x0f]).append(HEX[digest[index] & 0x0f]);
            }
            return out.toString();
        } catch (Exception ignored) {
            // Integer overflow just wraps, and toHexString prints a negative sum as eight hex
            // digits, so the result stays printable.
            int fallback = 0;
            for (int index = 0; index < text.length(); index++) {
                fallback = fallback * 31 + text.charAt(index);
            }
            return "f" + Integer.toHexString(fallback);
        }
    }
}
