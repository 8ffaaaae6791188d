/*
 * Persists the single current lease in app-private SharedPreferences and lets
 * ConnectionControlLease decide every acquire and release. acquire and release are synchronized on
 * the class, so within one process their read, check and write happen as one step. A failed read
 * yields NONE, which every check treats as free. A failed write or clear is ignored and leaves
 * whatever was stored before.
 */
package com.lannora.vpn;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectionControlLeaseStore {
    private static final String PREFS_NAME = "nexus_vpn_control_lease";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_SEARCH_ID = "searchId";
    private static final String KEY_ATTEMPT_ID = "attemptId";
    private static final String KEY_GENERATION = "generation";
    private static final String KEY_EXPIRES_AT = "expiresAt";

    /**
     * On refusal, lease and blockedBy both carry the stored lease that blocked the request. On
     * success, blockedBy is null.
     */
    public static final class AcquireResult {
        public final boolean granted;
        public final ConnectionControlLease lease;
        public final ConnectionControlLease blockedBy;

        AcquireResult(boolean granted, ConnectionControlLease lease, ConnectionControlLease blockedBy) {
            this.granted = granted;
            this.lease = lease;
            this.blockedBy = blockedBy;
        }
    }

    private ConnectionControlLeaseStore() {}

    /**
     * Runs without the class lock. An expired record is reported as NONE but stays in storage
     * until it is overwritten or cleared.
     */
    public static ConnectionControlLease current(Context context, long now) {
        ConnectionControlLease stored = read(context);
        return stored.isHeld(now) ? stored : ConnectionControlLease.NONE;
    }

    public static synchronized AcquireResult acquire(
        Context context,
        String owner,
        String searchId,
        String attemptId,
        long generation,
        long ttlMs,
        long now
    ) {
        ConnectionControlLease current = read(context);
        if (!ConnectionControlLease.canAcquire(current, owner, searchId, attemptId, now)) {
            // A refused request leaves storage untouched.
            return new AcquireResult(false, current, current);
        }
        // Expiry counts from the caller's now, so ttlMs 0 with now 1000 gives 46000. The
        // generation is stored, clamped at zero, but acquisition never compares it.
        ConnectionControlLease next = new ConnectionControlLease(
            owner,
            searchId,
            attemptId,
            generation,
            now + ConnectionControlLease.normalizeTtl(ttlMs)
        );
        write(context, next);
        return new AcquireResult(true, next, null);
    }

    public static synchronized boolean release(Context context, String owner, String attemptId, long now) {
        // Generation 0 is a wildcard in mayRelease, so only the owner and attempt are checked.
        return release(context, owner, attemptId, 0L, now);
    }

    public static synchronized boolean release(
        Context context,
        String owner,
        String attemptId,
        long generation,
        long now
    ) {
        ConnectionControlLease current = read(context);
        // An expired or missing lease passes this check, so any caller clears it and gets true.
        if (!ConnectionControlLease.mayRelease(current, owner, attemptId, generation, now)) return false;
        clear(context);
        return true;
    }

    public static synchronized void clear(Context context) {
        if (context == null) return;
        try {
            // Removes every key in this preferences file. apply updates the in-memory copy at once
            // and writes to disk in the background.
            prefs(context).edit().clear().apply();
        } catch (Exception ignored) {}
    }

    public static ConnectionControlLease read(Context context) {
        if (context == null) return ConnectionControlLease.NONE;
        try {
            SharedPreferences prefs = prefs(context);
            // Missing keys fall back to NONE, empty ids and zeros, which together form a lease
            // that is not held.
            return new ConnectionControlLease(
                prefs.getString(KEY_OWNER, ConnectionControlLease.OWNER_NONE),
                prefs.getString(KEY_SEARCH_ID, ""),
                prefs.getString(KEY_ATTEMPT_ID, ""),
                prefs.getLong(KEY_GENERATION, 0L),
                prefs.getLong(KEY_EXPIRES_AT, 0L)
            );
        } catch (Exception ignored) {
            return ConnectionControlLease.NONE;
        }
    }

    private static void write(Context context, ConnectionControlLease lease) {
        if (context == null) return;
        try {
            prefs(context).edit()
                .putString(KEY_OWNER, lease.owner)
                .putString(KEY_SEARCH_ID, lease.searchId)
                .putString(KEY_ATTEMPT_ID, lease.attemptId)
                .putLong(KEY_GENERATION, lease.generation)
                .putLong(KEY_EXPIRES_AT, lease.expiresAt)
                .apply();
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every component reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
