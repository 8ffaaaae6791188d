/*
 * Drives the VPN service end to end under Robolectric through an AppExample harness. Each test
 * calls bridge methods as "VPN.<method>" with JSON options and reads the "resolved" object they
 * answer with. It advances the service by stepping the harness with JSON commands such as sleeps,
 * DNS queries, tile events or Android signals like revoke and always-on. The service works
 * asynchronously, so helpers poll status in 200 ms steps until the wanted state appears. What the
 * harness prints as JSON lines (TUN setup, notifications, tile state, service stop) is scanned
 * newest-last to check what the service published. setUp starts the harness and grants VPN consent
 * before every test, and tearDown stops it.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OutsideServers;

/** The VPN service's jobs through MainActivity's bridge and the service the example runs. */
@RunWith(RobolectricTestRunner.class)
public class NexusVpnServiceTest {
    /** A link on the path whose proxy readiness is the server handshake. */
    private static final String LINK = "vless://5783a3e7-e373-51cd-8642-c83782b807c5@node.example:443"
            + "?encryption=none&security=tls&sni=node.example&type=ws&path=%2Fws";

    /**
     * The harness's text output goes to a stream that discards it; the tests read its structured
     * printed list instead.
     */
    private final AppExample app = new AppExample(new PrintStream(OutputStream.nullOutputStream()));

