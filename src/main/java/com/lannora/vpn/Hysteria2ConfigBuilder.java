package com.lannora.vpn;

import android.net.Uri;
import android.util.Patterns;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Hysteria2 client config and parses hysteria2:// / hy2:// URIs.
 */
public final class Hysteria2ConfigBuilder {
    private Hysteria2ConfigBuilder() {
    }
    /**
     * Call after parseUri. An empty SNI takes the original host name, unless that name is an IP
     * literal, so TLS still names the server once the host is an address. For example, with suffix
     * ":443", IPv6 address A becomes server "[A]:443".
     */
    static void applyResolvedEndpoint(Params p,
                                      EndpointAddressSelector.Selection sel) {
        // A null or empty selection leaves every field untouched.
        if (p == null || sel == null || sel.address.isEmpty()) return;
        if (p.sni.isEmpty() && !isIpLiteral(p.serverHost)) p.sni = p.serverHost;
        // IPv6 literals are bracketed; SNI keeps the original host name.
        String host = sel.address;
        if (host.indexOf(':') >= 0) host = "[" + host + "]";
        p.server = host + p.serverPortSuffix;
        p.serverHost = sel.address;
    }

    /**
     * Empty-string defaults let build and applyResolvedEndpoint test isEmpty without null checks.
     * serverHost and serverPortSuffix are server split by splitServerAddress.
     */
    public static final class Params {
        public String server = "";
        public String serverHost = "";
        public String serverPortSuffix = "";
        public String auth = "";
        public String sni = "";
        public boolean insecure;
        public String pinSha256 = "";
        public String obfsType = "";
        public String obfsPassword = "";
        public String hopInterval = "";
    }

    /** Parse a hysteria2:// or hy2:// URI into normalized config parameters. */
    public static Params parseUri(String uri) throws Exception {
        if (uri == null) throw new Exception("Invalid Hysteria2 URI");
        String s = uri.trim();
        if (s.startsWith("hysteria2://")) s = s.substring("hysteria2://".length());
        else if (s.startsWith("hy2://")) s = s.substring("hy2://".length());
        else throw new Exception("Invalid Hysteria2 URI (expected hysteria2:// or hy2://)");

        // The fragment is cut first, then the query, then the path: "pw@h:443/?sni=x#n" leaves
        // query "sni=x" and s "pw@h:443".
        int hash = s.indexOf('#');
        if (hash >= 0) s = s.substring(0, hash);
        int q = s.indexOf('?');
        String query = "";
        if (q >= 0) {
            query = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);

        Params p = new Params();
        // lastIndexOf keeps any earlier '@' inside the auth part.
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            p.auth = decodeAuth(s.substring(0, at));
            p.server = s.substring(at + 1).trim();
        } else {
            p.server = s.trim();
        }
        if (p.server.isEmpty()) throw new Exception("Invalid Hysteria2 URI (missing server address)");
        splitServerAddress(p);
        if (p.auth.isEmpty()) throw new Exception("Hysteria2 URI is missing authentication");

