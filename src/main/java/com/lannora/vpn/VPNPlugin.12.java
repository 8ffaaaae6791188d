package com.lannora.vpn;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.SystemClock;
import androidx.activity.result.ActivityResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    /**
     * Shared by every plugin instance. When it refuses a task, controlPlaneRequest reports
     * capacity reached instead of waiting.
     */
    private static final ExecutorService controlPlaneExecutor =
        boundedExecutor("vpn-control-plane", 2, 4, 16);

    private static VpnPermissionPending permissionPending;

    /**
     * True only when the tunnel is up, the interface is present, an earlier sample exists
     * (previousSampleAt > 0), and rx or tx strictly grew. For example, previous rx 1000 and tx 500
     * against a snapshot of rx 1000 and tx 501 is true. Equal counters, or a counter that fell
     * below its previous value, count as no movement.
     */
    static boolean trafficMovedSinceSample(
        boolean tunnelActive,
        NexusVpnService.TunTrafficSnapshot snapshot,
        long previousSampleAt,
        long previousRx,
        long previousTx
    ) {
        return tunnelActive
            && snapshot != null
            && snapshot.interfacePresent
            && previousSampleAt > 0
            && (snapshot.rx > previousRx || snapshot.tx > previousTx);
    }

    /**
     * Always returns a payload. On any failure it falls back to epoch 0, "unknown" transport and
     * family, and false flags; roaming, fingerprint and mtu are then absent. Even on success,
     * fingerprint and mtu appear only when non-empty or positive.
     */
    private JSObject underlayIdentityJson() {
        JSObject payload = new JSObject();
        try {
            PhysicalNetworkSelector.refresh(getContext(), connectivity(), telephony());
            UnderlaySnapshot entry = PhysicalNetworkSelector.tracker(getContext()).current();
            payload.put("epoch", entry.epoch);
            // An empty transport is reported as "unknown", matching the failure payload.
            payload.put("transport", entry.transport.isEmpty() ? "unknown" : entry.transport);
            payload.put("ipFamily", entry.ipFamily());
            payload.put("validated", entry.validated);
            payload.put("captivePortal", entry.captivePortal);
            payload.put("roaming", entry.roaming);
            String fingerprint = entry.fingerprint();
            if (!fingerprint.isEmpty()) payload.put("fingerprint", fingerprint);
            if (entry.mtu > 0) payload.put("mtu", entry.mtu);
        } catch (Exception ignored) {
            payload.put("epoch", 0);
            payload.put("transport", "unknown");
            payload.put("ipFamily", "unknown");
            payload.put("validated", false);
            payload.put("captivePortal", false);
        }
        return payload;
    }

    @ActivityCallback
    private synchronized void vpnPermissionResult(PluginCall call, ActivityResult result) {
        String attemptId = call.getString("attemptId");
        long expectedGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        SharedPreferences prefs = prefs();
        if (!NativeGenerationGate.isCurrentAttempt(
                attemptId,
                expectedGeneration,
                prefs.getString("attemptId", ""),
                Math.max(0L, prefs.getLong("nativeGeneration", 0L))
        )) {
            call.reject("Stale VPN permission result");
            return;
        }

        // On approval the connect parameters are rebuilt from the saved call, with the same
        // defaults as connect: MTU 1500 when absent and policy version "fixed-observe-v1".
        if (result.getResultCode() == Activity.RESULT_OK) {
            String uri = call.getString("uri");
            String sessionId = call.getString("sessionId");
            String serverId = call.getString("serverId");
            String serverName = call.getString("serverName");
            String serverCountry = call.getString("serverCountry");
            String serverCountryCode = call.getString("serverCountryCode");
            String protocol = call.getString("protocol");
            String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(call.getString("ipFamilyPolicy"));
            Integer mtuValue = call.getInt("recommendedMtu");
            int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(mtuValue == null ? 1500 : mtuValue);
            String mtuPolicyVersion = call.getString("mtuPolicyVersion", "fixed-observe-v1");
            String candidateAttemptId = call.getString("candidateAttemptId");
            String commandId = nativeCommandId(call.getString("commandId"), "connect");
            startVpnService(
                call,
                uri,
                sessionId,
                serverId,
                serverName,
                serverCountry,
                serverCountryCode,
                protocol,
                ipFamilyPolicy,
                recommendedMtu,
                mtuPolicyVersion,
                attemptId,
                candidateAttemptId,
                expectedGeneration,
                commandId
            );
        } else {
            call.reject("VPN permission denied");
        }
    }

    @ActivityCallback
    private synchronized void vpnPrerequisiteResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        String permissionRequestId = call.getString("permissionRequestId");
        String attemptId = call.getString("attemptId");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        // resolve() matches the request id, attempt and generation against the pending request,
        // using the same monotonic clock that begin() received.
        VpnPermissionPending.Outcome outcome = permissionPending().resolve(
            permissionRequestId,
            attemptId,
            nativeGeneration,
            SystemClock.elapsedRealtime()
        );
        // An already resolved request returns without resolving or rejecting the call.
        if (outcome == VpnPermissionPending.Outcome.ALREADY_RESOLVED) {
            return;
        }
        JSObject base = new JSObject();
        base.put("permissionRequestId", permissionRequestId);
        base.put("permissionOutcome", outcome.name());
        if (outcome != VpnPermissionPending.Outcome.CURRENT) {
            call.reject("Stale VPN permission result", null, null, base);
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            // A dialog denial overrides the CURRENT outcome, so callers see DENIED in the reject
            // data.
            base.put("permissionOutcome", "DENIED");
            call.reject("VPN permission denied", null, null, base);
            return;
        }
        JSObject response = new JSObject();
        response.put("granted", true);
        response.put("permissionRequestId", permissionRequestId);
        call.resolve(response);
    }

    /**
     * A null payload writes an empty entry. Closing the entry lets the next putNextEntry start
     * cleanly. A duplicate name makes ZipOutputStream throw ZipException.
     */
    private static void zipAdd(ZipOutputStream zip, String name, byte[] data) throws IOException {
        byte[] payload = data == null ? new byte[0] : data;
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        zip.write(payload);
        zip.closeEntry();
    }

    @PluginMethod
    public void acquireConnectionControlLease(PluginCall call) {
        try {
            String owner = ConnectionControlLease.normalizeOwner(call.getString("owner"));
            // The normalizer yields "NONE" when there is no usable owner, and such a request is
            // refused before touching the store.
            if ("NONE".equals(owner)) {
                call.reject("Connection control lease requires an owner", "LEASE_OWNER_REQUIRED");
                return;
            }
            String searchId = call.getString("searchId", "");
            String attemptId = call.getString("attemptId", "");
            long generation = Math.max(0L, readCallEpochMillis(call, "generation"));
            long ttlMs = Math.max(0L, readCallEpochMillis(call, "ttlMs"));
            long now = System.currentTimeMillis();
            ConnectionControlLeaseStore.AcquireResult result = ConnectionControlLeaseStore.acquire(
                getContext(),
                owner,
                searchId,
                attemptId,
                generation,
                ttlMs,
                now
            );
            JSObject response = leaseJson(result.lease);
            response.put("granted", result.granted);
            if (!result.granted) {
                ConnectionControlLease blockedBy = result.blockedBy;
                if (blockedBy != null) {
                    response.put("blockedByOwner", blockedBy.owner);
                }
            }
            // A logging failure must never change the lease result returned to the caller.
            try {
                JSONObject details = new JSONObject();
                details.put("owner", owner);
                details.put("granted", result.granted);
                details.put("attemptId", attemptId);
                details.put("generation", generation);
                logInternal("info", "controller_lease", null, details, "app", "");
            } catch (Exception ignored) {}
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to acquire connection control lease: " + e.getMessage());
        }
    }

    @PluginMethod
    public void appAttestation(PluginCall call) {
        // Each call starts its own thread rather than sharing the bounded control-plane executor.
        new Thread(() -> _lambda$appAttestation$13(call)).start();
    }

    @PluginMethod
    public void captureRollbackRouteSnapshot(PluginCall call) {
        try {
            SharedPreferences prefs = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String expectedAttemptId = call.getString("expectedAttemptId");
            String expectedCandidateAttemptId = call.getString("expectedCandidateAttemptId");
            long expectedGeneration = Math.max(0L, readCallEpochMillis(call, "expectedGeneration"));
            String routeId = call.getString("routeId");
            String protocol = call.getString("protocol");
            long now = System.currentTimeMillis();
            // Worked numbers: with now = 1,000,000, validUntil must lie in (1,000,000, 1,180,000].
            // Values of 0 or less, and negative inputs clamped to 0, are always rejected.
            long validUntil = Math.max(0L, readCallEpochMillis(call, "validUntil"));
            // Only the currently connected route with both native cores alive may be snapshotted.
            if (!matchesReachabilityOwnership(
                    expectedSessionId,
                    expectedAttemptId,
                    expectedCandidateAttemptId,
                    expectedGeneration,
                    prefs.getString("sessionId", ""),
                    prefs.getString("attemptId", ""),
                    prefs.getString("candidateAttemptId", ""),
                    Math.max(0L, prefs.getLong("nativeGeneration", 0L)))
                    || !"connected".equals(prefs.getString("status", "disconnected"))
                    || !prefs.getBoolean("xrayAlive", false)
                    || !prefs.getBoolean("tun2socksAlive", false)) {
                call.reject("Rollback snapshot owner is not the ready native route", "ROLLBACK_OWNER_MISMATCH");
                return;
            }
            // The snapshot must expire in the future, at most three minutes from now.
            if (routeId == null || routeId.trim().isEmpty() || protocol == null || protocol.trim().isEmpty()
                    || validUntil <= now || validUntil - now > 180000L) {
                call.reject("Rollback snapshot metadata is incomplete", "ROLLBACK_RECORD_INVALID");
                return;
            }
            // The core is resolved from the stored active route URI, not from anything the caller
            // supplies.
            String uri = prefs.getString("uri", "");
            TransportCore core = TransportCoreRegistry.resolve(uri);
            if (core == null) {
                call.reject("Rollback transport core is unavailable", "ROLLBACK_CORE_UNAVAILABLE");
                return;
            }
            RollbackRouteSnapshot snapshot = RollbackRouteSnapshot.create(
                prefs.getString("recoveryActiveUserHashV1", ""),
                prefs.getString("recoveryActiveCapabilityHashV1", ""),
                expectedSessionId,
                routeId,
                prefs.getString("serverId", ""),
                prefs.getString("serverName", ""),
                prefs.getString("serverCountry", ""),
                prefs.getString("serverCountryCode", ""),
                protocol,
                core.id(),
                expectedGeneration,
                Math.max(0L, prefs.getLong("routingRevision", 0L)),
                now,
                validUntil,
                1237
            );
            // Eligibility is checked against the freshly created snapshot using the same stored
            // hashes and routing revision. A non-empty code is a refusal reason and becomes the
            // reject code.
            String eligibilityCode = snapshot.eligibilityCode(
                now,
                1237,
                prefs.getString("recoveryActiveUserHashV1", ""),
                prefs.getString("recoveryActiveCapabilityHashV1", ""),
                expectedSessionId,
                Math.max(0L, prefs.getLong("routingRevision", 0L)),
                uri
            );
            if (!eligibilityCode.isEmpty() || !RollbackRouteStore.store(
                    prefs,
                    snapshot,
                    uri,
                    prefs.getString("ipFamilyPolicy", "SYSTEM"),
                    prefs.getInt("recommendedMtu", 1500),
                    prefs.getString("mtuPolicyVersion", "fixed-observe-v1"))) {
                // An empty eligibility code here means storing failed, so the generic
                // ROLLBACK_STORE_UNAVAILABLE code is used.
                call.reject(
                    "Rollback snapshot could not be persisted",
                    eligibilityCode.isEmpty() ? "ROLLBACK_STORE_UNAVAILABLE" : eligibilityCode
                );
                return;
            }
            JSObject response = new JSObject();
            response.put("captured", true);
            response.put("backendSessionId", snapshot.backendSessionId);
            response.put("validUntil", snapshot.validUntil);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Rollback snapshot could not be captured", "ROLLBACK_STORE_UNAVAILABLE", e);
        }
    }

    @PluginMethod
    public void checkDomainRouting(PluginCall call) {
        new Thread(() -> _lambda$checkDomainRouting$21(call)).start();
    }

    @PluginMethod
    public void checkReachability(PluginCall call) {
        new Thread(() -> _lambda$checkReachability$24(call)).start();
    }

    @PluginMethod
    public void clearAuthRefreshToken(PluginCall call) {
        String key = authRefreshTokenKey(call.getString("accountUserId"));
        // An empty key means no account identity could be derived, so nothing is removed.
        if (key.isEmpty()) {
            call.reject("Auth account identity is required", "AUTH_ACCOUNT_REQUIRED");
            return;
        }
        // commit() writes synchronously and reports failure, so the caller learns when the token
        // is still stored.
        if (!prefs().edit().remove(key).commit()) {
            call.reject("Auth refresh token could not be cleared", "AUTH_REFRESH_TOKEN_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void clearRollbackRouteSnapshot(PluginCall call) {
        if (!RollbackRouteStore.invalidate(prefs())) {
            call.reject("Rollback snapshot could not be cleared", "ROLLBACK_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public synchronized void connect(PluginCall call) {
        String uri = call.getString("uri");
        String sessionId = call.getString("sessionId");
        String serverId = call.getString("serverId");
        String serverName = call.getString("serverName");
        String serverCountry = call.getString("serverCountry");
        String serverCountryCode = call.getString("serverCountryCode");
        String protocol = call.getString("protocol");
        String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(call.getString("ipFamilyPolicy"));
        Integer mtuValue = call.getInt("recommendedMtu");
        int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(mtuValue == null ? 1500 : mtuValue);
        String mtuPolicyVersion = call.getString("mtuPolicyVersion", "fixed-observe-v1");
        String attemptId = call.getString("attemptId");
        String candidateAttemptId = call.getString("candidateAttemptId");
        String commandId = nativeCommandId(call.getString("commandId"), "connect");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        long requestedUnderlayEpoch = Math.max(0L, readCallEpochMillis(call, "underlayEpoch"));
        String reserveProfileId = call.getString("reserveProfileId", "");
        // Without an explicit URI, a public reserve profile may supply the route.
        if ((uri == null || uri.trim().isEmpty()) && reserveProfileId != null && !reserveProfileId.isEmpty()) {
            PublicReserveCatalog.Profile profile = PublicReserveCatalog.find(
                PublicReserveStore.load(getContext(), call.getString("reserveUserId", ""), System.currentTimeMillis()),
                reserveProfileId,
                System.currentTimeMillis()
            );
            if (profile == null) {
                call.reject("Public reserve profile is no longer in the catalog", "PUBLIC_RESERVE_PROFILE_UNAVAILABLE");
                return;
            }
            uri = profile.configUri;
        }
        if (uri == null || uri.trim().isEmpty()) {
            call.reject("Explicit VPN connect command requires a route URI", "MISSING_URI");
            return;
        }
        long currentUnderlayEpoch = currentUnderlayEpoch();
        // The epoch check runs only when both epochs are positive; 0 on either side skips it.
        // Requested 7 against current 8 rejects with UNDERLAY_CHANGED. Requested 0 goes ahead.
        if (requestedUnderlayEpoch > 0L && currentUnderlayEpoch > 0L && requestedUnderlayEpoch != currentUnderlayEpoch) {
            try {
                JSONObject details = new JSONObject();
                details.put("requestedUnderlayEpoch", requestedUnderlayEpoch);
                details.put("currentUnderlayEpoch", currentUnderlayEpoch);
                details.put("attemptId", attemptId == null ? "" : attemptId);
                logInternal("info", "connect_underlay_changed", null, details, "session", sessionId);
            } catch (Exception ignored) {}
            call.reject(
                "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0441\u0435\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0434\u043e \u0441\u0442\u0430\u0440\u0442\u0430 \u0442\u0443\u043d\u043d\u0435\u043b\u044f",
                "UNDERLAY_CHANGED"
            );
            return;
        }
        if (ipFamilyPolicy.isEmpty()) {
            call.reject("Explicit VPN connect command requires an IP family policy", "IP_FAMILY_POLICY_REQUIRED");
            return;
        }
        // The trimmed URI is what reaches the service. This includes a URI taken from a reserve
        // profile.
        String trimmedUri = uri.trim();
        // Failing to create the session directory or to start retention must not block the
        // connection, so errors are dropped.
        try {
            Context context = getContext();
            if (context != null) {
                ensureDir(sessionDir(context, sessionId));
                enforceRetentionAsync();
            }
        } catch (Exception ignored) {}
        logInternal("info", "connect_requested", null, null, "session", sessionId);
        // A non-null intent means user consent is still needed. connect never shows the dialog
        // itself; ensureVpnPrerequisites is the path that launches it.
        if (VpnService.prepare(getContext()) != null) {
            call.reject("VPN prerequisite required", "VPN_PREREQUISITE_REQUIRED");
            return;
        }
        startVpnService(
            call,
            trimmedUri,
            sessionId,
            serverId,
            serverName,
            serverCountry,
            serverCountryCode,
            protocol,
            ipFamilyPolicy,
            recommendedMtu,
            mtuPolicyVersion,
            attemptId,
            candidateAttemptId,
            nativeGeneration,
            commandId
        );
    }

    @PluginMethod
    public void consumeLastProcessExitInfo(PluginCall call) {
        try {
            String exitInfo = prefs().getString("lastProcessExitInfo", "");
            JSObject response = new JSObject();
            response.put("success", true);
            if (exitInfo != null && !exitInfo.trim().isEmpty()) {
                response.put("exitInfo", JSObject.fromJSONObject(new JSONObject(exitInfo)));
                prefs().edit().remove("lastProcessExitInfo").apply();
            }
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to read last process exit info: " + e.getMessage());
        }
    }

    @PluginMethod
    public void controlPlaneRequest(PluginCall call) {
        String transportId = call.getString("transportId", "");
        boolean connectIpHttps = "connect_ip_https".equals(transportId);
        // The observation is created before submission so that a capacity rejection is recorded on
        // it as well.
        ControlPlaneObservation observation = ControlPlaneObservation.submitted(
            call.getString("dispatchId", ""),
            transportId
        );
        try {
            Runnable task;
            // Only the "connect_ip_https" transport takes the first task; every other id,
            // including an empty one, takes the second.
            if (connectIpHttps) {
                task = () -> _lambda$controlPlaneRequest$7(call, observation);
            } else {
                task = () -> _lambda$controlPlaneRequest$8(call, observation);
            }
            controlPlaneExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            observation.rejected("REJECTED_CAPACITY", "CONTROL_PLANE_CAPACITY_REACHED");
            call.reject(
                "Native control-plane capacity is currently in use",
                "CONTROL_PLANE_CAPACITY_REACHED",
                observationData(observation)
            );
        }
    }

    @PluginMethod
    public void coreVersions(PluginCall call) {
        new Thread(() -> _lambda$coreVersions$15(call)).start();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            SharedPreferences prefs = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String sessionId = expectedSessionId != null && !expectedSessionId.trim().isEmpty()
                ? expectedSessionId.trim()
                : prefs.getString("sessionId", "");
            String requestedAttemptId = call.getString("attemptId");
            String attemptId = requestedAttemptId == null || requestedAttemptId.trim().isEmpty()
                ? prefs.getString("attemptId", "")
                : requestedAttemptId;
            long requestedGeneration = readCallEpochMillis(call, "nativeGeneration");
            long nativeGeneration = requestedGeneration <= 0L
                ? prefs.getLong("nativeGeneration", 0L)
                : requestedGeneration;
            boolean invalidateRecovery = Boolean.TRUE.equals(call.getBoolean("invalidateRecovery"));
            String commandId = nativeCommandId(call.getString("commandId"), "disconnect");
            logInternal("info", "disconnect_requested", null, null, "session", sessionId);
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.ACTION_DISCONNECT");
            intent.putExtra("commandId", commandId);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("attemptId", attemptId == null ? "" : attemptId);
            intent.putExtra("nativeGeneration", nativeGeneration);
            intent.putExtra("invalidateRecovery", invalidateRecovery);
            // The acknowledgement is prepared before the intent is sent. If preparing it fails,
            // the service is never started.
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            getContext().startService(intent);
            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            try {
                JSONObject details = new JSONObject();
                details.put("error", e.getMessage());
                logInternal("error", "disconnect_failed", null, details, "session", prefs().getString("sessionId", ""));
            } catch (Exception ignored) {}
            call.reject("Failed to stop VPN: " + e.getMessage());
        }
    }

    @PluginMethod
    public synchronized void ensureVpnPrerequisites(PluginCall call) {
        String permissionRequestId = call.getString("permissionRequestId");
        String attemptId = call.getString("attemptId");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        long now = System.currentTimeMillis();
        long requestedExpiresAt = readCallEpochMillis(call, "expiresAt");
        // Permission requests expire after at most two minutes.
        long expiresAt = requestedExpiresAt <= 0L ? now + 120000L : Math.max(now, requestedExpiresAt);
        // Worked numbers: with now = 1,000,000 and expiresAt = 1,300,000, timeoutMs is 120,000 and
        // expiresAt stays 1,300,000. A past expiresAt of 900,000 is raised to now, which gives
        // timeoutMs 0. An absent or non-positive value gives 1,120,000 and 120,000.
        long timeoutMs = Math.min(120000L, expiresAt - now);
        if (permissionRequestId == null || permissionRequestId.trim().isEmpty()
                || attemptId == null || attemptId.trim().isEmpty() || nativeGeneration <= 0L) {
            call.reject("Missing VPN permission request identity");
            return;
        }
        Intent intent = VpnService.prepare(getContext());
        // A null intent means consent already exists. The request is recorded as granted and
        // resolved without showing a dialog.
        if (intent == null) {
            permissionPending().grantedWithoutDialog(permissionRequestId, attemptId, nativeGeneration);
            JSObject response = new JSObject();
            response.put("granted", true);
            response.put("permissionRequestId", permissionRequestId);
            call.resolve(response);
            return;
        }
        // begin() gets the monotonic elapsedRealtime clock, the same clock vpnPrerequisiteResult
        // passes to resolve(). expiresAt stays in wall-clock time.
        permissionPending().begin(
            permissionRequestId,
            attemptId,
            nativeGeneration,
            SystemClock.elapsedRealtime(),
            timeoutMs,
            expiresAt
        );
        // The call is saved so that vpnPrerequisiteResult receives it once the system dialog
        // returns.
        saveCall(call);
        startActivityForResult(call, intent, "vpnPrerequisiteResult");
    }

    @PluginMethod
    public void exportLogs(PluginCall call) {
        new Thread(() -> _lambda$exportLogs$29(call)).start();
    }
}
