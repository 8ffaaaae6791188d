package online.brametec.smartdns.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayDnsControlInbound {
    public static final String TAG = "brametec-smartdns-control-v1";
    private XrayDnsControlInbound() {}
    public static JSONObject apply(JSONObject original, int controlPort, String proxyTag)
            throws JSONException {
        if (controlPort < 1 || controlPort > 65535 || proxyTag == null || proxyTag.isEmpty())
            throw new IllegalArgumentException("Control path"); JSONObject config = new JSONObject(original.toString());
        JSONArray outbounds = config.optJSONArray("outbounds"); boolean exists = false;
        if (outbounds != null) for (int i = 0; i < outbounds.length(); i++)
            if (proxyTag.equals(outbounds.getJSONObject(i).optString("tag"))) {
                String protocol = outbounds.getJSONObject(i).optString("protocol");
                // A second outbound with the same tag is rejected rather than picking one.
                if (exists) throw new IllegalArgumentException("Ambiguous proxy outbound tag");
                if (protocol.isEmpty() || "freedom".equals(protocol) || "blackhole".equals(protocol)
                        || "dns".equals(protocol) || "loopback".equals(protocol))
                    throw new IllegalArgumentException("Not a proxy outbound");
                exists = true;
            }
        if (!exists) throw new IllegalArgumentException("Proxy outbound absent");
        JSONArray inbounds = config.optJSONArray("inbounds"); if (inbounds == null) inbounds = new JSONArray();
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (TAG.equals(inbound.optString("tag"))) throw new IllegalArgumentException("Control inbound already exists");
            // optInt returns -1 when an inbound has no usable port, so such inbounds never collide
            // with a valid controlPort.
            if (inbound.optInt("port", -1) == controlPort)
                throw new IllegalArgumentException("Control port collides with another inbound");
        }
        // The inbound listens only on loopback, needs no authentication, has UDP off and has
        // sniffing off.
        inbounds.put(new JSONObject().put("tag", TAG).put("listen", "127.0.0.1").put("port", controlPort)
                .put("protocol", "socks").put("settings", new JSONObject()
                        .put("auth", "noauth").put("udp", false)).put("sniffing", new JSONObject().put("enabled", false)));
        config.put("inbounds", inbounds); JSONObject routing = config.optJSONObject("routing");
        if (routing == null) routing = new JSONObject(); JSONArray oldRules = routing.optJSONArray("rules");
        // The new rule goes first and the old rules follow in their original order, so no existing
        // rule is matched ahead of the control inbound's own rule.
        JSONArray rules = new JSONArray(); rules.put(new JSONObject().put("type", "field")
                .put("inboundTag", new JSONArray().put(TAG)).put("outboundTag", proxyTag));
        if (oldRules != null) for (int i = 0; i < oldRules.length(); i++) rules.put(oldRules.get(i));
        routing.put("rules", rules); config.put("routing", routing); return config;
    }
}
