package com.lannora.vpn;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.File;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {
    /**
     * Evaluated once when the class loads, so every snapshot in this process compares against the
     * same start time, not against when the plugin instance was created.
     */
    private static final long PROCESS_STARTED_AT =
        processStartedAtWallMs(
            System.currentTimeMillis(),
            android.os.SystemClock.uptimeMillis(),
            android.os.Process.getStartUptimeMillis()
        );
    /**
     * Static, so the pending-permission state is shared by every instance of this plugin in the
     * process.
     */
    private static VpnPermissionPending permissionPending;

    // Build a VPNStatus JSObject from SharedPreferences.
    private JSObject buildStatusSnapshot() {
        SharedPreferences p = prefs();
        String status      = p.getString("status", "disconnected");
        long timestamp     = p.getLong("timestamp", System.currentTimeMillis());
        String uri         = p.getString("uri", "");
        String sessionId   = p.getString("sessionId", "");
        String attemptId   = p.getString("attemptId", "");
        String candidateAttemptId = p.getString("candidateAttemptId", "");
        // Negative stored values are clamped to 0 so generation comparisons stay meaningful.
        long nativeGeneration = Math.max(0L, p.getLong("nativeGeneration", 0L));
        long teardownCompletedGeneration = Math.max(
            0L,
            p.getLong("teardownCompletedGeneration", 0L)
        );
        String serverId    = p.getString("serverId", "");
        String error       = p.getString("error", "");
        String errorCode   = p.getString("errorCode", "");
        long errorAt       = p.getLong("errorAt", 0L);
        boolean xrayAlive  = p.getBoolean("xrayAlive", false);
        boolean t2sAlive   = p.getBoolean("tun2socksAlive", false);
        long engineHeartbeatAt = p.getLong("engineHeartbeatAt", 0L);
        // Restart diagnostics.
        String lastRestartReason = p.getString("lastRestartReason", "");
        String lastRestartMessage = p.getString("lastRestartMessage", "");
        long lastRestartAt = p.getLong("lastRestartAt", 0L);
        String lastRestartSessionId = p.getString("lastRestartSessionId", "");
        long restartBlockUntilMs = p.getLong("restartBlockUntilMs", 0L);
        // Whether a restart sequence is in flight.
        boolean restartInProgress = p.getBoolean("restartInProgress", false);

        // Domain routing state.
        boolean domainRoutingEnabled = p.getBoolean("domainRoutingEnabled", true);
        String domainRoutingDatasetCode = p.getString("domainRoutingDatasetCode", "");
        String domainRoutingDatasetVersion = p.getString("domainRoutingDatasetVersion", "");
        String domainRoutingRulesSha256 = p.getString("domainRoutingRulesSha256", "");
        String domainRoutingRules = p.getString("domainRoutingRules", "[]");
        // Read from the split-tunnel key and reported under the domain-routing name.
        boolean domainRoutingLanBypass = p.getBoolean("splitTunnelLanBypass", true);
        long now           = System.currentTimeMillis();
        boolean active = "connected".equals(status) || "connecting".equals(status);
        boolean hasLocalTun = xrayAlive && t2sAlive;
        // A session that started connecting less than 30 seconds ago is not expected to have a
        // heartbeat yet. A missing timestamp defaults to now, which also lands inside this grace.
        boolean freshStartGrace =
            "connecting".equals(status) && now - timestamp < 30_000;
        // A heartbeat that is absent or older than 20 seconds counts as missing, and only in
        // active states.
        boolean heartbeatMissing = active
            && !freshStartGrace
            && (engineHeartbeatAt <= 0L || now - engineHeartbeatAt > 20_000L);
        boolean stalePreviousProcess =
            isSessionFromPreviousProcess(status, engineHeartbeatAt, PROCESS_STARTED_AT);
        // Recent traffic on the tunnel proves the engine is alive even when the
        // heartbeat or the process metadata looks stale.
        boolean hasRecentTraffic = active
            && (heartbeatMissing || now - p.getLong("trafficLastSampleAt", 0L) > 6_000L)
            && hasTrafficSinceServiceSample(p, true);
        // Only "connected" is promoted to fully alive. A "connecting" session with traffic escapes
        // the stale path but keeps its reported liveness flags.
        if (hasRecentTraffic && "connected".equals(status)) {
            xrayAlive = true;
            t2sAlive = true;
            hasLocalTun = true;
            engineHeartbeatAt = now;
        }
        boolean engineStale =
            (heartbeatMissing || stalePreviousProcess) && !hasRecentTraffic;
        if (engineStale) {
            // Report the current generation as torn down.
            teardownCompletedGeneration =
                Math.max(teardownCompletedGeneration, nativeGeneration);
            errorCode = errorCode == null || errorCode.isEmpty() ? "ENGINE_STALE" : errorCode;
            error = error == null || error.isEmpty() ? "VPN service is not running" : error;
            status = "disconnected";
            xrayAlive = false;
            t2sAlive = false;
            engineHeartbeatAt = 0L;
            timestamp = now;
            errorAt = errorAt > 0L ? errorAt : now;
        } else if ("connected".equals(status) && !hasLocalTun) {
            // Record when the not-ready state was first seen and only downgrade
            // to "connecting" once it has lasted 5 seconds.
            long notReadySince = p.getLong("engineNotReadySince", 0L);
            // The first sighting is persisted so the 5-second window spans separate status reads
            // instead of restarting on each call.
            if (notReadySince <= 0L) {
                try { p.edit().putLong("engineNotReadySince", now).apply(); } catch (Exception e) {}
                notReadySince = now;
            }
            if (now - notReadySince >= 5_000L) {
                status = "connecting";
            }
        } else if (hasLocalTun && p.getLong("engineNotReadySince", 0L) > 0L) {
            // Cleared once the tunnel is up, so a later not-ready episode starts a fresh 5-second
            // window.
            try { p.edit().putLong("engineNotReadySince", 0L).apply(); } catch (Exception e) {}
        }
        // Traffic counters; only exact TUN counters are reported as available.
        long bytesReceived = Math.max(0L, p.getLong("bytesReceived", 0L));
        long bytesSent     = Math.max(0L, p.getLong("bytesSent", 0L));
        long uidBytesReceived = Math.max(0L, p.getLong("uidBytesReceived", 0L));
        long uidBytesSent = Math.max(0L, p.getLong("uidBytesSent", 0L));
        String counterSource = p.getString("counterSource", "unavailable");
        // Only "exact_tun" and "unavailable" pass through; null or any other value becomes
        // "unavailable".
        if (counterSource == null
            || (!"exact_tun".equals(counterSource)
                && !"unavailable".equals(counterSource))) {
            counterSource = "unavailable";
        }
        long downloadSpeedBps = Math.max(0L, p.getLong("downloadSpeedBps", 0L));
        long uploadSpeedBps = Math.max(0L, p.getLong("uploadSpeedBps", 0L));
        long connectedAt = Math.max(0L, p.getLong("connectedAt", 0L));
        long trafficLastSampleAt = Math.max(0L, p.getLong("trafficLastSampleAt", 0L));
        long trafficLastRxBytes = Math.max(0L, p.getLong("trafficLastRxBytes", 0L));
        long trafficLastTxBytes = Math.max(0L, p.getLong("trafficLastTxBytes", 0L));
        String rawTunInterfaceName = p.getString("tunInterfaceName", "");
        String tunInterfaceName = (rawTunInterfaceName == null ? "" : rawTunInterfaceName).trim();
        long tunResourceEpoch = Math.max(0L, p.getLong("tunResourceEpoch", 0L));
        boolean tunResourceHeld = NexusVpnService.holdsTunResource(tunResourceEpoch);
        // Exact counters also require a known interface name and a TUN resource this process still
        // holds.
        if (tunInterfaceName.isEmpty() || !tunResourceHeld) {
            counterSource = "unavailable";
        }
        // When connected without a stored connectedAt, the status timestamp stands in.
        if (connectedAt <= 0L && "connected".equals(status)) {
            connectedAt = Math.max(0L, timestamp);
        }
        // Outside connected and connecting, counters, speeds and connectedAt are zeroed. The
        // trafficLast* sample fields are still reported as stored.
        if (!"connected".equals(status) && !"connecting".equals(status)) {
            counterSource = "unavailable";
            bytesReceived = 0L;
            bytesSent = 0L;
            uidBytesReceived = 0L;
            uidBytesSent = 0L;
            downloadSpeedBps = 0L;
            uploadSpeedBps = 0L;
            connectedAt = 0L;
        }

        JSObject js = new JSObject();
        // A pending VPN permission request takes precedence over the persisted status.
        VpnPermissionPending.State permissionState =
            permissionPending().status(android.os.SystemClock.elapsedRealtime());
        js.put("permissionPendingState", permissionState.name());
        // The order matters. A pending permission overrides everything. A disconnected status is
        // DISCONNECTED only when teardown has caught up with a generation above zero. For example,
        // generation 3 with teardown 3 gives DISCONNECTED, while teardown 2 or generation 0 gives
        // IDLE.
        String lifecycle =
            permissionState == VpnPermissionPending.State.PENDING
                ? "PERMISSION_PENDING"
                : "connected".equals(status)
                ? (hasLocalTun && !engineStale ? "CONNECTED" : "CORE_READY")
                : "connecting".equals(status)
                ? (hasLocalTun && !engineStale ? "CORE_READY" : "CONNECTING")
                : "disconnecting".equals(status)
                ? "DISCONNECTING"
                : teardownCompletedGeneration >= nativeGeneration
                    && nativeGeneration > 0L
                ? "DISCONNECTED"
                : "IDLE";
        String activeProtocol = p.getString("protocol", "");
        // A missing or unknown IP family policy falls back to SYSTEM.
        String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(
            p.getString("ipFamilyPolicy", "SYSTEM")
        );
        // Normalisation can still yield an empty string, which is reported as SYSTEM.
        if (ipFamilyPolicy.isEmpty()) ipFamilyPolicy = "SYSTEM";
        String actualEndpointFamily = p.getString(
            "actualEndpointFamily",
            "UNAVAILABLE"
        );
        String dnsMode = p.getString("dnsMode", "UNDERLAY_DIRECT");
        int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(
            p.getInt("recommendedMtu", 1500)
        );
        int effectiveMtu = Math.max(0, p.getInt("effectiveMtu", 0));
        String mtuPolicyVersion = p.getString("mtuPolicyVersion", "");
        // Case-insensitive mapping. An empty or unrecognised protocol falls back to XRAY.
        String activeCoreId = "NAIVE_HTTPS".equalsIgnoreCase(activeProtocol)
            ? "NAIVE"
            : "MIERU".equalsIgnoreCase(activeProtocol)
                ? "MIERU"
                : "HYSTERIA2".equalsIgnoreCase(activeProtocol)
                    ? "HYSTERIA2"
                    : "XRAY";
        String activeCoreVersion = readCoreVersionManifest(
            activeCoreId.toLowerCase(java.util.Locale.ROOT));
        int activeSocksPort = activeSocksPort();
        // Validation needs exact TUN counters and at least one received byte; a live engine alone
        // is not enough.
        boolean tunnelValidated = "connected".equals(status)
            && hasLocalTun
            && !engineStale
            && "exact_tun".equals(counterSource)
            && bytesReceived > 0L;
        js.put("schemaVersion", 2);
        js.put("lifecycle", lifecycle);
        js.put("status", status);
        js.put("timestamp", timestamp);
        if (sessionId != null && !sessionId.isEmpty()) js.put("sessionId", sessionId);
        if (attemptId != null && !attemptId.isEmpty()) js.put("attemptId", attemptId);
        if (candidateAttemptId != null && !candidateAttemptId.isEmpty()) {
            js.put("candidateAttemptId", candidateAttemptId);
        }
        if (nativeGeneration > 0L) js.put("nativeGeneration", nativeGeneration);
        if (tunResourceEpoch > 0L) {
            js.put("resourceEpoch", tunResourceEpoch);
            js.put("tunResourceHeld", tunResourceHeld);
        }
        if (serverId != null && !serverId.isEmpty()) js.put("serverId", serverId);
        appendCurrentServerState(js, p);
        if (error != null && !error.isEmpty()) js.put("error", error);
        if (errorCode != null && !errorCode.isEmpty()) js.put("errorCode", errorCode);
        if (errorAt > 0L) js.put("errorAt", errorAt);
        js.put("xrayAlive", xrayAlive);
        // coreAlive mirrors xrayAlive under a core-neutral name.
        js.put("coreAlive", xrayAlive);
        js.put("coreId", activeCoreId);
        js.put("ipFamilyPolicy", ipFamilyPolicy);
        js.put("actualEndpointFamily", actualEndpointFamily == null
            ? "UNAVAILABLE"
            : actualEndpointFamily);
        js.put("dnsMode", dnsMode == null ? "UNDERLAY_DIRECT" : dnsMode);
        if (recommendedMtu > 0) js.put("recommendedMtu", recommendedMtu);
        if (effectiveMtu > 0) js.put("effectiveMtu", effectiveMtu);
        if (mtuPolicyVersion != null && !mtuPolicyVersion.isEmpty()) {
            js.put("mtuPolicyVersion", mtuPolicyVersion);
        }
        if (!activeCoreVersion.isEmpty()) js.put("coreVersion", activeCoreVersion);
        // The port is reported only while connected or connecting.
        if (activeSocksPort > 0 && active) js.put("socksPort", activeSocksPort);
        js.put("tun2socksAlive", t2sAlive);
        js.put("teardownCompletedGeneration", teardownCompletedGeneration);
        js.put("tunnelValidated", tunnelValidated);
        js.put("restartInProgress", restartInProgress);
        js.put("coreProxyReady", p.getBoolean("coreProxyReady", false));
        js.put(
            "transportHandshakeConfirmed",
            p.getBoolean("transportHandshakeConfirmed", false)
        );
        long startFailureSettlingUntil = p.getLong("startFailureSettlingUntil", 0L);
        // The settling deadline is reported only while it is still in the future.
        if (startFailureSettlingUntil > System.currentTimeMillis()) {
            js.put("startFailureSettlingUntil", startFailureSettlingUntil);
        }
        String egressSmokeTest = p.getString("egressSmokeTest", "");
        if (egressSmokeTest != null && !egressSmokeTest.isEmpty()) {
            js.put("egressSmokeTest", egressSmokeTest);
        }
        String failureScope = p.getString("failureScope", "");
        // The companion failure fields are emitted, possibly as empty strings, only when a scope
        // is recorded.
        if (failureScope != null && !failureScope.isEmpty()) {
            js.put("failureScope", failureScope);
            js.put("failureDisposition", p.getString("failureDisposition", ""));
            js.put("failureEvidence", p.getString("failureEvidence", ""));
            js.put("failureStage", p.getString("failureStage", ""));
            String failureReasonKind = p.getString("failureReasonKind", "");
            if (failureReasonKind != null && !failureReasonKind.isEmpty()) {
                js.put("failureReasonKind", failureReasonKind);
            }
        }
        // Underlay epoch: the live tracker value when present, otherwise the
        // value persisted in SharedPreferences.
        UnderlayEpochTracker epochHandle = UnderlayEpochTracker.sharedIfPresent();
        // The live tracker wins over the persisted value whenever it exists, even if its epoch is
        // 0.
        long underlayEpoch = epochHandle != null
            ? epochHandle.epoch()
            : Math.max(0L, p.getLong("underlayEpoch", 0L));
        // Omitted when no epoch is known.
        if (underlayEpoch > 0L) js.put("underlayEpoch", underlayEpoch);

        // Current underlay snapshot, only when the tracker has one.
        if (epochHandle != null) {
            UnderlaySnapshot snap = epochHandle.current();
            if (snap.isPresent()) {
                js.put("underlayTransport", snap.transport);
                js.put("underlayIpFamily", snap.ipFamily());
                js.put("underlayValidated", snap.validated);
                js.put("underlayCaptivePortal", snap.captivePortal);
                String fp = snap.fingerprint();
                if (!fp.isEmpty()) js.put("underlayFingerprint", fp);
            }
        }

        // Current connection control lease.
        ConnectionControlLease controlLease = ConnectionControlLeaseStore.current(getContext(), now);
        // The owner is always reported; expiry and attempt only when set.
        js.put("controlLeaseOwner", controlLease.owner);
        if (controlLease.expiresAt > 0L) {
            js.put("controlLeaseExpiresAt", controlLease.expiresAt);
        }
        if (!controlLease.attemptId.isEmpty()) {
            js.put("controlLeaseAttemptId", controlLease.attemptId);
        }

        appendVpnNetworkState(js, p);
        js.put("splitTunnelAppPickerSupported", isSplitTunnelAppPickerSupported());
        js.put("distributionFlavor", distributionFlavor());
        JSONObject alwaysOn = readAlwaysOnState();
        if (alwaysOn.has("alwaysOnStatusReadable")) {
            js.put("alwaysOnStatusReadable", alwaysOn.optBoolean("alwaysOnStatusReadable", false));
        }
        if (alwaysOn.has("alwaysOnVpnConfigured")) {
            js.put("alwaysOnVpnConfigured", alwaysOn.optBoolean("alwaysOnVpnConfigured", false));
        }
        if (alwaysOn.has("alwaysOnVpnEnabled")) {
            js.put("alwaysOnVpnEnabled", alwaysOn.optBoolean("alwaysOnVpnEnabled", false));
        }
        if (alwaysOn.has("anotherAlwaysOnVpnConfigured")) {
            js.put("anotherAlwaysOnVpnConfigured", alwaysOn.optBoolean("anotherAlwaysOnVpnConfigured", false));
        }
        if (alwaysOn.has("lockdownVpnEnabled")) {
            js.put("lockdownVpnEnabled", alwaysOn.optBoolean("lockdownVpnEnabled", false));
        }
        if (alwaysOn.has("alwaysOnVpnPackage")) {
            js.put("alwaysOnVpnPackage", alwaysOn.optString("alwaysOnVpnPackage", ""));
        }
        if (engineHeartbeatAt > 0L) js.put("engineHeartbeatAt", engineHeartbeatAt);
        js.put("engineReady", hasLocalTun && !engineStale);
        js.put("engineStale", engineStale);
        // Recovery needs an active, non-stale session with a non-blank uri, sessionId and
        // attemptId and a generation above zero.
        js.put("recoveryAvailable",
            active
                && !engineStale
                && uri != null
                && !uri.trim().isEmpty()
                && sessionId != null
                && !sessionId.trim().isEmpty()
                && attemptId != null
                && !attemptId.trim().isEmpty()
                && nativeGeneration > 0L);
        // POST_NOTIFICATIONS is a runtime permission from API 33 on.
        boolean notificationPermissionGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        js.put("notificationPermissionGranted", notificationPermissionGranted);
        String notificationPermissionRequestId =
            p.getString("notificationPermissionRequestId", "");
        long notificationPermissionRequestedAt =
            p.getLong("notificationPermissionRequestedAt", 0L);
        // A notification request counts as pending for at most 120 seconds after it was recorded,
        // and only while permission is not granted.
        boolean notificationPermissionPending = !notificationPermissionGranted
            && !notificationPermissionRequestId.isEmpty()
            && notificationPermissionRequestedAt > 0L
            && now - notificationPermissionRequestedAt <= 120_000L;
        js.put("notificationPermissionPending", notificationPermissionPending);
        if (notificationPermissionPending) {
            js.put("notificationPermissionRequestId", notificationPermissionRequestId);
        }

        js.put("bytesReceived", bytesReceived);
        js.put("bytesSent", bytesSent);
        js.put("tunBytesReceived", bytesReceived);
        js.put("tunBytesSent", bytesSent);
        js.put("appUidBytesReceived", uidBytesReceived);
        js.put("appUidBytesSent", uidBytesSent);
        js.put("counterSource", counterSource);
        // When no quota source is stored, the already-normalised counterSource is used.
        js.put("quotaCounterSource", p.getString("quotaCounterSource", counterSource));
        if (!"exact_tun".equals(counterSource)) {
            String reason = p.getString("tunIdentityReason", "");
            // A missing resource or an inactive status overrides any stored reason. An unknown
            // interface name keeps the stored reason if there is one. Every other case, including
            // a known name whose resource is not held, is reported as unreadable counters.
            if (tunResourceEpoch <= 0L
                || (!"connected".equals(status) && !"connecting".equals(status))) {
                reason = "NO_TUN_RESOURCE";
            } else if (tunInterfaceName.isEmpty()) {
                if (reason == null || reason.isEmpty()) {
                    reason = "INTERFACE_NAME_UNKNOWN";
                }
            } else {
                reason = "INTERFACE_COUNTERS_UNREADABLE";
            }
            js.put("counterAvailabilityReason", reason);
        }
        js.put("downloadSpeedBps", downloadSpeedBps);
        js.put("uploadSpeedBps", uploadSpeedBps);
        js.put("trafficLastSampleAt", trafficLastSampleAt);
        js.put("trafficLastRxBytes", trafficLastRxBytes);
        js.put("trafficLastTxBytes", trafficLastTxBytes);
        if (connectedAt > 0L) js.put("connectedAt", connectedAt);

        // Restart diagnostics are omitted when no restart has happened.
        if (lastRestartReason != null && !lastRestartReason.isEmpty()) {
            js.put("lastRestartReason", lastRestartReason);
        }
        if (lastRestartMessage != null && !lastRestartMessage.isEmpty()) {
            js.put("lastRestartMessage", lastRestartMessage);
        }
        if (lastRestartAt > 0L) js.put("lastRestartAt", lastRestartAt);
        // The session id of a restart is reported only together with its timestamp.
        if (lastRestartAt > 0L
            && lastRestartSessionId != null
            && !lastRestartSessionId.isEmpty()) {
            js.put("lastRestartSessionId", lastRestartSessionId);
        }
        // Likewise, a restart block is reported only until it expires.
        if (restartBlockUntilMs > now) {
            js.put("restartBlockedUntil", restartBlockUntilMs);
        }

        js.put("domainRoutingEnabled", domainRoutingEnabled);
        js.put("domainRoutingDatasetCode", domainRoutingDatasetCode == null ? "" : domainRoutingDatasetCode);
        js.put("domainRoutingDatasetVersion", domainRoutingDatasetVersion == null ? "" : domainRoutingDatasetVersion);
        js.put("domainRoutingRulesSha256", domainRoutingRulesSha256 == null ? "" : domainRoutingRulesSha256);
        // The stored rules default to "[]", so a missing value reports a count of 0.
        js.put("domainRoutingRulesCount", countJsonArrayItems(domainRoutingRules));
        js.put("domainRoutingLanBypass", domainRoutingLanBypass);
        return js;
    }

    /**
     * Argument-free variant: captures exit info using the previous run's start
     * time and build, then records this run.
     */
    private void captureRecentProcessExitInfo() {
        // Both values are read before rememberThisRun overwrites them. The finally block records
        // this run even if capturing the exit info throws.
        long prevRunStart = prefs().getLong("lastRunStartedAt", 0L);
        long prevRunBuild = prefs().getLong("lastRunBuild", 0L);
        try {
            captureRecentProcessExitInfo(prevRunStart, prevRunBuild);
        } finally {
            rememberThisRun();
        }
    }

    // Keeps the newest `keep` subdirectories of `parent` and deletes the rest.
    private void cleanupOldDirs(File parent, int keep) {
        // A null, missing or non-directory parent is a no-op.
        if (parent == null || !parent.exists() || !parent.isDirectory()) return;
        File[] kids = parent.listFiles(File::isDirectory);
        // listFiles returns null on an I/O error. With keep or fewer directories there is nothing
        // to delete.
        if (kids == null || kids.length <= keep) return;
        sortNewestFirst(kids);
        // After sorting, entries from index keep onward are deleted. For example, with 5
        // directories and keep 2, three are removed.
        for (int i = keep; i < kids.length; i++) deleteRecursively(kids[i]);
    }

    /**
     * Returns the same editor for chaining. Nothing is written until the caller applies or commits
     * it.
     */
    private static SharedPreferences.Editor clearPendingPermission(SharedPreferences.Editor editor) {
        return editor
            .remove("permissionRequestId")
            .remove("permissionAttemptId")
            .remove("permissionGeneration")
            .remove("permissionExpiresAt")
            .remove("permissionIssuedElapsed")
            .remove("permissionValidMs")
            .remove("permissionProcessEpoch");
    }

}
