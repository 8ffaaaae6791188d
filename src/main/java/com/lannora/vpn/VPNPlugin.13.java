package com.lannora.vpn;
import android.Manifest;
import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    /**
     * One static single-thread executor is shared by every instance of this plugin, so tasks sent
     * to it run one at a time, in the order they were submitted.
     */
    private static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public synchronized void requestNotificationPermission(PluginCall call) {
        final String requestId = call.getString("permissionRequestId", "");
        final Boolean forceValue = call.getBoolean("force");
        final boolean force = forceValue != null && forceValue;
        // A blank identity is rejected before any API-level check, so old devices also require it.
        if (requestId.trim().isEmpty()) {
            call.reject(
                    "Notification permission request identity is required",
                    "NOTIFICATION_PERMISSION_ID_REQUIRED"
            );
            return;
        }
        JSObject result = new JSObject();
        result.put("permissionRequestId", requestId);
        // Below Android 13 notifications need no runtime permission, so the call reports granted
        // without prompting and leaves the stored latch untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.put("granted", true);
            result.put("requested", false);
            call.resolve(result);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            call.reject(
                    "Notification permission requires an active Activity",
                    "NOTIFICATION_PERMISSION_ACTIVITY_UNAVAILABLE"
            );
            return;
        }
        // Clearing the pending request id here keeps a stale identity from an earlier prompt from
        // lingering once the permission is held.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Preserve the set-once latch even when the permission is already
            // available.
            prefs()
                    .edit()
                    .remove("notificationPermissionRequestId")
                    .putBoolean("notificationPermissionRequested", true)
                    .apply();
            result.put("granted", true);
            result.put("requested", false);
            call.resolve(result);
            return;
        }

        boolean alreadyRequested = prefs().getBoolean("notificationPermissionRequested", false);
        // After one prompt, further calls are answered from the latch without prompting again,
        // unless force is true.
        if (!force && alreadyRequested) {
            result.put("granted", false);
            result.put("requested", false);
            result.put("alreadyRequested", true);
            call.resolve(result);
            return;
        }

        // commit() rather than apply() so the write is finished and its result known before the
        // prompt is shown. If the identity and latch cannot be stored, no prompt is shown.
        if (!prefs()
                .edit()
                .putString("notificationPermissionRequestId", requestId)
                .putBoolean("notificationPermissionRequested", true)
                .putLong("notificationPermissionRequestedAt", System.currentTimeMillis())
                .commit()) {
            call.reject(
                    "Notification permission request identity could not be persisted",
                    "NOTIFICATION_PERMISSION_STATE_UNAVAILABLE"
            );
            return;
        }
        // The call resolves right away with requested true and granted false. The user's answer is
        // not awaited here.
        activity.runOnUiThread(() -> _lambda$requestNotificationPermission$16(activity));

        result.put("granted", false);
        result.put("requested", true);
        call.resolve(result);
    }

    @PluginMethod
    public void requestAddQuickSettingsTile(PluginCall call) {
        JSObject result = new JSObject();
        // Asking to add a tile needs Android 13 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.put("success", false);
            result.put("supported", false);
            result.put("reason", "unsupported-api-level");
            call.resolve(result);
            return;
        }

        try {
            Context context = getContext();
            StatusBarManager statusBarManager = context.getSystemService(StatusBarManager.class);
            if (statusBarManager == null) {
                result.put("success", false);
                result.put("supported", false);
                result.put("reason", "status-bar-manager-unavailable");
                call.resolve(result);
                return;
            }

            ComponentName tile = new ComponentName(context, VpnQuickTileService.class);
            // The outcome arrives later through the callback on the main executor, so the call is
            // not resolved on this path.
            statusBarManager.requestAddTileService(
                    tile,
                    context.getString(R.string.qs_tile_label),
                    Icon.createWithResource(context, R.drawable.ic_qs_tile_shield),
                    context.getMainExecutor(),
                    responseCode -> _lambda$requestAddQuickSettingsTile$17(call, responseCode)
            );
        } catch (Exception e) {
            // A failure here still resolves instead of rejecting, with supported true and the
            // exception message in error.
            result.put("success", false);
            result.put("supported", true);
            result.put("error", String.valueOf(e.getMessage()));
            call.resolve(result);
        }
    }

    @PluginMethod
    public void openVpnSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            // NEW_TASK is needed when getContext() is not an Activity. Without it, starting the
            // activity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException ignored) {
            call.reject("VPN settings screen not found");
        } catch (Exception e) {
            call.reject("Failed to open VPN settings: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        try {
            String url = call.getString("url");
            // A null or blank url opens the public ipify endpoint instead. Any given url is
            // trimmed before parsing.
            Uri uri = Uri.parse((url == null || url.trim().isEmpty() ? "https://api.ipify.org/" : url).trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open URL: " + e.getMessage());
        }
    }

    @PluginMethod
    public void listInstalledApps(PluginCall call) {
        // When the picker is turned off, the call still resolves with an empty apps list and a
        // reason, not a rejection.
        if (!isSplitTunnelAppPickerSupported()) {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("supported", false);
            result.put("reason", "app-picker-disabled");
            result.put("apps", new JSArray());
            call.resolve(result);
            return;
        }

        Boolean includeSystemFlag = call.getBoolean("includeSystem");
        final boolean includeSystem = includeSystemFlag != null && includeSystemFlag;

        // Listing packages can be slow, so it runs on its own thread. That code resolves the call.
        new Thread(() -> _lambda$listInstalledApps$12(includeSystem, call)).start();
    }

    @PluginMethod
    public void listLocalSessions(PluginCall call) {
        // The limit has a floor of 1 and defaults to 20. No upper bound is applied here.
        int limit = Math.max(1, call.getInt("limit", 20).intValue());
        new Thread(() -> _lambda$listLocalSessions$27(call, limit)).start();
    }

    @Override
    public void load() {
        super.load();
        // Exit info is captured once, each time the plugin loads.
        captureRecentProcessExitInfo();
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        try {
            String level = call.getString("level");
            String event = call.getString("event");
            String message = call.getString("message");
            String scope = call.getString("scope");
            String sessionId = call.getString("sessionId");

            JSONObject data = null;
            // Malformed data JSON is dropped on purpose. The event is still logged, without data.
            try {
                String dataStr = call.getString("data");
                if (dataStr != null && !dataStr.trim().isEmpty()) {
                    data = new JSONObject(dataStr);
                }
            } catch (Exception ignored) {}

            logInternal(level, event, message, data, scope, sessionId);
            // Retention is enforced after every write so the log cannot grow past policy between
            // other triggers.
            enforceRetentionAsync();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to write log event: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAndroidSystemHealth(PluginCall call) {
        try {
            Context context = getContext();
            JSObject report = AndroidSystemHealth.collect(context, readAlwaysOnState());
            // The snapshot is stored before resolving. If storing throws, the call is rejected
            // even though the report was collected.
            persistHealthSnapshot(context, report);
            call.resolve(report);
        } catch (Exception e) {
            call.reject("Failed to read Android system health: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getConnectionControlLease(PluginCall call) {
        try {
            call.resolve(leaseJson(
                    ConnectionControlLeaseStore.current(getContext(), System.currentTimeMillis())
            ));
        } catch (Exception e) {
            call.reject("Failed to read connection control lease: " + e.getMessage());
        }
    }

    @PluginMethod
    public void releaseConnectionControlLease(PluginCall call) {
        try {
            String owner = call.getString("owner", "");
            String attemptId = call.getString("attemptId", "");
            // A negative generation is clamped to 0.
            long generation = Math.max(0L, readCallEpochMillis(call, "generation"));
            boolean released = ConnectionControlLeaseStore.release(
                    getContext(),
                    owner,
                    attemptId,
                    generation,
                    System.currentTimeMillis()
            );
            // The current lease is returned whether or not the release took effect. released tells
            // which happened.
            JSObject result = leaseJson(
                    ConnectionControlLeaseStore.current(getContext(), System.currentTimeMillis())
            );
            result.put("released", released);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to release connection control lease: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getDiagnosticTail(PluginCall call) {
        NativeDiagnosticTail.Owner owner = new NativeDiagnosticTail.Owner();
        owner.sessionId = NativeDiagnosticTail.trimmed(call.getString("sessionId", ""));
        owner.attemptId = NativeDiagnosticTail.trimmed(call.getString("attemptId", ""));
        owner.candidateAttemptId =
                NativeDiagnosticTail.trimmed(call.getString("candidateAttemptId", ""));
        // Negative generations, epochs and time bounds are clamped to 0.
        owner.nativeGeneration = Math.max(0L, call.getLong("nativeGeneration", 0L));
        owner.resourceEpoch = Math.max(0L, call.getLong("resourceEpoch", 0L));
        owner.sinceMs = Math.max(0L, call.getLong("sinceMs", 0L));
        owner.untilMs = Math.max(0L, call.getLong("untilMs", 0L));
        // Defaults are 80 events and 49152 bytes (48 KiB). These limits are not clamped here.
        int maxEvents = call.getInt("maxEvents", 80);
        int maxBytes = call.getInt("maxBytes", 49152);
        new Thread(
                () -> _lambda$getDiagnosticTail$30(owner, maxEvents, maxBytes, call),
                "brametec-diagnostic-tail"
        ).start();
    }

    @PluginMethod
    public void getUnderlayIdentity(PluginCall call) {
        // Runs on the shared status executor so status reads stay serialized
        statusExecutor.execute(() -> _lambda$getUnderlayIdentity$19(call));
    }

    @PluginMethod
    public void invalidateValidatedRecoveryRecord(PluginCall call) {
        Boolean explicitDisconnect = call.getBoolean("explicitDisconnect");
        String expectedSessionId = call.getString("expectedSessionId");
        ValidatedRecoveryRecord record = ValidatedRecoveryStore.load(prefs());
        // A record owned by another session is left untouched
        if (expectedSessionId != null && !expectedSessionId.trim().isEmpty()
                && (record == null || !expectedSessionId.trim().equals(record.backendSessionId))) {
            call.resolve();
            return;
        }
        // A missing explicitDisconnect flag counts as false.
        if (!ValidatedRecoveryStore.invalidate(prefs(), Boolean.TRUE.equals(explicitDisconnect))) {
            call.reject("Validated recovery record could not be invalidated", "RECOVERY_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void readAuthRefreshToken(PluginCall call) {
        String key = authRefreshTokenKey(call.getString("accountUserId"));
        // An empty key means no usable account id was given.
        if (key.isEmpty()) {
            call.reject("Auth account identity is required", "AUTH_ACCOUNT_REQUIRED");
            return;
        }
        String refreshToken = prefs().getString(key, "");
        JSObject result = new JSObject();
        // A missing token and an empty stored token both report available false, and refreshToken
        // is left out.
        result.put("available", refreshToken != null && !refreshToken.isEmpty());
        if (refreshToken != null && !refreshToken.isEmpty()) {
            result.put("refreshToken", refreshToken);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void recoverLastConnection(PluginCall call) {
        // Any non-empty eligibility code means recovery is refused.
        if (!ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), 1237).isEmpty()) {
            call.reject("Validated VPN recovery is not eligible", "RECOVERY_NOT_ELIGIBLE");
            return;
        }
        // A non-null prepare() result means user consent is still needed. It cannot be shown from
        // here, so recovery is refused.
        if (VpnService.prepare(getContext()) != null) {
            call.reject("VPN permission is required before recovery", "VPN_PERMISSION_REQUIRED");
            return;
        }
        String commandId = nativeCommandId(call.getString("commandId"), "recover");
        // The acknowledgement is prepared before the service is started. If it cannot be prepared,
        // the service is never started.
        if (!prepareNativeCommandAck(commandId)) {
            call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
            return;
        }
        Intent intent = new Intent(getContext(), NexusVpnService.class);
        intent.setAction("com.lannora.vpn.ACTION_RECOVER_VALIDATED");
        intent.putExtra("commandId", commandId);
        // From Android 8 on, a background start must use startForegroundService, and the service
        // must then promote itself to the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        // The call is settled by the acknowledgement wait, not here.
        awaitNativeCommandAck(call, commandId);
    }

    @PluginMethod
    public void restartTunnel(PluginCall call) {
        String sessionId = call.getString("sessionId", "");
        String attemptId = call.getString("attemptId", "");
        long nativeGeneration = readCallEpochMillis(call, "nativeGeneration");
        String reason = call.getString("reason", "");
        String commandId = nativeCommandId(call.getString("commandId"), "restart");
        SharedPreferences preferences = prefs();
        // The restart goes ahead only if the caller's session, attempt and generation still match
        // the stored native owner. Otherwise it is rejected without touching the tunnel.
        if (!NexusVpnService.matchesRestartOwner(sessionId, attemptId, nativeGeneration,
                preferences.getString("sessionId", ""), preferences.getString("attemptId", ""),
                preferences.getLong("nativeGeneration", 0L))) {
            call.reject("Native tunnel owner changed before restart", "RESTART_OWNER_MISMATCH");
            return;
        }
        logInternal("info", "restart_tunnel_requested", null, null, "session", sessionId);
        try {
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.RESTART_CURRENT_VALIDATED_SESSION");
            intent.putExtra("commandId", commandId);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("attemptId", attemptId);
            intent.putExtra("nativeGeneration", nativeGeneration);
            intent.putExtra("reason", reason);
            // The acknowledgement must exist before the service starts. A failure here returns
            // before anything is sent.
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            call.reject("Failed to restart VPN tunnel: " + e.getMessage());
        }
    }

    @PluginMethod
    public void restoreRollbackRouteSnapshot(PluginCall call) {
        String failedSessionId = call.getString("expectedFailedSessionId");
        String failedCandidateAttemptId = call.getString("expectedFailedCandidateAttemptId");
        long failedGeneration = Math.max(0L, readCallEpochMillis(call, "expectedFailedGeneration"));
        String previousSessionId = call.getString("expectedPreviousSessionId");
        // All four identity fields are required, and the failed generation must be positive.
        // Otherwise nothing is sent.
        if (failedSessionId != null && !failedSessionId.trim().isEmpty()
                && failedCandidateAttemptId != null && !failedCandidateAttemptId.trim().isEmpty()
                && failedGeneration > 0L
                && previousSessionId != null && !previousSessionId.trim().isEmpty()) {
            String commandId = nativeCommandId(call.getString("commandId"), "rollback");
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            try {
                Intent intent = new Intent(getContext(), NexusVpnService.class);
                intent.setAction("com.lannora.vpn.ACTION_RESTORE_ROLLBACK_ROUTE");
                intent.putExtra("commandId", commandId);
                intent.putExtra("expectedFailedSessionId", failedSessionId);
                intent.putExtra("expectedFailedCandidateAttemptId", failedCandidateAttemptId);
                intent.putExtra("expectedFailedGeneration", failedGeneration);
                intent.putExtra("expectedPreviousSessionId", previousSessionId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
                // This command waits up to 15000 ms for its acknowledgement instead of the
                // default.
                awaitNativeCommandAck(call, commandId, 15000L);
            } catch (Exception e) {
                call.reject("Rollback restore could not be started", "ROLLBACK_START_FAILED", e);
            }
            return;
        }
        call.reject("Rollback restore identity is incomplete", "ROLLBACK_OWNER_MISMATCH");
    }

    @PluginMethod
    public void setDomainRoutingRules(PluginCall call) {
        // Rule parsing and storing run off the plugin thread. The worker resolves the call.
        new Thread(() -> _lambda$setDomainRoutingRules$10(call)).start();
    }

    @PluginMethod
    public void setLogPolicy(PluginCall call) {
        try {
            Boolean isAdminFlag = call.getBoolean("isAdmin");
            boolean isAdmin = isAdminFlag != null && isAdminFlag;
            // apply() writes in the background. Retention is re-run because the policy may have
            // changed what is kept.
            prefs().edit().putBoolean("isAdmin", isAdmin).apply();
            enforceRetentionAsync();
            JSObject response = new JSObject();
            response.put("success", true);
            response.put("isAdmin", isAdmin);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to set log policy: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openAndroidSystemSetting(PluginCall call) {
        try {
            String setting = call.getString("setting");
            JSObject result = AndroidSystemHealth.openSetting(getContext(), setting);
            // openSetting reports failure through its success flag rather than by throwing.
            if (!result.optBoolean("success", false)) {
                call.reject(result.optString("error", "Failed to open settings screen"));
                return;
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to open settings screen: " + e.getMessage());
        }
    }

    @PluginMethod
    public void probe(PluginCall call) {
        new Thread(() -> _lambda$probe$26(call)).start();
    }

    @PluginMethod
    public void publicReserveStoreCatalog(PluginCall call) {
        try {
            PublicReserveCatalog.Verified catalog = PublicReserveStore.accept(
                    getContext(),
                    call.getString("envelope", ""),
                    call.getString("userId", ""),
                    System.currentTimeMillis()
            );
            JSObject result = new JSObject();
            result.put("revision", catalog.revision);
            result.put("issuedAt", catalog.issuedAt);
            result.put("expiresAt", catalog.expiresAt);
            result.put("globalEnabled", catalog.globalEnabled);
            result.put("sourceCount", catalog.sourceCount);
            result.put("profileCount", catalog.profiles.size());
            result.put("unsupportedCount", catalog.unsupported);
            call.resolve(result);
        } catch (PublicReserveCatalog.Refusal e) {
            // A refusal is passed on with its own code. Any other failure gets one generic code
            // and no message.
            call.reject("Public reserve catalog refused", e.code);
        } catch (Exception e) {
            call.reject("Public reserve catalog could not be stored", "PUBLIC_RESERVE_STORE_FAILED");
        }
    }

    @PluginMethod
    public void publicReserveCandidates(PluginCall call) {
        long now = System.currentTimeMillis();
        PublicReserveCatalog.Verified catalog = PublicReserveStore.load(
                getContext(),
                call.getString("userId", ""),
                now
        );
        JSObject result = new JSObject();
        if (catalog == null) {
            result.put("available", false);
            result.put("reason", "CATALOG_MISSING");
            call.resolve(result);
            return;
        }
        java.util.Set<String> excluded = new java.util.HashSet<>();
        try {
            JSONArray excludeArray = call.getArray("exclude");
            // At most 400 exclusions are read. An unreadable entry stops the loop, but entries
            // read before it still apply.
            for (int i = 0; excludeArray != null && i < excludeArray.length() && i < 400; i++) {
                excluded.add(excludeArray.getString(i));
            }
        } catch (Exception ignored) {}
        Integer requestedMax = call.getInt("max");
        // max defaults to 3 and is clamped to 1..50. For example, 0 becomes 1 and 80 becomes 50.
        int max = Math.max(1, Math.min(50, requestedMax == null ? 3 : requestedMax));
        JSONArray profiles = new JSArray();
        for (PublicReserveCatalog.Profile profile : PublicReserveCatalog.candidates(
                catalog, now, excluded, max, new java.util.Random())) {
            JSObject object = new JSObject();
            object.put("profileId", profile.profileId);
            object.put("sourceId", profile.sourceId);
            object.put("sourceName", profile.sourceName);
            object.put("protocol", profile.protocol);
            object.put("transport", profile.transport);
            putEntry(object, profile);
            profiles.put(object);
        }
        // Candidates are still listed when the catalog is globally disabled. available and reason
        // report the flag.
        result.put("available", catalog.globalEnabled);
        if (!catalog.globalEnabled) result.put("reason", "GLOBAL_DISABLED");
        result.put("revision", catalog.revision);
        result.put("expiresAt", catalog.expiresAt);
        result.put("candidates", profiles);
        call.resolve(result);
    }

    @PluginMethod
    public void publicReserveList(PluginCall call) {
        long now = System.currentTimeMillis();
        PublicReserveCatalog.Verified catalog = PublicReserveStore.load(
                getContext(),
                call.getString("userId", ""),
                now
        );
        JSObject result = new JSObject();
        if (catalog == null) {
            result.put("available", false);
            result.put("reason", "CATALOG_MISSING");
            call.resolve(result);
            return;
        }
        JSONArray profiles = new JSArray();
        // The list is capped at 500 profiles.
        for (PublicReserveCatalog.Profile profile : PublicReserveCatalog.usable(catalog, now, 500)) {
            JSObject object = new JSObject();
            object.put("profileId", profile.profileId);
            object.put("sourceId", profile.sourceId);
            object.put("sourceName", profile.sourceName);
            object.put("displayName", profile.displayName);
            object.put("protocol", profile.protocol);
            object.put("transport", profile.transport);
            putEntry(object, profile);
            profiles.put(object);
        }
        result.put("available", catalog.globalEnabled);
        if (!catalog.globalEnabled) result.put("reason", "GLOBAL_DISABLED");
        result.put("revision", catalog.revision);
        result.put("expiresAt", catalog.expiresAt);
        result.put("profiles", profiles);
        call.resolve(result);
    }

    @PluginMethod
    public void publicReserveClear(PluginCall call) {
        PublicReserveStore.clear(getContext());
        call.resolve();
    }

}
