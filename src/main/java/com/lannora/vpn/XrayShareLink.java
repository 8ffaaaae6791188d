package com.lannora.vpn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor at the end keeps it from being created.
 */
final class XrayShareLink {
    /**
     * One problem found in a link: code is the machine-readable reason, field names the URI part
     * or parameter at fault (for example "sni" or "extra.xmux.maxConcurrency"), and detail is a
     * short human text.
     */
    static final class Error {
        final String code;
        final String field;
        final String detail;

        Error(String code, String field, String detail) {
            this.code = code;
            this.field = field;
            this.detail = detail;
        }
    }

    /**
     * COMPATIBLE carries a Profile; NEEDS_CAPABILITY names one feature the link asks for that is
     * not offered; REJECTED carries one or more Errors.
     */
    enum Status { COMPATIBLE, NEEDS_CAPABILITY, REJECTED }

    /**
     * Made only through the factory methods below, so status and the other fields always agree:
     * profile is non-null only when COMPATIBLE, capability only when NEEDS_CAPABILITY, errors
     * non-empty only when REJECTED.
     */
    static final class Result {
        final Status status;
        final Profile profile;
        final String capability;
        final String capabilityField;
        final List<Error> errors;

        private Result(Status status, Profile profile, String capability, String capabilityField, List<Error> errors) {
            this.status = status;
            this.profile = profile;
            this.capability = capability;
            this.capabilityField = capabilityField;
            this.errors = errors;
        }

        /**
         * The capability fields are empty strings rather than null so that callers can compare
         * them without null checks.
         */
        static Result compatible(Profile profile) {
            return new Result(Status.COMPATIBLE, profile, "", "", Collections.emptyList());
        }

        /**
         * No profile is built here; normalize returns this before it fills in the profile's
         * family, transport, address and credential.
         */
        static Result needs(String capability, String field) {
            return new Result(Status.NEEDS_CAPABILITY, null, capability, field, Collections.emptyList());
        }

        /**
         * Wraps a single error for the early exits in parse and normalize that stop at the first
         * problem.
         */
        static Result rejected(String code, String field, String detail) {
            List<Error> errors = new ArrayList<>();
            errors.add(new Error(code, field, detail));
            return rejected(errors);
        }

        /**
         * Takes the caller's list as it is; normalize passes every error it gathered, so one link
         * can report several problems at once.
         */
        static Result rejected(List<Error> errors) {
            return new Result(Status.REJECTED, null, "", "", errors);
        }

        /**
         * Gives one code for the whole result. For a compatible VLESS REALITY link with a Vision
         * flow it is "VLESS_REALITY_VISION", for a deferred ECH link "NEEDS_TLS_ECH", and for a
         * rejection the code of the first error, such as "PORT_INVALID".
         */
        String reasonCode() {
            if (status == Status.COMPATIBLE) return profile.methodCode;
            if (status == Status.NEEDS_CAPABILITY) return "NEEDS_" + capability;
            return errors.isEmpty() ? "REJECTED" : errors.get(0).code;
        }
    }

    /**
     * Mutable holder that normalize fills field by field. Every string starts as "" so that
     * buildShareLink can test isEmpty() without null checks; only the fields of the chosen
     * security and transport are set, and the others stay empty or false.
     */
    static final class Profile {
        String methodCode = "";
        String family = "";
        String transport = "";
        String security = "";
        String flow = "";
        String encryption = "";
        String address = "";
        int port;
        String credentialKind = "";
        String credential = "";
        boolean hasTls;
        String tlsServerName = "";
        String fingerprint = "";
        /**
         * Already in its final form: duplicates are removed and gRPC or WebSocket defaults are
         * added by normalizeAlpn.
         */
        List<String> alpn = new ArrayList<>();
        boolean hasReality;
        String realityServerName = "";
        String publicKey = "";
        String shortId = "";
        String spiderX = "";
        String mldsa65Verify = "";
        String wsPath = "";
        String wsHost = "";
        String grpcServiceName = "";
        String grpcAuthority = "";
        boolean grpcMultiMode;
        String xhttpPath = "";
        String xhttpHost = "";
        String xhttpMode = "";
        /**
         * null means the link had no usable extra object. Otherwise it is a sorted map that holds
         * only maps, strings, Longs and Booleans, so jsonText can write it back.
         */
        Map<String, Object> xhttpExtra;
        String ipFamilyPolicy = "";
        /**
         * 0 means mux is off, and buildShareLink then leaves the mux parameter out.
         */
        int muxConcurrency;
        String label = "";
    }

    static final int CONTRACT_VERSION = 1;
    /**
     * Checked on the trimmed URI before any splitting, so no later step sees text longer than
     * this.
     */
    static final int URI_MAX_LENGTH = 4096;
    static final int LABEL_MAX_LENGTH = 256;
    static final int PASSWORD_MAX_LENGTH = 256;
    /**
     * Measured in UTF-8 bytes, not chars. A text id of 10 two-byte characters is 20 bytes and
     * passes, while 16 such characters are 32 bytes and fail.
     */
    static final int VLESS_TEXT_ID_MAX_BYTES = 30;
    static final int HOST_MAX_LENGTH = 253;
    static final int PATH_MAX_LENGTH = 512;
    static final int SERVICE_NAME_MAX_LENGTH = 256;
    static final int XHTTP_EXTRA_MAX_LENGTH = 4096;
    /**
     * Counts container levels as depthOf does: the extra object itself is level 1, so
     * {"xmux":{...}} is 2.
     */
    static final int XHTTP_EXTRA_MAX_DEPTH = 4;
    static final int XHTTP_EXTRA_HEADER_COUNT_MAX = 8;
    /**
     * Counts hex digits, so the longest short id is 8 bytes.
     */
    static final int SHORT_ID_MAX_HEX_LENGTH = 16;
    static final int SPIDER_X_MAX_LENGTH = 256;
    /**
     * Byte length of an ML-DSA-65 public key; base64UrlByteLength must return exactly this for
     * pqv.
     */
    static final int MLDSA65_PUBLIC_KEY_BYTES = 1952;
    static final int MUX_CONCURRENCY_MAX = 128;
    static final String DEFAULT_FINGERPRINT = "chrome";
    static final String VLESS = "VLESS";
    static final String TROJAN = "TROJAN";

    /**
     * Columns are method code, family, transport, security and flow rule. "required" needs a
     * non-empty flow, "none" needs an empty one, and "optional" takes either. methodCodeFor
     * returns the first row that matches, so the order of rows decides ties.
     */
    static final List<String[]> METHOD_SHAPES = Collections.unmodifiableList(Arrays.asList(
            new String[]{"VLESS_REALITY_VISION", "VLESS", "tcp", "reality", "required"},
            new String[]{"VLESS_TCP_REALITY", "VLESS", "tcp", "reality", "none"},
            new String[]{"VLESS_TCP_TLS", "VLESS", "tcp", "tls", "optional"},
            new String[]{"VLESS_WS_TLS", "VLESS", "ws", "tls", "none"},
            new String[]{"VLESS_GRPC_TLS", "VLESS", "grpc", "tls", "none"},
            new String[]{"VLESS_GRPC_REALITY", "VLESS", "grpc", "reality", "none"},
            new String[]{"VLESS_XHTTP_TLS", "VLESS", "xhttp", "tls", "none"},
            new String[]{"XHTTP_REALITY", "VLESS", "xhttp", "reality", "none"},
            new String[]{"TROJAN_TCP_TLS", "TROJAN", "tcp", "tls", "none"},
            new String[]{"TROJAN_WS_TLS", "TROJAN", "ws", "tls", "none"}));

    /**
     * Only these Vision flows are accepted, and normalize also limits them to VLESS over TCP.
     */
    static final List<String> ALLOWED_FLOWS = Arrays.asList("xtls-rprx-vision", "xtls-rprx-vision-udp443");

    /**
     * An empty fp becomes DEFAULT_FINGERPRINT; any value outside this list is a
     * FINGERPRINT_UNSUPPORTED error.
     */
    static final List<String> FINGERPRINTS = Arrays.asList(
            "chrome", "firefox", "safari", "ios", "android", "edge", "360", "qq",
            "random", "randomized", "randomizednoalpn");

