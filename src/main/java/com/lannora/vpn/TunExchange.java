package com.lannora.vpn;

import java.util.Locale;

/**
 * Reduces the tun round-trip probe to its decision logic, with no Android types.
 */
final class TunExchange {

    /** A DNS reply to the uncached probe arrived. */
    static final String ANSWERED = "DNS_UNCACHED_ANSWERED";
    /** Nothing answered the uncached probe. */
    static final String UNANSWERED = "DNS_UNCACHED_UNANSWERED";
    static final String UNSUPPORTED = "UNSUPPORTED";
    static final String NOT_RUN = "NOT_RUN";

    /** Lowest SDK level for the uncached exchange. */
    static final int MIN_SDK_UNCACHED = 29;

    /** Upper bound for the probe wait. */
    static final long MAX_WAIT_MS = 1500;

    /** @return whether {@code status} is one of the exchange statuses above. */
    static boolean isKnown(String status) {
        // A null status is never known.
        return ANSWERED.equals(status) || UNANSWERED.equals(status) || UNSUPPORTED.equals(status)
                || NOT_RUN.equals(status);
    }

    /**
     * The name for one probe, lowercase so the question compares verbatim.
     */
    static String uniqueName(long nonce) {
        // Example: nonce 255 gives "nt-ff.example.com". A negative nonce gives its 16-digit
        // two's-complement form, for example -1 gives "nt-ffffffffffffffff.example.com".
        return "nt-" + Long.toHexString(nonce).toLowerCase(Locale.ROOT)
                + ".example.com";
    }

    /** A third of the given time, capped at {@link #MAX_WAIT_MS} and never negative. */
    static long waitMs(long remainingMs) {
        // Examples: 3000 gives 1000, 9000 is capped at 1500, and any negative value gives 0.
        return Math.max(0L, Math.min(MAX_WAIT_MS, remainingMs / 3));
    }

    /**
     * True when the exchange was answered but at least one traffic direction
     * recorded no bytes, so the reply alone is the confirmation.
     */
    static boolean confirmedByExchangeOnly(boolean answered, long rxBytes, long txBytes) {
        // Also true when both directions are zero.
        return answered && (rxBytes <= 0 || txBytes <= 0);
    }

    /**
     * Checks run in order. Without an answer, or with the cache bypassed, the result is false even
     * if traffic flowed. A mismatched interface also vetoes traffic in both directions.
     */
    static boolean pipelineConfirmed(boolean answered, boolean cacheBypassed,
                                     long rxBytes, long txBytes,
                                     String uncachedStatus, String interfaceMatchStatus) {
        if (!answered || cacheBypassed) return false;
        // The interface the tunnel actually has is not the one it was handed.
        if (TunIdentity.MATCH_MISMATCHED.equals(interfaceMatchStatus)) return false;
        // Traffic crossed the tunnel in both directions.
        if (rxBytes > 0 && txBytes > 0) return true;
        // Otherwise an answered uncached probe on the matched interface confirms it.
        return TunExchange.ANSWERED.equals(uncachedStatus)
                && TunIdentity.MATCH_MATCHED.equals(interfaceMatchStatus);
    }

    private TunExchange() {}
}
