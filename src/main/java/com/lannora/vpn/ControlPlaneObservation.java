/*
 * Callers create an observation with submitted(), report the request's lifecycle and transport
 * facts as they happen, and read the result through toMap as an ordered map. A request finishes
 * with completed, failed or rejected. Phases form a list in which only the last entry can be open:
 * begin closes it as OK before opening the next, and end, completed and failed close it with their
 * own outcome. All mutators and readers are synchronized on the instance, so events may arrive
 * from different threads.
 */
package com.lannora.vpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the phases and transport facts of one control-plane request, timed
 * on a monotonic clock relative to its submission. Only presence flags, sizes,
 * protocol names and error codes are kept.
 */
final class ControlPlaneObservation {
    static final int SCHEMA_VERSION = 1;
    static final String ADMISSION_ACCEPTED = "ACCEPTED";
    static final String ADMISSION_CAPACITY = "REJECTED_CAPACITY";
    static final String ADMISSION_PREFLIGHT = "REJECTED_PREFLIGHT";
    static final String PHASE_OK = "OK";
    static final String PHASE_FAILED = "FAILED";
    static final String DNS_BYPASSED_LITERAL = "BYPASSED_LITERAL";
    static final String DNS_REMOTE_NOT_OBSERVED = "REMOTE_NOT_OBSERVED";
    static final String DEADLINE_EXCHANGE_BUDGET = "EXCHANGE_BUDGET";
    static final String DEADLINE_SOCKET_TIMEOUT = "SOCKET_TIMEOUT";
    static final String CLOCK = "NATIVE_MONOTONIC";
    /**
     * Caps the phase list. Later begin calls are only counted in phasesDropped.
     */
    static final int MAX_PHASES = 8;

    final String dispatchId;
    final String transportId;
    private final long submittedNanos;
    private final List<Phase> phases = new ArrayList<>();

    /**
     * The value -1 means not yet recorded, here and for the two fields below, and toMap reports it
     * as null.
     */
    private long startedMs = -1L;
    private long endedMs = -1L;
    private int budgetMs = -1;
    private String dns;
    private String admission = ADMISSION_ACCEPTED;
    private String admissionCode;
    private int phasesDropped;
    private boolean headersReceived;
    private boolean bodyComplete;
    private long bytesSent;
    private long bytesReceived;
    /**
     * Boxed so that null can mean reuse was never reported.
     */
    private Boolean connectionReused;
    private String tlsProtocol;
    private String errorCode;
    private String exceptionType;
    private String deadlineSource;
    private boolean discardedAsStale;

    ControlPlaneObservation(String dispatchId, String transportId, long submittedNanos) {
        // Null ids become empty strings, so toMap always emits strings for them.
        this.dispatchId = dispatchId == null ? "" : dispatchId;
        this.transportId = transportId == null ? "" : transportId;
        this.submittedNanos = submittedNanos;
    }

    static ControlPlaneObservation submitted(String dispatchId, String transportId) {
        return new ControlPlaneObservation(dispatchId, transportId, System.nanoTime());
    }

    private long nowMs() {
        // Integer division truncates, so 1.9 ms reads as 1, and the clamp keeps the result at zero
        // or more.
        return Math.max(0L, (System.nanoTime() - submittedNanos) / 1_000_000L);
    }

    private void closeOpenPhase(String outcome) {
        if (phases.isEmpty()) return;
        Phase phase = phases.get(phases.size() - 1);
        // A phase that already has an end is left as it is, so a second end or completed keeps the
        // first outcome and time.
        if (phase.endMs >= 0L) return;
        phase.endMs = nowMs();
        phase.outcome = outcome;
    }

    synchronized void started() {
        // Only the first call counts.
        if (startedMs < 0L) startedMs = nowMs();
    }

    synchronized void budget(int ms) {
        budgetMs = ms;
    }

    synchronized void dns(String code) {
        dns = code;
    }

    synchronized void begin(String phase) {
        closeOpenPhase(PHASE_OK);
        // The open phase is closed before the cap check, so even a dropped begin ends the previous
        // phase. With 8 phases recorded, a ninth begin closes the eighth as OK and increments
        // phasesDropped.
        if (phases.size() >= MAX_PHASES) {
            phasesDropped++;
            return;
        }
        phases.add(new Phase(phase, nowMs()));
    }

    synchronized void tlsProtocol(String protocol) {
        // Null, empty or over-16-character values are ignored, and the previous value is kept.
        if (protocol != null && !protocol.isEmpty() && protocol.length() <= 16) {
            tlsProtocol = protocol;
        }
    }