    /**
     * An empty mode is read as "auto" before it is checked against this list.
     */
    static final List<String> XHTTP_MODES = Arrays.asList("auto", "packet-up", "stream-up", "stream-one");

    /**
     * Top-level keys of the XHTTP extra object that normalizeXhttpExtra accepts, each with the
     * kind of value it checks for ("range" or "boolean"). Any other key except headers, xmux and
     * downloadSettings defers the link as XHTTP_EXTRA_FIELD.
     */
    private static final Map<String, String> XHTTP_EXTRA_SCALARS = new LinkedHashMap<>();
    /**
     * Keys allowed inside extra.xmux; each value must pass isRangeValue, and any other key defers
     * the link.
     */
    private static final List<String> XMUX_FIELDS = Arrays.asList(
            "maxConcurrency", "maxConnections", "cMaxReuseTimes",
            "hMaxRequestTimes", "hMaxReusableSecs", "hKeepAlivePeriod");
    /**
     * Any query parameter outside this set and DISPLAY_PARAMS makes the link rejected with
     * PARAM_UNKNOWN. Adding a name here without handling it in normalize means it is then silently
     * ignored.
     */
    private static final Set<String> KNOWN_PARAMS = new HashSet<>(Arrays.asList(
            "type", "security", "encryption", "flow", "sni", "peer", "fp", "alpn", "pbk", "sid", "spx", "pqv",
            "host", "path", "headerType", "serviceName", "authority", "mode", "extra", "allowInsecure",
            "insecure", "ech", "pcs", "vcn", "ed", "eh", "packetEncoding", "ipFamily", "ip_family_policy", "mux"));
    /**
     * Accepted so that they do not count as unknown, but normalize never reads them; the label
     * comes only from the fragment.
     */
    private static final Set<String> DISPLAY_PARAMS = new HashSet<>(Arrays.asList("remarks", "remark", "name"));

    /**
     * Case-insensitive; normalize lower-cases a matching id before storing it.
     */
    private static final Pattern UUID_RE =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOSTNAME_RE = Pattern.compile(
            "(?=.{1,253}$)([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?)(\\.[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?)*\\.?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4_RE =
            Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    /**
     * Only a loose shape check (hex digits, ':' and '.', with an optional %zone); isIpv6Body adds
     * the need for at least one colon.
     */
    private static final Pattern IPV6_BODY_RE =
            Pattern.compile("[0-9a-f:.]+(%[0-9a-z._~-]+)?", Pattern.CASE_INSENSITIVE);
    /**
     * The unpadded base64url alphabet with up to two trailing '=' characters; base64UrlByteLength
     * returns -1 when a value does not match.
     */
    private static final Pattern BASE64URL_RE = Pattern.compile("[A-Za-z0-9_-]+={0,2}");
    /**
     * Matches the empty string too, so an empty sid passes this test and the even-length rule.
     */
    private static final Pattern HEX_RE = Pattern.compile("[0-9a-f]*", Pattern.CASE_INSENSITIVE);
    private static final Pattern GRPC_SERVICE_RE = Pattern.compile("[A-Za-z0-9._~\\-/|,]+");
    private static final Pattern HEADER_NAME_RE =
            Pattern.compile("[!#$%&'*+\\-.^_`|~0-9A-Za-z]{1,64}");
    /**
     * Either one number or low-high, each up to 9 digits, for example "16-32".
     */
    private static final Pattern RANGE_RE = Pattern.compile("\\d{1,9}(-\\d{1,9})?");
    /**
     * At most five digits, so Integer.parseInt cannot overflow; the 1..65535 range is checked
     * after parsing.
     */
    private static final Pattern PORT_RE = Pattern.compile("\\d{1,5}");
    /**
     * At most three digits keeps parseInt safe; the 0..128 limit is checked separately.
     */
    private static final Pattern MUX_RE = Pattern.compile("\\d{1,3}");
    /**
     * Only requires a scheme followed by "://"; DOTALL lets the rest include line breaks, which
     * the control-character scan then rejects.
     */
    private static final Pattern SCHEME_RE =
            Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*)://.*", Pattern.DOTALL);

    static {
        // Insertion order does not matter here; normalizeXhttpExtra walks the incoming keys in
        // sorted order.
        XHTTP_EXTRA_SCALARS.put("xPaddingBytes", "range");
        XHTTP_EXTRA_SCALARS.put("noGRPCHeader", "boolean");
        XHTTP_EXTRA_SCALARS.put("noSSEHeader", "boolean");
        XHTTP_EXTRA_SCALARS.put("scMaxEachPostBytes", "range");
        XHTTP_EXTRA_SCALARS.put("scMinPostsIntervalMs", "range");
        XHTTP_EXTRA_SCALARS.put("scMaxBufferedPosts", "range");
        XHTTP_EXTRA_SCALARS.put("scStreamUpServerSecs", "range");
    }

