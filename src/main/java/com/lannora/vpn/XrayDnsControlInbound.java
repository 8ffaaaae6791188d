package com.lannora.vpn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a loopback SOCKS control inbound to an Xray config and routes it,
 * ahead of all other rules, to the selected proxy outbound.
 */
public final class XrayDnsControlInbound {
    /**
     * Identifies the added inbound both in the routing rule and in the duplicate check below.
     */
    public static final String TAG = "brametec-smartdns-control-v1";

    public static JSONObject apply(JSONObject base, int port, String selectedOutboundTag)
            throws JSONException {
        if (port < 1 || port > 65535 || selectedOutboundTag == null || selectedOutboundTag.isEmpty()) {
            throw new IllegalArgumentException("Control path");
        }
        // Round-tripping through a string gives a deep copy, so edits below never reach base.
        JSONObject config = new JSONObject(base.toString());
        JSONArray outbounds = config.optJSONArray("outbounds");
        boolean validTarget = false;
        // Exactly one outbound may carry the tag. A second match throws as ambiguous before its
        // protocol is examined. A match whose protocol is empty, freedom, blackhole, dns or
        // loopback throws, so only a proxying outbound is accepted.
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            if (selectedOutboundTag.equals(outbounds.getJSONObject(i).optString("tag"))) {
                String protocol = outbounds.getJSONObject(i).optString("protocol");
                if (validTarget) throw new IllegalArgumentException("Ambiguous proxy outbound tag");
                if (protocol.isEmpty() || "freedom".equals(protocol) || "blackhole".equals(protocol)
                        || "dns".equals(protocol) || "loopback".equals(protocol)) {
                    throw new IllegalArgumentException("Not a proxy outbound");
                }
                validTarget = true;
            }
        }
        if (!validTarget) throw new IllegalArgumentException("Proxy outbound absent");
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) inbounds = new JSONArray();
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject existing = inbounds.getJSONObject(i);
            if (TAG.equals(existing.optString("tag"))) {
                throw new IllegalArgumentException("Control inbound already exists");
            }
            // Inbounds with no port read as -1 and never collide.
            if (existing.optInt("port", -1) == port) {
                throw new IllegalArgumentException("Control port collides with another inbound");
            }
        }
        // Listens on loopback only, with no authentication, UDP disabled and sniffing off.
        inbounds.put(new JSONObject()
            .put("tag", TAG)
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", "socks")
            .put("settings", new JSONObject()
                .put("auth", "noauth")
                .put("udp", false))
            .put("sniffing", new JSONObject().put("enabled", false)));
        config.put("inbounds", inbounds);
        // A missing routing object is created; other fields of an existing one are kept.
        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) routing = new JSONObject();
        JSONArray rules = routing.optJSONArray("rules");
        // The control rule is put first and existing rules are appended after it, so with rules
        // [A, B] the result is [control, A, B] and Xray, matching in order, reaches it before any
        // other rule.
        JSONArray ordered = new JSONArray()
            .put(new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put(TAG))
                .put("outboundTag", selectedOutboundTag));
        if (rules != null) for (int i = 0; i < rules.length(); i++) ordered.put(rules.get(i));
        routing.put("rules", ordered);
        config.put("routing", routing);
        return config;
    }

    private XrayDnsControlInbound() {}
}
