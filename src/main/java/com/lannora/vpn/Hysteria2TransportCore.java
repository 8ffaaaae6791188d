package com.lannora.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Hysteria2 transport: {@link Hysteria2ConfigBuilder} writes the client config and the core
 * runs as {@code hysteria client --config <file>}.
 */
public final class Hysteria2TransportCore implements TransportCore {

    @Override
    public String id() {
        return "hysteria2";
    }

    @Override
    public String displayName() {
        return "Hysteria2";
    }

    @Override
    public String diagnosticPrefix() {
        return "HYSTERIA2";
    }

    @Override
    public String assetName() {
        return "hysteria2";
    }

    @Override
    public String nativeLibraryName() {
        return "libhysteria2.so";
    }

    @Override
    public String configFileName() {
        return "hysteria2-config.json";
    }

    @Override
    public boolean deleteConfigAfterStart() {
        // The client reads its config once at start; the file holds the auth secret.
        return true;
    }

    @Override
    public String[] versionArgs() {
        return new String[] { "version" };
    }

    @Override
    public List<String> command(String executablePath, String configPath) {
        // The update check would reach out on its own, outside the tunnel's control.
        return Arrays.asList(executablePath, "client", "--config", configPath,
                "--disable-update-check");
    }

    @Override
    public Map<String, String> environment(String nativeLibDir, File workingDir) {
        return Collections.emptyMap();
    }

    /** The same schemes {@link Hysteria2ConfigBuilder#parseUri} reads. */
    @Override
    public boolean supports(String uri) {
        if (uri == null) return false;
        String s = uri.trim();
        return s.startsWith("hysteria2://") || s.startsWith("hy2://");
    }

    @Override
    public boolean needsAuxPort() {
        return false;
    }

    /**
     * The config sets {@code lazy}, so the client dials the server only for the first proxied
     * connection: a ready SOCKS port is no handshake evidence, an egress probe is.
     */
    @Override
    public long handshakeProbeTimeoutMs() {
        return XrayTransportCore.CONTRACT_HANDSHAKE_PROBE_MS;
    }

    @Override
    public PreTunRefusal validateBeforeTun(String uri) {
        try {
            Hysteria2ConfigBuilder.parseUri(uri);
            return null;
        } catch (Exception e) {
            return new PreTunRefusal(diagnosticPrefix() + "_CONFIG_ERROR", e.getMessage());
        }
    }

    @Override
    public void writeConfig(File configFile, String uri, Runtime runtime) throws Exception {
        Hysteria2ConfigBuilder.Params params = Hysteria2ConfigBuilder.parseUri(uri);
        // The resolved address follows the IP family policy; SNI keeps the link's host name.
        Hysteria2ConfigBuilder.applyResolvedEndpoint(params,
                runtime.resolveEndpoint(params.serverHost));
        String json = Hysteria2ConfigBuilder.build(params, runtime.socksPort).toString(2);
        try (FileOutputStream out = new FileOutputStream(configFile, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
