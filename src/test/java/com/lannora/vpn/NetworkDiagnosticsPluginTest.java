package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.OutsideServers;

/** Each diagnostics job through MainActivity's bridge, against the node stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticsPluginTest {
    private static final String TOKEN = "node-token";
    private OutsideServers node;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // The port the node really listens on is read back through nodePort(), and TOKEN is what
        // nodeOptions sends as accessToken.
        node = OutsideServers.start(0, TOKEN);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void tearDown() {
        node.close();
    }

    /**
     * A new object on each call, so a test's put changes only that one call's options.
     */
    private JSObject nodeOptions() {
        return new JSObject().put("host", "127.0.0.1").put("port", node.nodePort())
                .put("spkiPin", node.spkiPin()).put("accessToken", TOKEN);
    }

    private PluginCall call(String method, JSObject options) throws Exception {
        PluginCall call = bridge.call("NetworkDiagnostics", method, options);
        // await returns false if the call is still unsettled after 30 s, and the test then fails
        // naming the method.
        assertTrue(method + " settles", call.await(30_000));
        return call;
    }

    private JSObject resolved(String method, JSObject options) throws Exception {
        // A rejected call has no resolved value, so this helper fails on rejection. A test that
        // expects a rejection uses call() instead.
        JSObject result = call(method, options).getResolved();
        assertTrue(method + " resolves", result != null);
        return result;
    }

    @Test
    public void getEnvironmentReportsEachSection() throws Exception {
        JSObject result = resolved("getEnvironment", new JSObject());
        assertTrue(result.has("network") && result.has("operator"));
        assertEquals(35, result.getJSONObject("device").getInt("android_sdk"));
    }

    @Test
    public void nodeInfoReadsTheNodeAndRefusesAWrongTokenOrPin() throws Exception {
        JSObject info = resolved("nodeInfo", nodeOptions());
        assertTrue(info.getBoolean("success"));
        assertEquals("127.0.0.1", info.getString("client_ip"));
        // No VPN service is started in this test, and the probe reports its scope as
        // SYSTEM_DEFAULT.
        assertEquals("SYSTEM_DEFAULT", info.getString("networkScope"));

        // A wrong token still resolves; the node's refusal shows up as its HTTP status in "error".
        JSObject badToken = resolved("nodeInfo", nodeOptions().put("accessToken", "other"));
        assertEquals("HTTP_401", badToken.getString("error"));

        JSObject badPin = resolved("nodeInfo", nodeOptions()
                .put("spkiPin", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        assertFalse(badPin.getBoolean("success"));
    }

    @Test
    public void stabilityTestCountsHeartbeats() throws Exception {
        JSObject result = resolved("stabilityTest", nodeOptions().put("seconds", 3));
        assertTrue(result.getBoolean("success"));
        // Three seconds give three heartbeats, and each one succeeds.
        assertEquals(3, result.getInt("success_count"));
        assertEquals(3, result.getJSONArray("samples").length());
    }

    @Test
    public void tcpTestConnectsEachAttemptAndReportsARefusedPort() throws Exception {
        JSObject result = resolved("tcpTest", nodeOptions().put("attempts", 2));
        assertEquals(2, result.getInt("ok_count"));
        node.close();
        JSObject refused = resolved("tcpTest", nodeOptions().put("attempts", 1));
        assertFalse(refused.getBoolean("success"));
    }

    @Test
    public void tlsTestVerifiesThePinOnlyWhenItMatches() throws Exception {
        JSObject result = resolved("tlsTest", nodeOptions());
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getBoolean("pin_verified"));

        JSObject mismatch = resolved("tlsTest", nodeOptions()
                .put("spkiPin", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        assertFalse(mismatch.getBoolean("success"));
        // A failed handshake leaves pin_verified out entirely instead of setting it to false.
        assertFalse(mismatch.has("pin_verified"));
    }

    @Test
    public void downloadTestReceivesTheRequestedBytes() throws Exception {
        JSObject result = resolved("downloadTest", nodeOptions().put("bytes", 100_000));
        assertTrue(result.getBoolean("success"));
        assertEquals(100_000, result.getInt("received_bytes"));
    }

    @Test
    public void everyProbeRejectsAMissingHost() throws Exception {
        for (String method : new String[] {"nodeInfo", "stabilityTest", "tcpTest", "tlsTest", "downloadTest"}) {
            // Goes through call(), not resolved(), because every probe must reject when the
            // options have no host.
            assertEquals(method, "host is required",
                    call(method, new JSObject()).getRejection().getString("message"));
        }
    }
}
