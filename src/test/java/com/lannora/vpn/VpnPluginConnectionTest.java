/*
 * Drives the VPN plugin's connection, status, recovery-record, rollback-snapshot, restart and
 * lease methods through MainActivity's bridge by way of AppExample. To do so it writes the route
 * state the VPN service would publish straight into SecurePrefs. Each test clears that
 * process-wide store after start, so one test's route cannot reach the next. Intents sent to the
 * service are found by scanning app.printed for a "service" line with the wanted action. Several
 * tests expect the plugin to pass a call on and the service then to refuse it, so they check both
 * the rejection code and the extras that were sent. The last test calls the static ownership
 * matchers directly.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VPN plugin's connection jobs through MainActivity's bridge, and the ownership rules. */
@RunWith(RobolectricTestRunner.class)
public class VpnPluginConnectionTest {
    /**
     * This loopback VLESS link has security=none, which the service refuses with
     * XRAY_CONFIG_ERROR. Tests that connect or recover can therefore inspect the intent extras
     * without any tunnel coming up.
     */
    private static final String LINK =
            "vless://0f8fad5b-d9cb-469f-a165-70867728950e@127.0.0.1:443?type=tcp&security=none";
    /**
     * OWNER is an unclosed JSON prefix, so callers append further fields and "}", or "}" alone.
     * Its session, attempt, candidate and generation values match readyRoute's s1, a1, c1 and 7.
     */
    private static final String OWNER = "{\"expectedSessionId\":\"s1\",\"expectedAttemptId\":\"a1\","
            + "\"expectedCandidateAttemptId\":\"c1\",\"expectedGeneration\":7";

    private final AppExample app = new AppExample(new PrintStream(OutputStream.nullOutputStream()));

