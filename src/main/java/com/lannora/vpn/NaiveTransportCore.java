package com.lannora.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The NaiveProxy transport: {@code naive+https://user:pass@host:port} (or {@code naive+quic://})
 * links become the client's JSON config, and the core runs as {@code naive <file>}.
 */
public final class NaiveTransportCore implements TransportCore {

    @Override
    public String id() {
        return "naive";
    }

    @Override
    public String displayName() {
        return "NaiveProxy";
    }

    @Override
    public String diagnosticPrefix() {
        return "NAIVE";
    }

    @Override
    public String assetName() {
        return "naive";
    }

    @Override
    public String nativeLibraryName() {
        return "libnaive.so";
    }

    @Override
    public String configFileName() {
        return "naive-config.json";
    }

    @Override
    public boolean deleteConfigAfterStart() {
        // The client reads its config once at start; the file holds the credentials.
        return true;
    }

    @Override
    public String[] versionArgs() {
        return new String[] { "--version" };
    }

    @Override
    public List<String> command(String executablePath, String configPath) {
        return Arrays.asList(executablePath, configPath);
    }

    @Override
    public Map<String, String> environment(String nativeLibDir, File workingDir) {
        return Collections.emptyMap();
    }

    @Override
    public boolean supports(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "naive+https://", 0, 14)
                || uri.regionMatches(true, 0, "naive+quic://", 0, 13));
    }

    @Override
    public boolean needsAuxPort() {
        return false;
    }

    /** The client's SOCKS listener carries TCP only, so DNS cannot go through it over UDP. */
    @Override
    public String dnsMode() {
        return "UNDERLAY_DIRECT";
    }

    /**
     * The client dials the server only for the first proxied connection, so a ready SOCKS port
     * is no handshake evidence; an egress probe is.
     */
    @Override
    public long handshakeProbeTimeoutMs() {
        return XrayTransportCore.CONTRACT_HANDSHAKE_PROBE_MS;
    }

    @Override
    public PreTunRefusal validateBeforeTun(String uri) {
        try {
            proxyUri(uri);
            return null;
        } catch (Exception e) {
            return new PreTunRefusal(diagnosticPrefix() + "_CONFIG_ERROR", e.getMessage());
        }
    }

    @Override
    public void writeConfig(File configFile, String uri, Runtime runtime) throws Exception {
        URI proxy = proxyUri(uri);
        JSONObject config = new JSONObject();
        config.put("listen", "socks://127.0.0.1:" + runtime.socksPort);
        config.put("proxy", proxy.toASCIIString());
        // The host keeps its name for TLS; only the address it dials follows the IP family
        // policy.
        String host = proxy.getHost();
        EndpointAddressSelector.Selection selection = runtime.resolveEndpoint(host);
        if (selection != null && !selection.address.isEmpty() && !host.startsWith("[")) {
            config.put("host-resolver-rules", "MAP " + host + " " + selection.address);
        }
        // An empty log path sends the client's log to stderr, where failures are classified.
        config.put("log", "");
        String json = config.toString(2);
        try (FileOutputStream out = new FileOutputStream(configFile, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The link without its {@code naive+} prefix and fragment: what the client's proxy takes. */
    static URI proxyUri(String link) throws Exception {
        if (link == null || !link.regionMatches(true, 0, "naive+", 0, 6)) {
            throw new Exception("Invalid NaiveProxy URI (expected naive+https:// or naive+quic://)");
        }
        URI uri = new URI(link.trim().substring(6));
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"quic".equals(scheme)) {
            throw new Exception("Invalid NaiveProxy URI (expected naive+https:// or naive+quic://)");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new Exception("NaiveProxy URI is missing the server host");
        }
        if (uri.getRawUserInfo() == null || uri.getRawUserInfo().isEmpty()) {
            throw new Exception("NaiveProxy URI is missing authentication");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 443;
        return new URI(scheme + "://" + uri.getRawUserInfo() + "@" + uri.getHost() + ":" + port);
    }
}
