package com.lannora.vpn;

// Reads numbers that plugin calls carry in their options.
final class NativeCallNumbers {
    private NativeCallNumbers() {
    }

    // Epoch milliseconds from a raw option value: whole-number types as they are, other finite
    // numbers truncated toward zero. NaN, infinities, non-numbers and null give 0.
    static long coerceEpochMillis(Object value) {
        if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? (long) number : 0L;
        }
        return 0L;
    }
}
