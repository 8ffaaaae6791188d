package com.lannora.vpn;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.net.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Capacitor plugin exposed to JavaScript as "VPN". Every path through a plugin method must resolve
 * or reject the call exactly once.
 */
@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {
    /**
     * Static and single-threaded, so status requests from every plugin instance run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void setRecoveryContext(PluginCall call) {
        String accountUserId = call.getString("userId");
        String manifestHash = call.getString("capabilityManifestHash");
        // Stored rollback routes are invalidated before the new context is written. They stay
        // invalidated even if the context update below fails and the call is rejected.
        RollbackRouteStore.invalidate(prefs());
        if (!ValidatedRecoveryStore.updateActiveContext(
                prefs(), accountUserId, manifestHash
        )) {
            call.reject("Recovery context could not be persisted",
                    "RECOVERY_CONTEXT_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void setSplitTunnelRules(PluginCall call) {
        new Thread(() -> _lambda$setSplitTunnelRules$9(call)).start();
    }

    @PluginMethod
    public void shareDiagnosticFile(PluginCall call) {
        String requestedFileName = call.getString("fileName");
        String payload = call.getString("contents");
        // An empty contents string is accepted; only a null payload is rejected. The blank check
        // uses the name before it is sanitised.
        if (requestedFileName == null || requestedFileName.trim().isEmpty()
                || payload == null) {
            call.reject("fileName and contents are required");
            return;
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes '_'. For
        // example, "my log/1.json" becomes "my_log_1.json".
        String fileName = requestedFileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String mimeType = call.getString("mimeType", "application/json");
        String dialogTitle = call.getString("title", "Share diagnostics");
        String shareSubject = call.getString("subject", "");
        String shareText = call.getString("text", "");

        new Thread(() -> _lambda$shareDiagnosticFile$31(
                call, fileName, payload, mimeType, shareSubject, shareText, dialogTitle
        )).start();
    }

    @PluginMethod
    public void stableDeviceId(PluginCall call) {
        // Return the Android device ID, or an empty string when it is unavailable.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // A missing id, a null id and a lookup exception all end up as an empty string, and an
        // empty string reports success=false.
        if (deviceId == null) deviceId = "";
        deviceId = deviceId.trim();

        JSObject ret = new JSObject();
        ret.put("success", !deviceId.isEmpty());
        ret.put("deviceId", deviceId);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) { statusExecutor.execute(() -> _lambda$status$18(call)); }

    @PluginMethod
    public void storeAuthRefreshToken(PluginCall call) {
        String accountUserId = call.getString("accountUserId");
        String refreshToken = call.getString("refreshToken");
        String key = authRefreshTokenKey(accountUserId);
        // The token must be 20 to 16,384 characters long, and the account id must yield a
        // non-empty key.
        if (key.isEmpty() || refreshToken == null
                || refreshToken.length() < 20 || refreshToken.length() > 16_384) {
            call.reject("Auth refresh token metadata is invalid",
                    "AUTH_REFRESH_TOKEN_INVALID");
            return;
        }
        // commit() writes synchronously and reports failure, so the caller learns when the token
        // was not persisted.
        if (!prefs().edit().putString(key, refreshToken).commit()) {
            call.reject("Auth refresh token could not be persisted",
                    "AUTH_REFRESH_TOKEN_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void storeValidatedRecoveryRecord(PluginCall call) {
        // Checks run in this order: the caller's three validation flags, ownership against the
        // stored session, attempt, candidate and generation, engine readiness, and then metadata.
        // Each failure has its own reject code, and nothing is written until all of them pass.
        try {
            SharedPreferences p = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String expectedAttemptId = call.getString("expectedAttemptId");
            String expectedCandidateAttemptId =
                    call.getString("expectedCandidateAttemptId");
            // A missing or negative generation becomes 0. The stored generation is clamped the
            // same way, so both sides are compared in the same range.
            long expectedGeneration = Math.max(
                    0L,
                    readCallEpochMillis(call, "expectedGeneration")
            );
            boolean ownerAccepted =
                    Boolean.TRUE.equals(call.getBoolean("exactTunValidated"))
                            && Boolean.TRUE.equals(
                                    call.getBoolean("requiredServicesValidated")
                            )
                            && Boolean.TRUE.equals(
                                    call.getBoolean("backendCommitted")
                            );
            if (!ownerAccepted) {
                call.reject("Recovery requires full native, service and backend validation",
                        "RECOVERY_VALIDATION_REQUIRED");
                return;
            }
            if (!matchesReachabilityOwnership(
                    expectedSessionId,
                    expectedAttemptId,
                    expectedCandidateAttemptId,
                    expectedGeneration,
                    p.getString("sessionId", ""),
                    p.getString("attemptId", ""),
                    p.getString("candidateAttemptId", ""),
                    Math.max(0L, p.getLong("nativeGeneration", 0L))
            )) {
                call.reject("Recovery owner changed before the record was stored",
                        "RECOVERY_OWNER_MISMATCH");
                return;
            }
            // The engine counts as ready only when the stored status is "connected" and both
            // xrayAlive and tun2socksAlive are true. Missing keys count as not ready.
            if (!"connected".equals(p.getString("status", "disconnected"))
                || !p.getBoolean("xrayAlive", false)
                || !p.getBoolean("tun2socksAlive", false)) {
                call.reject("Recovery requires a ready native engine",
                        "RECOVERY_ENGINE_NOT_READY");
                return;
            }

            String uri = p.getString("uri", "");
            String sessionId = call.getString("backendSessionId");
            String serverId = call.getString("serverId");
            String routeId = call.getString("routeId");
            String protocol = call.getString("protocol");
            String accountUserId = call.getString("userId");
            String manifestHash = call.getString("capabilityManifestHash");
            String probePolicyVersion = call.getString("probePolicyVersion");
            Integer appBuild = call.getInt("appBuild");
            long now = System.currentTimeMillis();
            long validUntil = Math.max(
                    0L,
                    readCallEpochMillis(call, "recoveryValidUntil")
            );
            // backendSessionId and serverId must equal the values already stored. validUntil must
            // be strictly after now and no more than 24 hours (86,400,000 ms) ahead; for example,
            // now + 86,400,001 is rejected.
            if (uri == null || uri.trim().isEmpty()
                    || sessionId == null || !sessionId.equals(
                            p.getString("sessionId", "")
                    )
                    || serverId == null || !serverId.equals(
                            p.getString("serverId", "")
                    )
                    || routeId == null || routeId.trim().isEmpty()
                    || protocol == null || protocol.trim().isEmpty()
                    || appBuild == null || appBuild.intValue() != 1237
                    || manifestHash == null || manifestHash.trim().isEmpty()
                    || validUntil <= now
                    || validUntil - now > 24L * 60L * 60L * 1000L) {
                call.reject("Recovery metadata is incomplete or incompatible",
                        "RECOVERY_RECORD_INVALID");
                return;
            }
            TransportCore core = TransportCoreRegistry.resolve(uri);
            String accountUserIdHash = ValidatedRecoveryRecord.hashUserId(accountUserId);
            // An empty user-id hash is treated as an unusable account, and the record is rejected.
            if (core == null || accountUserIdHash.isEmpty()) {
                call.reject("Recovery account or transport core is unavailable",
                        "RECOVERY_RECORD_INVALID");
                return;
            }
            ValidatedRecoveryRecord record;
            // The active context is updated before the record is built. If the store below then
            // fails, the context has already changed.
            if (!ValidatedRecoveryStore.updateActiveContext(
                    p, accountUserId, manifestHash
            )) {
                call.reject("Recovery context could not be persisted",
                        "RECOVERY_CONTEXT_UNAVAILABLE");
                return;
            }
            record = ValidatedRecoveryRecord.create(
                    accountUserIdHash, sessionId, serverId, routeId,
                    protocol, core.id(), now, validUntil,
                    appBuild.intValue(), manifestHash,
                    Math.max(0L, p.getLong("routingRevision", 0L)),
                    probePolicyVersion
            );
            // Absent settings are written with the defaults "SYSTEM", an MTU of 1500 and
            // "fixed-observe-v1".
            if (!ValidatedRecoveryStore.store(
                    p, record, uri,
                    p.getString("ipFamilyPolicy", "SYSTEM"),
                    p.getInt("recommendedMtu", 1500),
                    p.getString(
                            "mtuPolicyVersion",
                            "fixed-observe-v1"
                    )
            )) {
                call.reject("Validated recovery record could not be persisted",
                        "RECOVERY_STORE_UNAVAILABLE");
                return;
            }
            JSObject result = new JSObject();
            result.put("stored", true);
            result.put("recoveryValidUntil", validUntil);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Validated recovery record could not be stored",
                    "RECOVERY_STORE_UNAVAILABLE", error);
        }
    }

    private void awaitNativeCommandAck(PluginCall call, String commandId, long timeoutMs) {
        String ackKey = NexusVpnService.nativeCommandAckKey(commandId);
        // An invalid command id is rejected here, before any waiting thread is started.
        if (ackKey.isEmpty()) {
            call.reject("Invalid native command identity", "NATIVE_COMMAND_ID_INVALID");
            return;
        }
        new Thread(() -> _lambda$awaitNativeCommandAck$3(timeoutMs, ackKey, call, commandId),
                "vpn-command-ack").start();
    }

    /**
     * Allow-list for proxied control-plane paths. Paths are rejected up front if they are
     * relative, contain "..", contain a backslash, contain encoded dot, slash or backslash, or
     * contain CR or LF.
     */
    static boolean isAllowedControlPlanePath(String path, boolean supabase) {
        if (path == null
                || !path.startsWith("/")
                || path.contains("..")
                || path.contains("\\")) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.contains("%2e")
                || normalized.contains("%2f")
                || normalized.contains("%5c")
                || normalized.contains("\r")
                || normalized.contains("\n")) {
            return false;
        }
        // The auth prefixes are allowed only for the supabase host, and they are matched
        // case-insensitively.
        if (supabase) {
            String[] authPrefixes = {
                "/auth/v1/token", "/auth/v1/user",
                "/auth/v1/signup", "/auth/v1/recover",
                "/auth/v1/logout", "/auth/v1/resend"
            };
            for (String prefix : authPrefixes) {
                if (normalized.equals(prefix)
                        || normalized.startsWith(prefix + "/")
                        || normalized.startsWith(prefix + "?")) {
                    return true;
                }
            }
        }
        String backendPath = path;
        // The api-public prefix is stripped before matching. For example,
        // "/functions/v1/api-public/servers" is checked as "/servers", and the bare prefix becomes
        // "/", which matches nothing.
        if (path.equals("/functions/v1/api-public")
                || path.startsWith("/functions/v1/api-public/")
                || path.startsWith("/functions/v1/api-public?")) {
            backendPath = path.substring("/functions/v1/api-public".length());
        }
        if (backendPath.isEmpty()) {
            backendPath = "/";
        }
        // Backend prefixes are matched against the path in its original case.
        String[] backendPrefixes = {
            "/health/live", "/health/request-path",
            "/app-endpoints", "/connect",
            "/auto-route-candidates", "/connection-strategy",
            "/servers", "/profile",
            "/events", "/connections/usage",
            "/disconnect", "/auth/refresh", "/auth/logout", "/sessions/",
            "/public-reserve/", "/connection-preferences",
            "/reachability-checks"
        };
        for (String prefix : backendPrefixes) {
            // A prefix ending in "/" matches anything beneath it but not the bare name. Any other
            // prefix matches exactly or when followed by "/" or "?", so "/servers" matches but
            // "/servers-x" does not.
            if (prefix.endsWith("/")) {
                if (backendPath.startsWith(prefix)) return true;
            } else if (backendPath.equals(prefix)
                    || backendPath.startsWith(prefix + "/")
                    || backendPath.startsWith(prefix + "?")) {
                return true;
            }
        }
        return false;
    }

    private static final class VpnNetworkMatch {
        final Network network;
        final String status;
        final String observedName;

        VpnNetworkMatch(Network network, String status, String observedName) {
            this.network = network;
            this.status = status;
            this.observedName = observedName != null ? observedName : "";
        }

        /**
         * A match needs both a network and the exact status "MATCHED". observedName is never null.
         */
        boolean matched() {
            return network != null && "MATCHED".equals(status);
        }
    }

    /**
     * Outcome of a single egress probe.
     */
    static final class HttpProbeResult {
        long connectMs;
        long ttfbMs;
        long elapsedMs;
        int bytesRead;
        int httpStatus;
        boolean ok;
        String urlUsed;
        String egressIp;
        String redirectLocation;
        String error;
        String failurePhase;
        String exceptionClass;

        /**
         * Private, so results are only created inside this plugin.
         */
        private HttpProbeResult() {}
    }

    private HttpProbeResult probeEgress(Proxy proxy, List<URI> urls, int connectTimeoutMs, int readTimeoutMs, int totalBudgetMs, ProbeTargetOutcomes outcomes) {
        HttpProbeResult lastFailure = new HttpProbeResult();
        lastFailure.error = "No egress probe candidates";
        if (urls == null || urls.isEmpty()) return lastFailure;
        String terminalReason = "NORMAL";
        // Submissions beyond this executor's capacity throw RejectedExecutionException. They are
        // recorded as CAPACITY and are not counted in submitted.
        ExecutorService localExecutor = boundedExecutor(
                "vpn-egress-probe", 2, 4, 8
        );
        try {
            CompletionService<HttpProbeResult> executor =
                    new ExecutorCompletionService<>(
                            localExecutor
                    );
            if (outcomes != null) {
                // This must use the same budget plus 4000 ms as raceDeadline below, so the outcome
                // tracker and the collection loop expire together.
                outcomes.raceStarted(totalBudgetMs + 4000L);
            }
            int submitted = 0;
            int urlIndex = 0;
            while (urlIndex < urls.size()) {
                URI endpoint = urls.get(urlIndex);
                if (outcomes != null) {
                    outcomes.queued(urlIndex);
                }
                final int probeIndex = urlIndex;
                try {
                    executor.submit(() -> {
                    if (outcomes != null) outcomes.start(probeIndex);
                    HttpProbeResult result =
                            probeSingleEgressUrl(proxy, endpoint, connectTimeoutMs,
                                    readTimeoutMs, totalBudgetMs);
                    if (outcomes != null) outcomes.complete(probeIndex, result);
                    return result;
                });
                    submitted++;
                } catch (RejectedExecutionException capacity) {
                    if (outcomes != null) {
                        outcomes.notStarted(probeIndex, "CAPACITY");
                    }
                }
                urlIndex++;
            }
            HttpProbeResult firstResult = null;
            HttpProbeResult successResult = null;
            long raceDeadline = SystemClock.elapsedRealtime()
                    + totalBudgetMs + 4000L;
            // Collects at most one result per submitted probe. Once the shared deadline passes,
            // poll returns null and collection stops with DEADLINE.
            for (int remaining = 0; remaining < submitted; remaining++) {
                Future<HttpProbeResult> pendingResult;
                try {
                    pendingResult = executor.poll(
                            Math.max(0L,
                                    raceDeadline - SystemClock.elapsedRealtime()),
                            TimeUnit.MILLISECONDS);
                    if (pendingResult == null) {
                        terminalReason = "DEADLINE";
                        break;
                    }
                    HttpProbeResult result =
                            pendingResult.get();
                    if (result == null) continue;
                    if (firstResult == null) {
                        firstResult = result;
                    }
                    // A winner must carry the egress IP. Keep the first
                    // status-only success as a fallback, but keep collecting
                    // while another target may still report the egress IP.
                    if (result.egressIp != null && !result.egressIp.isEmpty()) {
                        if (outcomes != null) {
                            try {
                                outcomes.close("WINNER_SELECTED");
                            } catch (Exception ignored) {}
                        }
                        return result;
                    }
                    // The only fallback kept is the first result with ok set and a status between
                    // 200 and 399. It is returned only if no result carries an egress IP.
                    if (successResult == null && result.ok && result.httpStatus >= 200
                            && result.httpStatus < 400) successResult = result;
                } catch (InterruptedException interrupted) {
                    terminalReason = "CALLER_CANCELLED";
                } catch (Exception e) {
                    // Ignore whichever probe failed and keep waiting
                    // for a sibling target.
                }
            }
            if (successResult != null) {
                if (outcomes != null) {
                    try {
                        outcomes.close(terminalReason);
                    } catch (Exception ignored) {}
                }
                return successResult;
            }
            // If nothing succeeded, the first result that arrived is returned, so the caller sees
            // that probe's error.
            if (firstResult != null) {
                if (outcomes != null) {
                    try {
                        outcomes.close(terminalReason);
                    } catch (Exception ignored) {}
                }
                return firstResult;
            }
            lastFailure.error = "Egress probe timed out";
            if (outcomes != null) {
                try {
                    outcomes.close(terminalReason);
                } catch (Exception ignored) {}
            }
            return lastFailure;
        } catch (Throwable error) {
            if (outcomes != null) {
                try {
                    outcomes.close(terminalReason);
                } catch (Exception ignored) {}
            }
            throw error;
        } finally {
            // Always runs, so probes still in flight after a winner, a deadline or an exception
            // are interrupted and do not leak threads.
            localExecutor.shutdownNow();
        }
    }

    private void captureRecentProcessExitInfo(long previousRunStartedAt, long previousRunBuild) {
        try {
            // ApplicationExitInfo needs API 30 (R); older devices record nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
            Context context = getContext();
            if (context == null) return;
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return;
            long lastSeenExitAt = prefs().getLong("lastProcessExitAt", 0L);
            List<ApplicationExitInfo> exits =
                    activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
            if (exits == null || exits.isEmpty()) return;
            // First exit newer than the last one already recorded.
            ApplicationExitInfo latest = null;
            // Takes the first entry in list order whose timestamp is newer than the last one
            // recorded. Entries with zero timestamps are skipped.
            for (ApplicationExitInfo info : exits) {
                if (info == null) continue;
                long timestamp = info.getTimestamp();
                if (timestamp > 0L && timestamp > lastSeenExitAt) {
                    latest = info;
                    break;
                }
            }
            if (latest == null) return;
            String reason = mapExitReason(latest.getReason());
            String description = latest.getDescription();
            // The timestamp is saved before the filters below, so an expected or routine exit is
            // not examined again on the next launch.
            prefs().edit().putLong("lastProcessExitAt", latest.getTimestamp()).apply();
            if (isExpectedProcessStop(reason)) return;
            if (isRoutineProcessReclaim(reason, description)) return;
            if (isCachedProcessReclaim(reason, latest.getImportance())) return;

            JSONObject details = new JSONObject();
            details.put("timestamp", latest.getTimestamp());
            details.put("reason", reason);
            details.put("reasonCode", latest.getReason());
            details.put("importance", latest.getImportance());
            details.put("pssKb", latest.getPss());
            details.put("rssKb", latest.getRss());
            String timing = processExitTiming(latest.getTimestamp(), previousRunStartedAt);
            String processName = latest.getProcessName();
            details.put("timing", timing);
            details.put("capturedAt", System.currentTimeMillis());
            details.put("processName", processName == null ? "" : processName);
            details.put("mainProcess", isMainProcessName(processName, context.getPackageName()));
            // buildAtExit is attached only when the exit falls within the previous run and that
            // run's build is known.
            if ("previous_run".equals(timing) && previousRunBuild > 0L) {
                details.put("buildAtExit", previousRunBuild);
            }
            if (description != null && !description.trim().isEmpty()) {
                details.put("description", description.trim());
            }
            prefs().edit().putString("lastProcessExitInfo", details.toString())
                    .putLong("lastProcessExitAt", latest.getTimestamp()).apply();
            logInternal("warn", "process.exit.detected", null, details, "app", null);
        } catch (Exception ignored) {}
    }

    /**
     * The window is inclusive at both ends and stays closed if the clock is earlier than the mark.
     * For example, markedAt=1000 and windowMs=500 make it open for now from 1000 through 1500.
     */
    static boolean isPermissionWindowOpen(long markedAt, long windowMs, long now) {
        return markedAt > 0L && windowMs > 0L
                && now - markedAt >= 0L
                && now - markedAt <= windowMs;
    }

    /**
     * Only these five codes count as redirects; 300 and 304 do not.
     */
    private static boolean isRedirectStatus(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private boolean isSplitTunnelAppPickerSupported() {
        return true;
    }

    // Returns the given result unchanged.
    private static JSObject _lambda$submitBoundedTask$1(JSObject result) {
        return result;
    }

    private String mapExitReason(int reason) {
        // Below API 30 every code maps to "unknown", and unlisted codes map to "other".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "unknown";
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native-crash";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low-memory";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user-requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user-stopped";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "init-failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission-change";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit-self";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package-state-change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package-updated";
            default: return "other";
        }
    }

    /**
     * For example, with previousRunStartedAt=5000, an exit at 5000 or later is "previous_run" and
     * an exit at 4999 is "historical". A zero for either value always gives "historical".
     */
    static String processExitTiming(long exitTimestamp, long previousRunStartedAt) {
        return previousRunStartedAt > 0L && exitTimestamp > 0L && exitTimestamp >= previousRunStartedAt
                ? "previous_run" : "historical";
    }
}
