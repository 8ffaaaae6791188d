package com.lannora.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mieru transport: a {@code mierus://user:pass@host?port=..&protocol=..} link becomes the
 * client's JSON config, which {@code mieru run} finds through its environment; the client's
 * RPC port is the runtime's auxiliary port.
 */
public final class MieruTransportCore implements TransportCore {
    static final String CONFIG_ENV = "MIERU_CONFIG_JSON_FILE";

    @Override
    public String id() {
        return "mieru";
    }

    @Override
    public String displayName() {
        return "mieru";
    }

    @Override
    public String diagnosticPrefix() {
        return "MIERU";
    }

    @Override
    public String assetName() {
        return "mieru";
    }

    @Override
    public String nativeLibraryName() {
        return "libmieru.so";
    }

    @Override
    public String configFileName() {
        return "mieru-config.json";
    }

    @Override
    public boolean deleteConfigAfterStart() {
        // The client goes back to the file its environment names, so it must stay.
        return false;
    }

    @Override
    public String[] versionArgs() {
        return new String[] { "version" };
    }

    @Override
    public List<String> command(String executablePath, String configPath) {
        return Arrays.asList(executablePath, "run");
    }

    /** The config written to {@code workingDir/configFileName()}, named for the client. */
    @Override
    public Map<String, String> environment(String nativeLibDir, File workingDir) {
        return Collections.singletonMap(CONFIG_ENV,
                new File(workingDir, configFileName()).getAbsolutePath());
    }

    @Override
    public boolean supports(String uri) {
        return uri != null && uri.regionMatches(true, 0, "mierus://", 0, 9);
    }

    @Override
    public boolean needsAuxPort() {
        return true;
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
            profile(uri, null);
            return null;
        } catch (Exception e) {
            return new PreTunRefusal(diagnosticPrefix() + "_CONFIG_ERROR", e.getMessage());
        }
    }

    @Override
    public void writeConfig(File configFile, String uri, Runtime runtime) throws Exception {
        JSONObject profile = profile(uri, runtime);
        JSONObject config = new JSONObject();
        config.put("profiles", new JSONArray().put(profile));
        config.put("activeProfile", profile.getString("profileName"));
        config.put("rpcPort", runtime.auxPort);
        config.put("socks5Port", runtime.socksPort);
        config.put("socks5ListenLAN", false);
        config.put("loggingLevel", runtime.debug ? "DEBUG" : "INFO");
        String json = config.toString(2);
        try (FileOutputStream out = new FileOutputStream(configFile, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The link's profile. Its query repeats {@code port} and {@code protocol} as pairs, one per
     * port binding; a port may be a range {@code a-b}. With a runtime, the server address
     * follows its IP family policy.
     */
    static JSONObject profile(String link, Runtime runtime) throws Exception {
        URI uri = new URI(link == null ? "" : link.trim());
        if (!"mierus".equalsIgnoreCase(uri.getScheme())) {
            throw new Exception("Invalid mieru URI (expected mierus://)");
        }
        String host = uri.getHost();
        String userInfo = uri.getRawUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        if (host == null || host.isEmpty()) throw new Exception("mieru URI is missing the server");
        if (colon <= 0 || colon == userInfo.length() - 1) {
            throw new Exception("mieru URI is missing the user name or password");
        }
        JSONArray bindings = new JSONArray();
        String profileName = "default";
        JSONObject profile = new JSONObject();
        String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = pair.substring(0, equals);
            String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8").trim();
            if ("port".equals(name)) {
                JSONObject binding = new JSONObject();
                if (value.matches("\\d{1,5}-\\d{1,5}")) binding.put("portRange", value);
                else if (value.matches("\\d{1,5}")) binding.put("port", Integer.parseInt(value));
                else throw new Exception("mieru URI has an invalid port: " + value);
                binding.put("protocol", "TCP");
                bindings.put(binding);
            } else if ("protocol".equals(name) && bindings.length() > 0) {
                if (!"TCP".equals(value) && !"UDP".equals(value)) {
                    throw new Exception("mieru URI has an invalid protocol: " + value);
                }
                // Each protocol belongs to the port before it.
                bindings.getJSONObject(bindings.length() - 1).put("protocol", value);
            } else if ("profile".equals(name) && !value.isEmpty()) {
                profileName = value;
            } else if ("mtu".equals(name) && value.matches("\\d{1,5}")) {
                profile.put("mtu", Integer.parseInt(value));
            } else if ("multiplexing".equals(name) && value.startsWith("MULTIPLEXING_")) {
                profile.put("multiplexing", new JSONObject().put("level", value));
            }
        }
        if (bindings.length() == 0) throw new Exception("mieru URI names no server port");

        JSONObject server = new JSONObject();
        EndpointAddressSelector.Selection selection =
                runtime == null ? null : runtime.resolveEndpoint(host);
        if (selection != null && !selection.address.isEmpty()) {
            server.put("ipAddress", selection.address);
        } else if (host.matches("[0-9.]+") || host.startsWith("[")) {
            server.put("ipAddress", host.replace("[", "").replace("]", ""));
        } else {
            server.put("domainName", host);
        }
        server.put("portBindings", bindings);
        profile.put("profileName", profileName);
        profile.put("user", new JSONObject()
                .put("name", URLDecoder.decode(userInfo.substring(0, colon), "UTF-8"))
                .put("password", URLDecoder.decode(userInfo.substring(colon + 1), "UTF-8")));
        profile.put("servers", new JSONArray().put(server));
        return profile;
    }
}