    synchronized void reusedConnection() {
        connectionReused = Boolean.TRUE;
    }

    synchronized void newConnection() {
        connectionReused = Boolean.FALSE;
    }

    synchronized void headersReceived() {
        headersReceived = true;
    }

    synchronized void bodyComplete() {
        bodyComplete = true;
    }

    synchronized void sent(long bytes) {
        // Zero and negative counts are ignored, and positive counts add up across calls.
        if (bytes > 0L) bytesSent += bytes;
    }

    synchronized void received(long bytes) {
        if (bytes > 0L) bytesReceived += bytes;
    }

    /**
     * Ends only the current phase with the given outcome. It does not mark the request as ended.
     */
    synchronized void end(String outcome) {
        closeOpenPhase(outcome);
    }

    synchronized void completed() {
        closeOpenPhase(PHASE_OK);
        // endedMs is set once, so a later failed or rejected call keeps the first end time.
        if (endedMs < 0L) endedMs = nowMs();
    }

    synchronized void failed(String code, Throwable error, String deadline) {
        closeOpenPhase(PHASE_FAILED);
        errorCode = code;
        // Only the simple class name is kept, never the message. A null deadline keeps any earlier
        // source, but errorCode and exceptionType are replaced on every call.
        exceptionType = error == null ? null : error.getClass().getSimpleName();
        if (deadline != null) deadlineSource = deadline;
        if (endedMs < 0L) endedMs = nowMs();
    }

    /**
     * Leaves any open phase as it is. The reason is stored both as the admission code and as the
     * error code.
     */
    synchronized void rejected(String code, String reason) {
        admission = code;
        admissionCode = reason;
        errorCode = reason;
        if (endedMs < 0L) endedMs = nowMs();
    }

    /**
     * Changes neither phases nor end time; it only flags the result and replaces the error code.
     */
    synchronized void discardedAsStale(String code) {
        discardedAsStale = true;
        errorCode = code;
    }

    /**
     * Returns the last phase that closed as OK, skipping open or failed ones. Given connect OK,
     * tls OK and request FAILED, it returns tls.
     */
    synchronized String lastConfirmedPhase() {
        String value = null;
        for (Phase phase : phases) {
            if (PHASE_OK.equals(phase.outcome)) value = phase.name;
        }
        return value;
    }

    synchronized String currentPhase() {
        // Gives the last recorded phase, open or closed; dropped phases never show here.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1).name;
    }

    synchronized Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("schema_version", SCHEMA_VERSION);
        map.put("dispatch_id", dispatchId);
        map.put("transport_id", transportId);
        map.put("clock", CLOCK);
        map.put("admission", admission);
        if (admissionCode != null) map.put("admission_code", admissionCode);
        // queued_ms is the delay from submission to started(). duration_ms runs from started to
        // end, so 12 and 340 give 328.
        map.put("queued_ms", startedMs < 0L ? null : startedMs);
        map.put("ended_ms", endedMs < 0L ? null : endedMs);
        map.put("duration_ms", startedMs < 0L || endedMs < 0L ? null : Math.max(0L, endedMs - startedMs));
        map.put("budget_ms", budgetMs < 0 ? null : budgetMs);
        map.put("dns", dns);

        List<Map<String, Object>> phaseValues = new ArrayList<>();
        for (Phase phase : phases) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("phase", phase.name);
            value.put("start_ms", phase.startMs);
            value.put("end_ms", phase.endMs < 0L ? null : phase.endMs);
            value.put("outcome", phase.outcome);
            phaseValues.add(value);
        }
        map.put("phases", phaseValues);
        // This key, admission_code and discarded_as_stale appear only when set. Every other key is
        // always present, possibly null.
        if (phasesDropped > 0) map.put("phases_dropped", phasesDropped);
        map.put("current_phase", currentPhase());
        map.put("last_confirmed_phase", lastConfirmedPhase());
        map.put("headers_received", headersReceived);
        map.put("body_complete", bodyComplete);
        map.put("bytes_sent", bytesSent);
        map.put("bytes_received", bytesReceived);
        map.put("connection_reused", connectionReused);
        map.put("tls_protocol", tlsProtocol);
        map.put("exception_type", exceptionType);
        map.put("error_code", errorCode);
        map.put("deadline_source", deadlineSource);
        if (discardedAsStale) map.put("discarded_as_stale", Boolean.TRUE);
        return map;
    }

    private static final class Phase {
        final String name;
        final long startMs;
        long endMs = -1L;
        String outcome;

        Phase(String name, long startMs) {
            this.name = name;
            this.startMs = startMs;
        }
    }
}