    @Before
    public void setUp() throws Exception {
        app.start();
        // Consent is granted here, once per test, before any connect call.
        app.step(new JSONObject("{\"vpnConsent\":true}"));
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * These are the preferences where the tests later read lastRestartReason and the failure
     * classification keys.
     */
    private SharedPreferences prefs() {
        return SecurePrefs.get(app.activity);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("VPN." + method, options);
    }

    private JSONObject status() throws Exception {
        // getJSONObject throws when the answer has no resolved object, so a refused status call
        // fails the test at once.
        return call("status", new JSONObject()).getJSONObject("resolved");
    }

    /** Lets the service work until status reads {@code want}, or fails after 20 s. */
    private JSONObject awaitStatus(String want) throws Exception {
        // 100 rounds of a 200 ms sleep give the 20 s limit. Status is read before each sleep, so a
        // state already reached returns without stepping the harness.
        for (int i = 0; i < 100; i++) {
            JSONObject status = status();
            if (want.equals(status.getString("status"))) return status;
            app.step(new JSONObject("{\"sleepMs\":200}"));
        }
        // Status is read once more so the failure message shows the state at timeout.
        throw new AssertionError("status never became " + want + ": " + status());
    }

    private JSONObject connect(String sessionId, String candidate, long generation) throws Exception {
        // The attempt id is fixed at "a1" and the server id is derived from the session, so "s1"
        // gives "srv-s1"; storeRecoveryRecord and serviceProbe expect these same values.
        JSONObject acked = call("connect", new JSONObject().put("uri", LINK)
                .put("ipFamilyPolicy", "SYSTEM").put("sessionId", sessionId).put("attemptId", "a1")
                .put("candidateAttemptId", candidate).put("nativeGeneration", generation)
                .put("serverId", "srv-" + sessionId).put("protocol", "VLESS"));
        // Acceptance only means the command was taken; the connected state is awaited separately
        // before returning.
        assertTrue(acked.toString(), acked.has("resolved") && acked.getJSONObject("resolved").getBoolean("accepted"));
        awaitStatus("connected");
        return acked.getJSONObject("resolved");
    }

    /** The last TUN the service established, as the example printed it. */
    private JSONObject lastTun() {
        JSONObject tun = null;
        // Every printed line is scanned and the last one with a tun key wins, so after a rebuild
        // this returns the newest TUN; it returns null if none was printed.
        for (JSONObject line : app.printed) if (line.has("tun")) tun = line.optJSONObject("tun");
        return tun;
    }

    /** The last line the example printed with {@code key}, or null. */
    private JSONObject lastPrinted(String key) {
        JSONObject found = null;
        for (JSONObject line : app.printed) if (line.has(key)) found = line;
        return found;
    }

    /**
     * Lets the service work until it has stopped itself, or fails after 10 s; a notification
     * shown before must be gone.
     */
    private void awaitServiceStopped() throws Exception {
        // 50 rounds of 200 ms give the 10 s limit, and the loop ends as soon as a serviceStopped
        // line exists.
        for (int i = 0; i < 50 && lastPrinted("serviceStopped") == null; i++) {
            app.step(new JSONObject("{\"sleepMs\":200}"));
        }
        assertNotNull(lastPrinted("serviceStopped"));
        JSONObject shown = lastPrinted("notification");
        // The check passes when no notification line was ever printed, or when the latest one
        // carries a JSON null, meaning the notification was removed.
        assertTrue(String.valueOf(shown), shown == null || shown.isNull("notification"));
    }

    /** What the app stores once the session is validated end to end. */
    private void storeRecoveryRecord(String sessionId, long generation) throws Exception {
        // Every validation flag is true and the expected ids match what connect used ("a1",
        // candidate "c1"), so the record describes the running session; recoveryValidUntil lies
        // one hour ahead (3,600,000 ms).
        JSONObject stored = call("storeValidatedRecoveryRecord", new JSONObject()
                .put("expectedSessionId", sessionId).put("expectedAttemptId", "a1")
                .put("expectedCandidateAttemptId", "c1").put("expectedGeneration", generation)
                .put("exactTunValidated", true).put("requiredServicesValidated", true)
                .put("backendCommitted", true).put("backendSessionId", sessionId)
                .put("serverId", "srv-" + sessionId).put("routeId", "r1").put("protocol", "VLESS")
                .put("userId", "user-1").put("capabilityManifestHash", "cap-1").put("appBuild", 1237)
                .put("recoveryValidUntil", System.currentTimeMillis() + 3_600_000L));
        assertTrue(stored.toString(), stored.has("resolved"));
    }

    private static Socket throughSocks(int socksPort, String host, int port) throws Exception {
        // A Java SOCKS proxy socket. createUnresolved hands the host name to the proxy instead of
        // resolving it locally; connecting waits at most 5 s and reads time out after 10 s.
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
        socket.connect(InetSocketAddress.createUnresolved(host, port), 5000);
        socket.setSoTimeout(10_000);
        return socket;
    }

    @Test
    public void connectRunsTheCoreBehindTheTunAndPublishesIt() throws Exception {
        JSONObject acked = connect("s1", "c1", 1);
        assertEquals(1, acked.getLong("nativeGeneration"));
        assertEquals("s1", acked.getString("sessionId"));
        JSONObject status = status();
        assertEquals("CONNECTED", status.getString("lifecycle"));
        assertTrue(status.getBoolean("coreAlive") && status.getBoolean("tun2socksAlive"));
        assertTrue(status.getBoolean("tunResourceHeld"));
        assertTrue(status.getBoolean("transportHandshakeConfirmed"));
        int socksPort = status.getInt("socksPort");
        assertTrue(socksPort > 0);
        JSONObject tun = lastTun();
        assertEquals(1500, tun.getInt("mtu"));
        // The app's own package is the only excluded application, which keeps its own sockets
        // outside the TUN.
        assertEquals("[\"com.lannora.vpn\"]", tun.getJSONArray("disallowedApplications").toString());
        // The core relays through its SOCKS port: the node's diagnostics answer through it.
        try (Socket socket = throughSocks(socksPort, "127.0.0.1", app.servers.nodePort())) {
            // A successful connect to the node's port through the SOCKS port shows that the core
            // is listening and relaying.
            assertTrue(socket.isConnected());
        }
        // The per-session summary that listLocalSessions reads.
        JSONObject sessions = call("listLocalSessions", new JSONObject()).getJSONObject("resolved");
        assertEquals("s1", sessions.getJSONArray("sessions").getJSONObject(0).getString("sessionId"));
    }

    @Test
    public void aDnsQueryThroughTheCoreIsAnsweredBySmartDns() throws Exception {
        connect("s1", "c1", 1);
        // A device app's query, over UDP and over TCP, as tun2socks carries them to the TUN's DNS.
        for (String tcp : new String[] {"false", "true"}) {
            app.step(new JSONObject("{\"dnsQuery\":{\"name\":\"www.example.com\",\"tcp\":" + tcp + "}}"));
            JSONObject dns = lastPrinted("dns").getJSONObject("dns");
            assertEquals(dns.toString(), "[\"127.0.0.1\"]", dns.getJSONArray("answers").toString());
        }
        // The session's summary, which the diagnostics export carries, holds Smart DNS's count.
        call("disconnect", new JSONObject());
        awaitStatus("disconnected");
        // The summary is read only after the disconnect has finished; its ANSWERED count of 2 is
        // one per query in the loop above.
        JSONObject summary = new JSONObject(new String(Files.readAllBytes(new File(
                app.activity.getFilesDir(), "logs/sessions/s1/summary.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(2L, summary.getJSONObject("smartDns").getJSONObject("counters").getLong("ANSWERED"));
    }

    @Test
    public void theDiagnosticTailBindsTheSessionsCoreLogsByTheServicesMarks() throws Exception {
        // An earlier process run's mark: its seq is higher, as each run numbers from 1.
        File sessionDir = new File(app.activity.getFilesDir(), "logs/sessions/s1");
        // The mark belongs to attempt "a0" and has seq 90, above anything this run numbers from 1.
        // EXACT binding to "a1" therefore shows the tail does not take the highest seq as the
        // newest mark.
        sessionDir.mkdirs();
        Files.write(new File(sessionDir, "events.jsonl").toPath(), (new JSONObject().put("producer", "earlier-run")
                .put("seq", 90).put("event", "core_log_mark").put("sessionId", "s1").put("attemptId", "a0")
                .put("data", new JSONObject().put("file", "xray.log").put("offset", 0)) + "\n").getBytes(StandardCharsets.UTF_8));
        connect("s1", "c1", 1);
        // resourceEpoch comes from live status, so the request names the resources that exist
        // right now.
        JSONObject tail = call("getDiagnosticTail", new JSONObject().put("sessionId", "s1")
                .put("attemptId", "a1").put("nativeGeneration", 1)
                .put("resourceEpoch", status().getLong("resourceEpoch")))
                .getJSONObject("resolved").getJSONObject("tail");
        assertEquals(tail.toString(), "EXACT", tail.getString("attempt_binding"));
        assertTrue(tail.getBoolean("core_logs_complete"));
        assertTrue(tail.getJSONObject("core_logs").getJSONArray("xray").toString().contains("stand-in) started"));
    }

    @Test
    public void checkDomainRoutingSeesTheTunnelledEgressDiffer() throws Exception {
        // The only rule sends example.org direct; the trace URL doesn't match it, so that URL is
        // expected on the proxy route.
        call("setDomainRoutingRules", new JSONObject().put("enabled", true).put("rules", new JSONArray()
                .put(new JSONObject().put("type", "domain_suffix").put("value", "example.org").put("action", "direct"))));
        connect("s1", "c1", 1);
        JSONObject check = call("checkDomainRouting", new JSONObject().put("tests", new JSONArray()
                .put(new JSONObject().put("name", "trace").put("url", "https://www.cloudflare.com/cdn-cgi/trace")
                        .put("expectedRoute", "proxy")))).getJSONObject("resolved");
        assertTrue(check.toString(), check.getBoolean("success"));
        // Both egress addresses are the harness servers' view of the caller; different values show
        // that the tunnelled request left by another path than the direct one.
        assertEquals("127.0.0.1", check.getString("directEgressIp"));
        assertEquals("127.0.0.2", check.getString("vpnEgressIp"));
    }

    @Test
    public void theFirstRoutingRuleThatMatchesANameDecidesItsRoute() throws Exception {
        // The backend's name matches the direct rule and the later block rule: it goes direct.
        call("setDomainRoutingRules", new JSONObject().put("enabled", true).put("rules", new JSONArray()
                .put(new JSONObject().put("type", "domain").put("value", OutsideServers.BACKEND_HOST).put("action", "direct"))
                .put(new JSONObject().put("type", "domain_suffix").put("value", "backend.test").put("action", "block"))));
        connect("s1", "c1", 1);
        JSONArray results = call("checkDomainRouting", new JSONObject().put("tests", new JSONArray()
                .put(new JSONObject().put("url", "https://" + OutsideServers.BACKEND_HOST + "/cdn-cgi/trace")
                        .put("expectedRoute", "direct"))
                .put(new JSONObject().put("url", "https://blocked.backend.test/").put("expectedRoute", "block"))))
                .getJSONObject("resolved").getJSONArray("results");
        assertEquals(results.toString(), "127.0.0.1", results.getJSONObject(0).getString("egressIp"));
        assertFalse(results.getJSONObject(1).getBoolean("ok"));
    }

    /** What checkReachability reports for one service probe at a port of this machine. */
    private JSONObject serviceProbe(String kind, int port) throws Exception {
        JSONObject target = new JSONObject().put("id", "t").put("url", "https://www.cloudflare.com/cdn-cgi/trace")
                .put("probes", new JSONArray().put(new JSONObject().put("id", kind).put("kind", kind)
                        .put("host", "127.0.0.1").put("port", port).put("timeoutMs", 2000)));
        return call("checkReachability", new JSONObject().put("requestId", "r1")
                .put("targets", new JSONArray().put(target))
                .put("expectedSessionId", "s1").put("expectedAttemptId", "a1")
                .put("expectedCandidateAttemptId", "c1").put("expectedGeneration", 1)
                .put("timeoutMs", 5000)).getJSONObject("resolved").getJSONArray("results")
                .getJSONObject(0).getJSONArray("probes").getJSONObject(0);
    }

    @Test
    public void anMtprotoProbeIsAnsweredOnlyByAnMtprotoServer() throws Exception {
        connect("s1", "c1", 1);
        JSONObject probe = serviceProbe("mtproto", app.servers.mtprotoPort());
        assertTrue(probe.toString(), probe.getBoolean("ok"));
        assertEquals("resPQ", probe.getString("detail"));
        // The same probe aimed at the noise server's port must fail, so ok means a protocol answer
        // was recognised and not merely that a port was open.
        assertFalse(serviceProbe("mtproto", app.servers.wanoisePort()).getBoolean("ok"));
    }

    @Test
    public void aWhatsAppNoiseProbeIsAnsweredOnlyByANoiseServer() throws Exception {
        connect("s1", "c1", 1);
        JSONObject probe = serviceProbe("wanoise", app.servers.wanoisePort());
        assertTrue(probe.toString(), probe.getBoolean("ok"));
        assertTrue(probe.getString("detail").startsWith("serverHello"));
        // The reverse pairing: a noise probe at the mtproto server's port must not pass.
        assertFalse(serviceProbe("wanoise", app.servers.mtprotoPort()).getBoolean("ok"));
    }

    @Test
    public void aQuicProbeIsAnsweredOnlyByAQuicServer() throws Exception {
        connect("s1", "c1", 1);
        JSONObject probe = serviceProbe("quic", app.servers.quicPort());
        assertTrue(probe.toString(), probe.getBoolean("ok"));
        assertEquals("version_negotiation", probe.getString("detail"));
        // A quic probe at the DNS server's port must fail, so version negotiation is what makes it
        // pass.
        assertFalse(serviceProbe("quic", app.servers.dnsPort()).getBoolean("ok"));
    }

    @Test
    public void probesRunThroughTheRunningCore() throws Exception {
        // Port 0 picks a free local port; the handler answers with the caller's address as
        // "ip=<address>".
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = ("ip=" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            connect("s1", "c1", 1);
            JSONObject status = status();
            // The probe names the session, generation and live resourceEpoch; success is judged
            // only by the absence of errorCode.
            JSONObject probe = call("probe", new JSONObject()
                    .put("url", "http://127.0.0.1:" + echo.getAddress().getPort() + "/")
                    .put("expectedSessionId", "s1").put("expectedGeneration", 1)
                    .put("expectedResourceEpoch", status.getLong("resourceEpoch"))
                    .put("timeoutMs", 5000)).getJSONObject("resolved");
            assertFalse(probe.toString(), probe.has("errorCode"));
            JSONObject reach = call("checkReachability", new JSONObject().put("requestId", "r1")
                    .put("targets", new JSONArray().put(new JSONObject().put("id", "node")
                            .put("url", "http://127.0.0.1:" + echo.getAddress().getPort() + "/")))
                    .put("expectedSessionId", "s1").put("expectedAttemptId", "a1")
                    .put("expectedCandidateAttemptId", "c1").put("expectedGeneration", 1)
                    .put("timeoutMs", 5000)).getJSONObject("resolved");
            assertTrue(reach.toString(), reach.getBoolean("success"));
        } finally {
            // Stopping in finally closes the server even when an assertion above fails.
            echo.stop(0);
        }
    }

    @Test
    public void theBackendAnswersThroughTheRunningCore() throws Exception {
        connect("s1", "c1", 1);
        // The request goes over the core's SOCKS port with the session and generation named; a 200
        // status and a body mentioning "/servers" show the backend answered through the tunnel.
        JSONObject answer = call("controlPlaneRequest", new JSONObject()
                .put("transportId", "native_socks_https")
                .put("baseUrl", "https://" + OutsideServers.BACKEND_HOST).put("path", "/servers")
                .put("proxyHost", "127.0.0.1").put("proxyPort", status().getInt("socksPort"))
                .put("tunnelSessionId", "s1").put("nativeGeneration", 1).put("timeoutMs", 8000));
        assertTrue(answer.toString(), answer.has("resolved"));
        JSONObject resolved = answer.getJSONObject("resolved");
        assertEquals(answer.toString(), 200, resolved.getInt("status"));
        assertTrue(resolved.toString(), resolved.toString().contains("/servers"));
    }

    @Test
    public void routingChangesWhileConnectedRebuildTheTun() throws Exception {
        // The package is installed in Robolectric's package manager so the split-tunnel rule names
        // an app that exists on the device.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        shadowOf(app.activity.getPackageManager()).installPackage(mail);
        connect("s1", "c1", 1);
        long epoch = status().getLong("resourceEpoch");
        call("setSplitTunnelRules", new JSONObject().put("mode", "exclude")
                .put("apps", new JSONArray().put("com.example.mail")));
        // A rebuild shows up as a new resourceEpoch; the loop waits up to 10 s for it to change,
        // then connected is awaited again.
        for (int i = 0; i < 50 && status().getLong("resourceEpoch") == epoch; i++) {
            app.step(new JSONObject("{\"sleepMs\":200}"));
        }
        awaitStatus("connected");
        assertTrue(lastTun().getJSONArray("disallowedApplications").toString().contains("com.example.mail"));
        // A request for a routing revision the session doesn't hold changes nothing.
        long rebuilt = status().getLong("resourceEpoch");
        // The command is sent straight to the service with routing revision 99 and a rules hash
        // the session doesn't hold; after 1.5 s the epoch must be unchanged, showing no rebuild
        // ran.
        app.activity.startService(new Intent(app.activity, NexusVpnService.class)
                .setAction(NexusVpnService.ACTION_APPLY_ROUTING).putExtra("sessionId", "s1")
                .putExtra("attemptId", "a1").putExtra("nativeGeneration", 1L)
                .putExtra("routingRevision", 99L).putExtra("effectiveRulesSha", "stale"));
        app.step(new JSONObject("{\"sleepMs\":1500}"));
        assertEquals(rebuilt, status().getLong("resourceEpoch"));
    }

    @Test
    public void restartTunnelRestartsTheSameSession() throws Exception {
        connect("s1", "c1", 1);
        long epoch = status().getLong("resourceEpoch");
        // The reason "watchdog" passed here is expected back as lastRestartReason in the
        // preferences.
        JSONObject restarted = call("restartTunnel", new JSONObject().put("sessionId", "s1")
                .put("attemptId", "a1").put("nativeGeneration", 1).put("reason", "watchdog"));
        assertTrue(restarted.toString(), restarted.has("resolved"));
        // Same wait as the routing test: the epoch must change before connected means the restart
        // has finished.
        for (int i = 0; i < 50 && status().getLong("resourceEpoch") == epoch; i++) {
            app.step(new JSONObject("{\"sleepMs\":200}"));
        }
        JSONObject status = awaitStatus("connected");
        assertEquals("s1", status.getString("sessionId"));
        assertEquals("watchdog", prefs().getString("lastRestartReason", ""));
    }

    @Test
    public void disconnectEndsTheSessionAtItsGeneration() throws Exception {
        // Generation 4 lets teardownCompletedGeneration prove that the teardown recorded this
        // session's own generation.
        connect("s1", "c1", 4);
        JSONObject shown = lastPrinted("notification").getJSONObject("notification");
        // While connected, the notification is ongoing and titled with the app name.
        assertTrue(shown.getBoolean("ongoing"));
        assertEquals(app.activity.getString(R.string.app_name), shown.getString("title"));
        assertTrue(call("disconnect", new JSONObject()).getJSONObject("resolved").getBoolean("accepted"));
        JSONObject status = awaitStatus("disconnected");
        awaitServiceStopped();
        assertEquals("DISCONNECTED", status.getString("lifecycle"));
        assertEquals(4, status.getLong("teardownCompletedGeneration"));
        assertFalse(status.getBoolean("coreAlive"));
        assertFalse(status.getBoolean("tunResourceHeld"));
    }

    @Test
    public void aValidatedRouteIsRecoveredAfterADisconnect() throws Exception {
        // Always-on VPN starts the service with no command: with nothing to recover, it stops.
        app.step(new JSONObject("{\"android\":\"alwaysOn\"}"));
        awaitServiceStopped();
        connect("s1", "c1", 1);
        // The record is stored while the session runs, so later recovery has a validated route to
        // use.
        storeRecoveryRecord("s1", 1);
        call("disconnect", new JSONObject());
        awaitStatus("disconnected");
        JSONObject recovered = call("recoverLastConnection", new JSONObject());
        assertTrue(recovered.toString(), recovered.has("resolved"));
        JSONObject status = awaitStatus("connected");
        assertEquals("s1", status.getString("sessionId"));
        // Recovery keeps session "s1" but uses a fresh attempt id starting with "recover-".
        assertTrue(status.getString("attemptId").startsWith("recover-"));
        // The control lease now belongs to native recovery.
        assertEquals(ConnectionControlLease.OWNER_NATIVE_RECOVERY,
                ConnectionControlLeaseStore.read(app.activity).owner);
        call("disconnect", new JSONObject());
        awaitStatus("disconnected");
        // A second always-on start now finds the stored record and reconnects "s1", unlike the
        // first start, which stopped.
        app.step(new JSONObject("{\"android\":\"alwaysOn\"}"));
        assertEquals("s1", awaitStatus("connected").getString("sessionId"));
    }

    @Test
    public void aFailedCandidateRollsBackToTheCapturedRoute() throws Exception {
        connect("s1", "c1", 1);
        storeRecoveryRecord("s1", 1);
        // The snapshot is taken while "s1" runs and stays valid for two minutes (120,000 ms).
        JSONObject captured = call("captureRollbackRouteSnapshot", new JSONObject()
                .put("expectedSessionId", "s1").put("expectedAttemptId", "a1")
                .put("expectedCandidateAttemptId", "c1").put("expectedGeneration", 1)
                .put("routeId", "r1").put("protocol", "VLESS")
                .put("validUntil", System.currentTimeMillis() + 120_000L));
        assertTrue(captured.toString(), captured.has("resolved"));
        // Connecting "s2" at generation 2 replaces "s1" as the running session.
        connect("s2", "c2", 2);
        // The restore names the failed session exactly (s2, c2, generation 2) and the session
        // expected to come back.
        JSONObject restored = call("restoreRollbackRouteSnapshot", new JSONObject()
                .put("expectedFailedSessionId", "s2").put("expectedFailedCandidateAttemptId", "c2")
                .put("expectedFailedGeneration", 2).put("expectedPreviousSessionId", "s1"));
        assertTrue(restored.toString(), restored.has("resolved"));
        // Status can still read connected for "s2", so the loop first waits for the session id to
        // switch before awaiting connected.
        for (int i = 0; i < 50 && !"s1".equals(status().optString("sessionId")); i++) {
            app.step(new JSONObject("{\"sleepMs\":200}"));
        }
        assertEquals("s1", awaitStatus("connected").getString("sessionId"));
    }

    @Test
    public void theTileShowsTheSessionAndItsClickEndsIt() throws Exception {
        connect("s1", "c1", 1);
        // The tile's state is taken from the newest printed line, so the listen step must be what
        // printed last.
        app.step(new JSONObject("{\"tile\":\"listen\"}"));
        JSONObject shown = app.printed.get(app.printed.size() - 1).getJSONObject("tile");
        assertEquals("active", shown.getString("state"));
        assertEquals("Connected", shown.getString("subtitle"));
        app.step(new JSONObject("{\"tile\":\"click\"}"));
        awaitStatus("disconnected");
        app.step(new JSONObject("{\"tile\":\"listen\"}"));
        assertEquals("inactive", app.printed.get(app.printed.size() - 1).getJSONObject("tile").getString("state"));
    }

    @Test
    public void aCoreThatCannotStartPublishesItsClassifiedError() throws Exception {
        // The core binary in nativeLibraryDir is replaced by a shell script that writes one error
        // line to stderr and exits with 23; the working bytes are kept to restore it later.
        File xray = new File(app.activity.getApplicationInfo().nativeLibraryDir, "libxray.so");
        byte[] workingXray = Files.readAllBytes(xray.toPath());
        Files.write(xray.toPath(), ("#!/bin/sh\necho '2026/12/17 10:35:43.123401 [Error] failed to load config: invalid JSON' >&2\nexit 23\n")
                .getBytes(StandardCharsets.UTF_8));
        JSONObject acked = call("connect", new JSONObject().put("uri", LINK)
                .put("ipFamilyPolicy", "SYSTEM").put("sessionId", "s1").put("attemptId", "a1"));
        assertTrue(acked.getJSONObject("resolved").getBoolean("accepted"));
        JSONObject status = awaitStatus("disconnected");
        // errorCode can appear after status first reads disconnected, so status is polled for up
        // to 10 s more.
        for (int i = 0; i < 50 && !status.has("errorCode"); i++) {
            app.step(new JSONObject("{\"sleepMs\":200}"));
            status = status();
        }
        assertTrue(status.toString(), status.getString("errorCode").startsWith("XRAY_"));
        assertEquals("CORE_PROXY", status.getString("failureStage"));
        assertEquals("PROCESS", status.getString("failureReasonKind"));
        // Nothing runs, so the service has left the foreground and stopped.
        awaitServiceStopped();
        // A later good connect carries none of that failure's classification.
        Files.write(xray.toPath(), workingXray);
        connect("s2", "c2", 2);
        // After the working binary is back and s2 connects, none of these five failure keys may
        // remain in the preferences.
        for (String key : new String[] {"failureScope", "failureDisposition", "failureEvidence", "failureStage",
                "failureReasonKind"}) {
            assertFalse(key, prefs().contains(key));
        }
    }

    @Test
    public void aRevokeEndsTheSessionAndStopsTheService() throws Exception {
        // A failure's classification from before stays with that failure only.
        prefs().edit().putString("failureScope", "NODE").putString("failureStage", "CORE_PROXY").commit();
        connect("s1", "c1", 2);
        app.step(new JSONObject("{\"android\":\"revoke\"}"));
        JSONObject status = awaitStatus("disconnected");
        assertEquals("VPN_REVOKED", status.getString("errorCode"));
        assertEquals(2, status.getLong("teardownCompletedGeneration"));
        // optString returns "" when the key is absent, so this passes only if no failureStage is
        // published.
        assertEquals("", status.optString("failureStage"));
        awaitServiceStopped();
    }

    @Test
    public void aStaleHeartbeatReadsAsAStoppedEngine() throws Exception {
        connect("s1", "c1", 1);
        // The heartbeat is moved 60 s into the past while the session still runs; status must then
        // flag the engine as stale.
        prefs().edit().putLong("engineHeartbeatAt", System.currentTimeMillis() - 60_000L).commit();
        JSONObject status = status();
        assertTrue(status.toString(), status.getBoolean("engineStale"));
    }
}
