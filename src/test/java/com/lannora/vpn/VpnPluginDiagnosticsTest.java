/*
 * Robolectric tests that drive the VPN plugin through a running app harness: each test calls
 * "VPN.<method>" with a JSON options object, then checks the resolved or rejected payload, the
 * stored preferences, files under the app's files directory, and the JSON lines the harness
 * printed. Some tests first seed state through Robolectric shadows (installed packages, process
 * exit records) or by writing session summaries to disk. setUp clears the shared preference store
 * before starting the harness, and tearDown stops it, so each test sees a fresh app over empty
 * preferences. The last test calls the static direct-egress probe itself against a local HTTP
 * server.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

/** The VPN plugin's routing, probe and diagnostics jobs through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class VpnPluginDiagnosticsTest {
    /**
     * The harness writes to a stream that discards everything, so console output stays quiet; the
     * tests read what it printed through app.printed instead.
     */
    private final AppExample app = new AppExample(new PrintStream(OutputStream.nullOutputStream()));

    @Before
    public void setUp() throws Exception {
        // SecurePrefs keeps one store per process, so each test starts from an empty one.
        prefs().edit().clear().commit();
        // Start only after the clear, so the plugin loads against the empty store rather than
        // values left by the previous test.
        app.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping here lets the next test's start begin a new instance; the exit-info test
        // restarts mid-test and is still running when this runs.
        app.stop();
    }

    /**
     * Fails with the whole result as its message unless the call produced a "resolved" key, so an
     * unexpected rejection shows its payload in the report; returns only the inner object.
     */
    private JSONObject resolved(String method, JSONObject options) throws Exception {
        JSONObject result = app.call("VPN." + method, options);
        assertTrue(result.toString(), result.has("resolved"));
        return result.getJSONObject("resolved");
    }

    /**
     * Mirror of resolved for calls that must reject; returns the rejection object, whose "code",
     * "message" and "data" the tests inspect.
     */
    private JSONObject rejected(String method, JSONObject options) throws Exception {
        JSONObject result = app.call("VPN." + method, options);
        assertTrue(result.toString(), result.has("rejected"));
        return result.getJSONObject("rejected");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return SecurePrefs.get(context());
    }

    /**
     * True if any printed line carries an "activity" object whose action equals the given one;
     * optString gives "" when the action is absent, so such lines never match a real action.
     */
    private boolean printedActivity(String action) {
        return app.printed.stream().anyMatch(line -> line.has("activity")
                && action.equals(line.optJSONObject("activity").optString("action")));
    }

    /**
     * Reads the whole file and decodes it as UTF-8, used to compare written contents byte for
     * byte.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void setDomainRoutingRulesStoresTheRulesUnderANewRevision() throws Exception {
        // The dataset code is padded with spaces to show it is trimmed before storage; starting
        // from cleared prefs, this first routing write takes revision 1.
        JSONObject result = resolved("setDomainRoutingRules", new JSONObject()
                .put("rules", new JSONArray("[{\"type\":\"domain_suffix\",\"value\":\"ru\",\"action\":\"direct\"}]"))
                .put("datasetCode", " ru-basic "));
        assertTrue(result.getBoolean("success"));
        assertEquals(1, result.getInt("rulesCount"));
        assertEquals(1, result.getLong("routingRevision"));
        // 64 lowercase hex digits, the length of a hex SHA-256 digest of the effective rules.
        assertTrue(result.getString("effectiveRulesSha").matches("[0-9a-f]{64}"));
        assertEquals("ru-basic", prefs().getString("domainRoutingDatasetCode", ""));
        assertTrue(prefs().getBoolean("domainRoutingEnabled", false));
        // Disconnected, so no re-apply reaches the service.
        assertFalse(app.printed.stream().anyMatch(line -> line.has("service")));
    }

    /**
     * Revision numbering is shared: the empty domain-routing call takes revision 1, so the
     * split-tunnel call must take 2.
     */
    @Test
    public void setSplitTunnelRulesNormalisesTheModeAndTakesTheNextRevision() throws Exception {
        resolved("setDomainRoutingRules", new JSONObject());
        // " Include " is both trimmed and lower-cased to "include"; the apps array is stored as
        // its JSON text.
        resolved("setSplitTunnelRules", new JSONObject().put("mode", " Include ")
                .put("apps", new JSONArray().put("com.example.mail")).put("lanBypass", false));
        assertEquals("include", prefs().getString("splitTunnelMode", ""));
        assertEquals("[\"com.example.mail\"]", prefs().getString("splitTunnelApps", ""));
        // The default passed here is true, so reading false proves lanBypass was actually written.
        assertFalse(prefs().getBoolean("splitTunnelLanBypass", true));
        assertEquals(2L, prefs().getLong("routingRevision", 0L));
    }

    /**
     * Builds a package record with a non-localized label, so the label is read without resources;
     * FLAG_SYSTEM marks it as a system app.
     */
    private static PackageInfo userPackage(String name, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        return info;
    }

    @Test
    public void listInstalledAppsSortsUserAppsByLabel() throws Exception {
        // Three packages are installed, one of them flagged system.
        shadowOf(context().getPackageManager()).installPackage(userPackage("com.example.z", "zeta", false));
        shadowOf(context().getPackageManager()).installPackage(userPackage("com.example.a", "Alpha", false));
        shadowOf(context().getPackageManager()).installPackage(userPackage("com.example.sys", "Beta", true));
        JSONObject result = resolved("listInstalledApps", new JSONObject());
        JSONArray apps = result.getJSONArray("apps");
        // By default the system package "Beta" is left out, leaving two; "Alpha" sorts before
        // "zeta", so com.example.z comes second.
        assertEquals(result.toString(), 2, apps.length());
        assertEquals("Alpha", apps.getJSONObject(0).getString("name"));
        assertEquals("com.example.z", apps.getJSONObject(1).getString("packageName"));
        // With includeSystem the system package joins, giving three.
        assertEquals(3, resolved("listInstalledApps", new JSONObject().put("includeSystem", true))
                .getJSONArray("apps").length());
    }

    @Test
    public void checkDomainRoutingNeedsTheTunnelProxy() throws Exception {
        // Port 9 is never contacted: without an active tunnel proxy the call resolves with success
        // false rather than rejecting.
        JSONObject result = resolved("checkDomainRouting", new JSONObject().put("tests",
                new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1:9/"))));
        assertFalse(result.getBoolean("success"));
        assertEquals("VPN proxy is not active", result.getString("error"));
    }

    @Test
    public void checkReachabilityNeedsOwnershipOfTheCurrentSession() throws Exception {
        // The target points at the harness's node server, so only the binding checks decide the
        // outcome.
        JSONArray targets = new JSONArray().put(new JSONObject().put("id", "node")
                .put("url", "https://127.0.0.1:" + app.servers.nodePort() + "/d/info"));
        // No request, session, attempt or generation fields are given, so the call is refused as
        // unbound.
        JSONObject unbound = resolved("checkReachability", new JSONObject().put("targets", targets));
        assertEquals("PROBE_BINDING_REQUIRED", unbound.getString("errorCode"));

        // Every binding field is present, but no current session carries these ids, so the probe
        // resolves as stale instead of running.
        JSONObject stale = resolved("checkReachability", new JSONObject().put("targets", targets)
                .put("requestId", "r1").put("expectedSessionId", "s1").put("expectedAttemptId", "a1")
                .put("expectedCandidateAttemptId", "c1").put("expectedGeneration", 3)
                .put("timeoutMs", 2000));
        assertFalse(stale.getBoolean("success"));
        assertEquals("STALE_PROBE", stale.getString("errorCode"));
    }

    @Test
    public void probeNeedsOwnershipOfTheCurrentSession() throws Exception {
        JSONObject options = new JSONObject().put("url", "http://127.0.0.1:9/");
        assertEquals("PROBE_BINDING_REQUIRED",
                resolved("probe", options).getString("errorCode"));
        // put mutates options in place, so this second call sends the URL plus the session id,
        // generation and resource epoch that a probe binds to.
        JSONObject stale = resolved("probe", options.put("expectedSessionId", "s1")
                .put("expectedGeneration", 3).put("expectedResourceEpoch", 2).put("timeoutMs", 2000));
        assertEquals("STALE_PROBE", stale.getString("errorCode"));
    }

    @Test
    public void controlPlaneRequestRejectsUnsafeRequestsBeforeSending() throws Exception {
        JSONObject request = new JSONObject().put("transportId", "native_socks_https")
                .put("baseUrl", "https://api.example.test").put("path", "/servers")
                .put("proxyHost", "127.0.0.1").put("proxyPort", 1080).put("timeoutMs", 2000);
        // Each variant copies the base request through its JSON text and changes one field, so
        // only that field can cause the rejection; a ".." segment breaks the allowed path.
        JSONObject path = rejected("controlPlaneRequest", new JSONObject(request.toString())
                .put("path", "/servers/../admin"));
        assertEquals("CONTROL_PLANE_PATH_NOT_ALLOWED", path.getString("code"));
        assertTrue(path.getJSONObject("data").has("observation"));
        // An IP-literal base URL is refused as an endpoint, and a proxy host other than loopback
        // is refused as a proxy.
        assertEquals("CONTROL_PLANE_ENDPOINT_NOT_ALLOWED", rejected("controlPlaneRequest",
                new JSONObject(request.toString()).put("baseUrl", "https://127.0.0.1")).getString("code"));
        assertEquals("CONTROL_PLANE_PROXY_NOT_ALLOWED", rejected("controlPlaneRequest",
                new JSONObject(request.toString()).put("proxyHost", "10.0.0.1")).getString("code"));
        // Well formed, but no tunnel session owns it.
        assertEquals("CONTROL_PLANE_BINDING_REQUIRED",
                rejected("controlPlaneRequest", request).getString("code"));
        // A Connect-IP request goes to public addresses only: unique-local and link-local IPv6 are not.
        assertEquals("CONNECT_IP_ADDRESS_NOT_ALLOWED", rejected("controlPlaneRequest", new JSONObject()
                .put("transportId", "connect_ip_https").put("baseUrl", "https://api.example.test")
                .put("path", "/servers").put("connectIp", "fe80::1").put("timeoutMs", 2000)).getString("code"));
        // A bracketed global IPv6 address is usable; fd12::1 is unique-local and is refused like
        // fe80::1 above.
        assertTrue(ConnectIpHttpClient.isUsableConnectAddress("[2606:4700::1111]"));
        assertFalse(ConnectIpHttpClient.isUsableConnectAddress("fd12::1"));
    }

    @Test
    public void coreVersionsRunsEachCoreForItsBanner() throws Exception {
        // In this environment each of the four cores reports version 1.0.0, the ready state and a
        // 64-hex-digit hash of its binary.
        JSONObject result = resolved("coreVersions", new JSONObject());
        assertTrue(result.getBoolean("success"));
        for (String core : new String[] {"xray", "naive", "mieru", "hysteria2"}) {
            JSONObject info = result.getJSONObject(core);
            assertEquals(core, "1.0.0", info.getString("version"));
            assertEquals(core, "RUNTIME_READY", info.getString("capabilityState"));
            assertTrue(core, info.getString("sha256").matches("[0-9a-f]{64}"));
        }
    }

    @Test
    public void exportLogsZipsTheLogsAndOffersToShareThem() throws Exception {
        // Logging one event first ensures at least one run exists to export.
        resolved("logEvent", new JSONObject().put("event", "ui.opened"));
        JSONObject result = resolved("exportLogs", new JSONObject().put("scope", "all"));
        assertTrue(result.getBoolean("shared"));
        // A full history is for admins only.
        assertEquals("recent", result.getString("exportScope"));
        assertTrue(result.getInt("runsIncluded") >= 1);
        // The archive written at the returned path holds metadata and the legacy tun2socks log.
        try (ZipFile zip = new ZipFile(result.getString("path"))) {
            assertTrue(zip.getEntry("meta.json") != null);
            assertTrue(zip.getEntry("legacy/tun2socks.log") != null);
        }
        assertTrue(printedActivity(Intent.ACTION_CHOOSER));
    }

    @Test
    public void shareDiagnosticFileWritesASafeNameAndReportsTheChosenApp() throws Exception {
        // The space and slash in "my log/1.json" each become an underscore, giving my_log_1.json;
        // the contents are written unchanged.
        JSONObject result = resolved("shareDiagnosticFile", new JSONObject()
                .put("fileName", "my log/1.json").put("contents", "{\"a\":1}"));
        File file = new File(result.getString("path"));
        assertEquals("my_log_1.json", file.getName());
        assertEquals("{\"a\":1}", read(file));
        assertTrue(printedActivity(Intent.ACTION_CHOOSER));

        // The chooser's callback names the app the user picked.
        context().sendBroadcast(new Intent("com.lannora.vpn.DIAGNOSTIC_SHARE_CHOSEN")
                .setPackage(context().getPackageName())
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "Send")));
        // Steps the harness once with no sleep, so the broadcast sent above is handled before the
        // printed lines are checked.
        app.step(new JSONObject().put("sleepMs", 0));
        assertTrue(app.printed.stream().anyMatch(line -> "diagnosticShareChosen".equals(line.optString("event"))
                && "com.example.mail".equals(line.optJSONObject("data").optString("packageName"))));

        // Omitting contents makes the call reject with this message.
        assertEquals("fileName and contents are required", rejected("shareDiagnosticFile",
                new JSONObject().put("fileName", "x.json")).getString("message"));
    }

    @Test
    public void getDiagnosticTailReadsTheSessionsEvents() throws Exception {
        // The event is tagged with session sess-1, and its data holds a network name alongside the
        // step.
        resolved("logEvent", new JSONObject().put("event", "connect.tap").put("scope", "session")
                .put("sessionId", "sess-1").put("data", "{\"ssid\":\"HomeNet\",\"step\":\"tap\"}"));
        JSONObject result = resolved("getDiagnosticTail", new JSONObject().put("sessionId", "sess-1"));
        assertTrue(result.getBoolean("sessionMatched"));
        assertEquals(1, result.getJSONObject("tail").getInt("events_count"));
        String exported = result.getJSONObject("tail").getJSONArray("events").getJSONObject(0).getString("data");
        // The exported data keeps "tap" but not "HomeNet", so the network name is removed from the
        // tail.
        assertTrue(exported, exported.contains("tap") && !exported.contains("HomeNet"));

        // A session id with no logged events resolves unmatched, with a reason instead of events.
        JSONObject other = resolved("getDiagnosticTail", new JSONObject().put("sessionId", "sess-2"));
        assertFalse(other.getBoolean("sessionMatched"));
        assertEquals("NO_MATCHING_CONTEXT", other.getJSONObject("tail").getString("unavailable_reason"));
    }

    @Test
    public void logEventAppendsToTheRunLogAndDropsMalformedData() throws Exception {
        // "WARN" is stored lower-cased, and the data string is parsed into an object.
        resolved("logEvent", new JSONObject().put("level", "WARN").put("event", "ui.a")
                .put("data", "{\"k\":1}"));
        // Malformed data does not drop the event: it is kept with no data field.
        resolved("logEvent", new JSONObject().put("event", "ui.b").put("data", "{broken"));
        File[] runs = new File(context().getFilesDir(), "logs/runs").listFiles();
        // Both events land in the same run directory, so exactly one exists.
        assertEquals(1, runs.length);
        String[] lines = read(new File(runs[0], "events.jsonl")).trim().split("\n");
        // Only the last two lines are checked, because the run log can hold earlier lines before
        // these events.
        JSONObject first = new JSONObject(lines[lines.length - 2]);
        JSONObject second = new JSONObject(lines[lines.length - 1]);
        assertEquals("warn", first.getString("level"));
        assertEquals(1, first.getJSONObject("data").getInt("k"));
        assertEquals("ui.b", second.getString("event"));
        assertFalse(second.has("data"));
    }

    @Test
    public void setLogPolicyLetsAnAdminExportTheFullHistory() throws Exception {
        // Granting admin through the policy lifts the export scope limit from recent to all.
        assertTrue(resolved("setLogPolicy", new JSONObject().put("isAdmin", true)).getBoolean("isAdmin"));
        assertEquals("all",
                resolved("exportLogs", new JSONObject().put("scope", "all")).getString("exportScope"));
    }

    /**
     * Writes logs/sessions/<id>/summary.json with the session id added to the given fields,
     * creating the directories first.
     */
    private static void writeSummary(String sessionId, JSONObject summary) throws Exception {
        File dir = new File(context().getFilesDir(), "logs/sessions/" + sessionId);
        dir.mkdirs();
        Files.write(new File(dir, "summary.json").toPath(),
                summary.put("sessionId", sessionId).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listLocalSessionsGivesTheNewestSessionsFirst() throws Exception {
        // "new" started at 2000 against 1000 for "old", so it is listed first.
        writeSummary("old", new JSONObject().put("startedAt", 1_000L).put("serverName", "Old"));
        writeSummary("new", new JSONObject().put("startedAt", 2_000L).put("updatedAt", 3_000L)
                .put("bytesSent", -5).put("protocol", "VLESS"));
        JSONArray sessions = resolved("listLocalSessions", new JSONObject()).getJSONArray("sessions");
        assertEquals(2, sessions.length());
        JSONObject newest = sessions.getJSONObject(0);
        assertEquals("new", newest.getString("sessionId"));
        assertEquals("VLESS", newest.getString("protocol"));
        // The negative bytesSent of -5 is reported as 0.
        assertEquals(0, newest.getLong("bytesSent"));
        assertEquals("Old", sessions.getJSONObject(1).getString("serverName"));
        // limit 1 trims the list to the newest session only.
        assertEquals(1, resolved("listLocalSessions", new JSONObject().put("limit", 1))
                .getJSONArray("sessions").length());
    }

    @Test
    public void consumeLastProcessExitInfoHandsOverACrashOnce() throws Exception {
        ActivityManager manager = context().getSystemService(ActivityManager.class);
        ShadowActivityManager shadow = shadowOf(manager);
        // Records a foreground crash of this app's process one second ago.
        shadow.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(context().getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTimestamp(System.currentTimeMillis() - 1_000L).build());
        // The plugin looks for the last exit when it loads, so the app starts again.
        app.stop();
        app.start();
        // The first call hands the crash over as "crash"; the second finds nothing left, so the
        // record is consumed once.
        JSONObject first = resolved("consumeLastProcessExitInfo", new JSONObject());
        assertEquals("crash", first.getJSONObject("exitInfo").getString("reason"));
        assertFalse(resolved("consumeLastProcessExitInfo", new JSONObject()).has("exitInfo"));
    }

    @Test
    public void callOptionsReadAsEpochMillisTakeNumbersOnly() throws Exception {
        // A fractional generation and a deadline as a double still bind the probe; it is then
        // refused only because no session owns it.
        JSONObject numbers = new JSONObject().put("expectedSessionId", "s1")
                .put("expectedGeneration", 3.7).put("expectedResourceEpoch", 2)
                .put("deadlineAt", System.currentTimeMillis() + 5_000.5);
        // Generation 3.7 and a fractional deadline are accepted as numbers, so the probe passes
        // binding and fails only as stale.
        assertEquals("STALE_PROBE", resolved("probe", numbers).getString("errorCode"));
        // The generation as the string "3" is not a number, so the binding counts as missing.
        assertEquals("PROBE_BINDING_REQUIRED", resolved("probe",
                numbers.put("expectedGeneration", "3")).getString("errorCode"));
    }

    @Test
    public void theProbesDirectLegReachesALocalServer() throws Exception {
        // Port 0 binds an ephemeral port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/trace", exchange -> {
            // The body is an ip= line that the probe turns into its egress IP.
            byte[] body = "ip=127.0.0.1\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            VPNPlugin plugin = (VPNPlugin) app.activity.getBridge().getPlugin("VPN");
            URI trace = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/trace");
            // The direct leg's race with handleProbeCall's order: read limit, connect and read
            // timeouts.
            VPNPlugin.HttpProbeResult direct =
                    VPNPlugin.probeDirectEgress(plugin, List.of(trace), 65536, 2000, 3000, null);
            // The result's error is the failure message, so a failed probe shows why.
            assertTrue(direct.error, direct.ok);
            assertEquals(200, direct.httpStatus);
            assertEquals("127.0.0.1", direct.egressIp);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