    @Before
    public void setUp() throws Exception {
        app.start();
        // The store is cached process-wide, so one test's route must not leak into the next.
        prefs().edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private SharedPreferences prefs() {
        return SecurePrefs.get(app.activity);
    }

    /** What the VPN service publishes for a connected route with both engines alive. */
    private void readyRoute() {
        // commit rather than apply writes synchronously, so the very next plugin call already
        // reads this connected route with both engines alive and a fresh heartbeat.
        prefs().edit().putString("status", "connected").putBoolean("xrayAlive", true)
                .putBoolean("tun2socksAlive", true)
                .putLong("engineHeartbeatAt", System.currentTimeMillis())
                .putString("sessionId", "s1").putString("attemptId", "a1")
                .putString("candidateAttemptId", "c1").putLong("nativeGeneration", 7L)
                .putString("uri", LINK).putString("serverId", "srv-1").commit();
    }

    private JSONObject call(String method, String options) throws Exception {
        return app.call("VPN." + method, new JSONObject(options));
    }

    /**
     * optString gives "" when the rejection has no code. getJSONObject throws when the answer was
     * resolved, which fails the test.
     */
    private static String code(JSONObject result) throws Exception {
        return result.getJSONObject("rejected").optString("code");
    }

    /** The extras of the service intent started with this action, or null. */
    private JSONObject serviceExtras(String action) throws Exception {
        // Searches the whole printed history rather than from a mark, and returns the first match.
        // A test that expects no intent must therefore check before any call that would send one.
        for (JSONObject line : app.printed) {
            JSONObject service = line.optJSONObject("service");
            if (service != null && action.equals(service.optString("action"))) {
                return service.getJSONObject("extras");
            }
        }
        return null;
    }

    private JSONObject storeRecoveryRecord() throws Exception {
        // Valid for one hour. appBuild 1237 matches the build number passed to eligibilityCode in
        // the tests.
        long until = System.currentTimeMillis() + 3_600_000L;
        return call("storeValidatedRecoveryRecord", OWNER + ",\"exactTunValidated\":true,"
                + "\"requiredServicesValidated\":true,\"backendCommitted\":true,"
                + "\"backendSessionId\":\"s1\",\"serverId\":\"srv-1\",\"routeId\":\"r1\","
                + "\"protocol\":\"VLESS\",\"userId\":\"user-1\",\"capabilityManifestHash\":\"cap-1\","
                + "\"appBuild\":1237,\"recoveryValidUntil\":" + until + "}");
    }

    private JSONObject captureRollback() throws Exception {
        // Valid for two minutes. The same call with a ten-minute validUntil is refused as
        // ROLLBACK_RECORD_INVALID in the rollback test.
        long until = System.currentTimeMillis() + 120_000L;
        return call("captureRollbackRouteSnapshot", OWNER + ",\"routeId\":\"r1\",\"protocol\":\"VLESS\","
                + "\"validUntil\":" + until + "}");
    }

    @Test
    public void statusReportsTheServiceState() throws Exception {
        // With an empty store the lifecycle is IDLE and status "disconnected". After readyRoute
        // the plugin reports CONNECTED, the stored session and generation, and the XRAY core.
        JSONObject idle = call("status", "{}").getJSONObject("resolved");
        assertEquals("IDLE", idle.getString("lifecycle"));
        assertEquals("disconnected", idle.getString("status"));

        readyRoute();
        JSONObject up = call("status", "{}").getJSONObject("resolved");
        assertEquals("CONNECTED", up.getString("lifecycle"));
        assertEquals("s1", up.getString("sessionId"));
        assertEquals(7L, up.getLong("nativeGeneration"));
        assertEquals("XRAY", up.getString("coreId"));
    }

    @Test
    public void connectRefusesWhatItCannotStart() throws Exception {
        app.step(new JSONObject("{\"vpnConsent\":false}"));
        // Without consent the refusals come in this order: a blank URI, an unknown reserve
        // profile, an empty ipFamilyPolicy, and only then the missing VPN prerequisite.
        assertEquals("MISSING_URI", code(call("connect", "{\"uri\":\"  \",\"ipFamilyPolicy\":\"SYSTEM\"}")));
        assertEquals("PUBLIC_RESERVE_PROFILE_UNAVAILABLE",
                code(call("connect", "{\"reserveProfileId\":\"gone\",\"ipFamilyPolicy\":\"SYSTEM\"}")));
        assertEquals("IP_FAMILY_POLICY_REQUIRED",
                code(call("connect", "{\"uri\":\"" + LINK + "\",\"ipFamilyPolicy\":\"\"}")));
        assertEquals("VPN_PREREQUISITE_REQUIRED",
                code(call("connect", "{\"uri\":\"" + LINK + "\",\"ipFamilyPolicy\":\"SYSTEM\"}")));
        // None of the four refused calls started a connect intent.
        assertNull(serviceExtras("com.lannora.vpn.ACTION_CONNECT"));
    }

    @Test
    public void connectWithConsentReachesTheService() throws Exception {
        app.step(new JSONObject("{\"vpnConsent\":true}"));
        // The padded link and the lower-case "ipv4_only" arrive in the extras trimmed and
        // upper-cased. Numbers such as the generation and the recommended MTU travel as strings.
        JSONObject result = call("connect", "{\"uri\":\" " + LINK + " \",\"ipFamilyPolicy\":\"ipv4_only\","
                + "\"sessionId\":\"s1\",\"attemptId\":\"a1\",\"nativeGeneration\":3,"
                + "\"commandId\":\"connect-1\"}");
        // The service refuses, before any TUN, a link without transport security.
        assertEquals("XRAY_CONFIG_ERROR", code(result));
        JSONObject extras = serviceExtras("com.lannora.vpn.ACTION_CONNECT");
        assertEquals(LINK, extras.getString("uri"));
        assertEquals("IPV4_ONLY", extras.getString("ipFamilyPolicy"));
        assertEquals("1500", extras.getString("recommendedMtu"));
        assertEquals("a1", extras.getString("attemptId"));
        assertEquals("3", extras.getString("nativeGeneration"));
        assertEquals("connect-1", extras.getString("commandId"));
    }

    @Test
    public void disconnectFallsBackToTheStoredOwner() throws Exception {
        readyRoute();
        // No owner fields are given, so the extras carry s1, a1 and 7 from the stored route, and
        // invalidateRecovery is passed as the string "true".
        JSONObject result = call("disconnect", "{\"invalidateRecovery\":true}");
        assertTrue(result.getJSONObject("resolved").getBoolean("accepted"));
        JSONObject extras = serviceExtras("com.lannora.vpn.ACTION_DISCONNECT");
        assertEquals("s1", extras.getString("sessionId"));
        assertEquals("a1", extras.getString("attemptId"));
        assertEquals("7", extras.getString("nativeGeneration"));
        assertEquals("true", extras.getString("invalidateRecovery"));
    }

    @Test
    public void ensureVpnPrerequisitesAsksForConsentOnlyWhenMissing() throws Exception {
        // This request lacks nativeGeneration and is refused with a message, not a code.
        assertEquals("Missing VPN permission request identity", call("ensureVpnPrerequisites",
                "{\"permissionRequestId\":\"p0\",\"attemptId\":\"a1\"}")
                .getJSONObject("rejected").getString("message"));

        app.step(new JSONObject("{\"vpnConsent\":true}"));
        JSONObject given = call("ensureVpnPrerequisites",
                "{\"permissionRequestId\":\"p1\",\"attemptId\":\"a1\",\"nativeGeneration\":2}");
        assertTrue(given.getJSONObject("resolved").getBoolean("granted"));

        app.step(new JSONObject("{\"vpnConsent\":false}"));
        // Called on the bridge directly, so the test holds the PluginCall and can check it stays
        // unsettled while the consent dialog is open.
        PluginCall asked = app.activity.getBridge().call("VPN", "ensureVpnPrerequisites",
                new JSObject("{\"permissionRequestId\":\"p2\",\"attemptId\":\"a2\",\"nativeGeneration\":3}"));
        // Calls run one after another, so status answers once the dialog has been started.
        JSONObject pending = call("status", "{}").getJSONObject("resolved");
        assertEquals("PERMISSION_PENDING", pending.getString("lifecycle"));
        assertFalse(asked.isSettled());
        boolean dialog = false;
        for (JSONObject line : app.printed) {
            JSONObject activity = line.optJSONObject("activity");
            dialog |= activity != null
                    && "com.android.vpndialogs.ConfirmDialog".equals(activity.optString("action"));
        }
        assertTrue("the consent dialog is started", dialog);

        // -1 is Activity.RESULT_OK. Delivering it settles the held call with granted true and its
        // own request id p2.
        app.step(new JSONObject("{\"activityResult\":-1}"));
        assertTrue(asked.await(5_000));
        assertTrue(asked.getResolved().getBoolean("granted"));
        assertEquals("p2", asked.getResolved().getString("permissionRequestId"));
    }

    @Test
    public void storeValidatedRecoveryRecordNeedsTheReadyOwner() throws Exception {
        // The owner alone, without the validation flags, is refused first. The full record is then
        // refused until readyRoute puts the same owner in the store. An empty eligibilityCode
        // afterwards means the record is eligible.
        assertEquals("RECOVERY_VALIDATION_REQUIRED", code(call("storeValidatedRecoveryRecord", OWNER + "}")));
        assertEquals("RECOVERY_OWNER_MISMATCH", code(storeRecoveryRecord()));
        readyRoute();
        JSONObject stored = storeRecoveryRecord().getJSONObject("resolved");
        assertTrue(stored.getBoolean("stored"));
        assertEquals("", ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), 1237));
    }

    @Test
    public void recoverLastConnectionStartsOnlyAnEligibleRecord() throws Exception {
        app.step(new JSONObject("{\"vpnConsent\":true}"));
        // With consent but no stored record, the call is not eligible. With a record but no
        // consent, it needs the VPN permission. With both, commandId reaches the
        // ACTION_RECOVER_VALIDATED intent before the service refuses the link.
        assertEquals("RECOVERY_NOT_ELIGIBLE", code(call("recoverLastConnection", "{}")));
        readyRoute();
        storeRecoveryRecord();
        app.step(new JSONObject("{\"vpnConsent\":false}"));
        assertEquals("VPN_PERMISSION_REQUIRED", code(call("recoverLastConnection", "{}")));
        app.step(new JSONObject("{\"vpnConsent\":true}"));
        // The stored link has no transport security, which the service refuses.
        assertEquals("XRAY_CONFIG_ERROR",
                code(call("recoverLastConnection", "{\"commandId\":\"recover-1\"}")));
        assertEquals("recover-1",
                serviceExtras("com.lannora.vpn.ACTION_RECOVER_VALIDATED").getString("commandId"));
    }

    @Test
    public void invalidateValidatedRecoveryRecordSparesAnotherSession() throws Exception {
        readyRoute();
        storeRecoveryRecord();
        // Invalidating for session "other" still resolves but leaves s1's record eligible. Only a
        // matching session marks it explicitly disconnected.
        assertTrue(call("invalidateValidatedRecoveryRecord",
                "{\"expectedSessionId\":\"other\",\"explicitDisconnect\":true}").has("resolved"));
        assertEquals("", ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), 1237));
        assertTrue(call("invalidateValidatedRecoveryRecord",
                "{\"expectedSessionId\":\"s1\",\"explicitDisconnect\":true}").has("resolved"));
        assertEquals("RECOVERY_EXPLICITLY_DISCONNECTED",
                ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), 1237));
    }

    @Test
    public void setRecoveryContextDropsWhatAnotherAccountStored() throws Exception {
        readyRoute();
        // The context is set to user-1 before storing, so the record and the snapshot belong to
        // that account.
        assertTrue(call("setRecoveryContext",
                "{\"userId\":\"user-1\",\"capabilityManifestHash\":\"cap-1\"}").has("resolved"));
        storeRecoveryRecord();
        captureRollback();
        assertTrue(call("setRecoveryContext",
                "{\"userId\":\"user-2\",\"capabilityManifestHash\":\"cap-1\"}").has("resolved"));
        // Switching to user-2 makes the stored record ineligible and deletes the rollback
        // snapshot. The active user hash becomes user-2's.
        assertEquals("RECOVERY_NOT_ELIGIBLE",
                ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), 1237));
        assertNull(RollbackRouteStore.load(prefs()));
        assertEquals(ValidatedRecoveryRecord.hashUserId("user-2"),
                prefs().getString(ValidatedRecoveryRecord.KEY_ACTIVE_USER_HASH, ""));
    }

    @Test
    public void rollbackSnapshotIsCapturedForTheReadyRouteAndCleared() throws Exception {
        // Before readyRoute no ready owner matches, so capture is refused on ownership.
        assertEquals("ROLLBACK_OWNER_MISMATCH", code(captureRollback()));
        readyRoute();
        call("setRecoveryContext", "{\"userId\":\"user-1\",\"capabilityManifestHash\":\"cap-1\"}");
        assertEquals("ROLLBACK_RECORD_INVALID", code(call("captureRollbackRouteSnapshot",
                OWNER + ",\"routeId\":\"r1\",\"protocol\":\"VLESS\",\"validUntil\":"
                + (System.currentTimeMillis() + 600_000L) + "}")));
        JSONObject captured = captureRollback().getJSONObject("resolved");
        assertTrue(captured.getBoolean("captured"));
        assertEquals("s1", captured.getString("backendSessionId"));
        assertEquals("", RollbackRouteStore.eligibilityCode(prefs(), "s1", System.currentTimeMillis(), 1237));

        assertTrue(call("clearRollbackRouteSnapshot", "{}").has("resolved"));
        assertNull(RollbackRouteStore.load(prefs()));
    }

    @Test
    public void restoreRollbackRouteSnapshotNeedsTheFullIdentity() throws Exception {
        // Without expectedFailedGeneration the plugin refuses at once and sends no restore intent,
        // so the extras found below come from the second call.
        assertEquals("ROLLBACK_OWNER_MISMATCH", code(call("restoreRollbackRouteSnapshot",
                "{\"expectedFailedSessionId\":\"s2\",\"expectedFailedCandidateAttemptId\":\"c2\","
                + "\"expectedPreviousSessionId\":\"s1\"}")));
        JSONObject result = call("restoreRollbackRouteSnapshot",
                "{\"expectedFailedSessionId\":\"s2\",\"expectedFailedCandidateAttemptId\":\"c2\","
                + "\"expectedFailedGeneration\":8,\"expectedPreviousSessionId\":\"s1\"}");
        // The service holds no failed session s2 at generation 8.
        assertEquals("ROLLBACK_OWNER_MISMATCH", code(result));
        JSONObject extras = serviceExtras("com.lannora.vpn.ACTION_RESTORE_ROLLBACK_ROUTE");
        assertEquals("8", extras.getString("expectedFailedGeneration"));
        assertEquals("s1", extras.getString("expectedPreviousSessionId"));
    }

    @Test
    public void restartTunnelNeedsTheCurrentOwner() throws Exception {
        readyRoute();
        // Generation 6 does not match the stored 7, so the plugin refuses itself and starts no
        // restart intent.
        assertEquals("RESTART_OWNER_MISMATCH", code(call("restartTunnel",
                "{\"sessionId\":\"s1\",\"attemptId\":\"a1\",\"nativeGeneration\":6}")));
        assertNull(serviceExtras("com.lannora.vpn.RESTART_CURRENT_VALIDATED_SESSION"));
        // The plugin passes it on; the service runs no such session.
        assertEquals("RESTART_OWNER_MISMATCH", code(call("restartTunnel",
                "{\"sessionId\":\"s1\",\"attemptId\":\"a1\",\"nativeGeneration\":7,\"reason\":\"watchdog\"}")));
        JSONObject extras = serviceExtras("com.lannora.vpn.RESTART_CURRENT_VALIDATED_SESSION");
        assertEquals("watchdog", extras.getString("reason"));
        assertEquals("7", extras.getString("nativeGeneration"));
    }

    @Test
    public void connectionControlLeaseIsHeldUntilItsOwnerReleasesIt() throws Exception {
        // "nobody" is not an owner the lease accepts. " js_auto " is accepted after trimming and
        // upper-casing to JS_AUTO.
        assertEquals("LEASE_OWNER_REQUIRED", code(call("acquireConnectionControlLease", "{\"owner\":\"nobody\"}")));
        JSONObject held = call("acquireConnectionControlLease",
                "{\"owner\":\" js_auto \",\"attemptId\":\"a1\",\"generation\":2}").getJSONObject("resolved");
        assertTrue(held.getBoolean("granted"));
        assertEquals("JS_AUTO", held.getString("owner"));

        // While JS_AUTO holds the lease, NATIVE_RECOVERY is not granted and is told who blocks it.
        // Reading the lease shows the holder's attempt a1 and generation 2.
        JSONObject blocked = call("acquireConnectionControlLease",
                "{\"owner\":\"NATIVE_RECOVERY\",\"attemptId\":\"r1\"}").getJSONObject("resolved");
        assertFalse(blocked.getBoolean("granted"));
        assertEquals("JS_AUTO", blocked.getString("blockedByOwner"));
        JSONObject current = call("getConnectionControlLease", "{}").getJSONObject("resolved");
        assertEquals("a1", current.getString("attemptId"));
        assertEquals(2L, current.getLong("generation"));

        // A release must match the holder's attempt and generation. Generation 3 leaves JS_AUTO in
        // place, generation 2 frees it, and the owner then reads NONE.
        JSONObject wrong = call("releaseConnectionControlLease",
                "{\"owner\":\"JS_AUTO\",\"attemptId\":\"a1\",\"generation\":3}").getJSONObject("resolved");
        assertFalse(wrong.getBoolean("released"));
        assertEquals("JS_AUTO", wrong.getString("owner"));
        JSONObject released = call("releaseConnectionControlLease",
                "{\"owner\":\"JS_AUTO\",\"attemptId\":\"a1\",\"generation\":2}").getJSONObject("resolved");
        assertTrue(released.getBoolean("released"));
        assertEquals("NONE", call("getConnectionControlLease", "{}").getJSONObject("resolved").getString("owner"));
    }

    @Test
    public void ownershipAndGenerationMatchOnlyAFullySetHolderExactly() {
        // Reachability ownership needs all four values equal. Changing any single one breaks the
        // match, and so does a null holder.
        assertTrue(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, "s", "c", "a", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, "x", "c", "a", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, "s", "x", "a", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, "s", "c", "x", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, "s", "c", "a", 8L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", 7L, null, null, null, 7L));
        // An unset holder never matches, not even the same unset values.
        assertFalse(VPNPlugin.matchesReachabilityOwnership("", "", "", 0L, "", "", "", 0L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "", "a", 7L, "s", "", "a", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership(null, "c", "a", 7L, null, "c", "a", 7L));
        assertFalse(VPNPlugin.matchesReachabilityOwnership("s", "c", "a", -1L, "s", "c", "a", -1L));

        // Control-plane ownership compares session, generation and port. A mismatch or null
        // session fails, and a zero port or zero generation fails even when both sides agree.
        assertTrue(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 1080, "s", 7L, 1080));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 1080, "x", 7L, 1080));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 1080, "s", 6L, 1080));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 1080, "s", 7L, 1081));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 1080, null, 7L, 1080));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("", 0L, 0, "", 0L, 0));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 7L, 0, "s", 7L, 0));
        assertFalse(VPNPlugin.matchesControlPlaneOwnership("s", 0L, 1080, "s", 0L, 1080));
    }
}
