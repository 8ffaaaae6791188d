/*
 * Drives the VPN plugin's device, account-token, public reserve catalog and screen-opening methods
 * under Robolectric by sending JSON calls through an AppExample and checking the JSON it answers.
 * Each answer carries a "resolved" or a "rejected" object, and the resolved and rejected helpers
 * assert which one it is before returning it. Side effects are read from app.printed, the growing
 * list of JSON lines the app records. A test takes that list's size as a mark before a call, then
 * collects only the "activity" or "service" entries printed after it. Reserve catalogs are built
 * and signed inside the test, stored for one user, and then read back through the list, candidates
 * and connect methods.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.StatusBarManager;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogSigner;

/** The VPN plugin's device, account, public reserve and screen-opening jobs, through the app. */
@RunWith(RobolectricTestRunner.class)
public class VpnPluginAccountTest {
    /**
     * At 24 characters this token is accepted by storeAuthRefreshToken, whereas the 19-character
     * token further down is refused as AUTH_REFRESH_TOKEN_INVALID.
     */
    private static final String TOKEN = "refresh-token-0123456789";
    /**
     * The app's printout goes to a null stream, so nothing reaches the console; tests read
     * app.printed instead. JUnit builds a new instance for each test, so each test gets its own
     * AppExample.
     */
    private final AppExample app = new AppExample(new PrintStream(OutputStream.nullOutputStream()));

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Calls "VPN." + method and fails unless the answer has "resolved". The assertion message
     * holds the whole answer, so an unexpected rejection shows its code in the failure.
     */
    private JSONObject resolved(String method, JSONObject options) throws Exception {
        JSONObject result = app.call("VPN." + method, options);
        assertTrue(method + ": " + result, result.has("resolved"));
        return result.getJSONObject("resolved");
    }

    /**
     * The mirror of resolved: the call must be refused, and the returned object carries the "code"
     * or "message" the tests compare.
     */
    private JSONObject rejected(String method, JSONObject options) throws Exception {
        JSONObject result = app.call("VPN." + method, options);
        assertTrue(method + ": " + result, result.has("rejected"));
        return result.getJSONObject("rejected");
    }

