/*
 * Parses a pasted vless link for a WebSocket-over-TLS route and builds an options object with
 * defaults filled in, throwing on any parameter that does not fit. parse splits off the fragment
 * label and the uuid@host:port authority. queryPairs decodes the query into ordered name/value
 * pairs, which firstValue and parseHeaders read. parseAlpn, parsePath and parseHeaders each check
 * their own part. The resulting object emits JSON through streamSettings and user, and a short
 * line through redactedSummary. Every failure is a ContractException carrying a stable code.
 */
package com.lannora.vpn;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validation contract for a pasted {@code vless://...type=ws&security=tls} link.
 *
 * <p>Everything here rejects rather than warns. The result is a fixed object with
 * the managed defaults already applied.
 */
public final class VlessWsTlsOptions {

    /**
     * Limits on wsh headers: how many there may be, their combined name-plus-value length, and the
     * length of each name and value. parseHeaders enforces them as each header is accepted.
     */
    public static final int HEADER_COUNT_MAX = 8;
    public static final int HEADERS_TOTAL_MAX_LENGTH = 1024;
    public static final int HEADER_NAME_MAX_LENGTH = 64;
    public static final int HEADER_VALUE_MAX_LENGTH = 256;
    /**
     * PATH_MAX_LENGTH applies to the trimmed path, HOST_MAX_LENGTH to the WebSocket Host, and
     * ALPN_MAX to the deduplicated ALPN entries.
     */
    public static final int PATH_MAX_LENGTH = 512;
    public static final int HOST_MAX_LENGTH = 253;
    public static final int ALPN_MAX = 2;

    /**
     * Used when the fp or alpn parameter is absent or blank; a present but unknown value is
     * rejected, never replaced.
     */
    private static final String DEFAULT_FINGERPRINT = "chrome";
    private static final String DEFAULT_ALPN = "http/1.1";

    /**
     * Lookups use lowercased input, so a pasted "H2" or "CHROME" passes.
     */
    private static final List<String> ALLOWED_ALPN =
            Arrays.asList("http/1.1", "h2");
    private static final List<String> ALLOWED_FINGERPRINTS =
            Arrays.asList(
                    "chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized");
    /** Header names owned by the WebSocket transport; a tunnel header may not claim them. */
    private static final List<String> RESERVED_HEADER_NAMES =
            Arrays.asList(
                    "host", "connection", "upgrade",
                    "content-length", "transfer-encoding",
                    "sec-websocket-key", "sec-websocket-version", "sec-websocket-accept",
                    "sec-websocket-extensions", "sec-websocket-protocol");

    /**
     * Applied after the uuid is lowercased; it checks only the 8-4-4-4-12 hex grouping.
     */
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /** Case-insensitive on purpose: a pasted EXAMPLE.COM must be accepted, not failed. */
    private static final Pattern HOSTNAME_RE = Pattern.compile(
            "^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4_RE = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    /**
     * Names use the HTTP token character set. Values allow space, tab, visible ASCII and
     * 0x80..0xFF.
     */
    private static final Pattern HEADER_NAME_RE = Pattern.compile("^[!#$%&'*+\\-.^_`|~0-9A-Za-z]+$");
    private static final Pattern HEADER_VALUE_RE = Pattern.compile("^[\\x20\\x09\\x21-\\x7e\\u0080-\\u00ff]*$");
    /**
     * CONTROL_CHARS_RE finds C0 controls and DEL anywhere in a string. PERCENT_ESCAPE_RE checks a
     * three-character slice such as "%2F".
     */
    private static final Pattern CONTROL_CHARS_RE = Pattern.compile("[\\x00-\\x1f\\x7f]");
    private static final Pattern PERCENT_ESCAPE_RE = Pattern.compile("^%[0-9a-fA-F]{2}$");

    /**
     * Values as validated by parse: uuid, serverName, fingerprint, the ALPN entries and wsHost are
     * lowercased, and label is the decoded fragment or "".
     */
    public final String uuid;
    public final String address;
    public final int port;
    public final String serverName;
    public final String fingerprint;
    public final List<String> alpn;
    public final String wsHost;
    public final String wsPath;
    public final Map<String, String> wsHeaders;
    public final String label;

    /**
     * Private, so parse is the only way to build an instance and every object has passed all of
     * its checks.
     */
    private VlessWsTlsOptions(String uuid, String address, int port, String serverName,
                              String fingerprint, List<String> alpn, String wsHost, String wsPath,
                              Map<String, String> wsHeaders, String label) {
        this.uuid = uuid;
        this.address = address;
        this.port = port;
        this.serverName = serverName;
        this.fingerprint = fingerprint;
        this.alpn = alpn;
        this.wsHost = wsHost;
        this.wsPath = wsPath;
        this.wsHeaders = wsHeaders;
        this.label = label;
    }

    public static boolean looksLikeWsTls(String raw) {
        if (raw == null || !raw.startsWith("vless://")) {
            return false;
        }
        try {
            return "ws".equalsIgnoreCase(firstValue(queryPairs(raw), "type").trim());
        } catch (ContractException e) {
            return false;
        }
    }

    public static VlessWsTlsOptions parse(String raw) throws ContractException {
        if (raw == null || !raw.trim().startsWith("vless://")) {
            throw new ContractException("WS_URI_INVALID", "expected a vless:// URI");
        }
        // The fragment is cut before the query is located, so a '?' inside the label cannot shift
        // the authority boundary.
        String link = raw.trim();
        String label = "";
        int hash = link.indexOf('#');
        if (hash >= 0) {
            label = decode(link.substring(hash + 1));
            link = link.substring(0, hash);
        }
        int query = link.indexOf('?');
        // The authority runs from the scheme to the first '?', or to the end when there is no
        // query.
        String authority = link.substring("vless://".length(), query < 0 ? link.length() : query);
        // queryPairs strips the fragment itself, so it reads the same query text even though it is
        // given the untrimmed input.
        List<String[]> params = queryPairs(raw);

        // Using the last '@' leaves any earlier '@' in the uuid part, where UUID_RE then rejects
        // it.
        int at = authority.lastIndexOf('@');
        if (at < 0) {
            throw new ContractException("WS_URI_INVALID", "URI has no uuid@host part");
        }
        String uuid = authority.substring(0, at).trim().toLowerCase(Locale.ROOT);
        String hostPort = authority.substring(at + 1);
        // The port separator is the last colon after the last ']'. So "[2001:db8::1]:443" gives
        // address "[2001:db8::1]" and port 443, while "[::1]" has no colon after its bracket and
        // fails here.
        int colon = hostPort.lastIndexOf(':');
        int bracket = hostPort.lastIndexOf(']');
        if (colon < 0 || colon < bracket) {
            throw new ContractException("WS_URI_INVALID", "URI has no port");
        }
        String address = hostPort.substring(0, colon).trim();
        int port;
        // Non-numeric or int-overflowing text fails here; the 1..65535 range is checked further
        // down with the same code.
        try {
            port = Integer.parseInt(hostPort.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            throw new ContractException("WS_PORT_INVALID", "port has to be 1..65535");
        }

        // A missing transport is treated as ws, but one that explicitly names
        // another transport is rejected.
        String type = firstValue(params, "type").trim().toLowerCase(Locale.ROOT);
        if (!type.isEmpty() && !"ws".equals(type)) {
            throw new ContractException("WS_TRANSPORT_MISMATCH", "transport is " + type + ", not ws");
        }
        // As with type, an absent security value is accepted and any value other than tls is
        // rejected.
        String security = firstValue(params, "security").trim().toLowerCase(Locale.ROOT);
        if (!security.isEmpty() && !"tls".equals(security)) {
            throw new ContractException("WS_TRANSPORT_MISMATCH", "security is " + security + ", not tls");
        }
        // A REALITY/Vision triple does not belong to a WS+TLS route.
        if (!firstValue(params, "pbk").trim().isEmpty() || !firstValue(params, "sid").trim().isEmpty()) {
            throw new ContractException("WS_REALITY_FORBIDDEN", "REALITY material does not belong to a WS+TLS route");
        }
        // Any non-empty flow value, whatever its content, is rejected.
        if (!firstValue(params, "flow").trim().isEmpty()) {
            throw new ContractException("WS_FLOW_FORBIDDEN", "flow (Vision) is a REALITY setting");
        }
        // There is no "trust this certificate" switch and there must not be one.
        String insecure = firstValue(params, "allowInsecure").trim().toLowerCase(Locale.ROOT);
        // Only "1" and "true", in any case, are refused. Other values pass, and streamSettings
        // writes allowInsecure false in every case.
        if ("1".equals(insecure) || "true".equals(insecure)) {
            throw new ContractException("WS_INSECURE_FORBIDDEN", "certificate verification stays on");
        }

        // These shape checks come after the transport checks, so a link naming the wrong transport
        // reports WS_TRANSPORT_MISMATCH first.
        if (!UUID_RE.matcher(uuid).matches()) {
            throw new ContractException("WS_UUID_INVALID", "expected a UUID");
        }
        // Accepts a hostname, a dotted-quad IPv4, or bracketed text containing a colon.
        if (!isDialableAddress(address)) {
            throw new ContractException("WS_ADDRESS_INVALID", "expected a hostname, IPv4 or bracketed IPv6");
        }
        if (port < 1 || port > 65535) {
            throw new ContractException("WS_PORT_INVALID", "port has to be 1..65535");
        }

        // SNI is mandatory: an absent value is "", which isDnsName rejects. An IP literal is
        // rejected too.
        String sni = firstValue(params, "sni").trim().toLowerCase(Locale.ROOT);
        if (!isDnsName(sni)) {
            throw new ContractException("WS_SNI_INVALID", "SNI has to be a DNS name, not an address");
        }

        String fingerprint = firstValue(params, "fp").trim().toLowerCase(Locale.ROOT);
        if (fingerprint.isEmpty()) {
            fingerprint = DEFAULT_FINGERPRINT;
        }
        if (!ALLOWED_FINGERPRINTS.contains(fingerprint)) {
            throw new ContractException("WS_FINGERPRINT_INVALID", fingerprint + " is not a known uTLS fingerprint");
        }

        // Call order decides which error a link with several faults reports: ALPN, then path, then
        // headers, then Host.
        List<String> alpn = parseAlpn(firstValue(params, "alpn"));
        String wsPath = parsePath(firstValue(params, "path"));
        Map<String, String> wsHeaders = parseHeaders(params);

        // Host falls back to the already validated SNI, so only an explicit host parameter can
        // fail the check below.
        String wsHost = firstValue(params, "host").trim().toLowerCase(Locale.ROOT);
        if (wsHost.isEmpty()) {
            wsHost = sni;
        }
        if (wsHost.length() > HOST_MAX_LENGTH || !isDnsName(wsHost)) {
            throw new ContractException("WS_HOST_INVALID", "Host has to be a DNS name, not an address");
        }

        return new VlessWsTlsOptions(
                uuid, address, port, sni, fingerprint, alpn, wsHost, wsPath, wsHeaders, label);
    }

    /**
     * Splits on commas, trims, lowercases, skips empty items, rejects unknown values and drops
     * repeats. "h2,H2, http/1.1" gives [h2, http/1.1]; "," gives the default.
     */
    private static List<String> parseAlpn(String raw) throws ContractException {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) {
            out.add(DEFAULT_ALPN);
            return out;
        }
        for (String item : raw.split(",")) {
            String value = item.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) {
                continue;
            }
            if (!ALLOWED_ALPN.contains(value)) {
                throw new ContractException("WS_ALPN_INVALID", value + " is not a managed ALPN value");
            }
            if (!out.contains(value)) {
                out.add(value);
            }
        }
        if (out.size() > ALPN_MAX) {
            throw new ContractException("WS_ALPN_INVALID", "at most 2 entries");
        }
        if (out.isEmpty()) {
            out.add(DEFAULT_ALPN);
        }
        return out;
    }

    /**
     * Reads every wsh=name:value pair in query order. The case-insensitive TreeMap makes "X-A" and
     * "x-a" duplicates. The returned LinkedHashMap keeps the TreeMap's name order, not paste
     * order.
     */
    private static Map<String, String> parseHeaders(List<String[]> params) throws ContractException {
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int total = 0;
        int count = 0;
        for (String[] pair : params) {
            if (!"wsh".equals(pair[0])) {
                continue;
            }
            String raw = pair[1];
            int sep = raw.indexOf(':');
            // A value with no colon, or one starting with a colon (empty name), is refused.
            if (sep <= 0) {
                throw new ContractException("WS_HEADER_NAME_INVALID", "wsh has to be name:value");
            }
            String name = raw.substring(0, sep).trim();
            String value = raw.substring(sep + 1);
            // Checked before trimming, since trim would otherwise silently drop a leading or
            // trailing control character such as CR.
            if (CONTROL_CHARS_RE.matcher(value).find()) {
                throw new ContractException("WS_HEADER_VALUE_INVALID", "value of " + name + " has a control character");
            }
            value = value.trim();

            // The name is validated after trimming and may be at most 64 characters.
            if (!HEADER_NAME_RE.matcher(name).matches() || name.length() > HEADER_NAME_MAX_LENGTH) {
                throw new ContractException("WS_HEADER_NAME_INVALID", name + " is not a valid header name");
            }
            if (RESERVED_HEADER_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
                throw new ContractException("WS_HEADER_RESERVED", name + " belongs to the transport");
            }
            // The lookup uses the case-insensitive comparator, so a repeat differing only in case
            // is caught.
            if (out.containsKey(name)) {
                throw new ContractException("WS_HEADER_NAME_INVALID", name + " appears more than once");
            }
            if (!HEADER_VALUE_RE.matcher(value).matches()) {
                throw new ContractException("WS_HEADER_VALUE_INVALID", "value of " + name + " has a control character");
            }
            if (value.length() > HEADER_VALUE_MAX_LENGTH) {
                throw new ContractException("WS_HEADER_VALUE_INVALID", "value of " + name + " is too long");
            }
            // Counters grow before the limits are tested. Example: eight headers of 60+60
            // characters total 960 and pass; a ninth fails on the count.
            count += 1;
            total += name.length() + value.length();
            if (count > HEADER_COUNT_MAX) {
                throw new ContractException("WS_HEADER_LIMIT", "at most 8 headers");
            }
            if (total > HEADERS_TOTAL_MAX_LENGTH) {
                throw new ContractException("WS_HEADER_LIMIT", "headers exceed 1024 characters");
            }
            out.put(name, value);
        }
        return new LinkedHashMap<>(out);
    }

    /**
     * The value arrives already URL-decoded by queryPairs, so "%2Fws" becomes "/ws". A literal
     * escape needs double encoding: "%253F" arrives as "%3F" and passes the escape loop.
     */
    private static String parsePath(String raw) throws ContractException {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            throw new ContractException("WS_PATH_INVALID", "a WebSocket route needs an explicit path");
        }
        if (!value.startsWith("/")) {
            throw new ContractException("WS_PATH_INVALID", "path has to start with /");
        }
        if (value.length() > PATH_MAX_LENGTH) {
            throw new ContractException("WS_PATH_INVALID", "path is longer than " + PATH_MAX_LENGTH);
        }
        if (CONTROL_CHARS_RE.matcher(value).find() || value.matches(".*\\s.*")) {
            throw new ContractException("WS_PATH_INVALID", "path contains whitespace or control characters");
        }
        if (value.indexOf('?') >= 0 || value.indexOf('#') >= 0) {
            throw new ContractException("WS_PATH_INVALID", "use %3F / %23 rather than a raw ? or #");
        }
        // Every % has to start a complete two-digit escape.
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '%') {
                continue;
            }
            // "i + 3 > length" catches a '%' in the last two positions. For "/a%2", the '%' sits
            // at 2 and 5 > 4, so it is rejected; "/a%zz" fails the pattern.
            if (i + 3 > value.length() || !PERCENT_ESCAPE_RE.matcher(value.substring(i, i + 3)).matches()) {
                throw new ContractException("WS_PATH_INVALID", "incomplete percent-encoding");
            }
        }
        return value;
    }

    /**
     * Parts without '=' or with an empty key are skipped. Keys and values are decoded, so '+'
     * becomes a space. Repeated keys are all kept in order, and firstValue picks the earliest.
     */
    private static List<String[]> queryPairs(String raw) throws ContractException {
        List<String[]> out = new ArrayList<>();
        String body = raw;
        int hash = body.indexOf('#');
        if (hash >= 0) {
            body = body.substring(0, hash);
        }
        int q = body.indexOf('?');
        if (q < 0) {
            return out;
        }
        String query = body.substring(q + 1);
        if (query.isEmpty()) {
            return out;
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            out.add(new String[]{decode(part.substring(0, eq)), decode(part.substring(eq + 1))});
        }
        return out;
    }

    /**
     * URLDecoder throws IllegalArgumentException on an escape like "%G1". Catching Exception also
     * covers the checked encoding exception, and both become WS_URI_INVALID.
     */
    private static String decode(String raw) throws ContractException {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (Exception e) {
            throw new ContractException("WS_URI_INVALID", "URI has a broken escape sequence");
        }
    }

    /**
     * Matches keys exactly and case-sensitively. A missing key returns "", which callers treat as
     * absent.
     */
    private static String firstValue(List<String[]> params, String key) {
        for (String[] pair : params) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return "";
    }

    /**
     * Rejects empty input, dotted-quad IPv4 and bracketed text; anything else must match
     * HOSTNAME_RE.
     */
    private static boolean isDnsName(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // An address is never a SNI or Host on this route.
        if (IPV4_RE.matcher(value).matches()) {
            return false;
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            return false;
        }
        return HOSTNAME_RE.matcher(value).matches();
    }

    /**
     * Differs from isDnsName by accepting IPv4 and bracketed text containing a colon; the bracket
     * contents are not otherwise checked.
     */
    private static boolean isDialableAddress(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        if (IPV4_RE.matcher(value).matches()) {
            return true;
        }
        if (value.startsWith("[") && value.endsWith("]") && value.indexOf(':') >= 0) {
            return true;
        }
        return HOSTNAME_RE.matcher(value).matches();
    }

    /** Summary line that leaves out the path and the header values. */
    public String redactedSummary() {
        // Example output: "ws+tls host=cdn.example.com sni=example.com alpn=h2,http/1.1 fp=chrome
        // pathLen=3 headers=[X-A]". Header names appear in map order, with no values.
        StringBuilder names = new StringBuilder();
        for (String name : wsHeaders.keySet()) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(name);
        }
        return "ws+tls host=" + wsHost
                + " sni=" + serverName
                + " alpn=" + join(alpn)
                + " fp=" + fingerprint
                + " pathLen=" + wsPath.length()
                + " headers=[" + names + "]";
    }

    /**
     * Joins with commas and no spaces; an empty list gives "".
     */
    private static String join(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(item);
        }
        return out.toString();
    }

    /**
     * ipStrategy is matched case-insensitively: IPV4_ONLY maps to ForceIPv4 and IPV4_PREFERRED to
     * UseIPv4. Any other value, including null, leaves sockopt out.
     */
    public JSONObject streamSettings(String ipStrategy) throws JSONException {
        JSONObject stream = new JSONObject();
        stream.put("network", "ws");
        stream.put("security", "tls");
        if ("IPV4_ONLY".equalsIgnoreCase(ipStrategy)) {
            stream.put("sockopt", new JSONObject().put("domainStrategy", "ForceIPv4"));
        } else if ("IPV4_PREFERRED".equalsIgnoreCase(ipStrategy)) {
            stream.put("sockopt", new JSONObject().put("domainStrategy", "UseIPv4"));
        }

        JSONObject tlsSettings = new JSONObject();
        tlsSettings.put("serverName", serverName);
        JSONArray alpnArray = new JSONArray();
        for (String item : alpn) {
            alpnArray.put(item);
        }
        tlsSettings.put("alpn", alpnArray);
        tlsSettings.put("fingerprint", fingerprint);
        // Written as false on every call, whatever the link carried.
        tlsSettings.put("allowInsecure", false);
        stream.put("tlsSettings", tlsSettings);

        JSONObject wsSettings = new JSONObject();
        wsSettings.put("path", wsPath);
        wsSettings.put("host", wsHost);
        // The headers object is added only when at least one wsh header was accepted.
        if (!wsHeaders.isEmpty()) {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> entry : wsHeaders.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
            wsSettings.put("headers", headers);
        }
        stream.put("wsSettings", wsSettings);
        return stream;
    }

    /**
     * The id is the lowercased uuid from parse, and encryption is fixed to none.
     */
    public JSONObject user() throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", uuid);
        user.put("encryption", "none");
        return user;
    }

    /** Validation failure with a stable reason code. */
    public static final class ContractException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Codes are the WS_* strings used in parse and its helpers, so callers can branch on them
         * without reading the message.
         */
        public final String code;

        /**
         * Package-private, so outside code can catch these exceptions but not create them. The
         * message is prefixed with the code, e.g. "WS_PORT_INVALID: port has to be 1..65535".
         */
        ContractException(String code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }
}