    /**
     * Rejects at the first structural problem (length, scheme, control characters, missing '@' or
     * port, bad address or encoding). Parameter problems are all gathered before returning.
     * Everything that passes goes to normalize. A null uri is read as "" and so is rejected as not
     * a URI.
     */
    static Result parse(String uri) {
        // trim removes the JS whitespace set from both ends, so a link copied with a leading
        // non-breaking space or BOM is still read.
        String raw = uri == null ? "" : trim(uri);
        if (raw.length() > URI_MAX_LENGTH) {
            return Result.rejected("URI_TOO_LONG", "uri", "longer than 4096");
        }
        Matcher schemeMatcher = SCHEME_RE.matcher(raw);
        String scheme = schemeMatcher.matches() ? lower(schemeMatcher.group(1)) : "";
        String family = scheme.equals("vless") ? VLESS : scheme.equals("trojan") ? TROJAN : "";
        if (family.isEmpty()) {
            return Result.rejected("SCHEME_UNSUPPORTED", "scheme",
                    scheme.isEmpty() ? "not a URI" : scheme + ":// is not read by this contract");
        }
        // Runs after the scheme check, so a non-link is reported as SCHEME_UNSUPPORTED rather than
        // URI_INVALID. Any space, tab or control character left inside the trimmed text rejects
        // the link, because none of the parts below may contain them.
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch <= 0x20 || ch == 0x7F) {
                return Result.rejected("URI_INVALID", "uri", "URI contains whitespace or control characters");
            }
        }
        // The +3 skips "://"; the matcher proved those three characters follow the scheme.
        String afterScheme = raw.substring(scheme.length() + 3);
        int fragmentAt = afterScheme.indexOf('#');
        String fragment = fragmentAt >= 0 ? afterScheme.substring(fragmentAt + 1) : "";
        String beforeFragment = fragmentAt >= 0 ? afterScheme.substring(0, fragmentAt) : afterScheme;
        int queryAt = beforeFragment.indexOf('?');
        String authority = queryAt >= 0 ? beforeFragment.substring(0, queryAt) : beforeFragment;
        String query = queryAt >= 0 ? beforeFragment.substring(queryAt + 1) : "";

        // decodeComponent returns null for a broken escape such as "%4" or bytes that are not
        // valid UTF-8, and that null is turned into a rejection here.
        String rawLabel = fragment.isEmpty() ? "" : decodeComponent(fragment);
        if (rawLabel == null) {
            return Result.rejected("URI_ENCODING_INVALID", "label", "incomplete percent-encoding");
        }
        String endpoint = authority;
        // One trailing '/' after the port is tolerated, as in "id@h:443/?type=ws"; any other '/'
        // left in the authority means a path and is rejected.
        if (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        if (endpoint.indexOf('/') >= 0) {
            return Result.rejected("URI_INVALID", "uri", "unexpected path after the server address");
        }
        // lastIndexOf makes a raw '@' inside the credential part of the credential. An index of 0
        // means an empty credential, so it is rejected together with a missing '@'.
        int userinfoAt = endpoint.lastIndexOf('@');
        if (userinfoAt <= 0) {
            return Result.rejected("URI_INVALID", "uri", "URI has no credential@host part");
        }
        // The credential is decoded before checks, so a Trojan password may carry reserved
        // characters as %XX.
        String credential = decodeComponent(endpoint.substring(0, userinfoAt));
        if (credential == null) {
            return Result.rejected("URI_ENCODING_INVALID", TROJAN.equals(family) ? "password" : "id",
                    "incomplete percent-encoding");
        }

        String host;
        String portText;
        String hostEndpoint = endpoint.substring(userinfoAt + 1);
        // A bracketed host must be followed directly by ":port". The bracket contents are not
        // percent-decoded and must look like an IPv6 literal, for example "[::1]:443" gives host
        // "::1" and port "443".
        if (hostEndpoint.startsWith("[")) {
            int closeAt = hostEndpoint.indexOf(']');
            if (closeAt < 0 || closeAt + 1 >= hostEndpoint.length() || hostEndpoint.charAt(closeAt + 1) != ':') {
                return Result.rejected("ADDRESS_INVALID", "address", "bracketed IPv6 needs ]:port");
            }
            host = hostEndpoint.substring(1, closeAt);
            portText = hostEndpoint.substring(closeAt + 2);
            if (!isIpv6Body(host)) {
                return Result.rejected("ADDRESS_INVALID", "address", "not an IPv6 literal");
            }
        } else {
            // lastIndexOf splits at the final colon. Any colon still left in the host then means
            // an unbracketed IPv6 address, which is refused instead of being guessed at.
            int colonAt = hostEndpoint.lastIndexOf(':');
            if (colonAt < 0) return Result.rejected("PORT_INVALID", "port", "URI has no port");
            host = hostEndpoint.substring(0, colonAt);
            portText = hostEndpoint.substring(colonAt + 1);
            if (host.indexOf(':') >= 0) {
                return Result.rejected("ADDRESS_INVALID", "address", "IPv6 has to be written in brackets");
            }
            host = decodeComponent(host);
            if (host == null) {
                return Result.rejected("URI_ENCODING_INVALID", "address", "incomplete percent-encoding");
            }
        }

        // LinkedHashMap keeps the link's parameter order, which normalize uses when it reports
        // unknown names.
        Map<String, String> params = new LinkedHashMap<>();
        List<Error> paramErrors = new ArrayList<>();
        if (!query.isEmpty()) {
            // The -1 limit keeps empty pieces, which the next line skips, so "a=1&&b=2" reads as
            // two parameters.
            for (String pair : query.split("&", -1)) {
                if (pair.isEmpty()) continue;
                // A name without '=' gets an empty value, and most checks in normalize treat an
                // empty value as the parameter being absent.
                int eq = pair.indexOf('=');
                String name = decodeComponent(eq >= 0 ? pair.substring(0, eq) : pair);
                String value = decodeComponent(eq >= 0 ? pair.substring(eq + 1) : "");
                if (name == null || value == null) {
                    paramErrors.add(new Error("URI_ENCODING_INVALID", name == null ? "query" : name,
                            "incomplete percent-encoding"));
                    continue;
                }
                // A repeated parameter with the same value is accepted once; with a different
                // value it is an error and the first value stays.
                if (params.containsKey(name) && !params.get(name).equals(value)) {
                    paramErrors.add(new Error("PARAM_DUPLICATE_CONFLICT", name,
                            "the parameter appears twice with different values"));
                    continue;
                }
                params.put(name, value);
            }
        }
        // All decoding and duplicate errors are reported together, and normalize does not run if
        // there are any.
        if (!paramErrors.isEmpty()) return Result.rejected(paramErrors);

        return normalize(family, host, portText, credential, params, rawLabel);
    }

    /**
     * Checks every field and keeps going after a failure, so the result lists all errors. Features
     * that are understood but not offered are collected as Deferred entries. At the end, errors
     * win over deferrals, and only the first deferral is reported. A Profile is returned only when
     * both lists are empty and a METHOD_SHAPES row matches. Also callable directly with
     * already-split parts; null host, port, credential or label are read as empty.
     */
    static Result normalize(String family, String host, String portText, String credential,
                           Map<String, String> params, String label) {
        List<Error> errors = new ArrayList<>();
        List<Deferred> deferreds = new ArrayList<>();

        // Unknown parameters are errors rather than being ignored, because skipping one could
        // change how the connection is made without the user seeing it.
        for (String name : params.keySet()) {
            if (!KNOWN_PARAMS.contains(name) && !DISPLAY_PARAMS.contains(name)) {
                errors.add(new Error("PARAM_UNKNOWN", name, "unknown parameter; it may change how the connection is made"));
            }
        }

        // address
        String address = lower(trim(host == null ? "" : host).replaceAll("^\\[|\\]$", ""));
        // Brackets are stripped and the address lower-cased first, so "[::1]" and "::1" both
        // become "::1". The address is stored in this form and buildShareLink adds the brackets
        // back.
        if (!isDialableAddress(address)) {
            errors.add(new Error("ADDRESS_INVALID", "address", "expected a hostname, IPv4 or bracketed IPv6"));
        }

        // port
        String portTrim = trim(portText == null ? "" : portText);
        // Non-digits or more than five digits give -1, which fails the range test below just as
        // "0" and "70000" do.
        int port = PORT_RE.matcher(portTrim).matches() ? Integer.parseInt(portTrim) : -1;
        if (port < 1 || port > 65535) {
            errors.add(new Error("PORT_INVALID", "port", "port has to be 1..65535"));
        }

        // credential
        String cred = credential == null ? "" : credential;
        // Stays empty on failure, and the completeness check before the method lookup depends on
        // that.
        String credentialKind = "";
        if (VLESS.equals(family)) {
            cred = trim(cred);
            // A UUID is stored lower-cased. Any other non-empty text of at most 30 UTF-8 bytes
            // without control characters is kept exactly as written, with the same "uuid" kind.
            if (UUID_RE.matcher(cred).matches()) {
                cred = lower(cred);
                credentialKind = "uuid";
            } else if (cred.isEmpty() || cred.getBytes(StandardCharsets.UTF_8).length > VLESS_TEXT_ID_MAX_BYTES
                    || hasControlChars(cred)) {
                errors.add(new Error("CREDENTIAL_INVALID", "id", "expected a UUID or a text id of at most 30 bytes"));
                cred = "";
            } else {
                credentialKind = "uuid";
            }
        } else {
            // The length is counted in chars, not bytes, and the password is not trimmed, so
            // surrounding spaces that survived decoding are kept.
            if (cred.isEmpty() || cred.length() > PASSWORD_MAX_LENGTH || hasControlChars(cred)) {
                errors.add(new Error("CREDENTIAL_INVALID", "password", "expected 1..256 printable characters"));
                cred = "";
            } else {
                credentialKind = "password";
            }
        }

        // transport
        String type = lower(trim(pick(params, "type")));
        if (type.isEmpty()) type = "tcp";
        String transport = "";
        if (type.equals("tcp") || type.equals("raw")) transport = "tcp";
        else if (type.equals("ws") || type.equals("grpc") || type.equals("xhttp")) transport = type;
        else if (type.equals("splithttp")) transport = "xhttp";
        else if (type.equals("httpupgrade")) deferreds.add(new Deferred("TRANSPORT_HTTPUPGRADE", "type"));
        else if (Arrays.asList("kcp", "mkcp", "quic", "h2", "http", "domainsocket").contains(type)) {
            // These transports are known but not offered, so they defer the link as
            // TRANSPORT_LEGACY instead of rejecting it.
            deferreds.add(new Deferred("TRANSPORT_LEGACY", "type"));
        } else {
            errors.add(new Error("TRANSPORT_UNSUPPORTED", "type", type + " is not a known transport"));
        }

        // security
        String security = lower(trim(pick(params, "security")));
        // Only Trojan gets a default, tls; a VLESS link without security falls into the
        // SECURITY_NONE_FORBIDDEN branch below.
        if (security.isEmpty() && TROJAN.equals(family)) security = "tls";
        if (security.equals("tls") || security.equals("reality")) {
            // accepted
        } else if (security.isEmpty() || security.equals("none")) {
            errors.add(new Error("SECURITY_NONE_FORBIDDEN", "security", "a profile without TLS or REALITY is not offered"));
            security = "";
        } else if (security.equals("xtls")) {
            errors.add(new Error("SECURITY_UNSUPPORTED", "security", "xtls was removed from the core; use tls with a Vision flow"));
            security = "";
        } else {
            errors.add(new Error("SECURITY_UNSUPPORTED", "security", security + " is not a known security"));
            security = "";
        }
        // These combination checks run even when another check has already failed, so one link can
        // report both a bad security and a bad pairing.
        if (TROJAN.equals(family) && security.equals("reality")) {
            errors.add(new Error("COMBINATION_INVALID", "security", "Trojan is offered with TLS only"));
        }
        if (security.equals("reality") && transport.equals("ws")) {
            errors.add(new Error("COMBINATION_INVALID", "security", "REALITY cannot carry WebSocket"));
        }
        if (security.equals("reality") && type.equals("httpupgrade")) {
            errors.add(new Error("COMBINATION_INVALID", "security", "REALITY cannot carry HTTPUpgrade"));
        }

        // VLESS encryption
        String encryption = lower(trim(pick(params, "encryption")));
        // Stays empty for Trojan; buildShareLink still writes encryption=none for a VLESS profile
        // whose value is empty.
        String normalizedEncryption = "";
        if (VLESS.equals(family)) {
            if (encryption.isEmpty() || encryption.equals("none")) {
                normalizedEncryption = "none";
            } else {
                deferreds.add(new Deferred("VLESS_ENCRYPTION", "encryption"));
            }
        } else if (!encryption.isEmpty()) {
            errors.add(new Error("PARAM_NOT_APPLICABLE", "encryption", "encryption is a VLESS parameter"));
        }

        // flow
        String flow = lower(trim(pick(params, "flow")));
        // A flow is accepted only for VLESS, only from ALLOWED_FLOWS, and only on TCP. An empty
        // transport means the type already failed, so no extra flow error is added then.
        if (!flow.isEmpty()) {
            if (!VLESS.equals(family)) {
                errors.add(new Error("FLOW_NOT_APPLICABLE", "flow", "flow is a VLESS parameter"));
            } else if (!ALLOWED_FLOWS.contains(flow)) {
                errors.add(new Error("FLOW_INVALID", "flow", flow + " is not a Vision flow of the pinned core"));
            } else if (!transport.isEmpty() && !transport.equals("tcp")) {
                errors.add(new Error("FLOW_NOT_APPLICABLE", "flow", "Vision does not apply to " + transport));
            }
        }

        // TLS inputs
        String sni = lower(trim(orElse(pick(params, "sni"), TROJAN.equals(family) ? pick(params, "peer") : "")));
        if (VLESS.equals(family) && !pick(params, "peer").isEmpty()) {
            errors.add(new Error("PARAM_NOT_APPLICABLE", "peer", "peer is the Trojan spelling of sni"));
        }
        // When both are present on Trojan they must agree, case ignored; "a.test" and "A.TEST"
        // count as the same.
        if (TROJAN.equals(family) && !pick(params, "sni").isEmpty() && !pick(params, "peer").isEmpty()
                && !lower(pick(params, "sni")).equals(lower(pick(params, "peer")))) {
            errors.add(new Error("PARAM_DUPLICATE_CONFLICT", "sni", "sni and peer name different servers"));
        }

        // allowInsecure wins over insecure when both are set. Only "0", "false" or "no" are
        // accepted; a true value or anything unrecognised is rejected, so certificate checks can
        // never be turned off through a link.
        String allowInsecure = orElse(pick(params, "allowInsecure"), pick(params, "insecure"));
        if (!allowInsecure.isEmpty()) {
            if (isTruthyFlag(allowInsecure)) {
                errors.add(new Error("TLS_INSECURE_FORBIDDEN", "allowInsecure", "certificate verification stays on"));
            } else if (!isFalsyFlag(allowInsecure)) {
                errors.add(new Error("TLS_INSECURE_FORBIDDEN", "allowInsecure", "unrecognised value"));
            }
        }
        if (!pick(params, "ech").isEmpty()) {
            deferreds.add(new Deferred("TLS_ECH", "ech"));
        }
        if (!pick(params, "pcs").isEmpty() || !pick(params, "vcn").isEmpty()) {
            deferreds.add(new Deferred("TLS_PINNING", pick(params, "pcs").isEmpty() ? "vcn" : "pcs"));
        }

        // Skipped when security already failed, so a bad security does not also produce a
        // fingerprint error.
        String fingerprint = security.isEmpty() ? "" : normalizeFingerprint(pick(params, "fp"), errors);
        // set by normalizeAlpn when h3 is asked for on XHTTP
        boolean[] h3 = {false};
        List<String> alpn = new ArrayList<>();
        // ALPN is read only for TLS. Under REALITY any alpn is an error, and with a failed
        // transport it is not examined.
        if (!transport.isEmpty() && security.equals("tls")) {
            alpn = normalizeAlpn(pick(params, "alpn"), transport, errors, h3);
        }
        if (security.equals("reality") && !pick(params, "alpn").isEmpty()) {
            errors.add(new Error("PARAM_NOT_APPLICABLE", "alpn", "REALITY negotiates ALPN itself"));
        }
        // h3 on xhttp is a separate capability
        if (h3[0]) {
            deferreds.add(new Deferred("XHTTP_HTTP3", "alpn"));
        }

        Profile profile = new Profile();
        if (security.equals("tls")) {
            String serverName = sni.isEmpty() && isDnsName(address) ? address : sni;
            if (!isDnsName(serverName)) {
                errors.add(new Error("TLS_SERVER_NAME_INVALID", "sni", "TLS is verified against a DNS name; an address cannot be one"));
            }
            profile.hasTls = true;
            profile.tlsServerName = serverName;
            profile.fingerprint = fingerprint;
            profile.alpn = alpn;
            // Reality-only parameters on a TLS link are errors rather than being ignored.
            for (String realityName : new String[]{"pbk", "sid", "spx", "pqv"}) {
                if (!pick(params, realityName).isEmpty()) {
                    errors.add(new Error("PARAM_NOT_APPLICABLE", realityName, "REALITY parameter on a TLS profile"));
                }
            }
        } else if (security.equals("reality")) {
            // REALITY takes no fallback to the address; sni must itself be a DNS name.
            if (!isDnsName(sni)) {
                errors.add(new Error("TLS_SERVER_NAME_INVALID", "sni", "REALITY needs the name of the site it presents"));
            }
            String pbk = trim(pick(params, "pbk"));
            // A 32-byte key is 43 base64url characters without padding: 43 * 3 / 4 = 32 with
            // integer division.
            if (base64UrlByteLength(pbk) != 32) {
                errors.add(new Error("REALITY_PUBLIC_KEY_INVALID", "pbk", "expected an X25519 public key, base64url, 32 bytes"));
            }
            String sid = lower(trim(pick(params, "sid")));
            // sid is optional (empty passes), but when given it must have an even number of hex
            // digits, at most 16. For example "ab12" passes and "abc" fails.
            if (!HEX_RE.matcher(sid).matches() || sid.length() % 2 != 0 || sid.length() > SHORT_ID_MAX_HEX_LENGTH) {
                errors.add(new Error("REALITY_SHORT_ID_INVALID", "sid", "expected an even number of hex digits, at most 16"));
            }
            String spx = pick(params, "spx");
            if (!spx.isEmpty() && (!spx.startsWith("/") || spx.length() > SPIDER_X_MAX_LENGTH || hasControlChars(spx))) {
                errors.add(new Error("REALITY_SPIDER_X_INVALID", "spx", "spiderX has to be a path starting with /"));
            }
            String pqv = trim(pick(params, "pqv"));
            // pqv is optional. A 1952-byte key is 2603 base64url characters, and 2603 * 3 / 4 =
            // 1952.
            if (!pqv.isEmpty() && base64UrlByteLength(pqv) != MLDSA65_PUBLIC_KEY_BYTES) {
                errors.add(new Error("REALITY_MLDSA_VERIFY_INVALID", "pqv",
                        "expected an ML-DSA-65 public key, base64url, 1952 bytes"));
            }
            profile.hasReality = true;
            profile.realityServerName = sni;
            profile.fingerprint = fingerprint;
            profile.publicKey = pbk;
            profile.shortId = sid;
            profile.spiderX = spx;
            profile.mldsa65Verify = pqv;
        }

        // transport settings
        String transportHost = trim(pick(params, "host"));
        String path = pick(params, "path");
        String headerType = lower(trim(pick(params, "headerType")));
        // "none" and an empty headerType mean no header. "http" on TCP is deferred, and anything
        // else, or http on another transport, is rejected.
        if (!headerType.isEmpty() && !headerType.equals("none")) {
            if (transport.equals("tcp") && headerType.equals("http")) {
                deferreds.add(new Deferred("TCP_HTTP_HEADER", "headerType"));
            } else {
                errors.add(new Error("PARAM_NOT_APPLICABLE", "headerType", headerType + " does not apply here"));
            }
        }
        // Reported under whichever of the two parameters is set, with ed preferred when both are.
        if (!pick(params, "ed").isEmpty() || !pick(params, "eh").isEmpty()) {
            deferreds.add(new Deferred("WS_EARLY_DATA_PARAM", pick(params, "ed").isEmpty() ? "eh" : "ed"));
        }
        // Each transport branch rejects the parameters that belong to the others, so a link never
        // carries a setting that would be dropped without notice.
        if (transport.equals("tcp")) {
            for (String other : new String[]{"serviceName", "authority", "mode", "extra"}) {
                if (!pick(params, other).isEmpty()) {
                    errors.add(new Error("PARAM_NOT_APPLICABLE", other, "not a TCP setting"));
                }
            }
        } else if (transport.equals("ws")) {
            // WebSocket paths default to "/" and may contain '?'.
            String wsPath = normalizePath(path, "path", "WS_PATH_INVALID", errors, true);
            String wsHost = normalizeHostHeader(transportHost, "host", "WS_HOST_INVALID", errors);
            for (String other : new String[]{"serviceName", "authority", "mode", "extra"}) {
                if (!pick(params, other).isEmpty()) {
                    errors.add(new Error("PARAM_NOT_APPLICABLE", other, "not a WebSocket setting"));
                }
            }
            profile.wsPath = wsPath;
            // An empty WebSocket Host header falls back to the TLS server name, and to "" on a
            // REALITY profile.
            profile.wsHost = wsHost.isEmpty()
                    ? (profile.hasTls ? profile.tlsServerName : "")
                    : wsHost;
        } else if (transport.equals("grpc")) {
            String service = trim(pick(params, "serviceName"));
            // An empty service name is allowed and buildShareLink then leaves it out.
            if (service.length() > SERVICE_NAME_MAX_LENGTH
                    || (!service.isEmpty() && !GRPC_SERVICE_RE.matcher(service).matches())) {
                errors.add(new Error("GRPC_SERVICE_NAME_INVALID", "serviceName", "not a valid gRPC service name"));
            }
            String authority = normalizeHostHeader(trim(pick(params, "authority")), "authority", "GRPC_AUTHORITY_INVALID", errors);
            if (!transportHost.isEmpty()) {
                errors.add(new Error("PARAM_NOT_APPLICABLE", "host", "the gRPC authority is set by authority, not host"));
            }
            if (!path.isEmpty()) {
                errors.add(new Error("PARAM_NOT_APPLICABLE", "path", "gRPC uses serviceName, not path"));
            }
            String mode = lower(trim(pick(params, "mode")));
            // An empty mode is read as gun: only "multi" turns multi mode on.
            if (!mode.isEmpty() && !mode.equals("gun") && !mode.equals("multi")) {
                errors.add(new Error("GRPC_MODE_INVALID", "mode", "gRPC mode is gun or multi"));
            }
            if (!pick(params, "extra").isEmpty()) {
                errors.add(new Error("PARAM_NOT_APPLICABLE", "extra", "not a gRPC setting"));
            }
            profile.grpcServiceName = service;
            profile.grpcAuthority = authority;
            profile.grpcMultiMode = mode.equals("multi");
        } else if (transport.equals("xhttp")) {
            // XHTTP paths default to "/" but may not contain '?'.
            String xhttpPath = normalizePath(path, "path", "XHTTP_PATH_INVALID", errors, false);
            String xhttpHost = normalizeHostHeader(transportHost, "host", "XHTTP_HOST_INVALID", errors);
            String xhttpMode = lower(trim(pick(params, "mode")));
            if (xhttpMode.isEmpty()) xhttpMode = "auto";
            if (!XHTTP_MODES.contains(xhttpMode)) {
                errors.add(new Error("XHTTP_MODE_INVALID", "mode", "mode is one of auto, packet-up, stream-up, stream-one"));
            }
            // A deferral found inside extra is added after those already recorded, so an earlier
            // deferral from the type or ALPN checks is the one reported.
            ExtraResult extra = normalizeXhttpExtra(pick(params, "extra"), errors);
            if (extra.capability != null) deferreds.add(extra.capability);
            for (String other : new String[]{"serviceName", "authority"}) {
                if (!pick(params, other).isEmpty()) {
                    errors.add(new Error("PARAM_NOT_APPLICABLE", other, "not an XHTTP setting"));
                }
            }
            profile.xhttpPath = xhttpPath;
            profile.xhttpHost = xhttpHost;
            profile.xhttpMode = xhttpMode;
            profile.xhttpExtra = extra.extra;
        }

        // policy and mux
        String ipFamily = trim(orElse(pick(params, "ipFamily"), pick(params, "ip_family_policy"))).toUpperCase(Locale.ROOT);
        if (!ipFamily.isEmpty() && !Arrays.asList("IPV4_ONLY", "IPV4_PREFERRED", "DUAL_STACK", "IPV6_PREFERRED").contains(ipFamily)) {
            errors.add(new Error("PARAM_NOT_APPLICABLE", "ipFamily", "unknown IP family policy"));
        }
        String mux = trim(pick(params, "mux"));
        int muxConcurrency = 0;
        if (!mux.isEmpty()) {
            // Parsed only after the digit pattern has matched, so parseInt cannot throw here.
            if (!MUX_RE.matcher(mux).matches() || Integer.parseInt(mux) < 0 || Integer.parseInt(mux) > MUX_CONCURRENCY_MAX) {
                errors.add(new Error("MUX_INVALID", "mux", "mux is 0..128"));
            } else {
                muxConcurrency = Integer.parseInt(mux);
                // mux=0 is always accepted. A positive value is allowed only for VLESS over TCP
                // without a flow; otherwise it is an error.
                if (muxConcurrency > 0 && (!flow.isEmpty() || !transport.equals("tcp") || !VLESS.equals(family))) {
                    errors.add(new Error("MUX_INVALID", "mux", "mux is offered only for VLESS over TCP without a flow"));
                    muxConcurrency = 0;
                }
            }
        }
        // Counted in chars of the decoded label, so "%20" counts as one.
        if ((label == null ? "" : label).length() > LABEL_MAX_LENGTH) {
            errors.add(new Error("LABEL_INVALID", "label", "label is longer than 256"));
        }

        // decisions in contract order
        if (!errors.isEmpty()) return Result.rejected(errors);
        // Order of the decision: errors first, then the first deferral, then the completeness
        // check. A link with both an error and a deferred feature is therefore rejected, not
        // deferred.
        if (!deferreds.isEmpty()) return Result.needs(deferreds.get(0).capability, deferreds.get(0).field);
        // Guards the lookup below against a deferred transport or a failed credential leaving a
        // field empty once the earlier lists are clear.
        if (transport.isEmpty() || security.isEmpty() || credentialKind.isEmpty()) {
            return Result.rejected("URI_INVALID", "uri", "profile is incomplete");
        }
        String method = methodCodeFor(family, transport, security, flow);
        // Trojan over gRPC or XHTTP with TLS has no METHOD_SHAPES row but is a known pairing, so
        // it is deferred rather than rejected.
        if (method.isEmpty() && TROJAN.equals(family) && security.equals("tls")
                && (transport.equals("grpc") || transport.equals("xhttp"))) {
            return Result.needs("TROJAN_TRANSPORT", "type");
        }
        if (method.isEmpty()) {
            return Result.rejected("COMBINATION_INVALID", "method",
                    family + " " + transport + " " + security + " is not a method");
        }

        // The profile is completed only on the success path; fields set earlier are kept only in
        // the returned Result.
        profile.methodCode = method;
        profile.family = family;
        profile.transport = transport;
        profile.security = security;
        profile.flow = flow;
        profile.encryption = normalizedEncryption;
        profile.address = address;
        profile.port = port;
        profile.credentialKind = credentialKind;
        profile.credential = cred;
        profile.ipFamilyPolicy = ipFamily;
        profile.muxConcurrency = muxConcurrency;
        profile.label = label == null ? "" : label;
        return Result.compatible(profile);
    }

    /**
     * Returns the code of the first matching row, or "" when none matches. For example, VLESS,
     * tcp, reality with flow "xtls-rprx-vision" matches VLESS_REALITY_VISION, and the same link
     * without a flow skips that row ("required") and matches VLESS_TCP_REALITY.
     */
    static String methodCodeFor(String family, String transport, String security, String flow) {
        for (String[] shape : METHOD_SHAPES) {
            if (shape[1].equals(family) && shape[2].equals(transport) && shape[3].equals(security)
                    && (!shape[4].equals("required") || !flow.isEmpty())
                    && (!shape[4].equals("none") || flow.isEmpty())) {
                return shape[0];
            }
        }
        return "";
    }

    // ---- building ------------------------------------------------------

    static String buildShareLink(Profile p) {
        // Writes the parameters in a fixed order (encryption, flow, type, security, then the TLS
        // or REALITY fields, transport fields, ipFamily, mux), so one profile always gives the
        // same text. Only values are percent-encoded; the names are fixed ASCII.
        List<String[]> params = new ArrayList<>();
        if (VLESS.equals(p.family)) {
            params.add(new String[]{"encryption", p.encryption.isEmpty() ? "none" : p.encryption});
        }
        if (!p.flow.isEmpty()) params.add(new String[]{"flow", p.flow});
        params.add(new String[]{"type", p.transport});
        params.add(new String[]{"security", p.security});
        // sni and fp are always written, even when they came from defaults, so reading the link
        // again gives the same profile.
        if (p.hasTls) {
            params.add(new String[]{"sni", p.tlsServerName});
            params.add(new String[]{"fp", p.fingerprint});
            if (!p.alpn.isEmpty()) params.add(new String[]{"alpn", join(p.alpn)});
        }
        if (p.hasReality) {
            params.add(new String[]{"sni", p.realityServerName});
            params.add(new String[]{"fp", p.fingerprint});
            params.add(new String[]{"pbk", p.publicKey});
            params.add(new String[]{"sid", p.shortId});
            if (!p.spiderX.isEmpty()) params.add(new String[]{"spx", p.spiderX});
            if (!p.mldsa65Verify.isEmpty()) params.add(new String[]{"pqv", p.mldsa65Verify});
        }
        if (p.transport.equals("ws")) {
            params.add(new String[]{"host", p.wsHost});
            params.add(new String[]{"path", p.wsPath});
        } else if (p.transport.equals("grpc")) {
            if (!p.grpcServiceName.isEmpty()) params.add(new String[]{"serviceName", p.grpcServiceName});
            if (!p.grpcAuthority.isEmpty()) params.add(new String[]{"authority", p.grpcAuthority});
            params.add(new String[]{"mode", p.grpcMultiMode ? "multi" : "gun"});
        } else if (p.transport.equals("xhttp")) {
            if (!p.xhttpHost.isEmpty()) params.add(new String[]{"host", p.xhttpHost});
            params.add(new String[]{"path", p.xhttpPath});
            params.add(new String[]{"mode", p.xhttpMode});
            // Written as compact JSON with sorted keys, because normalizeXhttpExtra stores
            // TreeMaps.
            if (p.xhttpExtra != null) params.add(new String[]{"extra", jsonText(p.xhttpExtra)});
        }
        if (!p.ipFamilyPolicy.isEmpty()) params.add(new String[]{"ipFamily", p.ipFamilyPolicy});
        if (p.muxConcurrency > 0) params.add(new String[]{"mux", String.valueOf(p.muxConcurrency)});

        StringBuilder query = new StringBuilder();
        for (String[] pair : params) {
            if (query.length() > 0) query.append('&');
            query.append(pair[0]).append('=').append(encodeComponent(pair[1]));
        }
        // Any address containing ':' is an IPv6 literal here, since parse and isDialableAddress
        // allow no other colons, and it is put back in brackets.
        String addressPart = p.address.indexOf(':') >= 0 ? "[" + p.address + "]" : p.address;
        String scheme = VLESS.equals(p.family) ? "vless" : "trojan";
        String fragment = p.label.isEmpty() ? "" : "#" + encodeComponent(p.label);
        // The credential is percent-encoded, so an '@' or ':' in a Trojan password cannot be
        // mistaken for a separator.
        return scheme + "://" + encodeComponent(p.credential) + "@" + addressPart + ":" + p.port + "?" + query + fragment;
    }

    private static String join(List<String> values) {
        // Joins with a bare comma, matching how normalizeAlpn splits the value.
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    // ---- validation primitives ----------------------------------------

    static boolean isDialableAddress(String value) {
        // Accepts IPv4, a colon-bearing IPv6 shape or a hostname, in that order, all within 253
        // characters. Callers pass values already lower-cased and without brackets.
        return value != null && !value.isEmpty() && value.length() <= HOST_MAX_LENGTH
                && (IPV4_RE.matcher(value).matches() || isIpv6Body(value) || HOSTNAME_RE.matcher(value).matches());
    }

    private static boolean isDnsName(String value) {
        // True only for names that are neither IPv4 nor IPv6, because a TLS name check needs a DNS
        // name.
        return value != null && !value.isEmpty() && HOSTNAME_RE.matcher(value).matches()
                && !IPV4_RE.matcher(value).matches() && !isIpv6Body(value);
    }

    private static boolean isIpv6Body(String value) {
        // The colon test keeps plain hex words such as "cafe" from being read as IPv6.
        return value.indexOf(':') >= 0 && IPV6_BODY_RE.matcher(value).matches();
    }

    private static int base64UrlByteLength(String value) {
        // Returns the decoded size in bytes, or -1 when the text is not base64url. Padding is
        // stripped before counting, so "AAAA" and "AAA=" give 3 and 2 bytes.
        if (!BASE64URL_RE.matcher(value).matches()) return -1;
        String unpadded = value.replaceAll("=+$", "");
        return unpadded.length() * 3 / 4;
    }

    private static boolean isRangeValue(Object value) {
        // Range strings are only checked for shape. Numbers arrive as Long or Double and must be
        // whole values from 0 to 100,000,000, so 1.5 and -1 fail.
        if (value instanceof String) return RANGE_RE.matcher((String) value).matches();
        if (!(value instanceof Long) && !(value instanceof Double)) return false;
        Long integral = integral(value);
        return integral != null && integral >= 0 && integral <= 100_000_000;
    }

    private static Long integral(Object value) {
        if (value instanceof Long) return (Long) value;
        // Only whole doubles below 2^53 in magnitude become Longs, because every integer in that
        // range has an exact double. For example 32.0 gives 32L, while 32.5 and 1e16 give null.
        if (value instanceof Double) {
            double number = (Double) value;
            if (!Double.isInfinite(number) && !Double.isNaN(number) && number == Math.rint(number)
                    && Math.abs(number) < 9.007199254740992E15) return (long) number;
        }
        return null;
    }

    private static Object canonicalNumber(Object value) {
        // Turns 32.0 into 32L so jsonText writes "32" and not "32.0"; strings and booleans pass
        // through unchanged.
        Long integral = integral(value);
        return integral != null ? integral : value;
    }

    private static boolean isTruthyFlag(String raw) {
        String value = lower(trim(raw));
        // Case and surrounding whitespace are ignored, so " TRUE " counts as true.
        return value.equals("1") || value.equals("true") || value.equals("yes");
    }

    private static boolean isFalsyFlag(String raw) {
        String value = lower(trim(raw));
        // An empty value counts as false, but normalize only calls this for non-empty values.
        return value.isEmpty() || value.equals("0") || value.equals("false") || value.equals("no");
    }

    private static String normalizeFingerprint(String raw, List<Error> errors) {
        // Returns "" after an error; that value is never stored, because the error rejects the
        // link.
        String value = lower(trim(raw));
        if (value.isEmpty()) return DEFAULT_FINGERPRINT;
        if (!FINGERPRINTS.contains(value)) {
            errors.add(new Error("FINGERPRINT_UNSUPPORTED", "fp", value + " is not a fingerprint of the pinned core"));
            return "";
        }
        return value;
    }

    /**
     * Matches a trailing ":port" of up to five digits so that normalizeHostHeader can check the
     * host without it.
     */
    private static final Pattern AUTHORITY_PORT_RE = Pattern.compile(":\\d{1,5}$");

    /**
     * Returns the lower-cased header value with any port kept, but checks only the host part. For
     * example, a name followed by ":8443" is checked without the port and returned with it. An
     * invalid value adds one error and returns "". An empty value returns "" with no error.
     */
    private static String normalizeHostHeader(String raw, String field, String code, List<Error> errors) {
        if (raw.isEmpty()) return "";
        String value = lower(raw);
        if (value.length() > HOST_MAX_LENGTH || hasControlChars(value) || hasJsWhitespace(value)) {
            errors.add(new Error(code, field, "not a valid host name"));
            return "";
        }
        // Removes the port first and then the brackets, so "[::1]:8080" is checked as "::1".
        String host = AUTHORITY_PORT_RE.matcher(value).replaceFirst("").replaceAll("^\\[|\\]$", "");
        if (!isDialableAddress(host)) {
            errors.add(new Error(code, field, "not a valid host name"));
            return "";
        }
        return value;
    }

    private static String normalizePath(String raw, String field, String code, List<Error> errors, boolean isWebSocket) {
        // A missing path becomes "/". Every failure returns "" after adding exactly one error,
        // with the first failing rule reported.
        if (raw.isEmpty()) return "/";
        if (!raw.startsWith("/")) {
            errors.add(new Error(code, field, "path has to start with /"));
            return "";
        }
        if (raw.length() > PATH_MAX_LENGTH) {
            errors.add(new Error(code, field, "path is longer than 512"));
            return "";
        }
        if (hasControlChars(raw) || hasJsWhitespace(raw)) {
            errors.add(new Error(code, field, "path contains whitespace or control characters"));
            return "";
        }
        if (raw.indexOf('#') >= 0) {
            errors.add(new Error(code, field, "a raw # cannot be part of a request path"));
            return "";
        }
        // Only WebSocket paths may carry a query; XHTTP ones may not.
        if (!isWebSocket && raw.indexOf('?') >= 0) {
            errors.add(new Error(code, field, "this transport does not take a query in its path"));
            return "";
        }
        return raw;
    }

    /**
     * Flags C0 controls and DEL only; a space and characters above 0x7F pass.
     */
    private static boolean hasControlChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7F) return true;
        }
        return false;
    }

    /**
     * Catches the wider whitespace set, such as no-break and ideographic spaces, that
     * hasControlChars does not cover.
     */
    private static boolean hasJsWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isJsWhitespace(s.charAt(i))) return true;
        }
        return false;
    }

    // ---- XHTTP extra ---------------------------------------------------

    @SuppressWarnings("unchecked")
    private static ExtraResult normalizeXhttpExtra(String raw, List<Error> errors) {
        // Returns an empty result when extra is absent or JSON null. Keys are walked in sorted
        // order. The first unknown key or downloadSettings ends the walk with a deferral, and the
        // values kept so far are dropped. Bad values add errors and are skipped, so one link can
        // report several. The kept values are rebuilt into sorted maps with numbers in canonical
        // form.
        ExtraResult result = new ExtraResult();
        if (raw.isEmpty()) return result;
        if (raw.length() > XHTTP_EXTRA_MAX_LENGTH) {
            errors.add(new Error("XHTTP_EXTRA_INVALID", "extra", "extra is longer than 4096"));
            return result;
        }
        Object parsed;
        try {
            // Tried as written first. If that fails it is tried again with '+' outside strings
            // read as spaces, which covers a JSON object whose spaces were form-encoded. Only a
            // second failure is reported.
            parsed = StrictJson.parse(raw);
        } catch (StrictJson.ParseException first) {
            try {
                parsed = StrictJson.parse(formSpacesOutsideStrings(raw));
            } catch (StrictJson.ParseException second) {
                errors.add(new Error("XHTTP_EXTRA_INVALID", "extra", "extra is not JSON"));
                return result;
            }
        }
        if (parsed == StrictJson.NULL) return result;
        if (!(parsed instanceof Map)) {
            errors.add(new Error("XHTTP_EXTRA_INVALID", "extra", "extra has to be a JSON object"));
            return result;
        }
        // Checked before any key is read, so even a deep value under a key that would be deferred
        // is rejected.
        if (depthOf(parsed, 0) > XHTTP_EXTRA_MAX_DEPTH) {
            errors.add(new Error("XHTTP_EXTRA_INVALID", "extra", "extra is nested deeper than 4"));
            return result;
        }
        Map<String, Object> incoming = (Map<String, Object>) parsed;
        Map<String, Object> out = new TreeMap<>();

        // Sorting makes the choice of the reported key depend only on content, not on the parser's
        // map order.
        Map<String, Object> sorted = new TreeMap<>(incoming);
        for (String key : sorted.keySet()) {
            Object fieldValue = sorted.get(key);
            if (key.equals("downloadSettings")) {
                result.capability = new Deferred("XHTTP_SPLIT_DOWNLOAD", "extra.downloadSettings");
                return result;
            }
            if (key.equals("headers")) {
                if (!(fieldValue instanceof Map)) {
                    errors.add(new Error("XHTTP_EXTRA_INVALID", "extra.headers", "headers has to be an object"));
                    continue;
                }
                Map<String, Object> sortedHeaders = new TreeMap<>((Map<String, Object>) fieldValue);
                if (sortedHeaders.size() > XHTTP_EXTRA_HEADER_COUNT_MAX) {
                    errors.add(new Error("XHTTP_EXTRA_INVALID", "extra.headers", "at most 8 headers"));
                    continue;
                }
                Map<String, Object> headers = new TreeMap<>();
                for (Map.Entry<String, Object> entry : sortedHeaders.entrySet()) {
                    String name = entry.getKey();
                    Object headerValue = entry.getValue();
                    // A header is refused if its name is not a token of 1 to 64 characters or is
                    // all digits, if its value is not a string of at most 256 characters without
                    // control characters, or if it names Host, which is set through the host
                    // parameter.
                    if (!HEADER_NAME_RE.matcher(name).matches() || name.matches("[0-9]+")
                            || !(headerValue instanceof String)
                            || ((String) headerValue).length() > 256
                            || hasControlChars((String) headerValue)
                            || lower(name).equals("host")) {
                        errors.add(new Error("XHTTP_EXTRA_INVALID", "extra.headers", "header " + name + " is not allowed"));
                        continue;
                    }
                    headers.put(name, headerValue);
                }
                // Stored even when empty after refusals, but any refusal already added an error,
                // so that output is never used.
                out.put("headers", headers);
            } else if (key.equals("xmux")) {
                if (!(fieldValue instanceof Map)) {
                    errors.add(new Error("XHTTP_EXTRA_INVALID", "extra.xmux", "xmux has to be an object"));
                    continue;
                }
                Map<String, Object> xmux = new TreeMap<>();
                Map<String, Object> sortedXmux = new TreeMap<>((Map<String, Object>) fieldValue);
                for (Map.Entry<String, Object> entry : sortedXmux.entrySet()) {
                    if (!XMUX_FIELDS.contains(entry.getKey())) {
                        result.capability = new Deferred("XHTTP_EXTRA_FIELD", "extra.xmux." + entry.getKey());
                        return result;
                    }
                    if (!isRangeValue(entry.getValue())) {
                        errors.add(new Error("XHTTP_EXTRA_INVALID", "extra.xmux." + entry.getKey(),
                                "expected a number or a range like 16-32"));
                        continue;
                    }
                    xmux.put(entry.getKey(), canonicalNumber(entry.getValue()));
                }
                out.put("xmux", xmux);
            } else {
                // A key that is not headers, xmux or a known scalar defers the link rather than
                // failing it, so only fields that are checked ever reach the profile.
                String kind = XHTTP_EXTRA_SCALARS.get(key);
                if (kind == null) {
                    result.capability = new Deferred("XHTTP_EXTRA_FIELD", "extra." + key);
                    return result;
                }
                if (kind.equals("boolean") && !(fieldValue instanceof Boolean)) {
                    errors.add(new Error("XHTTP_EXTRA_INVALID", "extra." + key, "expected true or false"));
                    continue;
                }
                if (kind.equals("range") && !isRangeValue(fieldValue)) {
                    errors.add(new Error("XHTTP_EXTRA_INVALID", "extra." + key, "expected a number or a range like 100-1000"));
                    continue;
                }
                out.put(key, canonicalNumber(fieldValue));
            }
        }
        // An object with no kept keys, such as {}, is stored as null, so buildShareLink leaves
        // extra out.
        result.extra = out.isEmpty() ? null : out;
        return result;
    }

    /**
     * extra is null when nothing was kept; capability is non-null when a key deferred the link.
     */
    private static final class ExtraResult {
        Map<String, Object> extra;
        Deferred capability;
    }

    /**
     * Returns the deepest container level. A scalar at top level is 0, {} is 1, and {"a":[{}]} is
     * 3, because each map or list adds one to the level of its parent.
     */
    private static int depthOf(Object value, int containerDepth) {
        if (value instanceof Map) {
            int max = containerDepth + 1;
            for (Object child : ((Map<?, ?>) value).values()) max = Math.max(max, depthOf(child, containerDepth + 1));
            return max;
        }
        if (value instanceof List) {
            int max = containerDepth + 1;
            for (Object child : (List<?>) value) max = Math.max(max, depthOf(child, containerDepth + 1));
            return max;
        }
        return containerDepth;
    }

    // ---- percent and query coding --------------------------------------

    static String decodeComponent(String value) {
        // Returns the text unchanged when it has no '%'. Otherwise each run of %XX escapes is
        // gathered into bytes and decoded as strict UTF-8. For example "%C3%A9" gives "é", while
        // "%E9" alone, "%G1" or a trailing "%4" gives null. '+' is kept as it is and not turned
        // into a space.
        if (value.indexOf('%') < 0) return value;
        StringBuilder out = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (ch != '%') {
                out.append(ch);
                i++;
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A whole run is collected before decoding, because one character can span several
            // escapes and decoding them one by one would break multibyte characters.
            while (i < value.length() && value.charAt(i) == '%') {
                if (i + 3 > value.length()) return null;
                int high = StrictJson.asciiHexDigit(value.charAt(i + 1));
                int low = StrictJson.asciiHexDigit(value.charAt(i + 2));
                if (high < 0 || low < 0) return null;
                bytes.write(high * 16 + low);
                i += 3;
            }
            try {
                // REPORT makes bad byte sequences throw instead of being replaced, so broken input
                // gives null rather than a changed string.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                out.append(decoder.decode(ByteBuffer.wrap(bytes.toByteArray())));
            } catch (CharacterCodingException e) {
                return null;
            }
        }
        return out.toString();
    }

    /**
     * Encodes the UTF-8 bytes of the text and keeps only letters, digits and - _ . ! ~ * ' ( ).
     * Everything else becomes %XX with uppercase hex. For example "a b/é" becomes
     * "a%20b%2F%C3%A9", which decodeComponent turns back into the same text.
     */
    static String encodeComponent(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (byte rawByte : value.getBytes(StandardCharsets.UTF_8)) {
            int b = rawByte & 0xFF;
            boolean keep = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '!' || b == '~' || b == '*' || b == '\'' || b == '(' || b == ')';
            if (keep) {
                out.append((char) b);
            } else {
                out.append('%')
                        .append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
            }
        }
        return out.toString();
    }

    /**
     * Turns '+' into a space only outside JSON string literals, so {"a":1,+"b":2} becomes {"a":1,
     * "b":2} while "+" inside a string is kept. An escaped character inside a string is copied
     * with its backslash, so \" does not end the string.
     */
    private static String formSpacesOutsideStrings(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        boolean inString = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inString) {
                out.append(ch);
                if (ch == '\\' && i + 1 < raw.length()) {
                    out.append(raw.charAt(i + 1));
                    i++;
                    continue;
                }
                if (ch == '"') inString = false;
                continue;
            }
            if (ch == '"') {
                inString = true;
                out.append(ch);
                continue;
            }
            out.append(ch == '+' ? ' ' : ch);
        }
        return out.toString();
    }

    /**
     * Writes compact JSON: maps in their own iteration order, strings with JSON escapes, and
     * anything else through String.valueOf. That is enough for the maps, strings, Longs and
     * Booleans that normalizeXhttpExtra stores.
     */
    static String jsonText(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(jsonText(String.valueOf(entry.getKey()))).append(':').append(jsonText(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof String) {
            String text = (String) value;
            StringBuilder out = new StringBuilder("\"");
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                switch (ch) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\b': out.append("\\b"); break;
                    case '\f': out.append("\\f"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (ch < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                        else out.append(ch);
                }
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    // ---- small helpers -------------------------------------------------

    private static boolean isJsWhitespace(char ch) {
        // The whitespace set used by trim and hasJsWhitespace: tab through carriage return, space,
        // no-break space, the Unicode space separators, line and paragraph separators, and the
        // BOM.
        return ch == 0x20 || (ch >= 0x09 && ch <= 0x0D) || ch == 0xA0 || ch == 0x1680
                || (ch >= 0x2000 && ch <= 0x200A) || ch == 0x2028 || ch == 0x2029
                || ch == 0x202F || ch == 0x205F || ch == 0x3000 || ch == 0xFEFF;
    }

    static String trim(String raw) {
        int first = 0;
        // Unlike String.trim, which removes everything up to 0x20, this strips only the set above,
        // so a stray control character at either end stays and is caught by the later checks.
        int last = raw.length();
        while (first < last && isJsWhitespace(raw.charAt(first))) first++;
        while (last > first && isJsWhitespace(raw.charAt(last - 1))) last--;
        return raw.substring(first, last);
    }

    private static String lower(String raw) {
        // Locale.ROOT keeps case mapping the same under any default locale, so "TLS" always
        // becomes "tls".
        return raw.toLowerCase(Locale.ROOT);
    }

    private static String pick(Map<String, String> params, String key) {
        // Missing and empty parameters both give "", so throughout normalize an empty value means
        // the parameter is absent.
        String value = params.get(key);
        return value == null ? "" : value;
    }

    private static String orElse(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    /**
     * A feature the link asks for that is understood but not offered. capability becomes the
     * NEEDS_ code and field names the parameter that asked for it.
     */
    private static final class Deferred {
        final String capability;
        final String field;

        Deferred(String capability, String field) {
            this.capability = capability;
            this.field = field;
        }
    }

    /**
     * Splits a comma list, trims and lower-cases each item, and skips empty ones. It keeps h2 and
     * http/1.1 once each in first-seen order, reports h3 through the flag on XHTTP, and adds an
     * error for anything else. For example "H2, h2,http/1.1" gives [h2, http/1.1]. gRPC gets [h2]
     * when nothing was given and must otherwise include h2; WebSocket gets [http/1.1] when nothing
     * was given.
     */
    private static List<String> normalizeAlpn(String raw, String transport, List<Error> errors, boolean[] h3) {
        List<String> result = new ArrayList<>();
        for (String value : raw.split(",", -1)) {
            String item = lower(trim(value));
            if (item.isEmpty()) continue;
            if (item.equals("h3")) {
                if (transport.equals("xhttp")) {
                    h3[0] = true;
                } else {
                    errors.add(new Error("TLS_ALPN_INVALID", "alpn", "h3 does not apply to " + transport));
                }
            } else if (item.equals("h2") || item.equals("http/1.1")) {
                if (!result.contains(item)) result.add(item);
            } else {
                errors.add(new Error("TLS_ALPN_INVALID", "alpn", item + " is not a supported ALPN value"));
            }
        }
        if (transport.equals("grpc")) {
            if (result.isEmpty() && !h3[0]) return new ArrayList<>(Collections.singletonList("h2"));
            if (!result.contains("h2")) {
                errors.add(new Error("TLS_ALPN_INVALID", "alpn", "gRPC needs h2"));
            }
        }
        if (transport.equals("ws") && result.isEmpty()) {
            return new ArrayList<>(Collections.singletonList("http/1.1"));
        }
        return result;
    }

    /**
     * No instances: the class only has static members.
     */
    private XrayShareLink() {
    }
}
