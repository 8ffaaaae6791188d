/*
 * Tracks what happens to each probe target in one egress diagnostics race and renders it as JSON
 * rows and a summary. Callers move each target by its index through queued, started, notStarted
 * and record, while raceStarted sets the epoch and budget that the rendered offsets use; the
 * state-changing and rendering methods synchronize on the instance. close runs once: it turns
 * every unfinished row into a terminal state and publishes copies, and any later record call
 * writes to a capped late list instead. Static helpers classify failures in a fixed order of
 * precedence, so only short codes reach the output.
 */
package com.lannora.vpn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-race outcome record for an egress diagnostics race. It records what
 * happened to each target (planned, queued, running, completed, cancelled,
 * not started) so every target can be reported individually. At most
 * {@link #MAX_TARGETS} targets are tracked per race.
 *
 * Completions recorded after close() land on copies in a bounded late list
 * ({@link #MAX_LATE_OBSERVATIONS} entries; further ones are only counted).
 * The snapshot published by close() holds detached copies and is never
 * mutated afterwards. Only the safe STATE/RESULT/REASON and error-class
 * codes are rendered, never raw exception text.
 *
 * Time comes from an injectable Clock; the default is monotonic
 * (System.nanoTime-derived).
 */
final class ProbeTargetOutcomes {

    /**
     * The constructor keeps at most this many entries from the target list and drops the rest, so
     * calls with a higher index fall outside the bounds checks and do nothing.
     */
    static final int MAX_TARGETS = 8;
    /**
     * Late completions past this cap are not stored; record only counts them in lateDropped, and
     * summaryJson reports kept plus dropped.
     */
    static final int MAX_LATE_OBSERVATIONS = 4;

    /**
     * Rows move PLANNED to QUEUED to RUNNING to COMPLETED through the caller's calls; close turns
     * RUNNING into CANCELLED and PLANNED or QUEUED into NOT_STARTED, and notStarted can set
     * NOT_STARTED while no start time exists.
     */
    static final String STATE_PLANNED = "PLANNED";
    static final String STATE_QUEUED = "QUEUED";
    static final String STATE_RUNNING = "RUNNING";
    static final String STATE_COMPLETED = "COMPLETED";
    static final String STATE_CANCELLED = "CANCELLED";
    static final String STATE_NOT_STARTED = "NOT_STARTED";

    /**
     * PASS and FAIL are set only by record; INCONCLUSIVE comes from close, or is rendered for a
     * running row while the race is open.
     */
    static final String RESULT_PASS = "PASS";
    static final String RESULT_FAIL = "FAIL";
    static final String RESULT_INCONCLUSIVE = "INCONCLUSIVE";

    /**
     * record always writes NORMAL; the other reasons arrive from callers through notStarted and
     * close, which store the given string as is and use UNKNOWN when it is null.
     */
    static final String REASON_NORMAL = "NORMAL";
    static final String REASON_DEADLINE = "DEADLINE";
    static final String REASON_CAPACITY = "CAPACITY";
    static final String REASON_WINNER_SELECTED = "WINNER_SELECTED";
    static final String REASON_CALLER_CANCELLED = "CALLER_CANCELLED";
    static final String REASON_OWNER_CHANGED = "OWNER_CHANGED";
    static final String REASON_PROCESS_ENDED = "PROCESS_ENDED";
    static final String REASON_UNKNOWN = "UNKNOWN";

    /**
     * Stage phases for classifyMeasured; of these, only TCP_CONNECT, TLS_HANDSHAKE, HTTP_READ and
     * DNS change how a socket timeout is classified.
     */
    static final String PHASE_UNKNOWN = "UNKNOWN";
    static final String PHASE_DNS = "DNS";
    static final String PHASE_TCP_CONNECT = "TCP_CONNECT";
    static final String PHASE_TLS_HANDSHAKE = "TLS_HANDSHAKE";
    static final String PHASE_HTTP_READ = "HTTP_READ";
    static final String PHASE_LOCAL_PROXY_CONNECT = "LOCAL_PROXY_CONNECT";
    static final String PHASE_PROXY_HANDSHAKE = "PROXY_HANDSHAKE";

    /**
     * Times are only compared and subtracted within one race, so the epoch does not matter as long
     * as one clock is used throughout.
     */
    interface Clock {
        long nowMs();
    }

    /**
     * Milliseconds from nanoTime, which does not jump with wall-clock changes, so later readings
     * are not smaller than earlier ones.
     */
    static final Clock MONOTONIC = () -> System.nanoTime() / 1_000_000L;

    /**
     * One mutable row per target; a value of -1 in a time field means that point was never
     * observed, and toJson turns these into nulls or derived fields.
     */
    static final class Outcome {
        final String id;
        final String type;
        final String via;
        String role;
        String displayAlias;
        String resolution;
        String state = STATE_PLANNED;
        String result;
        String completionReason;
        boolean finished;
        boolean ok;
        int httpStatus;
        /**
         * The -1 marker is written to connect_ms and ttfb_ms unchanged, while duration_ms turns a
         * negative elapsed time into null.
         */
        long connectMs = -1;
        long ttfbMs = -1;
        long elapsedMs = -1;
        long bytesRead;
        boolean egressIpFound;
        String errorClass;
        String errorSource;     // DNS | TCP | TLS | HTTP | HTTP_CONTRACT | DEADLINE | UNKNOWN
        String classificationBasis; // basis recorded at classification time
        long queuedAtMs = -1;
        long startedAtMs = -1;
        long completedAtMs = -1;

        Outcome(String id, String type, String via) {
            this.id = id;
            this.type = type;
            this.via = via;
        }

        /**
         * The fields are primitives or immutable Strings, so copying them one by one fully
         * separates the copy.
         */
        Outcome copy() {
            // Detached copy: later writes to the original never reach it.
            Outcome c = new Outcome(id, type, via);
            c.role = role;
            c.displayAlias = displayAlias;
            c.resolution = resolution;
            c.state = state;
            c.result = result;
            c.completionReason = completionReason;
            c.finished = finished;
            c.ok = ok;
            c.httpStatus = httpStatus;
            c.connectMs = connectMs;
            c.ttfbMs = ttfbMs;
            c.elapsedMs = elapsedMs;
            c.bytesRead = bytesRead;
            c.egressIpFound = egressIpFound;
            c.errorClass = errorClass;
            c.errorSource = errorSource;
            c.classificationBasis = classificationBasis;
            c.queuedAtMs = queuedAtMs;
            c.startedAtMs = startedAtMs;
            c.completedAtMs = completedAtMs;
            return c;
        }

        /**
         * A response counts as received only after record ran with ok true and a positive status;
         * ok true with status 0 is not a response.
         */
        boolean httpResponseReceived() {
            return finished && ok && httpStatus > 0;
        }

        /**
         * A public_reporter target needs a 2xx status and a parsed egress IP, while other types
         * accept any 2xx or 3xx; for example, 302 passes a catalog target but fails a
         * public_reporter one, and so does 200 without an IP.
         */
        boolean httpContractSatisfied() {
            if (!httpResponseReceived()) return false;
            if ("public_reporter".equals(type)) {
                return httpStatus >= 200 && httpStatus < 300 && egressIpFound;
            }
            return httpStatus >= 200 && httpStatus < 400;
        }

        /**
         * MEASURED needs COMPLETED; a row that started and was then cut off (cancelled, or still
         * running) is PARTIAL; a row never started is NOT_MEASURED.
         */
        String resultQuality() {
            if (STATE_COMPLETED.equals(state)) return "MEASURED";
            if (startedAtMs >= 0) return "PARTIAL";
            return "NOT_MEASURED";
        }

        /**
         * Offsets are measured from the race epoch passed in, and become null when the epoch or
         * the row's own timestamp is missing.
         */
        JSONObject toJson(long raceStartedAtMs, long budgetMs, String measurementId) {
            JSONObject o = new JSONObject();
            try {
                o.put("target_id", id);
                if (displayAlias != null) o.put("display_alias", displayAlias);
                if (role != null) o.put("target_role", role);
                if (resolution != null) o.put("target_resolution", resolution);
                // These revision and catalog labels are fixed strings that summaryJson repeats, so
                // both places must change together.
                o.put("catalog_digest", "egress-catalog-2026-10-08.1");
                o.put("target_type", type);
                o.put("via", via);
                if (measurementId != null) o.put("measurement_id", measurementId);
                o.put("target_revision", "egress-targets-2026-10-08.1");
                o.put("state", state);
                o.put("result", result == null ? JSONObject.NULL : result);
                o.put("completion_reason", completionReason == null ? JSONObject.NULL : completionReason);
                o.put("finished", finished);
                o.put("ok", ok);
                // A status of zero or below means no status and is rendered as null.
                o.put("http_status", httpStatus > 0 ? httpStatus : JSONObject.NULL);
                o.put("http_response_received", httpResponseReceived());
                o.put("http_contract_satisfied", httpContractSatisfied());
                o.put("egress_ip_parsed", egressIpFound);
                // Timing metadata only: never raw exception text, never
                // payload bytes.
                o.put("connect_ms", connectMs);
                o.put("ttfb_ms", ttfbMs);
                o.put("elapsed_ms", elapsedMs);
                o.put("duration_ms", elapsedMs >= 0 ? elapsedMs : JSONObject.NULL);
                o.put("bytes_read", bytesRead);
                o.put("egress_ip_found", egressIpFound);
                // Example: queued at 1000 and started at 1250 gives 250; a row started straight
                // from PLANNED has no queue time and renders null.
                o.put("queue_wait_ms", (queuedAtMs >= 0 && startedAtMs >= queuedAtMs)
                        ? (startedAtMs - queuedAtMs) : JSONObject.NULL);
                // Clamped at zero because a target can start before raceStarted marks the epoch:
                // epoch 5000 and start 4990 give 0, not -10.
                o.put("started_offset_ms", (startedAtMs >= 0 && raceStartedAtMs >= 0)
                        ? Math.max(0, startedAtMs - raceStartedAtMs) : JSONObject.NULL);
                o.put("completed_at_offset_ms", (completedAtMs >= 0 && raceStartedAtMs >= 0)
                        ? Math.max(0, completedAtMs - raceStartedAtMs) : JSONObject.NULL);
                // A budget of zero or below, including the -1 default when raceStarted never ran,
                // is rendered as null.
                o.put("budget_ms", budgetMs > 0 ? budgetMs : JSONObject.NULL);
                o.put("result_quality", resultQuality());
                if (errorClass != null) o.put("error_class", errorClass);
                if (errorSource != null) o.put("error_source", errorSource);
                if (classificationBasis != null) o.put("classification_basis", classificationBasis);
                // Every via value other than "direct" is labeled as the local SOCKS core path.
                o.put("measurement_path", "direct".equals(via) ? "UNDERLAY_DIRECT" : "LOCAL_SOCKS_CORE");
            } catch (Exception ignored) {
                // JSON construction never throws for these primitives.
            }
            return o;
        }
    }

    /**
     * Live rows, indexed by their position in the constructor's target list; they can change until
     * close, and even after it through record's copies and applyRefs.
     */
    private final List<Outcome> outcomes = new ArrayList<>();
    private final String via;
    private final Clock clock;
    // Random identity for this race.
    private final String measurementId;
    /**
     * Clock time at construction, the base for created_offset_ms in summaryJson.
     */
    private final long createdAtMs;
    /**
     * Stays -1 until raceStarted, and is fixed once close has run.
     */
    private long raceStartedAtMs = -1;
    private long budgetMs = -1;
    // Bounded list of completions recorded after close() + its drop count
    // after the cap.
    private final List<Outcome> late = new ArrayList<>();
    /**
     * Counts late completions that arrived after the late list was full.
     */
    private int lateDropped;
    // Set by close(): snapshot whose elements are COPIES — later state/late
    // writes never touch what readers see.
    private List<Outcome> snapshot;
    /**
     * Reason given to close, or UNKNOWN if it was null; null while the race is open.
     */
    private String closeReason;

    ProbeTargetOutcomes(List<String> targets, String via) {
        this(targets, via, MONOTONIC);
    }

    /**
     * A null clock falls back to MONOTONIC, and each instance gets a fresh UUID; null targets
     * leave an empty race, where every call by index does nothing.
     */
    ProbeTargetOutcomes(List<String> targets, String via, Clock clock) {
        this.clock = clock != null ? clock : MONOTONIC;
        this.via = via;
        this.measurementId = java.util.UUID.randomUUID().toString();
        this.createdAtMs = this.clock.nowMs();
        if (targets == null) return;
        for (int i = 0; i < targets.size() && i < MAX_TARGETS; i++) {
            String target = targets.get(i);
            // The type from typeOf decides which HTTP contract httpContractSatisfied applies to
            // this row.
            Outcome outcome = new Outcome(target, EgressProbeTargets.typeOf(target), via);
            // This prefix-based labeling is provisional: applyRefs later overwrites role, alias
            // and resolution by position.
            annotateLegacy(outcome, target);
            outcomes.add(outcome);
        }
    }

    /**
     * Derives role, display alias and resolution marker from the target id's
     * prefix.
     */
    private static void annotateLegacy(Outcome outcome, String target) {
        // A null id leaves role, alias and resolution null, so toJson leaves those keys out;
        // otherwise the first prefix that matches wins, so "app_gateway:x" becomes GATEWAY and
        // CANONICAL.
        if (target == null) return;
        if (target.startsWith("preferred_")) {
            outcome.role = "PREFERRED";
            outcome.displayAlias = target;
            outcome.resolution = "MAPPED";
        } else if (target.startsWith("brametec_gateway_")) {
            outcome.role = "GATEWAY";
            outcome.displayAlias = target;
            outcome.resolution = "LEGACY_UNRESOLVED";
        } else if (target.startsWith("app_gateway:")) {
            outcome.role = "GATEWAY";
            outcome.displayAlias = target;
            outcome.resolution = "CANONICAL";
        } else if ("legacy_unresolved".equals(target) || "custom".equals(target)) {
            outcome.role = "UNKNOWN";
            outcome.displayAlias = target;
            outcome.resolution = "LEGACY_UNRESOLVED";
        } else {
            outcome.role = "CATALOG";
            outcome.displayAlias = target;
            outcome.resolution = "CANONICAL";
        }
    }

    /** Moves a still-planned target to QUEUED. */
    synchronized void queued(int index) {
        // Only a PLANNED row moves, so a second call keeps the first queue time; once the race is
        // closed, live returns null and nothing changes.
        Outcome o = live(index);
        if (o != null && STATE_PLANNED.equals(o.state)) {
            o.state = STATE_QUEUED;
            o.queuedAtMs = clock.nowMs();
        }
    }

    synchronized void started(int index) {
        Outcome o = live(index);
        if (o == null) return;
        // A repeated call keeps the first start time, and a row already NOT_STARTED or finished is
        // not moved back to RUNNING.
        if (STATE_PLANNED.equals(o.state) || STATE_QUEUED.equals(o.state)) {
            o.state = STATE_RUNNING;
            o.startedAtMs = clock.nowMs();
        }
    }

    synchronized void notStarted(int index, String reason) {
        Outcome o = live(index);
        // A row with a start time is never overwritten, and that includes every row record has
        // touched, because record always fills startedAtMs.
        if (o != null && o.startedAtMs < 0) {
            o.state = STATE_NOT_STARTED;
            o.result = null;
            o.completionReason = reason != null ? reason : REASON_UNKNOWN;
        }
    }

    /** Marks the race epoch so per-target offsets and the budget are MEASURED. */
    synchronized void raceStarted(long budgetMs) {
        // After close the epoch and budget stay fixed, so rendered offsets do not shift; calling
        // again before close moves the epoch.
        if (snapshot != null) return;
        this.raceStartedAtMs = clock.nowMs();
        this.budgetMs = budgetMs;
    }

    /**
     * Records a terminal result. After close() the result lands on a copy
     * in the bounded late list instead of the closed snapshot.
     */
    synchronized void record(int index, boolean ok, int httpStatus, long connectMs,
                             long ttfbMs, long elapsedMs, long bytesRead, boolean egressIpFound,
                             String failureText) {
        // With no exception class and no phase, a failure is classified only by the status and
        // text checks, ending in the text heuristics.
        record(index, ok, httpStatus, connectMs, ttfbMs, elapsedMs, bytesRead, egressIpFound, failureText, null, null);
    }

    /**
     * Overload that also takes the exception class name (used only for
     * classification, never rendered) and the client stage phase reached,
     * so a timeout can be attributed to its stage.
     */
    synchronized void record(int index, boolean ok, int httpStatus, long connectMs,
                             long ttfbMs, long elapsedMs, long bytesRead, boolean egressIpFound,
                             String failureText, String exceptionClass, String stagePhase) {
        // An index outside the tracked rows is ignored, including one past MAX_TARGETS.
        if (index < 0 || index >= outcomes.size()) return;
        Outcome live = outcomes.get(index);
        // After close the result goes onto a copy of the live row, which close has already
        // normalized, so neither the snapshot nor the live list changes.
        boolean lateCompletion = snapshot != null;
        Outcome o = lateCompletion ? live.copy() : live;
        // A completion with no prior started call gets a start time here, so it counts as started
        // and notStarted can no longer overwrite it.
        if (o.startedAtMs < 0) o.startedAtMs = clock.nowMs();
        o.finished = true;
        o.ok = ok;
        o.httpStatus = httpStatus;
        o.connectMs = connectMs;
        o.ttfbMs = ttfbMs;
        o.elapsedMs = elapsedMs;
        // A negative byte count is stored as zero.
        o.bytesRead = Math.max(0, bytesRead);
        o.egressIpFound = egressIpFound;
        o.completedAtMs = clock.nowMs();
        o.state = STATE_COMPLETED;
        o.completionReason = REASON_NORMAL;
        if (o.httpContractSatisfied()) {
            o.result = RESULT_PASS;
            o.errorClass = null;
            o.errorSource = null;
            o.classificationBasis = null;
        } else if (o.httpResponseReceived()) {
            // A response arrived but the HTTP contract failed: the error
            // class carries an explicit source + classification basis.
            o.result = RESULT_FAIL;
            // Statuses 1 to 399 give no HTTP class, so a contract miss such as 200 without an IP,
            // or 302 on a public_reporter target, becomes EGRESS_NOT_CONFIRMED, while 404 gives
            // HTTP_4XX.
            String httpClass = httpErrorClass(httpStatus);
            o.errorClass = httpClass != null ? httpClass : "EGRESS_NOT_CONFIRMED";
            o.errorSource = "HTTP_CONTRACT";
            o.classificationBasis = "TYPED_CODE";
        } else {
            o.result = RESULT_FAIL;
            // Only the SAFE class code is ever stored.
            Classified classified = ok
                    ? new Classified(httpErrorClass(httpStatus), "TYPED_CODE")
                    : classifyMeasured(failureText, exceptionClass, null, null, stagePhase);
            String errorClass = classified.errorClass != null ? classified.errorClass : "INVALID_RESPONSE";
            o.errorClass = errorClass;
            // For example, TCP_CONNECT_TIMEOUT maps to TCP and READ_TIMEOUT to HTTP.
            o.errorSource = errorSourceOf(errorClass);
            o.classificationBasis = classified.basis;
        }
        // Only late copies go into the list; on-time results were written to the live row in
        // place.
        if (lateCompletion) {
            if (late.size() < MAX_LATE_OBSERVATIONS) {
                late.add(o);
            } else {
                lateDropped++;
            }
        }
    }

    /**
     * Closes the race exactly once: every inflight target becomes a safe
     * terminal outcome consistent with its completion_reason, and the
     * published snapshot elements are detached copies.
     */
    synchronized void close(String reason) {
        // Only the first call takes effect, so its reason stays and later reasons are ignored.
        if (snapshot != null) return;
        closeReason = reason != null ? reason : REASON_UNKNOWN;
        for (Outcome o : outcomes) {
            // Completed and already not-started rows keep their own reason and error class.
            if (STATE_COMPLETED.equals(o.state) || STATE_NOT_STARTED.equals(o.state)) {
                continue;
            }
            if (STATE_RUNNING.equals(o.state)) {
                // Observed work cut off mid-flight: CANCELLED + INCONCLUSIVE,
                // never a fabricated failure.
                o.state = STATE_CANCELLED;
                o.result = RESULT_INCONCLUSIVE;
            } else {
                // Never observed to start: NOT_STARTED, no result.
                o.state = STATE_NOT_STARTED;
                o.result = null;
            }
            // Every row normalized here gets the close reason and NOT_FINISHED, replacing any
            // earlier error class.
            o.completionReason = closeReason;
            o.errorClass = "NOT_FINISHED";
        }
        // The live list keeps the original rows, which later record calls copy from, while readers
        // get these separate copies.
        List<Outcome> frozen = new ArrayList<>(outcomes.size());
        for (Outcome o : outcomes) frozen.add(o.copy());
        snapshot = frozen;
    }

    synchronized boolean closed() {
        return snapshot != null;
    }

    /** Bounded late-observation list (empty when nothing completed after close). */
    synchronized JSONArray lateObservationsJson() {
        // Late rows are rendered in arrival order, with the same epoch, budget and measurement id
        // as the main rows.
        JSONArray arr = new JSONArray();
        for (Outcome o : late) arr.put(o.toJson(raceStartedAtMs, budgetMs, measurementId));
        return arr;
    }

    /** Race counters + measurement metadata. */
    synchronized JSONObject summaryJson() {
        // Counts come from the frozen snapshot once closed, and from the live rows while open.
        List<Outcome> view = snapshot != null ? snapshot : outcomes;
        // "planned" counts every tracked row, not only those in PLANNED; for example, three
        // targets closed with one passed, one running and one never started give planned 3,
        // started 2, completed 1, passed 1, cancelled 1, inconclusive 1, not_started 1.
        int planned = view.size(), started = 0, completed = 0, cancelled = 0, notStarted = 0;
        int passed = 0, failed = 0, inconclusive = 0;
        for (Outcome o : view) {
            // This includes rows whose start time record filled in without a started call.
            if (o.startedAtMs >= 0) started++;
            if (STATE_COMPLETED.equals(o.state)) completed++;
            if (STATE_CANCELLED.equals(o.state)) cancelled++;
            if (STATE_NOT_STARTED.equals(o.state)) notStarted++;
            // Rows with a null result, such as NOT_STARTED, count in none of the result counters.
            if (RESULT_PASS.equals(o.result)) passed++;
            else if (RESULT_FAIL.equals(o.result)) failed++;
            else if (RESULT_INCONCLUSIVE.equals(o.result)) inconclusive++;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("via", via);
            o.put("measurement_id", measurementId);
            o.put("target_revision", "egress-targets-2026-10-08.1");
            o.put("catalog_digest", "egress-catalog-2026-10-08.1");
            o.put("planned", planned);
            o.put("started", started);
            o.put("completed", completed);
            o.put("passed", passed);
            o.put("failed", failed);
            o.put("inconclusive", inconclusive);
            o.put("cancelled", cancelled);
            o.put("not_started", notStarted);
            o.put("closed", snapshot != null);
            o.put("close_reason", closeReason != null ? closeReason : JSONObject.NULL);
            // Total late completions, kept plus dropped.
            o.put("late_observations", late.size() + lateDropped);
            o.put("budget_ms", budgetMs > 0 ? budgetMs : JSONObject.NULL);
            // Time from construction to raceStarted: created at 1000 and started at 1040 gives 40.
            o.put("created_offset_ms", raceStartedAtMs >= 0
                    ? Math.max(0, raceStartedAtMs - createdAtMs) : JSONObject.NULL);
        } catch (Exception ignored) {
            // Primitive puts never throw.
        }
        return o;
    }

    synchronized JSONArray toJson() {
        JSONArray arr = new JSONArray();
        // Closed: detached copies, each target already normalized to a
        // terminal state. Open: an unfinished row is still current work, so
        // the unfinished marker is surfaced on a copy instead.
        List<Outcome> view = snapshot != null ? snapshot : outcomes;
        for (Outcome raw : view) {
            Outcome o = raw;
            // While the race is open, each unfinished row is rendered through a copy, so its
            // marker and INCONCLUSIVE result never stay on the live row.
            if (snapshot == null && !o.finished) {
                Outcome q = raw.copy();
                if (q.errorClass == null) q.errorClass = "NOT_FINISHED";
                // PLANNED and QUEUED rows keep a null result and get only the error marker.
                if (STATE_RUNNING.equals(q.state)) q.result = RESULT_INCONCLUSIVE;
                o = q;
            }
            arr.put(o.toJson(raceStartedAtMs, budgetMs, measurementId));
        }
        return arr;
    }

    /** Live list only: returns null once the race is closed. */
    private Outcome live(int index) {
        // Returning null after close turns queued, started and notStarted into no-ops.
        if (snapshot != null || index < 0 || index >= outcomes.size()) return null;
        return outcomes.get(index);
    }

    synchronized int size() {
        return outcomes.size();
    }

    /**
     * Not synchronized: the field is final and is set in the constructor.
     */
    String measurementId() {
        return measurementId;
    }

    /**
     * Copies role, display alias and resolution from the resolved target
     * refs onto the outcomes, position by position.
     */
    synchronized void applyRefs(List<EgressProbeTargets.TargetRef> refs) {
        // Refs are matched to rows by position, and extra entries on either side are ignored;
        // after close only the live rows change, not the snapshot, so only later late copies show
        // the new values.
        if (refs == null) return;
        for (int i = 0; i < outcomes.size() && i < refs.size(); i++) {
            EgressProbeTargets.TargetRef ref = refs.get(i);
            Outcome o = outcomes.get(i);
            o.role = ref.role;
            o.displayAlias = ref.displayAlias;
            o.resolution = ref.resolution;
        }
    }

    /** Short SAFE error-class codes only — never raw backend/exception text. */
    static final class Classified {
        final String errorClass;
        final String basis;

        Classified(String errorClass, String basis) {
            this.errorClass = errorClass;
            // A null basis is stored as UNKNOWN.
            this.basis = basis != null ? basis : "UNKNOWN";
        }
    }

    /** Classification from the failure text alone. */
    static String classifyError(String failureText) {
        // With no exception, status, rcode or phase, only the empty-text case and the text
        // heuristics can apply.
        return classifyMeasured(failureText, null, null, null).errorClass;
    }

    /**
     * Passes no phase, so the timeout step at the top of classifyMeasured is skipped.
     */
    static Classified classifyMeasured(String failureText, String exceptionClass, String status,
                                       String rcode) {
        return classifyMeasured(failureText, exceptionClass, status, rcode, null);
    }

    /**
     * Precedence-ordered classification: (1) a SocketTimeoutException
     * attributed to the reached stage phase, (2) an NXDOMAIN rcode,
     * (3) typed status codes, (4) the exception class name, (5) the failure
     * text as a labeled HEURISTIC fallback. The returned code is from a
     * closed safe set.
     */
    static Classified classifyMeasured(String failureText, String exceptionClass, String status,
                                       String rcode, String stagePhase) {
        // Lowercased, so the matches ignore case; endsWith lets a fully qualified name such as
        // java.net.SocketTimeoutException match.
        String exceptionName = exceptionClass == null ? "" : exceptionClass.toLowerCase(Locale.ROOT);
        // A timeout with no phase, or with the proxy or UNKNOWN phases, matches none of the class
        // checks below, so the failure text decides.
        if (exceptionName.endsWith("sockettimeoutexception") && stagePhase != null) {
            if (PHASE_TCP_CONNECT.equals(stagePhase)) {
                return new Classified("TCP_CONNECT_TIMEOUT", "PLATFORM_EXCEPTION");
            }
            if (PHASE_TLS_HANDSHAKE.equals(stagePhase)) {
                return new Classified("TLS_HANDSHAKE_TIMEOUT", "PLATFORM_EXCEPTION");
            }
            if (PHASE_HTTP_READ.equals(stagePhase)) {
                return new Classified("READ_TIMEOUT", "PLATFORM_EXCEPTION");
            }
            if (PHASE_DNS.equals(stagePhase)) {
                return new Classified("DNS_NO_ANSWER", "PLATFORM_EXCEPTION");
            }
            // Any other phase falls through to the checks below.
        }
        // The rcode is accepted as the name NXDOMAIN or as its numeric code 3.
        String r = rcode == null ? "" : rcode.trim().toUpperCase(Locale.ROOT);
        if ("NXDOMAIN".equals(r) || "3".equals(r)) {
            return new Classified("DNS_NXDOMAIN", "OBSERVED_DNS_RCODE");
        }
        String st = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
        // These two statuses are passed on as they are, as the error code.
        if ("STALE_PROBE".equals(st) || "PROBE_BINDING_REQUIRED".equals(st)) {
            return new Classified(st, "TYPED_CODE");
        }
        if ("PROBE_DEADLINE_EXCEEDED".equals(st)) {
            return new Classified("REQUEST_DEADLINE_EXCEEDED", "TYPED_CODE");
        }
        String cls = exceptionName;
        // Drops the package prefix, so only the simple class name is tested.
        int dot = cls.lastIndexOf('.');
        if (dot >= 0) cls = cls.substring(dot + 1);
        if (cls.contains("unknownhostexception")) return new Classified("DNS_NO_ANSWER", "PLATFORM_EXCEPTION");
        // These are substring tests, so any class name that contains the fragment matches.
        if (cls.contains("connectexception")) return new Classified("TCP_CONNECT_REFUSED", "PLATFORM_EXCEPTION");
        if (cls.contains("sslpeerunverifiedexception") || cls.contains("certificateexception")) {
            return new Classified("TLS_CERTIFICATE_ERROR", "PLATFORM_EXCEPTION");
        }
        if (cls.contains("sslhandshakeexception")) return new Classified("TLS_OTHER_ERROR", "PLATFORM_EXCEPTION");
        // Last-resort substring heuristics over the never-rendered failure
        // text (labeled HEURISTIC basis; localization-fragile).
        String failure = failureText == null ? "" : failureText.toLowerCase(Locale.ROOT);
        // Empty or null text yields UNKNOWN with basis UNKNOWN rather than a heuristic label.
        if (failure.isEmpty()) return new Classified("UNKNOWN", "UNKNOWN");
        if (failure.contains("unknownhost") || failure.contains("unable to resolve")
                || failure.contains("no address associated")) {
            return new Classified("DNS_NO_ANSWER", "HEURISTIC_TEXT");
        }
        // Order matters: certificate is tested before handshake, so "certificate handshake failed"
        // becomes TLS_CERTIFICATE_ERROR.
        if (failure.contains("certificate") || failure.contains("trust anchor") || failure.contains("cert_")) {
            return new Classified("TLS_CERTIFICATE_ERROR", "HEURISTIC_TEXT");
        }
        if (failure.contains("handshake")) {
            String hs = failure.contains("timed out") || failure.contains("timeout")
                    ? "TLS_HANDSHAKE_TIMEOUT" : "TLS_OTHER_ERROR";
            return new Classified(hs, "HEURISTIC_TEXT");
        }
        // Runs after the handshake test, so a handshake message never reaches this generic TLS
        // case.
        if (failure.contains("ssl") || failure.contains("tls")) return new Classified("TLS_OTHER_ERROR", "HEURISTIC_TEXT");
        if (failure.contains("refused")) return new Classified("TCP_CONNECT_REFUSED", "HEURISTIC_TEXT");
        // The specific phrases come before the generic timeout test: "connect timed out" gives
        // TCP_CONNECT_TIMEOUT, while "timed out" alone gives REQUEST_DEADLINE_EXCEEDED.
        if (failure.contains("connect timed out")) return new Classified("TCP_CONNECT_TIMEOUT", "HEURISTIC_TEXT");
        if (failure.contains("failed to connect")) return new Classified("UNKNOWN_TRANSPORT_ERROR", "HEURISTIC_TEXT");
        if (failure.contains("read timed out")) return new Classified("READ_TIMEOUT", "HEURISTIC_TEXT");
        if (failure.contains("timed out") || failure.contains("timeout")) {
            return new Classified("REQUEST_DEADLINE_EXCEEDED", "HEURISTIC_TEXT");
        }
        if (failure.contains("reset") || failure.contains("broken pipe") || failure.contains("unexpected end")) {
            return new Classified("INVALID_RESPONSE", "HEURISTIC_TEXT");
        }
        // "socks" is tested only after every other fragment fails to match.
        if (failure.contains("socks")) return new Classified("TCP_CONNECT_REFUSED", "HEURISTIC_TEXT");
        return new Classified("UNKNOWN", "HEURISTIC_TEXT");
    }

    /**
     * Only lower bounds are checked, so 600 gives HTTP_5XX; zero or below gives INVALID_RESPONSE,
     * and 1 to 399 gives null, meaning no HTTP error.
     */
    static String httpErrorClass(int httpStatus) {
        if (httpStatus >= 500) return "HTTP_5XX";
        if (httpStatus >= 400) return "HTTP_4XX";
        if (httpStatus <= 0) return "INVALID_RESPONSE";
        return null;
    }

    /** Maps an error class to its error source. */
    static String errorSourceOf(String errorClass) {
        // Codes outside these prefixes, such as STALE_PROBE, NOT_FINISHED or EGRESS_NOT_CONFIRMED,
        // map to UNKNOWN.
        if (errorClass == null) return null;
        if (errorClass.startsWith("DNS_")) return "DNS";
        if (errorClass.startsWith("TCP_")) return "TCP";
        if (errorClass.startsWith("TLS_")) return "TLS";
        if (errorClass.startsWith("HTTP_") || "READ_TIMEOUT".equals(errorClass)
                || "INVALID_RESPONSE".equals(errorClass)) return "HTTP";
        if ("REQUEST_DEADLINE_EXCEEDED".equals(errorClass)) return "DEADLINE";
        return "UNKNOWN";
    }
}
