package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportCoresTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static TransportCore.Runtime runtime(String policy) {
        return new TransportCore.Runtime(20808, 20809, 1500, false, false, new JSONArray(),
                false, policy);
    }

    private JSONObject written(TransportCore core, String uri, TransportCore.Runtime runtime)
            throws Exception {
        File file = folder.newFile();
        core.writeConfig(file, uri, runtime);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theRegistryPicksTheCoreForEachLink() {
        assertEquals("xray", TransportCoreRegistry.resolve("vless://id@example.com:443").id());
        assertEquals("xray", TransportCoreRegistry.resolve("trojan://pw@example.com:443").id());
        assertEquals("hysteria2", TransportCoreRegistry.resolve("hysteria2://a@h:443").id());
        assertEquals("hysteria2", TransportCoreRegistry.resolve("hy2://a@h:443").id());
        assertEquals("naive", TransportCoreRegistry.resolve("naive+https://u:p@h:443").id());
        assertEquals("naive", TransportCoreRegistry.resolve("NAIVE+QUIC://u:p@h").id());
        assertEquals("mieru", TransportCoreRegistry.resolve("mierus://u:p@h?port=1&protocol=TCP").id());
        assertNull(TransportCoreRegistry.resolve("ss://abc@h:1"));
        assertSame(TransportCoreRegistry.byId("mieru"), TransportCoreRegistry.resolve("mierus://u:p@h?port=1"));
    }

    @Test
    public void hysteria2WritesItsClientConfigAndNeedsAnEgressProbe() throws Exception {
        TransportCore core = new Hysteria2TransportCore();
        JSONObject config = written(core,
                "hy2://secret@localhost:8443/?sni=node.example&obfs=salamander&obfs-password=x",
                runtime("IPV4_ONLY"));
        assertEquals("127.0.0.1:8443", config.getString("server"));
        assertEquals("node.example", config.getJSONObject("tls").getString("sni"));
        assertEquals("127.0.0.1:20808", config.getJSONObject("socks5").getString("listen"));
        assertEquals("secret", config.getString("auth"));
        assertEquals(Arrays.asList("/lib/libhysteria2.so", "client", "--config", "/c.json",
                "--disable-update-check"), core.command("/lib/libhysteria2.so", "/c.json"));
        assertEquals(HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE, core.handshakeEvidenceMode());
        assertEquals("SOCKS_UDP", core.dnsMode());
        assertNull(core.validateBeforeTun("hy2://secret@h:443"));
        assertEquals("HYSTERIA2_CONFIG_ERROR", core.validateBeforeTun("hy2://h:443").statusCode);
    }

    @Test
    public void naiveWritesItsProxyAndListenAndCarriesNoUdpDns() throws Exception {
        TransportCore core = new NaiveTransportCore();
        JSONObject config = written(core, "naive+https://user:p%40ss@localhost:8443#Node",
                runtime("IPV4_ONLY"));
        assertEquals("socks://127.0.0.1:20808", config.getString("listen"));
        assertEquals("https://user:p%40ss@localhost:8443", config.getString("proxy"));
        assertEquals("MAP localhost 127.0.0.1", config.getString("host-resolver-rules"));
        assertFalse(written(core, "naive+quic://u:p@h.example", runtime("SYSTEM"))
                .has("host-resolver-rules"));
        assertEquals(Arrays.asList("/lib/libnaive.so", "/c.json"),
                core.command("/lib/libnaive.so", "/c.json"));
        assertEquals("UNDERLAY_DIRECT", core.dnsMode());
        assertEquals(HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE, core.handshakeEvidenceMode());
        assertEquals("NAIVE_CONFIG_ERROR", core.validateBeforeTun("naive+https://h:443").statusCode);
        assertEquals("NAIVE_CONFIG_ERROR", core.validateBeforeTun("naive+ftp://u:p@h").statusCode);
    }

    @Test
    public void mieruWritesItsProfileWithPortBindingsAndRpcPortAndNamesItInItsEnvironment()
            throws Exception {
        TransportCore core = new MieruTransportCore();
        JSONObject config = written(core, "mierus://baozi:pw@node.example?port=6666&protocol=UDP"
                + "&port=9998-9999&protocol=TCP&profile=p1&mtu=1400&multiplexing=MULTIPLEXING_LOW",
                runtime("SYSTEM"));
        assertEquals(20808, config.getInt("socks5Port"));
        assertEquals(20809, config.getInt("rpcPort"));
        assertEquals("p1", config.getString("activeProfile"));
        JSONObject profile = config.getJSONArray("profiles").getJSONObject(0);
        assertEquals("baozi", profile.getJSONObject("user").getString("name"));
        JSONObject server = profile.getJSONArray("servers").getJSONObject(0);
        assertEquals("node.example", server.getString("domainName"));
        JSONArray bindings = server.getJSONArray("portBindings");
        assertEquals(6666, bindings.getJSONObject(0).getInt("port"));
        assertEquals("UDP", bindings.getJSONObject(0).getString("protocol"));
        assertEquals("9998-9999", bindings.getJSONObject(1).getString("portRange"));
        assertTrue(core.needsAuxPort());
        assertEquals(Collections.singletonMap("MIERU_CONFIG_JSON_FILE",
                new File("/work", "mieru-config.json").getAbsolutePath()),
                core.environment("/lib", new File("/work")));
        assertEquals(Arrays.asList("/lib/libmieru.so", "run"), core.command("/lib/libmieru.so", "/c"));
        assertNotNull(core.validateBeforeTun("mierus://u:p@h"));
        assertEquals("MIERU_CONFIG_ERROR",
                core.validateBeforeTun("mierus://u:p@h?port=x").statusCode);
    }
}
