package com.lannora.vpn;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Process-bound store of the one outstanding Android VPN-consent record.
 *
 * <p>The record names the request it belongs to and the start attempt that
 * dispatched it, so only a result matching that record is accepted.
 */
final class VpnPermissionPending {

    /** Bounded memory of resolved request ids. */
    static final int RESOLVED_MEMORY = 16;

    /** Unique to this Android process; an inherited record carries a different epoch. */
    static final String PROCESS_EPOCH = UUID.randomUUID().toString();

    enum State { NONE, PENDING, EXPIRED, OWNER_UNVERIFIED }

    enum Outcome { CURRENT, EXPIRED, STALE, ALREADY_RESOLVED, OWNER_UNVERIFIED }

    /** Persistent copy of the pending record, read once per instance. */
    interface Mirror {
        Record read();
        void write(Record record);
        void clear();
    }

    /**
     * The identifiers telling one consent dispatch from a later one: a second
     * dispatch must not be able to adopt or clear an older pending.
     */
    static final class Record {
        final String requestId;
        final String attemptId;
        final long generation;
        final String processEpoch;
        final long issuedElapsed;
        final long validMs;
        final long expiresAtWall;

        Record(String requestId, String attemptId, long generation, String processEpoch,
               long issuedElapsed, long validMs, long expiresAtWall) {
            // Nulls become "" so the equals() calls in sameRecord and sameRequest need no null
            // checks.
            this.requestId = requestId == null ? "" : requestId;
            this.attemptId = attemptId == null ? "" : attemptId;
            this.generation = generation;
            this.processEpoch = processEpoch == null ? "" : processEpoch;
            this.issuedElapsed = issuedElapsed;
            this.validMs = validMs;
            this.expiresAtWall = expiresAtWall;
        }

        /**
         * issuedElapsed and the epoch also count, so a new begin() with the same ids is a
         * different record for clearIfStill.
         */
        boolean sameRecord(Record other) {
            return other != null
                    && sameRequest(other.requestId, other.attemptId, other.generation)
                    && processEpoch.equals(other.processEpoch)
                    && issuedElapsed == other.issuedElapsed;
        }

        boolean sameRequest(String otherRequestId, String otherAttemptId, long otherGeneration) {
            // An empty request id or a generation of 0 or less never matches, not even against
            // itself.
            return !requestId.isEmpty()
                    && requestId.equals(otherRequestId)
                    && attemptId.equals(otherAttemptId == null ? "" : otherAttemptId)
                    && generation > 0
                    && generation == otherGeneration;
        }
    }

    /**
     * The fields current and inherited are never both set. readMirrorOnce fills only one of them,
     * and begin() clears inherited.
     */
    private final String processEpoch;
    private final Mirror mirror;
    private Record current;
    private Record inherited;
    private boolean mirrorRead;
    private final ArrayDeque<String> resolved = new ArrayDeque<>();

    /** Mirror faults are swallowed; the in-memory record stays authoritative. */
    private void clearMirror() {
        Mirror mirror = this.mirror;
        if (mirror == null) {
            return;
        }
        try {
            mirror.clear();
        } catch (RuntimeException ignored) {
        }
    }

    VpnPermissionPending(String processEpoch, Mirror mirror) {
        // With an empty epoch, no mirrored record can count as this process's; every record found
        // is treated as inherited.
        this.processEpoch = processEpoch == null ? "" : processEpoch;
        this.mirror = mirror;
    }

    /** Loads the mirrored record once; one from another process epoch is kept as inherited. */
    private void readMirrorOnce() {
        if (mirrorRead) {
            return;
        }
        // The flag is set before reading, so a read that throws is not retried.
        mirrorRead = true;
        Record persisted = null;
        try {
            Mirror mirror = this.mirror;
            if (mirror != null) {
                persisted = mirror.read();
            }
        } catch (RuntimeException ignored) {
            // A mirror read fault leaves nothing inherited rather than a crash.
        }
        if (persisted == null || persisted.requestId.isEmpty()) {
            return;
        }
        // A record with an empty epoch is always inherited, never adopted.
        boolean currentProcess = !persisted.processEpoch.isEmpty()
                && persisted.processEpoch.equals(processEpoch);
        if (currentProcess) {
            current = persisted;
        } else {
            inherited = persisted;
        }
    }

