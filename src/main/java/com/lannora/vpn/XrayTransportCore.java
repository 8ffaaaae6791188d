package com.lannora.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Xray-core transport: builds the config and the {@code xray run -c <file>} command.
 *
 * <p>Links either take the legacy VLESS outbound builder ({@code buildLegacyProxyOutbound})
 * or the {@link XrayOutboundBuilder} fed by the {@link XrayShareLink} contract parser.
 *
 * <p>Both parsers are URI-shape based, so every seam method takes the raw URI
 * and dispatches per call through {@link #plan}.
 */
public final class XrayTransportCore implements TransportCore {

    /** Which outbound builder a link takes. */
    enum OutboundPath { LEGACY, CONTRACT, REFUSED }

    /** Handshake probe timeout for links on the contract path. */
    static final long CONTRACT_HANDSHAKE_PROBE_MS = 6000L;

    // ---- Legacy VLESS parse+render. -------------------------------------------

    private static final class VlessParams {
        /**
         * Each text field starts empty so the checks can call isEmpty directly; parseVlessUri
         * replaces them with URI parts or query values.
         */
        String uuid = "";
        String host = "";
        /**
         * parseVlessUri overwrites this with URI.getPort, which is -1 when the link has no port,
         * so the checks test port <= 0 rather than == 0.
         */
        int port = 0;
        String type = "";
        String security = "";
        String sni = "";
        String fp = "";
        String pbk = "";
        String sid = "";
        String spx = "";
        String flow = "";
        /**
         * Filled from ipFamily, falling back to ip_family_policy; on the Reality path only
         * IPV4_ONLY and IPV4_PREFERRED change the rendered stream settings.
         */
        String ipFamilyPolicy = "";
        // Parsed vless://...&mux=N as a Xray mux concurrency hint. 0 = no mux.
        int muxConcurrency = 0;
    }

    /** Diagnosable plan for one link: chosen path plus the parser's verdict. */
    static final class Plan {
        final OutboundPath path;
        /**
         * Kept so a CONTRACT build reuses the profile already parsed by plan, and refusal
         * reporting can read the status without reparsing.
         */
        final XrayShareLink.Result parsed;
        /** Method code for a compatible link, else the parser's reason code. */
        final String reason;
        Plan(OutboundPath path, XrayShareLink.Result parsed, String reason) {
            this.path = path;
            this.parsed = parsed;
            this.reason = reason;
        }
        /** The method code of a compatible link, or empty otherwise. */
        String methodCode() {
            // The profile is read only for COMPATIBLE results; every other status yields an empty
            // code.
            return parsed.status == XrayShareLink.Status.COMPATIBLE ? parsed.profile.methodCode : "";
        }
    }

    /**
     * The dispatch: which outbound builder a link takes, before any file I/O.
     *
     * <ul>
     *   <li>VLESS Reality (vision/tcp): LEGACY only when the short id is
     *       present, mldsa65Verify is empty, {@link #legacyRefusal} accepts the
     *       link and the legacy parser reads it the same way
     *       ({@link #legacyReadsTheSame}); otherwise CONTRACT.</li>
     *   <li>VLESS WS+TLS: LEGACY when the legacy WS+TLS parser accepts the
     *       link; otherwise CONTRACT.</li>
     * </ul>
     *
     * <p>Rejected VLESS links that are legacy-shaped still go LEGACY; all other
     * rejected links are REFUSED.</p>
     */
    static Plan plan(String uri) {
        // Parsing runs first for every link; its status alone chooses between the compatible
        // branch, the legacy-shaped fallback and refusal.
        XrayShareLink.Result parsed = XrayShareLink.parse(uri);
        boolean isVless = uri != null
                && uri.regionMatches(true, 0, "vless://", 0, 8);
        OutboundPath path;
        if (parsed.status == XrayShareLink.Status.COMPATIBLE) {
            XrayShareLink.Profile p = parsed.profile;
            switch (p.methodCode) {
                case "VLESS_TCP_REALITY":
                case "VLESS_REALITY_VISION":
                    // All five checks must hold. For example, a compatible Reality vision link
                    // with an empty short id, or with a pbk that isValidRealityPublicKey refuses,
                    // goes CONTRACT instead. legacyReadsTheSame keeps LEGACY only when both
                    // parsers agree on every Reality field.
                    path = isVless
                            && !p.shortId.isEmpty()
                            && p.mldsa65Verify.isEmpty()
                            && legacyRefusal(uri).isEmpty()
                            && legacyReadsTheSame(uri, p)
                            ? OutboundPath.LEGACY
                            : OutboundPath.CONTRACT;
                    break;
                case "VLESS_WS_TLS":
                    path = isVless
                            && legacyReadsWsTls(uri)
                            ? OutboundPath.LEGACY
                            : OutboundPath.CONTRACT;
                    break;
                // Any other compatible method code goes to XrayOutboundBuilder.
                default:
                    path = OutboundPath.CONTRACT;
            }
            // For compatible links the reason is the method code, whichever path was chosen.
            return new Plan(path, parsed, p.methodCode);
        }
        // Only REJECTED reaches the legacy check; any other non-compatible status, such as
        // NEEDS_CAPABILITY, is REFUSED below.
        if (parsed.status == XrayShareLink.Status.REJECTED
                && isVless
                && legacyShaped(uri)) {
            // The reason keeps the parser's rejection code even though the link is still rendered
            // on the LEGACY path.
            return new Plan(OutboundPath.LEGACY, parsed, parsed.reasonCode());
        }
        return new Plan(OutboundPath.REFUSED, parsed, parsed.reasonCode());
    }

    /** True for WS+TLS-looking links and tcp/raw VLESS Reality links the legacy renderer reads in full. */
    private static boolean legacyShaped(String uri) {
        // A WS+TLS-looking link counts as legacy-shaped even if VlessWsTlsOptions.parse later
        // fails on it. That failure then comes out of legacyRefusal or buildLegacyProxyOutbound.
        if (VlessWsTlsOptions.looksLikeWsTls(uri)) return true;
        try {
            VlessParams p = parseVlessUri(uri);
            String type = p.type.trim().toLowerCase(java.util.Locale.ROOT);
            // A missing type counts as tcp, so a reality link with no type qualifies. type=grpc or
            // type=ws does not.
            boolean tcp = type.isEmpty() || type.equals("tcp") || type.equals("raw");
            return tcp
                    && "reality".equalsIgnoreCase(p.security)
                    // Query bits the legacy renderer would silently drop keep
                    // the link off this path.
                    && !carriesWhatLegacyDrops(uri);
        } catch (Exception e) {
            // Any parse failure, such as URI.create throwing on a malformed link, means the link
            // is not legacy-shaped, so plan REFUSES it.
            return false;
        }
    }

    /** Bits whose PRESENCE the legacy renderer ignores — unread is not rendered. */
    private static boolean carriesWhatLegacyDrops(String uri) {
        // URI.create would throw on a malformed link, but legacyShaped reaches this call only
        // after parseVlessUri has already accepted the same string.
        java.net.URI u = java.net.URI.create(uri);
        Map<String, String> q = TransportCore.Uris.parseQuery(u.getRawQuery());
        // encryption and headerType default to none, and an empty value counts as none; any other
        // value marks the link. ech, pcs, pqv and extra mark it by key presence alone, even when
        // the value is empty.
        String encryption = value(q, "encryption", "none").trim();
        String headerType = value(q, "headerType", "none").trim();
        return !encryption.isEmpty() && !encryption.equalsIgnoreCase("none")
                || !headerType.isEmpty() && !headerType.equalsIgnoreCase("none")
                || q.containsKey("ech")
                || q.containsKey("pcs")
                || q.containsKey("pqv")
                || q.containsKey("extra");
    }

    /** True iff the legacy WS+TLS parser accepts this link. */
    private static boolean legacyReadsWsTls(String uri) {
        try {
            // Only whether parse throws matters here; the parsed options are discarded, and
            // buildLegacyProxyOutbound parses the link again.
            VlessWsTlsOptions.parse(uri);
            return true;
        } catch (Exception malformed) {
            return false;
        }
    }

    /** Returns "" when the legacy renderer accepts the link, else its refusal code. */
    static String legacyRefusal(String uri) {
        // WS+TLS-looking links are judged only by VlessWsTlsOptions, never by the Reality checks
        // below.
        if (VlessWsTlsOptions.looksLikeWsTls(uri)) {
            try {
                VlessWsTlsOptions.parse(uri);
                return "";
            } catch (VlessWsTlsOptions.ContractException contractRefusal) {
                // A contract refusal carries its own code; any other exception from parse maps to
                // WS_URI_INVALID.
                return contractRefusal.code;
            } catch (Exception malformedWsTls) {
                return "WS_URI_INVALID";
            }
        }
        VlessParams p;
        try {
            p = parseVlessUri(uri);
        } catch (Exception e) {
            return "URI_INVALID";
        }
        // These checks use the same conditions, in the same order, as the Reality gates in
        // buildLegacyProxyOutbound, so the first one that fails decides the code. A missing port
        // (-1) gives URI_INVALID.
        if (p.uuid.isEmpty() || p.host.isEmpty() || p.port <= 0) return "URI_INVALID";
        if (!"reality".equalsIgnoreCase(p.security)) return "SECURITY_UNSUPPORTED";
        if (p.sni.isEmpty() || p.pbk.isEmpty() || p.sid.isEmpty()) {
            return "REALITY_PARAMETERS_MISSING";
        }
        if (!isValidRealityPublicKey(p.pbk)) return "REALITY_PUBLIC_KEY_INVALID";
        return "";
    }

    /** Valid X25519 Reality public key (pbk): a base64 or base64url body with at most two
     * '=' of padding whose decoded length is exactly 32 bytes. Only the length is checked;
     * nothing is decoded. */
    static boolean isValidRealityPublicKey(String pbk) {
        // Null and blank input are normalised first, so null, empty and whitespace-only keys all
        // return false.
        if (pbk == null) pbk = "";
        pbk = pbk.trim();
        if (pbk.isEmpty()) return false;
        int end = pbk.length();
        while (end > 0 && pbk.charAt(end - 1) == '=') end--;
        if (pbk.length() - end > 2) return false;
        String body = pbk.substring(0, end);
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Both alphabets are accepted in one string, so a body that mixes '+' and '-' still
            // passes this loop.
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '/' || c == '-' || c == '_';
            if (!ok) return false;
        }
        // A 1-mod-4 body is never valid base64; a padded length must be a multiple of 4.
        if (body.length() % 4 == 1) return false;
        // Padding is allowed only when body plus padding is a multiple of 4. A 43-character body
        // with one '=' makes 44 and passes; with two '=' it makes 45 and fails.
        if (end != pbk.length() && (body.length() + (pbk.length() - end)) % 4 != 0) return false;
        // Integer division floors the bit count. A 43-character body gives 258 bits, which is 32
        // bytes, and passes. 44 characters give 33 bytes and 42 give 31, so both fail.
        int bytes = (body.length() * 6) / 8;
        return bytes == 32;
    }

    /** True if the legacy parser reads the link's Reality fields the same way the
     * contract parser's profile does. */
    private static boolean legacyReadsTheSame(String uri, XrayShareLink.Profile p) {
        VlessParams v;
        try {
            v = parseVlessUri(uri);
        } catch (Exception unparseable) {
            return false;
        }
        // URI.getHost keeps the brackets around an IPv6 literal, so they are stripped before
        // comparing with the profile address.
        String stripped = v.host.replaceAll("^\\[|\\]$", "");
        // uuid, host, sni and sid compare case-insensitively, while pbk, spx and flow must match
        // exactly. A pbk that differs only in case therefore sends the link to CONTRACT.
        return v.uuid.equalsIgnoreCase(p.credential)
                && stripped.equalsIgnoreCase(p.address)
                && v.port == p.port
                && v.sni.equalsIgnoreCase(p.realityServerName)
                && v.pbk.equals(p.publicKey)
                && v.sid.equalsIgnoreCase(p.shortId)
                && v.spx.equals(p.spiderX)
                && v.flow.equals(p.flow);
    }

    /**
     * Reads the link with java.net.URI, which throws IllegalArgumentException on malformed input.
     * legacyShaped, legacyRefusal and legacyReadsTheSame catch that exception, while
     * buildLegacyProxyOutbound lets it fail config building. Missing user info, host or query keys
     * become empty strings.
     */
    private static VlessParams parseVlessUri(String uri) {
        VlessParams p = new VlessParams();

        java.net.URI u = java.net.URI.create(uri);
        p.uuid = u.getUserInfo() == null ? "" : u.getUserInfo();
        p.host = u.getHost() == null ? "" : u.getHost();
        p.port = u.getPort();

        Map<String, String> q = TransportCore.Uris.parseQuery(u.getRawQuery());

        p.type = value(q, "type", "");
        p.security = value(q, "security", "");
        p.sni = value(q, "sni", "");
        p.fp = value(q, "fp", "");
        p.pbk = value(q, "pbk", "");
        p.sid = value(q, "sid", "");
        p.spx = value(q, "spx", "");
        p.flow = value(q, "flow", "");
        // ipFamily wins when both keys are present; ip_family_policy is read only as its fallback.
        p.ipFamilyPolicy = value(q, "ipFamily", value(q, "ip_family_policy", ""));

        // Best-effort parse of Xray-style mux=N for in-Xray concurrency.
        // Values above 128 are clamped; missing/invalid → 0.
        String muxRaw = value(q, "mux", "0").trim();
        try {
            // For example, mux=8 gives 8 and mux=-3 or mux=0 gives 0. A non-number such as mux=on
            // throws and is reset to 0.
            int m = Integer.parseInt(muxRaw);
            p.muxConcurrency = m > 0 ? Math.min(m, XrayShareLink.MUX_CONCURRENCY_MAX) : 0;
        } catch (Exception ignored) {
            p.muxConcurrency = 0;
        }

        return p;
    }

    /**
     * The fallback is returned only for absent keys. A key that is present with an empty value
     * yields an empty string, not the fallback.
     */
    private static String value(Map<String, String> map, String key, String fallback) {
        String found = map.get(key);
        return found != null ? found : fallback;
    }

    // ---- Config building. -----------------------------------------------------

    static JSONObject buildConfig(String uri, Runtime runtime) throws Exception {
        // plan is computed again here, so the outbound follows the current parse rather than any
        // earlier validation result.
        Plan plan = plan(uri);
        JSONObject outbound;
        switch (plan.path) {
            case LEGACY:
                outbound = buildLegacyProxyOutbound(uri);
                break;
            case CONTRACT:
                // The contract builder gets the profile parsed by plan and the tag name proxy.
                // That matches the legacy outbound's tag, which the user proxy rules target.
                outbound = XrayOutboundBuilder.build(plan.parsed.profile, "proxy");
                break;
            default:
                // A refused link never gets an outbound.
                throw new Exception("Xray profile refused: " + plan.reason);
        }
        return buildConfigAround(outbound, runtime);
    }

    /**
     * Builds the fixed skeleton around one proxy outbound. runtime must be non-null because
     * socksPort, lanBypass and the routing fields are read directly.
     */
    private static JSONObject buildConfigAround(JSONObject proxy, Runtime runtime) throws JSONException {
        JSONObject root = new JSONObject();

        JSONObject log = new JSONObject();
        log.put("loglevel", "warning");
        root.put("log", log);

        JSONArray inbounds = new JSONArray();
        JSONObject socksIn = new JSONObject();
        // SOCKS listens only on the IPv4 loopback address at runtime.socksPort, with UDP enabled.
        socksIn.put("listen", "127.0.0.1");
        socksIn.put("port", runtime.socksPort);
        socksIn.put("protocol", "socks");
        JSONObject socksSettings = new JSONObject();
        socksSettings.put("udp", true);
        socksIn.put("settings", socksSettings);

        // Sniffing takes destinations from HTTP, TLS and QUIC traffic, so domain rules can match
        // connections that arrive addressed by IP.
        JSONObject sniffing = new JSONObject();
        sniffing.put("enabled", true);
        JSONArray destOverride = new JSONArray();
        destOverride.put("http");
        destOverride.put("tls");
        destOverride.put("quic");
        sniffing.put("destOverride", destOverride);
        socksIn.put("sniffing", sniffing);
        inbounds.put(socksIn);
        root.put("inbounds", inbounds);

        JSONArray outbounds = new JSONArray();
        // The proxy outbound goes first, which makes it Xray's default for traffic that matches no
        // rule; direct and block follow and are reached by tag.
        outbounds.put(proxy);

        JSONObject direct = new JSONObject();
        direct.put("protocol", "freedom");
        direct.put("tag", "direct");
        direct.put("settings", new JSONObject());
        outbounds.put(direct);

        JSONObject block = new JSONObject();
        block.put("protocol", "blackhole");
        block.put("tag", "block");
        block.put("settings", new JSONObject());
        outbounds.put(block);

        root.put("outbounds", outbounds);

        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "AsIs");
        JSONArray rules = new JSONArray();
        // The LAN rule is appended before any domain rules, so private and local addresses go
        // direct even when a user rule would proxy or block them.
        if (runtime.lanBypass) {
            addLanBypassRule(rules);
        }
        if (runtime.domainRoutingEnabled) {
            addDomainRoutingRules(rules, runtime.domainRoutingRules);
        }
        routing.put("rules", rules);
        root.put("routing", routing);
        return root;
    }

    /**
     * Adds one field rule that sends private, loopback, link-local, shared, multicast and reserved
     * IPv4 ranges, plus IPv6 loopback, unique-local, link-local and multicast, to direct.
     */
    private static void addLanBypassRule(JSONArray rules) throws JSONException {
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        JSONArray ips = new JSONArray();
        ips.put("0.0.0.0/8");
        ips.put("10.0.0.0/8");
        ips.put("100.64.0.0/10");
        ips.put("127.0.0.0/8");
        ips.put("169.254.0.0/16");
        ips.put("172.16.0.0/12");
        ips.put("192.168.0.0/16");
        ips.put("224.0.0.0/4");
        ips.put("240.0.0.0/4");
        ips.put("::1/128");
        ips.put("fc00::/7");
        ips.put("fe80::/10");
        ips.put("ff00::/8");
        rule.put("ip", ips);
        rule.put("outboundTag", "direct");
        rules.put(rule);
    }

    /**
     * Sorts user rules into six buckets, by action and by IP versus domain, then emits at most one
     * field rule per bucket. Null or empty input adds nothing.
     */
    private static void addDomainRoutingRules(JSONArray rules, JSONArray configuredRules) {
        if (configuredRules == null || configuredRules.length() == 0) return;

        JSONArray directIps = new JSONArray();
        JSONArray directDomains = new JSONArray();
        JSONArray proxyDomains = new JSONArray();
        JSONArray proxyIps = new JSONArray();
        JSONArray blockDomains = new JSONArray();
        JSONArray blockIps = new JSONArray();

        for (int i = 0; i < configuredRules.length(); i++) {
            // A failing item is skipped on its own, and the loop goes on with the rest.
            try {
                JSONObject item = configuredRules.optJSONObject(i);
                if (item == null) continue;
                // The type, value and action keys win over their rule_-prefixed spellings. A
                // missing type means domain_suffix and a missing action means direct.
                String type = item.optString("type", item.optString("rule_type", "domain_suffix")).trim().toLowerCase(java.util.Locale.ROOT);
                String value = item.optString("value", item.optString("rule_value", "")).trim().toLowerCase(java.util.Locale.ROOT);
                String action = item.optString("action", item.optString("rule_action", "direct")).trim().toLowerCase(java.util.Locale.ROOT);
                if (value.isEmpty()) continue;
                // Any unknown action, for example route, is treated as direct rather than dropped.
                if (!"direct".equals(action) && !"proxy".equals(action) && !"block".equals(action)) {
                    action = "direct";
                }
                // geoip values are bucketed as IP, but toXrayRoutingValue renders them empty, so
                // they never reach a rule.
                boolean ip = "ip_cidr".equals(type) || "geoip".equals(type);
                JSONArray target;
                if ("proxy".equals(action)) {
                    target = ip ? proxyIps : proxyDomains;
                } else if ("block".equals(action)) {
                    target = ip ? blockIps : blockDomains;
                } else {
                    target = ip ? directIps : directDomains;
                }
                String rendered = toXrayRoutingValue(type, value);
                if (!rendered.isEmpty()) target.put(rendered);
            } catch (Exception ignored) {
            }
        }

        // Emission order sets precedence, because Xray applies the first rule that matches: direct
        // domains, direct IPs, proxy domains, proxy IPs, then block. A domain listed as both
        // direct and block therefore goes direct.
        addFieldRule(rules, directDomains, null, "direct");
        addFieldRule(rules, directIps, "ip", "direct");
        addFieldRule(rules, proxyDomains, null, "proxy");
        addFieldRule(rules, proxyIps, "ip", "proxy");
        addFieldRule(rules, blockDomains, null, "block");
        addFieldRule(rules, blockIps, "ip", "block");
    }

    /**
     * Writes an ip rule when ipField is ip and a domain rule otherwise. An empty bucket is
     * skipped, so no rule is written with an empty list.
     */
    private static void addFieldRule(JSONArray rules, JSONArray values, String ipField, String outboundTag) {
        if (values == null || values.length() == 0) return;
        try {
            JSONObject routeRule = new JSONObject();
            routeRule.put("type", "field");
            if ("ip".equals(ipField)) {
                routeRule.put("ip", values);
            } else {
                routeRule.put("domain", values);
            }
            routeRule.put("outboundTag", outboundTag);
            rules.put(routeRule);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds the Xray routing prefix unless the value already carries it. With domain, foo.test
     * becomes full:foo.test; domain_keyword ads becomes keyword:ads; domain_regex gets regexp:;
     * ip_cidr stays as is; any other type, including domain_suffix, becomes domain:foo.test. Regex
     * patterns are lowercased too.
     */
    private static String toXrayRoutingValue(String type, String value) {
        if (value == null) return "";
        value = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (value.isEmpty()) return "";
        if ("domain".equals(type)) return value.startsWith("full:") ? value : "full:" + value;
        if ("domain_keyword".equals(type)) return value.startsWith("keyword:") ? value : "keyword:" + value;
        if ("domain_regex".equals(type)) return value.startsWith("regexp:") ? value : "regexp:" + value;
        // geosite and geoip return empty, so such entries are silently dropped.
        if ("geosite".equals(type) || "geoip".equals(type)) return "";
        if ("ip_cidr".equals(type)) return value;
        return value.startsWith("domain:") ? value : "domain:" + value;
    }

    /**
     * Renders the proxy outbound for LEGACY links. WS+TLS links take address, user and stream
     * settings from VlessWsTlsOptions, and all other links must pass the Reality gates below.
     */
    private static JSONObject buildLegacyProxyOutbound(String uri) throws Exception {
        // Parsed even for WS+TLS links because ipFamilyPolicy and muxConcurrency are still read
        // from it; a malformed URI throws here before any other check.
        VlessParams p = parseVlessUri(uri);

        // VLESS-WS+TLS candidate, checked ahead of the Reality gates so they cannot reject
        // a WS+TLS link. A malformed/unsupported WS+TLS URI fails start here.
        VlessWsTlsOptions wsTls = VlessWsTlsOptions.looksLikeWsTls(uri)
                ? VlessWsTlsOptions.parse(uri)
                : null;

        if (wsTls == null) {
            // These gates test the same conditions as legacyRefusal, in the same order, so a
            // LEGACY link that validateBeforeTun accepted also passes them.
            if (p.uuid.isEmpty() || p.host.isEmpty() || p.port <= 0) {
                throw new Exception("Invalid VLESS URI");
            }

            if (!"reality".equalsIgnoreCase(p.security)) {
                throw new Exception("Only security=reality is supported");
            }

            if (p.sni.isEmpty() || p.pbk.isEmpty() || p.sid.isEmpty()) {
                throw new Exception("Reality parameters missing (sni/pbk/sid)");
            }

            if (!isValidRealityPublicKey(p.pbk)) {
                throw new Exception("Reality public key (pbk) is invalid (expected X25519 base64url, 32 bytes)");
            }
        }

        JSONObject outbound = new JSONObject();
        outbound.put("tag", "proxy");
        outbound.put("protocol", "vless");

        JSONObject settings = new JSONObject();
        JSONArray vnext = new JSONArray();

        JSONObject v = new JSONObject();
        v.put("address", wsTls != null ? wsTls.address : p.host);
        v.put("port", wsTls != null ? wsTls.port : p.port);

        JSONArray users = new JSONArray();
        JSONObject user;
        if (wsTls != null) {
            user = wsTls.user();
        } else {
            user = new JSONObject();
            user.put("id", p.uuid);
            // The Reality user always sends encryption none, and flow is added only when the link
            // sets one.
            user.put("encryption", "none");
            if (!p.flow.isEmpty()) user.put("flow", p.flow);
        }
        users.put(user);
        v.put("users", users);

        vnext.put(v);
        settings.put("vnext", vnext);
        outbound.put("settings", settings);

        JSONObject streamSettings;
        if (wsTls != null) {
            // WS+TLS stream settings receive the link's ip family policy as given.
            streamSettings = wsTls.streamSettings(p.ipFamilyPolicy);
        } else {
            streamSettings = new JSONObject();
            // A set type passes through unchanged, so type=raw stays raw; an empty type becomes
            // tcp.
            streamSettings.put("network", p.type.isEmpty() ? "tcp" : p.type);
            streamSettings.put("security", "reality");
            // IPV4_ONLY forces IPv4 resolution and IPV4_PREFERRED prefers it, both compared
            // ignoring case; any other or empty policy adds no sockopt.
            if ("IPV4_ONLY".equalsIgnoreCase(p.ipFamilyPolicy)) {
                JSONObject sockopt = new JSONObject();
                sockopt.put("domainStrategy", "ForceIPv4");
                streamSettings.put("sockopt", sockopt);
            } else if ("IPV4_PREFERRED".equalsIgnoreCase(p.ipFamilyPolicy)) {
                JSONObject sockopt = new JSONObject();
                sockopt.put("domainStrategy", "UseIPv4");
                streamSettings.put("sockopt", sockopt);
            }
            JSONObject reality = new JSONObject();
            reality.put("show", false);
            // Fingerprint defaults to chrome and spiderX to / when the link leaves them empty.
            reality.put("fingerprint", p.fp.isEmpty() ? "chrome" : p.fp);
            reality.put("serverName", p.sni);
            reality.put("publicKey", p.pbk);
            reality.put("shortId", p.sid);
            reality.put("spiderX", p.spx.isEmpty() ? "/" : p.spx);
            streamSettings.put("realitySettings", reality);
        }

        outbound.put("streamSettings", streamSettings);

        // Xray mux from vless://...&mux=N. mux=0 (or absent) keeps Xray's own default;
        // a positive value enables mux with that concurrency, and UDP/443 (QUIC) is
        // rejected over XUDP.
        if (p.muxConcurrency > 0) {
            JSONObject mux = new JSONObject();
            mux.put("enabled", true);
            // For example, mux=16 gives both concurrency and xudpConcurrency a value of 16.
            mux.put("concurrency", p.muxConcurrency);
            mux.put("xudpConcurrency", p.muxConcurrency);
            mux.put("xudpProxyUDP443", "reject");
            outbound.put("mux", mux);
        }

        return outbound;
    }

    static JSONObject buildRoutingProxyConfig(int socksPort, int upstreamPort, Runtime runtime) throws Exception {
        if (socksPort <= 0 || upstreamPort <= 0 || socksPort == upstreamPort) {
            throw new Exception("Routing proxy ports are invalid");
        }
        JSONObject root = new JSONObject();

        JSONObject log = new JSONObject();
        // A null runtime is accepted here and means warning logs, no LAN bypass and no domain
        // rules.
        log.put("loglevel", runtime != null && runtime.debug ? "info" : "warning");
        root.put("log", log);

        JSONObject inbound = new JSONObject();
        inbound.put("listen", "127.0.0.1");
        inbound.put("port", socksPort);
        inbound.put("protocol", "socks");
        JSONObject inboundSettings = new JSONObject();
        inboundSettings.put("udp", true);
        inbound.put("settings", inboundSettings);
        JSONObject sniffing = new JSONObject();
        sniffing.put("enabled", true);
        JSONArray destOverride = new JSONArray();
        destOverride.put("http");
        destOverride.put("tls");
        destOverride.put("quic");
        sniffing.put("destOverride", destOverride);
        inbound.put("sniffing", sniffing);
        root.put("inbounds", new JSONArray().put(inbound));

        JSONObject proxy = new JSONObject();
        proxy.put("tag", "proxy");
        proxy.put("protocol", "socks");
        JSONArray servers = new JSONArray();
        JSONObject server = new JSONObject();
        server.put("address", "127.0.0.1");
        server.put("port", upstreamPort);
        servers.put(server);
        JSONObject proxySettings = new JSONObject();
        proxySettings.put("servers", servers);
        proxy.put("settings", proxySettings);

        JSONObject direct = new JSONObject();
        direct.put("protocol", "freedom");
        direct.put("tag", "direct");
        direct.put("settings", new JSONObject());
        JSONObject block = new JSONObject();
        block.put("protocol", "blackhole");
        block.put("tag", "block");
        block.put("settings", new JSONObject());
        root.put("outbounds", new JSONArray().put(proxy).put(direct).put(block));

        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "AsIs");
        JSONArray rules = new JSONArray();
        if (runtime != null && runtime.lanBypass) {
            addLanBypassRule(rules);
        }
        if (runtime != null && runtime.domainRoutingEnabled) {
            addDomainRoutingRules(rules, runtime.domainRoutingRules);
        }
        routing.put("rules", rules);
        root.put("routing", routing);
        return root;
    }

    static boolean routingProxyRequired(String engine, boolean lanBypass, boolean domainRoutingEnabled) {
        // True only for engines other than xray that need LAN bypass or domain routing; for
        // example, engine xray with lanBypass true gives false.
        return !"xray".equals(engine) && (lanBypass || domainRoutingEnabled);
    }

    static void writeRoutingProxyConfig(File configFile,
                                        int socksPort,
                                        int upstreamPort,
                                        Runtime runtime) throws Exception {
        // Rendered with two-space indentation and written as UTF-8, replacing any existing file
        // content.
        String json = buildRoutingProxyConfig(socksPort, upstreamPort, runtime).toString(2);
        try (FileOutputStream out = new FileOutputStream(configFile, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // ---- Process shape. -------------------------------------------------------

    @Override
    public String id() {
        return "xray";
    }

    @Override
    public String displayName() {
        return "Xray";
    }

    @Override
    public String diagnosticPrefix() {
        return "XRAY";
    }

    @Override
    public String assetName() {
        return "xray";
    }

    @Override
    public String nativeLibraryName() {
        return "libxray.so";
    }

    @Override
    public String configFileName() {
        return "xray-config.json";
    }

    @Override
    public boolean deleteConfigAfterStart() {
        return true;
    }

    @Override
    public String[] versionArgs() {
        return new String[] { "version" };
    }

    @Override
    public List<String> command(String executablePath, String configPath) {
        // Builds the argument list executablePath run -c configPath, with each part as a separate
        // argument.
        return Arrays.asList(executablePath, "run", "-c", configPath);
    }

    @Override
    public Map<String, String> environment(String nativeLibDir, File workingDir) {
        // Collections.emptyMap is immutable, so callers must copy it before adding entries.
        return Collections.emptyMap();
    }

    @Override
    public boolean supports(String uri) {
        // Only the scheme prefix is checked, ignoring case; whether the link can be rendered is
        // decided later by plan.
        return uri != null && (uri.regionMatches(true, 0, "vless://", 0, 8)
                || uri.regionMatches(true, 0, "trojan://", 0, 9));
    }

    @Override
    public boolean needsAuxPort() {
        return false;
    }

    @Override
    public HandshakeEvidenceMode handshakeEvidenceMode() {
        return HandshakeEvidenceMode.SERVER_HANDSHAKE_ON_PROXY_READY;
    }

    /**
     * Returns null when the link may start, otherwise a refusal code and reason. REFUSED links
     * fail on the parser's verdict. LEGACY links are checked again with legacyRefusal, because a
     * rejected legacy-shaped link can still reach LEGACY. CONTRACT links always pass here.
     */
    @Override
    public PreTunRefusal validateBeforeTun(String uri) {
        Plan plan = plan(uri);
        if (plan.path == OutboundPath.REFUSED) {
            // A link needing a capability this build lacks is reported as
            // unsupported on mobile; other refusals keep the namespaced
            // config error.
            String code = plan.parsed.status == XrayShareLink.Status.NEEDS_CAPABILITY
                    ? "UNSUPPORTED_PROTOCOL_MOBILE"
                    : diagnosticPrefix() + "_CONFIG_ERROR";
            return new PreTunRefusal(code, plan.reason);
        }
        if (plan.path == OutboundPath.LEGACY) {
            // Ask the legacy renderer that will actually emit the link.
            String refusal = legacyRefusal(uri);
            if (!refusal.isEmpty()) return new PreTunRefusal(
                    diagnosticPrefix() + "_CONFIG_ERROR", refusal);
        }
        return null;
    }

    @Override
    public void writeConfig(File configFile, String uri, Runtime runtime) throws Exception {
        // buildConfig runs before the file is opened, so a refused or failing link throws without
        // touching any existing file.
        String json = buildConfig(uri, runtime).toString(2);
        try (FileOutputStream out = new FileOutputStream(configFile, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * Each call runs plan on the uri again; REFUSED links fall to the same mode as LEGACY ones.
     */
    @Override
    public HandshakeEvidenceMode handshakeEvidenceMode(String uri) {
        // Contract outbounds need an egress smoke test; legacy ones report the
        // server handshake once the proxy is ready.
        return plan(uri).path == OutboundPath.CONTRACT
                ? HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE
                : handshakeEvidenceMode();
    }

    @Override
    public long handshakeProbeTimeoutMs(String uri) {
        // For example, a CONTRACT link gets 6000 ms, and any other link gets the value of the
        // no-argument handshakeProbeTimeoutMs().
        return handshakeEvidenceMode(uri) == HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE
                ? CONTRACT_HANDSHAKE_PROBE_MS
                : handshakeProbeTimeoutMs();
    }

    @Override
    public boolean reportsServerHandshake(String uri) {
        // True for LEGACY and REFUSED links and false for CONTRACT links, because only the base
        // mode is SERVER_HANDSHAKE_ON_PROXY_READY.
        return handshakeEvidenceMode(uri)
                == HandshakeEvidenceMode.SERVER_HANDSHAKE_ON_PROXY_READY;
    }
}
