/*
 * Reads the newest rows of events.jsonl and of named core log files in one directory, keeps the
 * event rows that belong to one owner, redacts them, and returns a single JSON report.
 * readForOwner drives the work: tailWindow turns the end of each file into lines, sameOwner
 * filters native rows, and scopesOf grades how tightly the kept rows bind to the owner.
 * sanitizedEvent, allowedFields and sanitize strip identifying text, and fitToBudget and
 * putEncodedSize keep the encoded report under the byte limit. Core log reads are bounded by
 * core_log_mark rows, which give a byte offset per file. PRODUCER_INSTANCE and the SEQUENCE
 * counter are static and shared by the whole process.
 */
package com.lannora.vpn;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor at the end stops instances from being made.
 */
final class NativeDiagnosticTail {
    /**
     * Default cut for sanitize; a longer value keeps this many characters and gains an ellipsis.
     */
    static final int MAX_LINE_CHARS = 300;
    /**
     * Most lines kept from each core log file, counted from its newest line backwards.
     */
    static final int MAX_CORE_LINES = 40;
    /**
     * readForOwner clamps any requested event count into 1..MAX_EVENTS, so 500 becomes 120 and 0
     * becomes 1.
     */
    static final int DEFAULT_MAX_EVENTS = 80;
    static final int MAX_EVENTS = 120;
    /**
     * Requested byte limits are clamped into 4096..MAX_BYTES, so 1000 becomes 4096 and 100000
     * becomes 65536.
     */
    static final int DEFAULT_MAX_BYTES = 48 * 1024;
    static final int MAX_BYTES = 64 * 1024;
    /**
     * Cap on the sanitized data string that sanitizedEvent exports for each event.
     */
    static final int MAX_EVENT_DATA_CHARS = 600;
    /**
     * Exported unchanged as sanitizer_version in every full report.
     */
    static final String SANITIZER_VERSION = "native-tail-2026-10-10.1";
    /**
     * Overall and per-scope binding grades written by readForOwner, scopesOf and noMatch.
     */
    static final String BINDING_EXACT = "EXACT";
    static final String BINDING_PARTIAL = "PARTIAL";
    static final String BINDING_LEGACY = "LEGACY_APPROXIMATE";
    static final String BINDING_NO_MATCH = "NO_MATCH";
    /**
     * Scope values used when the owner sets no candidate attempt or no resource epoch, so that
     * scope is not expected.
     */
    static final String SCOPE_NOT_APPLICABLE = "NOT_APPLICABLE";
    static final String SCOPE_NOT_CREATED = "NOT_CREATED";
    /**
     * Event name of native rows whose data carries a core log file name and byte offset.
     */
    static final String CORE_LOG_MARK_EVENT = "core_log_mark";
    /**
     * Hex of the clock at class load, a dash, then hex of 24 random bits; it is fixed for the life
     * of the loaded class.
     */
    static final String PRODUCER_INSTANCE =
            Long.toHexString(System.currentTimeMillis()) + "-"
                    + Long.toHexString(new Random().nextLong() & 0xFFFFFFL);
    /**
     * Process-wide counter behind nextSequence; the first value handed out is 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * tailWindow reads at most this many bytes, counted back from the end offset.
     */
    private static final int READ_WINDOW_BYTES = 192 * 1024;
    /**
     * allowedFields stops once it has kept this many fields.
     */
    private static final int MAX_STRUCTURED_FIELDS = 32;

