/*
 * Builds a single Xray outbound JSON object from a parsed share-link profile. The family field
 * selects VLESS, with a vnext entry holding one user; any other value produces Trojan, with a
 * servers entry holding a password. Stream settings then add an IP-family sockopt, TLS and/or
 * REALITY blocks, and transport settings for ws, grpc or xhttp. A mux block is added when the
 * concurrency is positive. toJson turns the nested Map/List xhttp extra into org.json values.
 */
package com.lannora.vpn;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts a share-link profile into one Xray outbound object. */
final class XrayOutboundBuilder {
    private XrayOutboundBuilder() {}

    static JSONObject build(XrayShareLink.Profile profile, String tag) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("tag", tag);
        JSONObject settings = new JSONObject();
        if ("VLESS".equals(profile.family)) {
            JSONObject user = new JSONObject();
            // The credential becomes the user id only when its kind is "uuid"; any other kind
            // leaves the id empty.
            user.put("id", "uuid".equals(profile.credentialKind) ? profile.credential : "");
            // An empty encryption value falls back to "none".
            user.put("encryption", profile.encryption.isEmpty() ? "none" : profile.encryption);
            if (!profile.flow.isEmpty()) user.put("flow", profile.flow);
            JSONObject server = new JSONObject();
            server.put("address", profile.address);
            server.put("port", profile.port);
            server.put("users", new JSONArray().put(user));
            out.put("protocol", "vless");
            settings.put("vnext", new JSONArray().put(server));
        } else {
            JSONObject server = new JSONObject();
            server.put("address", profile.address);
            server.put("port", profile.port);
            server.put("password", "password".equals(profile.credentialKind) ? profile.credential : "");
            out.put("protocol", "trojan");
            settings.put("servers", new JSONArray().put(server));
        }
        out.put("settings", settings);

        JSONObject stream = new JSONObject();
        stream.put("network", profile.transport);
        stream.put("security", profile.security);
        // IPV4_ONLY forces IPv4 and IPV4_PREFERRED only prefers it; any other policy adds no
        // sockopt.
        if ("IPV4_ONLY".equals(profile.ipFamilyPolicy)) {
            stream.put("sockopt", new JSONObject().put("domainStrategy", "ForceIPv4"));
        } else if ("IPV4_PREFERRED".equals(profile.ipFamilyPolicy)) {
            stream.put("sockopt", new JSONObject().put("domainStrategy", "UseIPv4"));
        }
        // hasTls and hasReality are checked independently, so both blocks are written if both are
        // set, sharing the same fingerprint.
        if (profile.hasTls) {
            JSONObject tls = new JSONObject();
            tls.put("serverName", profile.tlsServerName);
            tls.put("fingerprint", profile.fingerprint);
            // ALPN is omitted entirely when the profile has none.
            if (!profile.alpn.isEmpty()) tls.put("alpn", new JSONArray(profile.alpn));
            stream.put("tlsSettings", tls);
        }
        if (profile.hasReality) {
            JSONObject reality = new JSONObject();
            reality.put("show", false);
            reality.put("fingerprint", profile.fingerprint);
            reality.put("serverName", profile.realityServerName);
            reality.put("publicKey", profile.publicKey);
            reality.put("shortId", profile.shortId);
            // An empty spiderX defaults to "/".
            reality.put("spiderX", profile.spiderX.isEmpty() ? "/" : profile.spiderX);
            // mldsa65Verify is written only when present, leaving the REALITY block without it
            // otherwise.
            if (!profile.mldsa65Verify.isEmpty()) {
                reality.put("mldsa65Verify", profile.mldsa65Verify);
            }
            stream.put("realitySettings", reality);
        }
        // Transports other than ws, grpc and xhttp, such as tcp, get only the network field.
        if ("ws".equals(profile.transport)) {
            stream.put("wsSettings", new JSONObject()
                    .put("path", profile.wsPath)
                    .put("host", profile.wsHost));
        } else if ("grpc".equals(profile.transport)) {
            JSONObject grpc = new JSONObject();
            grpc.put("serviceName", profile.grpcServiceName);
            grpc.put("multiMode", profile.grpcMultiMode);
            if (!profile.grpcAuthority.isEmpty()) {
                grpc.put("authority", profile.grpcAuthority);
            }
            stream.put("grpcSettings", grpc);
        } else if ("xhttp".equals(profile.transport)) {
            JSONObject xhttp = new JSONObject();
            xhttp.put("path", profile.xhttpPath);
            xhttp.put("mode", profile.xhttpMode);
            if (!profile.xhttpHost.isEmpty()) xhttp.put("host", profile.xhttpHost);
            // The extra tree is converted recursively because JSONObject would not turn nested
            // maps and lists into JSON the same way.
            if (profile.xhttpExtra != null) {
                xhttp.put("extra", toJson(profile.xhttpExtra));
            }
            stream.put("xhttpSettings", xhttp);
        }
        out.put("streamSettings", stream);
        // Both TCP and XUDP concurrency take the same value, so muxConcurrency 8 yields
        // concurrency 8 and xudpConcurrency 8, while 0 or less adds no mux key. UDP to port 443
        // through XUDP is rejected.
        if (profile.muxConcurrency > 0) {
            JSONObject mux = new JSONObject();
            mux.put("enabled", true);
            mux.put("concurrency", profile.muxConcurrency);
            mux.put("xudpConcurrency", profile.muxConcurrency);
            mux.put("xudpProxyUDP443", "reject");
            out.put("mux", mux);
        }
        return out;
    }

    /**
     * Recurses through maps and lists. Map keys become strings via String.valueOf, lists become
     * arrays, and any other value is returned unchanged for JSONObject.put to store. For example,
     * {a: [1, {b: 2}]} becomes a JSONObject whose "a" is a JSONArray holding 1 and a nested
     * JSONObject.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map<?, ?>) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List<?>) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(toJson(item));
            return array;
        }
        return value;
    }
}