    /** What was printed under key (activity, service) since mark. */
    private List<JSONObject> printedSince(int mark, String key) throws Exception {
        // Only lines from index mark up to the current size are scanned. Taking mark =
        // app.printed.size() before a call therefore limits the result to what that call and any
        // later ones printed. Lines without the key are skipped.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject line : app.printed.subList(mark, app.printed.size())) {
            if (line.has(key)) out.add(line.getJSONObject(key));
        }
        return out;
    }

    /** A stand-signed catalog for userId whose profiles p1.. carry the given config URIs. */
    private static String catalog(String userId, long revision, boolean enabled, String... uris)
            throws Exception {
        // issuedAt is one second in the past and expiresAt ten minutes ahead, so the catalog is
        // valid at the moment it is stored. Profiles are numbered p1, p2, … in the order the URIs
        // are given. All of them share source s1, which is why sourceCount comes back as 1.
        long now = System.currentTimeMillis();
        JSONArray profiles = new JSONArray();
        for (int i = 0; i < uris.length; i++) {
            profiles.put(new JSONObject().put("profileId", "p" + (i + 1))
                    .put("sourceId", "s1").put("sourceName", "One").put("configUri", uris[i]));
        }
        // The audience from PublicReserveCatalog.audienceFor(userId) binds the signed envelope to
        // that user. The reserve-catalog test checks that a different userId sees no catalog.
        return CatalogSigner.sign(new JSONObject()
                .put("audience", PublicReserveCatalog.audienceFor(userId))
                .put("revision", revision).put("issuedAt", now - 1000)
                .put("expiresAt", now + 600_000).put("policyGeneration", 1)
                .put("globalEnabled", enabled)
                .put("sources", new JSONArray().put(new JSONObject().put("sourceId", "s1")))
                .put("profiles", profiles).toString());
    }

    /**
     * Stores the envelope for userId and returns the resolved figures (revision, sourceCount,
     * profileCount, expiresAt).
     */
    private JSONObject store(String userId, String envelope) throws Exception {
        return resolved("publicReserveStoreCatalog",
                new JSONObject().put("userId", userId).put("envelope", envelope));
    }

    /**
     * Keeps profileIds in array order, so comparing with List.of also checks the order the plugin
     * returns.
     */
    private static List<String> ids(JSONArray profiles) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < profiles.length(); i++) {
            out.add(profiles.getJSONObject(i).getString("profileId"));
        }
        return out;
    }

    @Test
    public void getAndroidSystemHealthReportsEachSectionAndKeepsASnapshot() throws Exception {
        // All seven sections must be present. The snapshot written to
        // logs/android-system-health.json must share checkedAt and recommendedCount with this
        // answer, which ties the file to this very call.
        JSONObject health = resolved("getAndroidSystemHealth", new JSONObject());
        assertTrue(health.getBoolean("supported"));
        assertEquals(35, health.getInt("sdkInt"));
        for (String section : new String[] {"battery", "background", "dataSaver", "vpn",
                "privateDns", "appStandby", "underlay"}) {
            assertTrue(section, health.has(section));
        }
        File snapshot = new File(app.activity.getFilesDir(), "logs/android-system-health.json");
        JSONObject logged = json(new String(Files.readAllBytes(snapshot.toPath()),
                StandardCharsets.UTF_8));
        assertEquals(health.getLong("checkedAt"), logged.getLong("checkedAt"));
        assertEquals(health.getJSONObject("summary").getInt("recommendedCount"),
                logged.getInt("recommendedCount"));
    }

    @Test
    public void systemHealthTellsOurAlwaysOnVpnFromAnotherAppsLockdown() throws Exception {
        Context context = app.activity;
        // Setting always_on_vpn_app to this package makes the always-on VPN ours: enabled, not
        // another app's, severity "ok".
        Settings.Secure.putString(context.getContentResolver(), "always_on_vpn_app",
                context.getPackageName());
        JSONObject ours = resolved("getAndroidSystemHealth", new JSONObject())
                .getJSONObject("vpn");
        assertTrue(ours.getBoolean("alwaysOnVpnEnabled"));
        assertFalse(ours.getBoolean("anotherAlwaysOnVpnConfigured"));
        assertEquals("ok", ours.getString("severity"));

        // Naming another package with lockdown set to 1 reverses each flag. Our always-on and
        // lockdown read false, lockdownForAnotherVpn reads true, severity is "action_recommended",
        // and the summary reports an actionable issue.
        Settings.Secure.putString(context.getContentResolver(), "always_on_vpn_app",
                "org.example.othervpn");
        Settings.Secure.putInt(context.getContentResolver(), "always_on_vpn_lockdown", 1);
        JSONObject other = resolved("getAndroidSystemHealth", new JSONObject());
        JSONObject vpn = other.getJSONObject("vpn");
        assertFalse(vpn.getBoolean("alwaysOnVpnEnabled"));
        assertFalse(vpn.getBoolean("lockdownVpnEnabled"));
        assertTrue(vpn.getBoolean("lockdownForAnotherVpn"));
        assertEquals("action_recommended", vpn.getString("severity"));
        assertTrue(other.getJSONObject("summary").getBoolean("hasActionableIssue"));
    }

    @Test
    public void getUnderlayIdentityNamesTheUnderlayAndKeepsItsEpoch() throws Exception {
        // Two calls with no network change between them must give the same positive epoch and the
        // same non-empty fingerprint on the "wifi" transport.
        JSONObject first = resolved("getUnderlayIdentity", new JSONObject());
        assertTrue(first.getLong("epoch") > 0);
        assertEquals("wifi", first.getString("transport"));
        assertFalse(first.getString("fingerprint").isEmpty());
        JSONObject again = resolved("getUnderlayIdentity", new JSONObject());
        assertEquals(first.getLong("epoch"), again.getLong("epoch"));
        assertEquals(first.getString("fingerprint"), again.getString("fingerprint"));
    }

    @Test
    public void appAttestationDescribesThisBuild() throws Exception {
        // The expected package name, versionCode 1237 and "advanced" flavour are those of the
        // build under test. The certificate and environment fields are only checked for presence.
        JSONObject attestation = resolved("appAttestation", new JSONObject());
        assertTrue(attestation.getBoolean("success"));
        assertEquals("com.lannora.vpn", attestation.getString("packageName"));
        assertEquals(1237, attestation.getLong("versionCode"));
        assertEquals("advanced", attestation.getString("distributionFlavor"));
        assertTrue(attestation.has("signingCertSha256") && attestation.has("environmentSignals"));
    }

    @Test
    public void stableDeviceIdGivesTheTrimmedAndroidIdOrReportsItsAbsence() throws Exception {
        // With no ANDROID_ID set, the call still resolves but reports success false and an empty
        // deviceId rather than being rejected.
        JSONObject none = resolved("stableDeviceId", new JSONObject());
        assertFalse(none.getBoolean("success"));
        assertEquals("", none.getString("deviceId"));

        // The spaces around the id are there to show the returned deviceId is trimmed.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                " 9774d56d682e549c ");
        JSONObject id = resolved("stableDeviceId", new JSONObject());
        assertTrue(id.getBoolean("success"));
        assertEquals("9774d56d682e549c", id.getString("deviceId"));
    }

    @Test
    public void authRefreshTokenIsStoredReadAndCleared() throws Exception {
        // The store call builds its own object because put changes the JSONObject in place. Adding
        // refreshToken to account would send the token along with the read and clear calls.
        JSONObject account = json("{\"accountUserId\":\"account-1\"}");
        resolved("storeAuthRefreshToken", json("{\"accountUserId\":\"account-1\"}")
                .put("refreshToken", TOKEN));
        JSONObject read = resolved("readAuthRefreshToken", account);
        assertTrue(read.getBoolean("available"));
        assertEquals(TOKEN, read.getString("refreshToken"));
        resolved("clearAuthRefreshToken", account);
        // After clearing, the key "refreshToken" is left out entirely, not sent as an empty
        // string.
        JSONObject cleared = resolved("readAuthRefreshToken", account);
        assertFalse(cleared.getBoolean("available"));
        assertFalse(cleared.has("refreshToken"));
    }

    @Test
    public void authRefreshTokensAreKeptPerAccountAndChecked() throws Exception {
        resolved("storeAuthRefreshToken", json("{\"accountUserId\":\"Account-2\"}")
                .put("refreshToken", TOKEN));
        // The account id is matched trimmed and case-blind; another account sees nothing.
        assertEquals(TOKEN, resolved("readAuthRefreshToken",
                json("{\"accountUserId\":\" account-2 \"}")).getString("refreshToken"));
        assertFalse(resolved("readAuthRefreshToken", json("{\"accountUserId\":\"account-3\"}"))
                .getBoolean("available"));

        // Both a 19-character token and an account id of only spaces are refused under the same
        // code, AUTH_REFRESH_TOKEN_INVALID. Read and clear with no accountUserId at all give
        // AUTH_ACCOUNT_REQUIRED instead.
        assertEquals("AUTH_REFRESH_TOKEN_INVALID", rejected("storeAuthRefreshToken",
                json("{\"accountUserId\":\"account-3\",\"refreshToken\":\"short-token-19chars\"}"))
                .getString("code"));
        assertEquals("AUTH_REFRESH_TOKEN_INVALID", rejected("storeAuthRefreshToken",
                json("{\"accountUserId\":\"  \"}").put("refreshToken", TOKEN)).getString("code"));
        assertEquals("AUTH_ACCOUNT_REQUIRED",
                rejected("readAuthRefreshToken", new JSONObject()).getString("code"));
        assertEquals("AUTH_ACCOUNT_REQUIRED",
                rejected("clearAuthRefreshToken", new JSONObject()).getString("code"));
    }

    @Test
    public void publicReserveStoreCatalogResolvesItsFigures() throws Exception {
        // Two profiles are sent but profileCount is 1: the ss profile is not counted, just as
        // publicReserveList below leaves the ss profile out.
        JSONObject stored = store("store-user", catalog("store-user", 4, true,
                "vless://id@192.0.2.1:443", "ss://x@192.0.2.2:8388"));
        assertEquals(4, stored.getLong("revision"));
        assertEquals(1, stored.getInt("sourceCount"));
        assertEquals(1, stored.getInt("profileCount"));
        assertTrue(stored.getLong("expiresAt") > System.currentTimeMillis());
    }

    @Test
    public void publicReserveCandidatesHonourMaxAndExclude() throws Exception {
        store("candidate-user", catalog("candidate-user", 1, true, "vless://id@192.0.2.1:443",
                "vless://id@192.0.2.2:443", "vless://id@192.0.2.3:443"));
        // With p1 and p3 excluded from three profiles, only p2 is left, even though max allows 2.
        // Its entryHost is taken from the host part of its URI.
        JSONObject result = resolved("publicReserveCandidates",
                json("{\"userId\":\"candidate-user\",\"max\":2,\"exclude\":[\"p1\",\"p3\"]}"));
        assertTrue(result.getBoolean("available"));
        JSONArray candidates = result.getJSONArray("candidates");
        assertEquals(List.of("p2"), ids(candidates));
        assertEquals("192.0.2.2", candidates.getJSONObject(0).getString("entryHost"));
        assertEquals(1, resolved("publicReserveCandidates",
                json("{\"userId\":\"candidate-user\",\"max\":1}"))
                .getJSONArray("candidates").length());
    }

    @Test
    public void publicReserveListGivesTheUsableProfilesInOrder() throws Exception {
        // p2 is the ss profile and is dropped, so the list is p1 then p3. The bracketed IPv6 host
        // of p3 gives entryFamily IPV6 and its port 8443.
        store("list-user", catalog("list-user", 1, true, "vless://id@192.0.2.1:443",
                "ss://x@192.0.2.2:8388", "vless://id@[2001:db8::3]:8443"));
        JSONObject list = resolved("publicReserveList", json("{\"userId\":\"list-user\"}"));
        assertTrue(list.getBoolean("available"));
        assertEquals(1, list.getLong("revision"));
        JSONArray profiles = list.getJSONArray("profiles");
        assertEquals(List.of("p1", "p3"), ids(profiles));
        assertEquals("IPV6", profiles.getJSONObject(1).getString("entryFamily"));
        assertEquals(8443, profiles.getJSONObject(1).getInt("entryPort"));
    }

    @Test
    public void publicReserveClearForgetsTheCatalog() throws Exception {
        store("clear-user", catalog("clear-user", 1, true, "vless://id@192.0.2.1:443"));
        // The clear call takes no userId. Afterwards the same user's list reports available false
        // with reason CATALOG_MISSING.
        resolved("publicReserveClear", new JSONObject());
        JSONObject list = resolved("publicReserveList", json("{\"userId\":\"clear-user\"}"));
        assertFalse(list.getBoolean("available"));
        assertEquals("CATALOG_MISSING", list.getString("reason"));
    }

    @Test
    public void publicReserveCatalogIsTheUsersOwnAndItsSwitchIsReported() throws Exception {
        List<String> uris = new ArrayList<>();
        // Sixty profiles are made so that a requested max of 80 can be seen held down to 50.
        for (int i = 1; i <= 60; i++) uris.add("vless://id@192.0.2." + i + ":443");
        store("switch-user", catalog("switch-user", 1, false, uris.toArray(new String[0])));
        // Another user's view of the stored catalog is empty, and its profiles can't be connected.
        assertEquals("CATALOG_MISSING", resolved("publicReserveCandidates",
                json("{\"userId\":\"someone-else\"}")).getString("reason"));
        // Consent is granted first, so the refusal that follows names the reserve profile rather
        // than the VPN prerequisite.
        app.step(json("{\"vpnConsent\":true}"));
        assertEquals("PUBLIC_RESERVE_PROFILE_UNAVAILABLE", rejected("connect", json(
                "{\"reserveProfileId\":\"p1\",\"reserveUserId\":\"someone-else\","
                        + "\"ipFamilyPolicy\":\"SYSTEM\"}")).getString("code"));

        // Switched off globally, candidates are still given beside the reason; max is held to
        // 1..50 and defaults to 3.
        JSONObject off = resolved("publicReserveCandidates",
                json("{\"userId\":\"switch-user\",\"max\":80}"));
        assertFalse(off.getBoolean("available"));
        assertEquals("GLOBAL_DISABLED", off.getString("reason"));
        // 80 is held to 50, 0 is raised to 1, and leaving max out gives 3. All three calls still
        // return candidates even though the catalog is switched off and available is false.
        assertEquals(50, off.getJSONArray("candidates").length());
        assertEquals(1, resolved("publicReserveCandidates",
                json("{\"userId\":\"switch-user\",\"max\":0}"))
                .getJSONArray("candidates").length());
        assertEquals(3, resolved("publicReserveCandidates", json("{\"userId\":\"switch-user\"}"))
                .getJSONArray("candidates").length());
    }

    @Test
    public void connectWithAReserveProfileSendsItsUriToTheService() throws Exception {
        // The URI is stored with spaces around it; the extras checked below show the service
        // receives it trimmed.
        store("connect-user", catalog("connect-user", 1, true, " vless://id@192.0.2.7:443 "));
        app.step(json("{\"vpnConsent\":true}"));
        int mark = app.printed.size();
        JSONObject rejection = rejected("connect", json("{\"reserveProfileId\":\"p1\","
                + "\"reserveUserId\":\"connect-user\",\"ipFamilyPolicy\":\"SYSTEM\"}"));
        // The service checks the link before the TUN: this profile's has no transport security.
        assertEquals("XRAY_CONFIG_ERROR", rejection.getString("code"));
        // Exactly one service intent, ACTION_CONNECT, is started by the connect call, even though
        // the call itself ends rejected.
        List<JSONObject> services = printedSince(mark, "service");
        assertEquals(1, services.size());
        assertEquals("com.lannora.vpn.ACTION_CONNECT", services.get(0).getString("action"));
        assertEquals("vless://id@192.0.2.7:443",
                services.get(0).getJSONObject("extras").getString("uri"));
    }

    @Test
    public void requestNotificationPermissionPromptsOnceUnlessForcedAndReportsAGrant()
            throws Exception {
        // A permissionRequestId of only a space counts as missing and is refused before any
        // prompt.
        assertEquals("NOTIFICATION_PERMISSION_ID_REQUIRED", rejected(
                "requestNotificationPermission", json("{\"permissionRequestId\":\" \"}"))
                .getString("code"));
        int mark = app.printed.size();
        // force, so a latch left by another test in this process doesn't hide the prompt.
        JSONObject first = resolved("requestNotificationPermission",
                json("{\"permissionRequestId\":\"r1\",\"force\":true}"));
        assertTrue(first.getBoolean("requested"));
        assertFalse(first.getBoolean("granted"));
        assertEquals("r1", first.getString("permissionRequestId"));
        List<JSONObject> prompts = printedSince(mark, "activity");
        assertEquals(1, prompts.size());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                prompts.get(0).getString("action"));

        mark = app.printed.size();
        // Without force, a second request reports alreadyRequested and starts no activity.
        JSONObject again = resolved("requestNotificationPermission",
                json("{\"permissionRequestId\":\"r2\"}"));
        assertTrue(again.getBoolean("alreadyRequested"));
        assertFalse(again.getBoolean("requested"));
        assertTrue(printedSince(mark, "activity").isEmpty());

        // Grants POST_NOTIFICATIONS through Robolectric's shadow of the application.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject granted = resolved("requestNotificationPermission",
                json("{\"permissionRequestId\":\"r3\",\"force\":true}"));
        assertTrue(granted.getBoolean("granted"));
        assertFalse(granted.getBoolean("requested"));
        // mark is still the one taken before r2, so this covers both the r2 and the r3 calls. Once
        // granted, even a forced request starts no prompt.
        assertTrue(printedSince(mark, "activity").isEmpty());
    }

    @Test
    public void requestAddQuickSettingsTileAsksForOurTileAndGivesTheAnswer() throws Exception {
        // This call does not settle at once; its answer is a "waiting" entry naming addTileResult,
        // the key app.step later supplies.
        JSONObject waiting = app.call("VPN.requestAddQuickSettingsTile", new JSONObject());
        assertEquals(waiting.toString(), "addTileResult", waiting.getString("waiting"));
        // The addTile request is read from the line just before the last one printed. It must name
        // VpnQuickTileService and the app's tile label.
        JSONObject asked = app.printed.get(app.printed.size() - 2).getJSONObject("addTile");
        assertEquals(VpnQuickTileService.class.getName(), asked.getString("component"));
        assertEquals(app.activity.getString(R.string.qs_tile_label), asked.getString("label"));
        // Feeding TILE_ADD_REQUEST_RESULT_TILE_ADDED back through app.step settles the waiting
        // call with success true and that same result code.
        JSONObject result = app.step(new JSONObject().put("addTileResult",
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)).getJSONObject("resolved");
        assertTrue(result.getBoolean("success"));
        assertEquals(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
                result.getInt("resultCode"));
    }

    @Test
    public void openVpnSettingsStartsTheVpnScreen() throws Exception {
        int mark = app.printed.size();
        resolved("openVpnSettings", new JSONObject());
        List<JSONObject> started = printedSince(mark, "activity");
        assertEquals(1, started.size());
        assertEquals(Settings.ACTION_VPN_SETTINGS, started.get(0).getString("action"));
    }

    @Test
    public void openExternalUrlViewsTheTrimmedUrlOrTheIpPage() throws Exception {
        int mark = app.printed.size();
        // The URL with spaces is viewed trimmed. The empty URL is not refused: it opens the fixed
        // IP page checked below.
        resolved("openExternalUrl", json("{\"url\":\" http://127.0.0.1:8080/status \"}"));
        resolved("openExternalUrl", json("{\"url\":\"\"}"));
        List<JSONObject> started = printedSince(mark, "activity");
        assertEquals(2, started.size());
        assertEquals("android.intent.action.VIEW", started.get(0).getString("action"));
        assertEquals("http://127.0.0.1:8080/status", started.get(0).getString("data"));
        // Only the intent is checked: no browser runs here to reach the public page.
        assertEquals("https://api.ipify.org/", started.get(1).getString("data"));
    }

    @Test
    public void openAndroidSystemSettingFallsBackToAScreenThatExistsAndRefusesUnknownOnes()
            throws Exception {
        int mark = app.printed.size();
        // No VPN settings screen resolves here, so the wireless screen is the fallback.
        JSONObject vpn = resolved("openAndroidSystemSetting", json("{\"setting\":\" vpn \"}"));
        assertEquals("vpn", vpn.getString("setting"));
        assertTrue(vpn.getBoolean("usedFallback"));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, vpn.getString("action"));
        JSONObject details = resolved("openAndroidSystemSetting",
                json("{\"setting\":\"app_details\"}"));
        assertFalse(details.getBoolean("usedFallback"));
        List<JSONObject> started = printedSince(mark, "activity");
        assertEquals(2, started.size());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started.get(0).getString("action"));
        // app_details opens this package's details screen directly, with the data URI "package:"
        // plus the package name.
        assertEquals("package:com.lannora.vpn", started.get(1).getString("data"));

        // Upper-case "VPN" is unknown, so setting names are matched case-sensitively. The refusal
        // starts no activity: the count stays at 2.
        assertEquals("Unknown setting: VPN", rejected("openAndroidSystemSetting",
                json("{\"setting\":\"VPN\"}")).getString("message"));
        assertEquals(2, printedSince(mark, "activity").size());
    }
}
