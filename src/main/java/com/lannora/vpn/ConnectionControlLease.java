/*
 * Models an expiring, owner-tagged lease on connection control and decides who may take it, who
 * may release it and when autonomous recovery may act. Instances are immutable: the constructor
 * reduces the owner to one of four constants and clamps generation and expiry to zero or more.
 * Every decision first treats a null lease, an expired lease or one owned by NONE as free. Only
 * then does it compare owner, attempt and search identities. The checks take the caller's clock
 * value, so that value must come from the same clock that produced expiresAt.
 */
package com.lannora.vpn;

public final class ConnectionControlLease {
    public static final long DEFAULT_TTL_MS = 45_000L;
    public static final long MAX_TTL_MS = 120_000L;
    public static final String OWNER_JS_AUTO = "JS_AUTO";
    public static final String OWNER_JS_MANUAL = "JS_MANUAL";
    public static final String OWNER_NATIVE_RECOVERY = "NATIVE_RECOVERY";
    public static final String OWNER_NONE = "NONE";

    /**
     * Sentinel lease that is never held, because its owner is NONE; it stands in for a missing or
     * expired lease.
     */
    public static final ConnectionControlLease NONE = new ConnectionControlLease(
        OWNER_NONE,
        "",
        "",
        0L,
        0L
    );

    public final String owner;
    public final String searchId;
    public final String attemptId;
    public final long generation;
    public final long expiresAt;

    /**
     * Null or blank ids become empty strings, which the checks below read as having no identity.
     */
    public ConnectionControlLease(String owner, String searchId, String attemptId, long generation, long expiresAt) {
        this.owner = normalizeOwner(owner);
        this.searchId = searchId == null ? "" : searchId.trim();
        this.attemptId = attemptId == null ? "" : attemptId.trim();
        this.generation = Math.max(0L, generation);
        this.expiresAt = Math.max(0L, expiresAt);
    }

    /**
     * Rules apply in order, and the first match grants the lease. Example: JS_AUTO holds attempt
     * a1 in search s1; a JS_AUTO request for attempt a2 in search s1 is granted through the
     * same-search rule, while a NATIVE_RECOVERY request is refused by every rule.
     */
    public static boolean canAcquire(
        ConnectionControlLease current,
        String owner,
        String searchId,
        String attemptId,
        long now
    ) {
        if (current == null || !current.isHeld(now)) return true;
        String nextOwner = normalizeOwner(owner);
        String nextAttempt = attemptId == null ? "" : attemptId.trim();
        String nextSearch = searchId == null ? "" : searchId.trim();
        if (current.attemptId.isEmpty() && isJsOwner(current.owner) && isJsOwner(nextOwner)) {
            // A JavaScript lease without an attempt identity may be taken over by JavaScript.
            return true;
        }
        if (current.owner.equals(nextOwner)) {
            // An empty attempt on either side acts as a wildcard for the same owner.
            if (current.attemptId.isEmpty() || nextAttempt.isEmpty()) return true;
            if (current.attemptId.equals(nextAttempt)) return true;
            // A new attempt within the same search counts as a continuation. An empty stored
            // search never matches.
            if (!current.searchId.isEmpty() && current.searchId.equals(nextSearch)) return true;
        }
        // A manual JavaScript request overrides any held lease, whoever owns it.
        if (OWNER_JS_MANUAL.equals(nextOwner)) return true;
        // JavaScript may also preempt native recovery. Every other cross-owner request is refused.
        return OWNER_NATIVE_RECOVERY.equals(current.owner) && isJsOwner(nextOwner);
    }

    public static boolean isJsOwner(String owner) {
        String normalized = normalizeOwner(owner);
        return OWNER_JS_MANUAL.equals(normalized) || OWNER_JS_AUTO.equals(normalized);
    }

    public static boolean isSessionKeepingReason(String reason) {
        String normalized = reason == null ? "" : reason.trim();
        return "watchdog".equals(normalized) || "tun-stall".equals(normalized);
    }

    /**
     * Releasing a free lease is always allowed. Otherwise the owner must match exactly, while
     * attempt and generation are wildcards when either side is empty or not positive. Example:
     * with JS_AUTO/a1/g3 held, JS_AUTO with a1 and generation 0 may release, but generation 4 may
     * not.
     */
    public static boolean mayRelease(
        ConnectionControlLease current,
        String owner,
        String attemptId,
        long generation,
        long now
    ) {
        if (current == null || !current.isHeld(now)) return true;
        String nextAttempt = attemptId == null ? "" : attemptId.trim();
        boolean ownerMatches = current.owner.equals(normalizeOwner(owner));
        boolean attemptMatches = current.attemptId.isEmpty() ||
            nextAttempt.isEmpty() || current.attemptId.equals(nextAttempt);
        boolean generationMatches = generation <= 0L ||
            current.generation <= 0L || current.generation == generation;
        return ownerMatches && attemptMatches && generationMatches;
    }

    /**
     * Any held lease blocks recovery, whatever triggered it.
     */
    public static boolean mayRunAutonomousRecovery(ConnectionControlLease current, long now) {
        return current == null || !current.isHeld(now);
    }

    public static boolean mayRunAutonomousRecovery(
        ConnectionControlLease current,
        long now,
        String signalReason
    ) {
        if (current == null || !current.isHeld(now)) return true;
        // An attempt-bound lease blocks every autonomous reaction.
        if (!current.attemptId.isEmpty()) return false;
        // Without an attempt only session-keeping signals may proceed.
        return isSessionKeepingReason(signalReason);
    }

    /**
     * Case and surrounding spaces are ignored, so " js_auto " becomes JS_AUTO. Any unrecognised
     * name becomes NONE, which yields a lease that is never held.
     */
    public static String normalizeOwner(String owner) {
        if (owner == null) return OWNER_NONE;
        String normalized = owner.trim().toUpperCase();
        if (OWNER_JS_MANUAL.equals(normalized)) return OWNER_JS_MANUAL;
        if (OWNER_JS_AUTO.equals(normalized)) return OWNER_JS_AUTO;
        if (OWNER_NATIVE_RECOVERY.equals(normalized)) return OWNER_NATIVE_RECOVERY;
        return OWNER_NONE;
    }

    public static long normalizeTtl(long ttlMs) {
        // Zero or a negative value means the 45 s default, and larger values are capped at 120 s,
        // so 300000 becomes 120000.
        return ttlMs <= 0L ? DEFAULT_TTL_MS : Math.min(MAX_TTL_MS, ttlMs);
    }

    public boolean isHeld(long now) {
        return !OWNER_NONE.equals(owner) && expiresAt > now;
    }

    @Override
    public String toString() {
        // The search id is left out, and an empty attempt prints as a dash, e.g. JS_AUTO/-/g0.
        return owner + "/" + (attemptId.isEmpty() ? "-" : attemptId) + "/g" + generation;
    }
}
