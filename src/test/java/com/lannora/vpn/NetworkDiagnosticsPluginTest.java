package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticsPluginTest {
    private Bridge bridge;

    @Before
    public void setUp() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    private PluginCall call(String method, JSObject options) throws Exception {
        PluginCall call = bridge.call("NetworkDiagnostics", method, options);
        assertTrue(method + " settles", call.await(30_000));
        return call;
    }

    @Test
    public void getEnvironmentReportsNetworkOperatorAndDevice() throws Exception {
        JSObject result = call("getEnvironment", new JSObject()).getResolved();
        assertNotNull(result);
        System.out.println(result.toString(2));
        assertTrue(result.has("network") && result.has("operator") && result.has("device"));
    }

    @Test
    public void aProbeWithoutHostRejects() throws Exception {
        PluginCall call = call("nodeInfo", new JSObject());
        assertEquals("host is required", call.getRejection().getString("message"));
    }
}