        Map<String, String> params = TransportCore.Uris.parseQuery(query);
        p.sni = trim(params.get("sni"));
        p.insecure = isTruthy(params.get("insecure"));
        // Both key spellings are accepted; the camel-case one wins if both are set.
        p.pinSha256 = firstNonEmpty(trim(params.get("pinSHA256")), trim(params.get("pinsha256")));
        p.obfsType = normalizeObfs(params.get("obfs"));
        p.obfsPassword = trim(params.get("obfs-password"));
        p.hopInterval = normalizeInterval(params.get("hop-interval"));
        // Unknown obfs types were already reduced to empty and are dropped; a known type without a
        // password is rejected.
        if (!p.obfsType.isEmpty() && p.obfsPassword.isEmpty()) {
            throw new Exception("Hysteria2 obfuscation is configured without a password");
        }
        return p;
    }

    public static JSONObject build(Params p, int localPort) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("server", p.server);
        root.put("auth", p.auth);

        JSONObject tls = new JSONObject();
        if (!p.sni.isEmpty()) tls.put("sni", p.sni);
        // A pin replaces, rather than supplements, WebPKI hostname verification.
        tls.put("insecure", p.insecure || !p.pinSha256.isEmpty());
        if (!p.pinSha256.isEmpty()) tls.put("pinSHA256", p.pinSha256);
        root.put("tls", tls);

        if (!p.obfsType.isEmpty()) {
            JSONObject obfs = new JSONObject();
            obfs.put("type", p.obfsType);
            JSONObject salamander = new JSONObject();
            salamander.put("password", p.obfsPassword);
            // The nested object is keyed by the type name, which normalizeObfs only lets be
            // "salamander".
            obfs.put(p.obfsType, salamander);
            root.put("obfs", obfs);
        }
        if (!p.hopInterval.isEmpty()) {
            JSONObject udp = new JSONObject();
            udp.put("hopInterval", p.hopInterval);
            JSONObject transport = new JSONObject();
            transport.put("type", "udp");
            transport.put("udp", udp);
            root.put("transport", transport);
        }

        JSONObject socks5 = new JSONObject();
        socks5.put("listen", "127.0.0.1:" + localPort);
        socks5.put("disableUDP", false);
        root.put("socks5", socks5);
        root.put("fastOpen", false);
        root.put("lazy", true);
        return root;
    }

    private static String decodeAuth(String value) {
        if (value == null || value.isEmpty()) return "";
        int colon = value.indexOf(':');
        // Only the first colon splits the value, and each side is decoded separately, so an
        // encoded colon in the user part becomes literal after rejoining.
        if (colon < 0) return Uri.decode(value);
        String user = Uri.decode(value.substring(0, colon));
        String password = Uri.decode(value.substring(colon + 1));
        return user + ":" + password;
    }

    private static String normalizeObfs(String value) {
        String v = trim(value).toLowerCase(Locale.ROOT);
        return "salamander".equals(v) ? v : "";
    }

    private static String normalizeInterval(String value) {
        String v = trim(value).toLowerCase(Locale.ROOT);
        if (v.isEmpty()) return "";
        // Bare digits get seconds ("30" becomes "30s"), "500ms" is kept, and anything else, such
        // as "1d", becomes empty and is omitted.
        if (v.matches("\\d+")) return v + "s";
        return v.matches("\\d+(ms|s|m|h)") ? v : "";
    }

    private static String firstNonEmpty(String a, String b) {
        return a.isEmpty() ? b : a;
    }

    private static boolean isTruthy(String value) {
        String v = trim(value).toLowerCase(Locale.ROOT);
        // Only 1, true or yes, in any case, count as true.
        return "1".equals(v) || "true".equals(v) || "yes".equals(v);
    }

    private static void splitServerAddress(Params p) {
        String s = trim(p.server);
        // "[::1]:443" gives host "::1" and suffix ":443"; "[]" or a missing ']' falls through to
        // the colon rules.
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 1) {
                p.serverHost = s.substring(1, end);
                p.serverPortSuffix = s.substring(end + 1);
                return;
            }
        }
        int first = s.indexOf(':');
        int last = s.lastIndexOf(':');
        // Exactly one colon splits host from port; no colon, or several as in a bare IPv6 address,
        // keeps the whole string as the host with an empty suffix.
        if (first > 0 && first == last) {
            p.serverHost = s.substring(0, first);
            p.serverPortSuffix = s.substring(first);
        } else {
            p.serverHost = s;
            p.serverPortSuffix = "";
        }
    }

    private static boolean isIpLiteral(String host) {
        if (host == null || host.isEmpty()) return false;
        if (host.indexOf(':') >= 0) return true; // Any colon is treated as an IPv6 literal.
        // Otherwise only a dotted IPv4 literal matches.
        return Patterns.IP_ADDRESS.matcher(host).matches();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