    private void remember(String requestId) {
        if (requestId == null || requestId.isEmpty() || resolved.contains(requestId)) {
            return;
        }
        resolved.addLast(requestId);
        while (resolved.size() > RESOLVED_MEMORY) {
            resolved.removeFirst();
        }
    }

    private void writeMirror(Record record) {
        Mirror mirror = this.mirror;
        if (mirror == null) {
            return;
        }
        try {
            mirror.write(record);
        } catch (RuntimeException ignored) {
            // The process-local truth already holds the record.
        }
    }

    /** Replace whatever was pending with the start command now waiting for consent. */
    synchronized Record begin(String requestId, String attemptId, long generation,
                              long issuedElapsed, long validMs, long expiresAtWall) {
        // The mirror is read first so that a later first read cannot load an older persisted
        // record over the new current one.
        readMirrorOnce();
        inherited = null;
        current = new Record(requestId, attemptId, generation, processEpoch,
                issuedElapsed, validMs, expiresAtWall);
        writeMirror(current);
        return current;
    }

    /**
     * Drop the pending record only if it still is {@code record}, so a newer
     * dispatch is left in place.
     */
    synchronized boolean clearIfStill(Record record) {
        // This does not read the mirror. Before any other call, current is null and this returns
        // false.
        if (current == null || !current.sameRecord(record)) {
            return false;
        }
        current = null;
        clearMirror();
        return true;
    }

    synchronized Record currentRecord() {
        readMirrorOnce();
        return current;
    }

    /** Consent was granted without showing the dialog; the request is complete. */
    synchronized void grantedWithoutDialog(String requestId, String attemptId, long generation) {
        readMirrorOnce();
        remember(requestId);
        // Only a pending record of the same or an older generation is cleared. A newer dispatch
        // stays in place.
        if (current != null && current.generation <= generation) {
            current = null;
            clearMirror();
        }
        if (inherited != null) {
            inherited = null;
            clearMirror();
        }
    }

    /**
     * Consume the record on exactly one system callback. A repeated delivery of a
     * resolved id is reported as already resolved.
     */
    synchronized Outcome resolve(String requestId, String attemptId, long generation,
                                 long nowElapsed) {
        readMirrorOnce();
        if (requestId == null || requestId.isEmpty()) {
            return Outcome.STALE;
        }
        // This check runs before matching, so a repeated delivery is reported as a repeat rather
        // than as stale.
        if (resolved.contains(requestId)) {
            return Outcome.ALREADY_RESOLVED;
        }
        if (current != null && current.sameRequest(requestId, attemptId, generation)) {
            // Whether the window is open is judged at result time. The record is consumed either
            // way, so a late result cannot be retried.
            boolean openAtResult = VPNPlugin.isPermissionWindowOpen(
                    current.issuedElapsed, current.validMs, nowElapsed);
            current = null;
            clearMirror();
            remember(requestId);
            return openAtResult ? Outcome.CURRENT : Outcome.EXPIRED;
        }
        if (inherited != null && inherited.sameRequest(requestId, attemptId, generation)) {
            inherited = null;
            clearMirror();
            remember(requestId);
            return Outcome.OWNER_UNVERIFIED;
        }
        return Outcome.STALE;
    }

    synchronized State status(long nowElapsed) {
        readMirrorOnce();
        if (current != null) {
            if (VPNPlugin.isPermissionWindowOpen(
                    current.issuedElapsed, current.validMs, nowElapsed)) {
                return State.PENDING;
            }
            // This always succeeds here. The expiry is reported once, and the next call returns
            // NONE.
            clearIfStill(current);
            return State.EXPIRED;
        }
        if (inherited != null) {
            // A record left by an earlier process has no owner here; it is
            // reported once and dropped so it cannot stay pending.
            inherited = null;
            clearMirror();
            return State.OWNER_UNVERIFIED;
        }
        return State.NONE;
    }

    String processEpoch() {
        return processEpoch;
    }
}