    /**
     * A scheme of 2 to 16 characters, then ://, then everything up to whitespace, a quote or a
     * comma.
     */
    private static final Pattern URI = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]{1,15}://[^\\s\"',]+");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern UUID = Pattern.compile(
            "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b");
    /**
     * Full and ::-compressed forms; the lookarounds stop a match inside a longer run of hex digits
     * and colons.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?<![0-9A-Za-z:])(?:(?:[0-9a-fA-F]{1,4}:){4,7}[0-9a-fA-F]{1,4}"
                    + "|(?:[0-9a-fA-F]{1,4}:){1,6}:(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,5})?)"
                    + "(?![0-9A-Za-z:])");
    private static final Pattern IPV4 = Pattern.compile(
            "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    /**
     * Dotted names ending in 2 to 24 letters; replaceHosts decides which matches are replaced.
     */
    private static final Pattern HOST = Pattern.compile(
            "\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,24}\\b");
    /**
     * Runs of 32 or more base64 or URL-safe characters; replaceTokens replaces only runs that mix
     * digits and letters.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9+/_=-]{32,}");
    /**
     * Group 1 keeps the key, its optional quotes and the separator; group 2 is a quoted string, a
     * bracketed list or a bare run, and becomes <secret>. Example: token: "abc" becomes token:
     * <secret>.
     */
    private static final Pattern SECRET_FIELD = Pattern.compile(
            "(?i)(\"?\\b(?:password|passwd|secret|token|auth|authorization|private[_-]?key|"
                    + "short[_-]?ids?|psk|pre[_-]?shared[_-]?key|obfs[_-]?password|pbk|sid)\"?\\s*[:=]\\s*)"
                    + "(\"[^\"]*\"|\\[[^\\]]*\\]|[^\\s,;&}\\]]+)");
    /**
     * Host-like matches with these endings are kept, so events.jsonl is not turned into <host>.
     */
    private static final Pattern FILE_SUFFIX = Pattern.compile(
            "(?i)\\.(?:log|jsonl|json|txt|java|kt|ts|tsx|js|yaml|yml|xml)$");
    /**
     * Upper snake-case words such as ERROR_CODE_42, exempted from token replacement.
     */
    private static final Pattern CODE_WORD = Pattern.compile(
            "[A-Z][A-Z0-9]*(?:_[A-Z0-9]+)+");
    /**
     * Any other level value is exported as info.
     */
    private static final Set<String> KNOWN_LEVELS = new HashSet<>(Arrays.asList(
            "debug", "info", "warn", "error"));
    /**
     * Keys must start with a letter and have at most 64 letters, digits or underscores; other keys
     * are skipped.
     */
    private static final Pattern FIELD_KEY = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,63}$");
    private static final Pattern CODE_VALUE = Pattern.compile("^[A-Za-z0-9_:-]{1,64}$");
    /**
     * Identifier values start with a letter or digit and have at most 160 characters.
     */
    private static final Pattern ID_VALUE = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9:_.-]{0,159}$");
    /**
     * Matched against normalized keys: exactly id, version or build, or ending in _id, _ids,
     * _digest, _hash, _version or _build.
     */
    private static final Pattern ID_KEY = Pattern.compile(
            "^(?:id|version|build)$|_(?:ids?|digest|hash|version|build)$");
    /**
     * A value ending in a dot and 2 to 24 letters looks like a host name and is refused as an
     * identifier.
     */
    private static final Pattern HOST_TAIL = Pattern.compile("[.][a-zA-Z]{2,24}$");
    /**
     * Matched against normalized keys. A whole key in this list, or one ending in one of the
     * listed suffixes, is dropped from the structured fields and from the exported data string.
     */
    private static final Pattern REMOVED_KEY = Pattern.compile(
            "^(?:password|passwd|pass|passphrase|secret|client_secret|token|access_token"
                    + "|refresh_token|id_token|api_key|apikey|auth|authorization"
                    + "|proxy_authorization|cookie|cookies|set_cookie|private_key|privatekey"
                    + "|public_key|pbk|short_id|short_ids|shortid|sid|psk|pre_shared_key"
                    + "|obfs_password|uuid|vless_uuid|user_uuid|credential|credentials"
                    + "|config|raw_config|vpn_config|xray_config|singbox_config"
                    + "|outbound|outbounds|inbounds|uri|vpn_uri|connection_uri"
                    + "|share_link|subscription|subscription_url|headers|raw_headers"
                    + "|request_headers|response_headers|body|raw_body|request_body"
                    + "|response_body|dns_history|visited_hosts|browsing_history|ssid"
                    + "|bssid|wifi_ssid|wifi_bssid|imei|imsi|iccid|msisdn|phone"
                    + "|phone_number|email|ip|ips|ip_address|private_dns|private_dns_host"
                    + "|private_dns_hostname|private_dns_server)$|_(?:password|passwd|secret|token|cookie"
                    + "|ssid|bssid|imei|imsi|ip|ips|uuid|private_key)$");

    /**
     * Identity that the event rows are filtered against. An empty string or a zero long leaves
     * that field unconstrained, and zero sinceMs or untilMs disables that time bound.
     */
    static final class Owner {
        String attemptId = "";
        String candidateAttemptId = "";
        String sessionId = "";
        long nativeGeneration;
        long resourceEpoch;
        long sinceMs;
        long untilMs;
    }

    /**
     * Lines are kept oldest first. prefixOmitted means the read did not reach the start offset;
     * lineLimited means more non-empty lines existed than were kept.
     */
    static final class Window {
        final List<String> lines = new ArrayList<>();
        boolean prefixOmitted;
        boolean lineLimited;
    }

    /**
     * Starts at the grades used when no rows are seen. everyRow lists owner fields that held on
     * every native row.
     */
    static final class Scopes {
        String attempt = BINDING_PARTIAL;
        String candidate = SCOPE_NOT_APPLICABLE;
        String resource = SCOPE_NOT_CREATED;
        final Set<String> everyRow = new LinkedHashSet<>();
    }

    /**
     * Applies the default MAX_LINE_CHARS cut.
     */
    static String sanitize(String raw) {
        return sanitize(raw, MAX_LINE_CHARS);
    }

    /**
     * Each replacement runs on the output of the one before, so a URI becomes one <uri> before its
     * host or address parts could be matched separately. The result can be limit plus one
     * characters because of the ellipsis.
     */
    static String sanitize(String raw, int limit) {
        if (raw == null || raw.isEmpty()) return "";
        // JSON text may write slashes as \/, which would hide :// from the URI pattern.
        String value = raw.replace("\\/", "/");
        value = TransportSecretRedactor.redactSensitiveParams(value);
        value = TransportSecretRedactor.redactUserInfo(value);
        value = SECRET_FIELD.matcher(value).replaceAll("$1<secret>");
        value = URI.matcher(value).replaceAll("<uri>");
        value = EMAIL.matcher(value).replaceAll("<email>");
        value = UUID.matcher(value).replaceAll("<uuid>");
        value = IPV6.matcher(value).replaceAll("<ip6>");
        value = IPV4.matcher(value).replaceAll("<ip>");
        value = replaceHosts(value);
        value = replaceTokens(value);
        // Folding line breaks keeps each sanitized value on one line.
        value = value.replace('\r', ' ').replace('\n', ' ').trim();
        if (value.length() > limit) value = value.substring(0, limit) + "…";
        return value;
    }

    /**
     * Only a lower time bound is set; with empty owner fields, sameOwner accepts every native row.
     */
    static JSONObject read(File directory, List<String> coreLogs, long sinceMs) {
        return read(directory, coreLogs, sinceMs, DEFAULT_MAX_EVENTS, DEFAULT_MAX_BYTES);
    }

    static JSONObject read(
            File directory, List<String> coreLogs, long sinceMs,
            int maxEvents, int maxBytes) {
        Owner owner = new Owner();
        owner.sinceMs = sinceMs;
        return readForOwner(directory, coreLogs, owner, maxEvents, maxBytes);
    }

    /**
     * Drives the whole report. On a null directory, a missing directory or any exception it
     * returns the noMatch shape with an unavailable_reason instead of throwing.
     */
    static JSONObject readForOwner(
            File directory, List<String> coreLogs, Owner owner,
            int requestedEvents, int requestedBytes) {
        int maxEvents = Math.max(1, Math.min(MAX_EVENTS, requestedEvents));
        int maxBytes = Math.max(4096, Math.min(MAX_BYTES, requestedBytes));
        List<String> truncationReasons = new ArrayList<>();
        try {
            if (directory == null) {
                return noMatch(owner, "NOT_REACHED", maxBytes);
            }
            if (!directory.isDirectory()) {
                return noMatch(owner, "NO_MATCHING_CONTEXT", maxBytes);
            }
            // Reads three times the event limit in lines, because rows of other owners and rows
            // outside the time bounds are dropped afterwards.
            Window eventWindow = tailWindow(
                    new File(directory, "events.jsonl"),
                    maxEvents * 3,
                    0L,
                    -1L);
            if (eventWindow.prefixOmitted) truncationReasons.add("READ_WINDOW");
            if (eventWindow.lineLimited) truncationReasons.add("LINE_LIMIT");
            List<JSONObject> owned = new ArrayList<>();
            Map<String, TreeSet<Long>> sequenceSets = new HashMap<>();
            Map<String, long[]> markByFile = new HashMap<>();
            Set<String> matchedOnSomeLine = new LinkedHashSet<>();
            List<JSONObject> markRows = new ArrayList<>();
            // legacy counts rows without a producer; those rows are kept without an owner check.
            int legacy = 0;
            int afterBoundary = 0;
            int invalidLines = 0;
            String producerInstance = null;
            boolean multipleProducers = false;
            int ownedNativeRows = 0;
            for (String line : eventWindow.lines) {
                JSONObject event;
                try {
                    event = new JSONObject(line);
                } catch (Exception error) {
                    // Bad lines are skipped but counted; any bad line adds INVALID_LINE and makes
                    // range_complete false.
                    invalidLines++;
                    continue;
                }
                boolean nativeOwned = event.has("producer");
                // Seq numbers and mark rows are collected before the time and owner filters, so
                // rows from other owners of the same process run still fill that run's sequence
                // set. Interleaved owners then do not look like a gap.
                if (nativeOwned && event.has("seq")) {
                    sequenceSets.computeIfAbsent(event.optString("producer", ""),
                            producer -> new TreeSet<>()).add(event.optLong("seq"));
                }
                if (nativeOwned && CORE_LOG_MARK_EVENT.equals(event.optString("event"))) {
                    markRows.add(event);
                }
                long ts = event.optLong("ts", 0L);
                // Rows with a missing or zero ts pass both time bounds. Rows before sinceMs are
                // dropped silently, while rows after untilMs are counted as lines_after_boundary.
                if (owner.sinceMs > 0L && ts > 0L && ts < owner.sinceMs) continue;
                if (owner.untilMs > 0L && ts > owner.untilMs) { afterBoundary++; continue; }
                if (nativeOwned) {
                    if (!sameOwner(event, owner, matchedOnSomeLine)) continue;
                    ownedNativeRows++;
                    String producer = event.optString("producer", "");
                    // The first owned producer is remembered; a different one later sets
                    // multipleProducers, which nulls producer_instance and turns off the gap
                    // check.
                    if (producerInstance == null) producerInstance = producer;
                    else if (!producerInstance.equals(producer)) multipleProducers = true;
                    if (CORE_LOG_MARK_EVENT.equals(event.optString("event"))) {
                        JSONObject data = event.optJSONObject("data");
                        if (data != null) {
                            String sourceFile = data.optString("file", "");
                            // Only the first owned mark per file is kept, with its offset and seq.
                            // Rows are in file order, so this is the earliest such mark in the
                            // window.
                            if (!sourceFile.isEmpty() && !markByFile.containsKey(sourceFile)) {
                                markByFile.put(sourceFile, new long[]{
                                    data.optLong("offset", 0L),
                                    event.optLong("seq", 0L)
                                });
                            }
                        }
                    }
                } else {
                    legacy++;
                }
                owned.add(event);
            }
            if (invalidLines > 0) truncationReasons.add("INVALID_LINE");
            // Keeps the newest rows: 150 owned rows with a limit of 80 leave the last 80.
            boolean eventLimitApplied = owned.size() > maxEvents;
            if (eventLimitApplied) {
                owned = owned.subList(owned.size() - maxEvents, owned.size());
                truncationReasons.add("EVENT_LIMIT");
            }
            JSONArray eventsArray = new JSONArray();
            long fromSequence = -1L;
            long throughSequence = -1L;
            int unknownEvents = 0;
            // The seq range comes from every kept row, including rows that sanitizedEvent later
            // rejects.
            for (JSONObject event : owned) {
                if (event.has("seq")) {
                    long sequence = event.optLong("seq");
                    if (fromSequence < 0L || sequence < fromSequence) fromSequence = sequence;
                    if (sequence > throughSequence) throughSequence = sequence;
                }
                // Time filtering has already been done, so sinceMs is 0 here. sanitizedEvent does
                // not copy seq, so seq is put back afterwards.
                JSONObject safe = sanitizedEvent(event.toString(), 0L);
                if (safe == null) continue;
                if (event.has("seq")) safe.put("seq", event.optLong("seq"));
                if ("UNKNOWN_EVENT".equals(safe.optString("event"))) {
                    unknownEvents++;
                }
                eventsArray.put(safe);
            }
            // A gap means a seq number between the lowest and highest kept seq is absent from
            // every native row of the owner's process run in the window. Example: from 10 through 14 with only 10, 11, 13 and
            // 14 present gives 4 against a span of 5. It is not checked across producer instances,
            // whose numbers restart.
            boolean eventGap = fromSequence >= 0L
                    && !multipleProducers
                    && sequenceSets.getOrDefault(producerInstance, new TreeSet<>())
                    .subSet(fromSequence, throughSequence + 1L).size()
                    != throughSequence - fromSequence + 1L;

            JSONObject logs = new JSONObject();
            boolean coreLineLimited = false;
            boolean corePrefixOmitted = false;
            boolean coreUnbound = false;
            // Names are resolved inside the directory; names that are not regular files are
            // skipped.
            if (coreLogs != null) for (String name : coreLogs) {
                File file = new File(directory, name);
                if (!file.isFile()) continue;
                long[] mark = markByFile.get(name);
                Window window;
                // An owner mark is used only while its offset still lies within the file. The read
                // then ends at the next mark of another owner, or at the end of the file when
                // nextMarkOffset gives -1.
                if (mark != null && file.length() >= mark[0]) {
                    window = tailWindow(file, MAX_CORE_LINES, mark[0],
                            nextMarkOffset(markRows, name, mark[1], owner, producerInstance));
                } else {
                    // An unbound file not modified since sinceMs is skipped. Any lines read from
                    // an unbound file set coreUnbound, which forces LEGACY binding and makes
                    // core_logs_complete false.
                    if (owner.sinceMs > 0L && file.lastModified() < owner.sinceMs) continue;
                    window = tailWindow(file, MAX_CORE_LINES, 0L, -1L);
                    if (!window.lines.isEmpty()) coreUnbound = true;
                }
                if (window.lineLimited) coreLineLimited = true;
                if (window.prefixOmitted) corePrefixOmitted = true;
                JSONArray lines = new JSONArray();
                for (String line : window.lines) {
                    String safe = sanitize(line);
                    if (!safe.isEmpty()) lines.put(safe);
                }
                // Every ".log" in the name is removed for the key, so core.log is stored as core.
                if (lines.length() > 0) logs.put(name.replace(".log", ""), lines);
            }
            if (coreLineLimited) truncationReasons.add("CORE_LINE_LIMIT");
            if (corePrefixOmitted) truncationReasons.add("CORE_READ_WINDOW");

            JSONObject result = new JSONObject();
            result.put("events", eventsArray);
            result.put("core_logs", logs);
            // eventsArray and logs are the same objects placed in result, so removing items from
            // them shrinks result. The binding below is computed after trimming.
            boolean budgetLimited = fitToBudget(result, eventsArray, logs, maxBytes);
            if (budgetLimited) truncationReasons.add("BYTE_BUDGET");

            // scopesOf sees the rows left after the event limit, not the ones left after byte
            // trimming.
            Scopes scopes = scopesOf(owned, owner);
            String binding;
            // Grades from weakest cause: nothing left gives NO_MATCH; no owned native row, any row
            // without a producer, or any unbound core log gives LEGACY; each scope exact or not
            // expected gives EXACT; anything else gives PARTIAL.
            if (eventsArray.length() == 0 && logs.length() == 0) {
                binding = BINDING_NO_MATCH;
            } else if (ownedNativeRows == 0 || legacy > 0 || coreUnbound) {
                binding = BINDING_LEGACY;
            } else if ((BINDING_EXACT.equals(scopes.attempt)
                    && (BINDING_EXACT.equals(scopes.candidate)
                    || SCOPE_NOT_APPLICABLE.equals(scopes.candidate)))
                    && (BINDING_EXACT.equals(scopes.resource)
                    || SCOPE_NOT_CREATED.equals(scopes.resource))) {
                binding = BINDING_EXACT;
            } else {
                binding = BINDING_PARTIAL;
            }
            JSONArray commonFields = new JSONArray();
            for (String field : scopes.everyRow) commonFields.put(field);
            JSONArray anyFields = new JSONArray();
            for (String field : matchedOnSomeLine) anyFields.put(field);
            result.put("binding_quality", binding);
            result.put("attempt_binding", scopes.attempt);
            result.put("candidate_binding", scopes.candidate);
            result.put("resource_binding", scopes.resource);
            result.put("matched_fields", commonFields);
            result.put("matched_on_some_line", anyFields);
            result.put("missing_fields", missingFields(owner, scopes.everyRow));
            result.put("producer_instance", multipleProducers || producerInstance == null
                    ? JSONObject.NULL : producerInstance);
            result.put("from_sequence", fromSequence < 0L ? JSONObject.NULL : fromSequence);
            result.put("through_sequence", throughSequence < 0L ? JSONObject.NULL : throughSequence);
            // Older material was lost if the read window, the event limit or the byte budget
            // dropped anything.
            boolean prefixOmitted = eventWindow.prefixOmitted || eventLimitApplied || budgetLimited;
            result.put("range_complete", fromSequence >= 0L
                    && !eventGap
                    && !multipleProducers
                    && !prefixOmitted
                    && invalidLines == 0);
            result.put("prefix_omitted", prefixOmitted);
            // Reading always runs to the end of the event file, so nothing newer is reported as
            // cut.
            result.put("suffix_omitted", false);
            result.put("lines_after_boundary", afterBoundary);
            result.put("core_logs_complete", !coreUnbound
                    && !coreLineLimited
                    && !corePrefixOmitted
                    && !budgetLimited);
            result.put("events_count", eventsArray.length());
            result.put("core_lines_count", countCoreLines(logs));
            result.put("legacy_events", legacy);
            result.put("unknown_event_count", unknownEvents);
            result.put("sanitizer_version", SANITIZER_VERSION);
            result.put("event_registry_version", "diag-events-2026-11-16.1");
            JSONArray reasons = new JSONArray();
            for (String reason : truncationReasons) reasons.put(reason);
            result.put("truncated", !truncationReasons.isEmpty());
            result.put("truncation_reasons", reasons);
            // Measured last, so the size counts every other field.
            putEncodedSize(result);
            return result;
        } catch (Exception error) {
            try {
                // If building even the failure shape throws, an empty object is returned.
                JSONObject failed = noMatch(owner, "UNREADABLE", maxBytes);
                failed.put("error", "UNREADABLE");
                return failed;
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }
    }

    /**
     * Same field set as a full report minus the counts and version fields. Candidate and resource
     * read NOT_APPLICABLE and NOT_CREATED when the owner does not expect them.
     */
    private static JSONObject noMatch(Owner owner, String reason, int maxBytes) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("events", new JSONArray());
        result.put("core_logs", new JSONObject());
        result.put("binding_quality", BINDING_NO_MATCH);
        result.put("attempt_binding", BINDING_NO_MATCH);
        result.put("candidate_binding", owner.candidateAttemptId.isEmpty()
                ? SCOPE_NOT_APPLICABLE : BINDING_NO_MATCH);
        result.put("resource_binding", owner.resourceEpoch <= 0
                ? SCOPE_NOT_CREATED : BINDING_NO_MATCH);
        result.put("unavailable_reason", reason);
        result.put("matched_fields", new JSONArray());
        result.put("missing_fields", missingFields(owner, new HashSet<String>()));
        result.put("range_complete", false);
        result.put("prefix_omitted", false);
        result.put("suffix_omitted", false);
        result.put("core_logs_complete", false);
        result.put("events_count", 0);
        result.put("core_lines_count", 0);
        result.put("truncated", false);
        result.put("truncation_reasons", new JSONArray());
        putEncodedSize(result);
        return result;
    }

    /**
     * Fields are listed in a fixed order. candidate_attempt_id and resource_epoch are also listed
     * when the owner has no value for them.
     */
    private static JSONArray missingFields(Owner owner, Set<String> matched) {
        JSONArray missing = new JSONArray();
        if (!matched.contains("attempt_id")) missing.put("attempt_id");
        if (!matched.contains("session_id")) missing.put("session_id");
        if (!matched.contains("native_generation")) missing.put("native_generation");
        if (owner.candidateAttemptId.isEmpty() || !matched.contains("candidate_attempt_id")) {
            missing.put("candidate_attempt_id");
        }
        if (owner.resourceEpoch <= 0 || !matched.contains("resource_epoch")) {
            missing.put("resource_epoch");
        }
        return missing;
    }

    /**
     * Writing the size changes the size, so it repeats until the number is stable. Example: 0
     * gives a 500-byte string; writing 500 twice adds 4 digits, giving 504; writing 504 leaves
     * 504, so it stops. After four rounds the last measure is written as is.
     */
    static void putEncodedSize(JSONObject result) throws JSONException {
        int measured = 0;
        for (int iteration = 0; iteration < 4; iteration++) {
            result.put("encoded_bytes", measured);
            result.put("bytes", measured);
            int actual = result.toString().getBytes(StandardCharsets.UTF_8).length;
            if (actual == measured) return;
            measured = actual;
        }
        result.put("encoded_bytes", measured);
        result.put("bytes", measured);
    }

    // Drops the oldest events first, then lines of the largest core log, until the result fits.
    private static boolean fitToBudget(
            JSONObject result, JSONArray events, JSONObject logs, int maxBytes)
            throws JSONException {
        // Keeps 1024 bytes back from the limit, so 49152 leaves a budget of 48128.
        int budget = maxBytes - 1024;
        boolean changed = false;
        while (result.toString().getBytes(StandardCharsets.UTF_8).length > budget) {
            if (events.length() > 0) {
                // Index 0 is the oldest kept event, because the array is in file order.
                events.remove(0);
                changed = true;
                continue;
            }
            Iterator<String> keys = logs.keys();
            String largestKey = null;
            int largestSize = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                int size = logs.getJSONArray(key).length();
                // Ties go to the first key seen, because only a strictly larger log replaces the
                // current pick.
                if (size > largestSize) {
                    largestKey = key;
                    largestSize = size;
                }
            }
            // With no events and no log lines left but still over budget, it reports truncation.
            if (largestKey == null) return true;
            logs.getJSONArray(largestKey).remove(0);
            if (logs.getJSONArray(largestKey).length() == 0) logs.remove(largestKey);
            changed = true;
        }
        return changed;
    }

    /**
     * Adds up the line arrays of every core log entry.
     */
    private static int countCoreLines(JSONObject logs) {
        int count = 0;
        Iterator<String> keys = logs.keys();
        while (keys.hasNext()) {
            JSONArray lines = logs.optJSONArray(keys.next());
            if (lines != null) count += lines.length();
        }
        return count;
    }

    /**
     * Booleans are checked before the removed-key test, so they are kept even under a removed
     * name. Finite numbers are kept, and strings only as identifiers under identifier-like keys or
     * as codes; other value types are dropped. Example: sessionId "abc-123" is kept under
     * session_id, while serverHost "example.com" is dropped.
     */
    static JSONObject allowedFields(JSONObject data) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = data.keys();
        while (keys.hasNext() && result.length() < MAX_STRUCTURED_FIELDS) {
            String key = keys.next();
            if (!FIELD_KEY.matcher(key).matches()) continue;
            String normalized = normalizeKey(key);
            Object value = data.opt(key);
            try {
                if (value instanceof Boolean) {
                    result.put(key, value);
                } else if (REMOVED_KEY.matcher(normalized).find()) {
                    continue;
                } else if (value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                        result.put(key, value);
                    }
                } else if (value instanceof String) {
                    String text = ((String) value).trim();
                    boolean safeId = ID_VALUE.matcher(text).matches()
                            && (UUID.matcher(text).matches()
                            || !HOST_TAIL.matcher(text).find());
                    if ((ID_KEY.matcher(normalized).find() && safeId)
                            || isCode(text)) {
                        result.put(key, text);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Splits camel case and folds spaces and dashes to underscores: candidateAttemptId gives
     * candidate_attempt_id, Private-Key gives private_key, APIKey gives apikey.
     */
    static String normalizeKey(String key) {
        return key.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("[\\s-]+", "_")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Word-like values of at most 64 characters that are not UUIDs. From 32 characters up, a value
     * must not mix digits and letters: TIMEOUT passes, a 40-character hex digest does not.
     */
    private static boolean isCode(String text) {
        return CODE_VALUE.matcher(text).matches()
                && !UUID.matcher(text).matches()
                && (text.length() < 32 || !text.matches(".*\\d.*")
                || !text.matches(".*[A-Za-z].*"));
    }

    /**
     * Returns null for blank or unparsable input, or for a row older than sinceMs. Only ts, level,
     * event, fields and data are exported.
     */
    static JSONObject sanitizedEvent(String raw, long sinceMs) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JSONObject source = new JSONObject(raw);
            long time = source.optLong("ts", 0L);
            if (sinceMs > 0L && time > 0L && time < sinceMs) return null;
            JSONObject result = new JSONObject();
            result.put("ts", time);
            String level = source.optString("level", "info");
            result.put("level", KNOWN_LEVELS.contains(level) ? level : "info");
            String event = source.optString("event", "");
            result.put("event", DiagnosticEventNames.exported(event));
            Object data = source.opt("data");
            if (data instanceof JSONObject) {
                JSONObject fields = allowedFields((JSONObject) data);
                if (fields.length() > 0) result.put("fields", fields);
                // Works on a parsed copy, so removing keys leaves the source object unchanged for
                // allowedFields.
                JSONObject kept = new JSONObject(data.toString());
                for (Iterator<String> keys = ((JSONObject) data).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (REMOVED_KEY.matcher(normalizeKey(key)).find()) kept.remove(key);
                }
                data = kept;
            }
            // Besides the filtered fields, the whole data value, less the keys REMOVED_KEY drops,
            // is also exported as one sanitized string of at most 600 characters.
            if (data != null && data != JSONObject.NULL) {
                result.put("data", sanitize(String.valueOf(data), MAX_EVENT_DATA_CHARS));
            }
            return result;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Offsets are clamped into the file, and a negative end means the end of the file. Example: a
     * 512000-byte file read from 0 starts at 512000 minus 196608, which is 315392, so
     * prefixOmitted is set.
     */
    static Window tailWindow(File file, int maxLines, long startOffset, long endOffset) {
        Window result = new Window();
        if (file == null || !file.isFile() || maxLines <= 0) return result;
        try {
            long length = file.length();
            long end = endOffset < 0L || endOffset > length ? length : endOffset;
            long start = Math.max(0L, Math.min(startOffset, end));
            long readStart = Math.max(start, end - READ_WINDOW_BYTES);
            int size = (int) (end - readStart);
            if (size <= 0) return result;
            byte[] bytes = new byte[size];
            int total = 0;
            try (FileInputStream input = new FileInputStream(file)) {
                long skipped = readStart;
                // A skip that returns zero ends the loop instead of spinning.
                while (skipped > 0L) {
                    long count = input.skip(skipped);
                    if (count <= 0L) break;
                    skipped -= count;
                }
                while (total < bytes.length) {
                    int count = input.read(bytes, total, bytes.length - total);
                    if (count < 0) break;
                    total += count;
                }
            }
            if (total <= 0) return result;
            String text = new String(bytes, 0, total, StandardCharsets.UTF_8);
            String[] lines = text.split("\\r?\\n", -1);
            // The first line is skipped when it may be only the tail of a longer line.
            int firstIndex = 0;
            if (readStart > start) {
                result.prefixOmitted = true;
                firstIndex = 1;
            } else if (readStart > 0L && !precededByNewline(file, readStart)) {
                firstIndex = 1;
            }
            // Walks backwards so the newest lines win the limit, and inserts at 0 to keep file
            // order. Blank pieces, such as the one after a final newline, are not counted.
            for (int index = lines.length - 1; index >= firstIndex; index--) {
                String line = lines[index].trim();
                if (line.isEmpty()) continue;
                if (result.lines.size() >= maxLines) {
                    result.lineLimited = true;
                    break;
                }
                result.lines.add(0, line);
            }
        } catch (Exception error) {
            // On failure no lines are returned, but flags already set stay set.
            result.lines.clear();
        }
        return result;
    }

    /**
     * A read failure counts as no newline, so the first line is dropped.
     */
    private static boolean precededByNewline(File file, long offset) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset - 1L);
            return input.read() == '\n';
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Process-wide and thread-safe, giving 1, 2, 3 and so on.
     */
    static long nextSequence() {
        return SEQUENCE.incrementAndGet();
    }

    /**
     * A field rejects the row only when both the owner and the row set it and they differ, so a
     * row lacking attemptId still passes. Fields that agree are added to matchedFields.
     */
    static boolean sameOwner(
            JSONObject event, Owner owner, Set<String> matchedFields) {
        String attempt = event.optString("attemptId", "");
        if (!owner.attemptId.isEmpty() && !attempt.isEmpty()
                && !owner.attemptId.equals(attempt)) return false;
        String candidate = event.optString("candidateAttemptId", "");
        if (!owner.candidateAttemptId.isEmpty() && !candidate.isEmpty()
                && !owner.candidateAttemptId.equals(candidate)) return false;
        long generation = event.optLong("nativeGeneration", 0L);
        if (owner.nativeGeneration > 0L && generation > 0L
                && owner.nativeGeneration != generation) return false;
        long epoch = event.optLong("resourceEpoch", 0L);
        if (owner.resourceEpoch > 0L && epoch > 0L && owner.resourceEpoch != epoch) return false;
        String session = event.optString("sessionId", "");
        if (!owner.sessionId.isEmpty() && !session.isEmpty()
                && !owner.sessionId.equals(session)) return false;
        if (!owner.attemptId.isEmpty() && owner.attemptId.equals(attempt)) {
            matchedFields.add("attempt_id");
        }
        if (!owner.candidateAttemptId.isEmpty()
                && owner.candidateAttemptId.equals(candidate)) {
            matchedFields.add("candidate_attempt_id");
        }
        if (owner.nativeGeneration > 0L && owner.nativeGeneration == generation) {
            matchedFields.add("native_generation");
        }
        if (owner.resourceEpoch > 0L && owner.resourceEpoch == epoch) {
            matchedFields.add("resource_epoch");
        }
        if (!owner.sessionId.isEmpty() && owner.sessionId.equals(session)) {
            matchedFields.add("session_id");
        }
        return true;
    }

    /**
     * Only rows with a producer count. The attempt grade is EXACT only when the owner sets
     * attempt, session and generation and every native row matches all three.
     */
    static Scopes scopesOf(List<JSONObject> events, Owner owner) {
        Scopes result = new Scopes();
        boolean hasFullAttempt = !owner.attemptId.isEmpty()
                && !owner.sessionId.isEmpty()
                && owner.nativeGeneration > 0L;
        boolean expectCandidate = !owner.candidateAttemptId.isEmpty();
        boolean expectResource = owner.resourceEpoch > 0L;
        boolean nativeRows = false;
        boolean attempt = true;
        boolean session = true;
        boolean generation = true;
        boolean sawCandidate = false;
        boolean candidateChanged = false;
        boolean sawResource = false;
        boolean resourceChanged = false;
        for (JSONObject event : events) {
            if (!event.has("producer")) continue;
            nativeRows = true;
            boolean rowAttempt = !owner.attemptId.isEmpty()
                    && owner.attemptId.equals(event.optString("attemptId", ""));
            boolean rowSession = !owner.sessionId.isEmpty()
                    && owner.sessionId.equals(event.optString("sessionId", ""));
            boolean rowGeneration = owner.nativeGeneration > 0L
                    && owner.nativeGeneration == event.optLong("nativeGeneration", 0L);
            attempt = attempt && rowAttempt;
            session = session && rowSession;
            generation = generation && rowGeneration;
            // Rows before the first matching candidate do not count. With owner c, candidates x,
            // c, c give EXACT; c, x gives PARTIAL; x, x gives PARTIAL. Resource epochs follow the
            // same rule.
            if (expectCandidate) {
                if (owner.candidateAttemptId.equals(
                        event.optString("candidateAttemptId", ""))) sawCandidate = true;
                else if (sawCandidate) candidateChanged = true;
            }
            if (expectResource) {
                if (owner.resourceEpoch == event.optLong("resourceEpoch", 0L)) {
                    sawResource = true;
                } else if (sawResource) {
                    resourceChanged = true;
                }
            }
        }
        if (nativeRows) {
            if (attempt) result.everyRow.add("attempt_id");
            if (session) result.everyRow.add("session_id");
            if (generation) result.everyRow.add("native_generation");
        }
        result.attempt = nativeRows && hasFullAttempt && attempt
                && session && generation ? BINDING_EXACT : BINDING_PARTIAL;
        if (expectCandidate) {
            result.candidate = sawCandidate && !candidateChanged
                    ? BINDING_EXACT : BINDING_PARTIAL;
            if (BINDING_EXACT.equals(result.candidate)) {
                result.everyRow.add("candidate_attempt_id");
            }
        }
        if (expectResource) {
            result.resource = sawResource && !resourceChanged
                    ? BINDING_EXACT : BINDING_PARTIAL;
            if (BINDING_EXACT.equals(result.resource)) {
                result.everyRow.add("resource_epoch");
            }
        }
        return result;
    }

    /**
     * Keeps names listed in DiagnosticEventNames.KNOWN_DOTTED and file names. quoteReplacement
     * keeps the matched text literal in the output.
     */
    private static String replaceHosts(String value) {
        Matcher matcher = HOST.matcher(value);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String host = matcher.group();
            if (!DiagnosticEventNames.KNOWN_DOTTED.contains(host)
                    && !FILE_SUFFIX.matcher(host).find()) {
                host = "<host>";
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(host));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * A 33-letter run with no digits is kept, while a mixed run becomes <token> unless it is upper
     * snake case.
     */
    private static String replaceTokens(String value) {
        Matcher matcher = TOKEN.matcher(value);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            if (token.matches(".*\\d.*") && token.matches(".*[A-Za-z].*")
                    && !CODE_WORD.matcher(token).matches()) {
                token = "<token>";
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(token));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    // Offset of the closest later mark for this file written by a different owner in the same
    // process run, whose seq numbers compare; -1 if none.
    private static long nextMarkOffset(List<JSONObject> markRows, String fileName,
            long afterSequence, Owner owner, String producer) {
        long nearest = Long.MAX_VALUE;
        long result = -1L;
        // Marks at or before the owner's mark, marks from another producer, and marks sameOwner
        // accepts are skipped. Example: an own mark at seq 10, with other marks at seq 15 and seq
        // 12 (offset 2500), gives 2500.
        for (JSONObject event : markRows) {
            JSONObject data = event.optJSONObject("data");
            if (data == null || !fileName.equals(data.optString("file", ""))) continue;
            long sequence = event.optLong("seq", 0L);
            if (sequence <= afterSequence || sequence >= nearest
                    || !event.optString("producer", "").equals(producer)
                    || sameOwner(event, owner, new HashSet<String>())) {
                continue;
            }
            nearest = sequence;
            result = data.optLong("offset", -1L);
        }
        return result;
    }

    /**
     * Maps null to an empty string.
     */
    static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private NativeDiagnosticTail() {}
}
