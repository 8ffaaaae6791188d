/*
 * Builds and labels the ordered list of http(s) probe target URLs. build feeds an optional
 * preferred URL, at most two accepted supplied reporters and the built-in reporters through
 * addCandidate, which validates, deduplicates and caps the list. refs walks the result and gives
 * each URI an id, alias, role and resolution, using knownReporterName for recognised reporter
 * hosts and a hash of the normalized host for server-supplied endpoints. resolveLegacyId and
 * typeOf interpret stored ids, collapsing positional or custom aliases and grouping ids into
 * types.
 */
package com.lannora.vpn;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns an egress-reporter list into the probe candidate URLs, ranked and
 * deduplicated, with built-in public reporters appended as a failsafe so the
 * candidate list is never empty.
 */
final class EgressProbeTargets {

    /** Revision id of this target set. */
    static final String TARGET_REVISION = "egress-targets-2026-10-08.1";

    /** Digest id of the public reporter catalog. */
    static final String CATALOG_DIGEST = "egress-catalog-2026-10-08.1";

    static final String RESOLUTION_MAPPED = "MAPPED";
    static final String RESOLUTION_CANONICAL = "CANONICAL";
    static final String RESOLUTION_UNRESOLVED = "LEGACY_UNRESOLVED";
    static final String ROLE_CATALOG = "CATALOG";
    static final String ROLE_PREFERRED = "PREFERRED";
    static final String ROLE_GATEWAY = "GATEWAY";
    static final String ROLE_UNKNOWN = "UNKNOWN";
    static final String LEGACY_UNRESOLVED = "legacy_unresolved";

    /** Built-in public reporters, one per known reporter family, appended after
     *  the preferred URL and the supplied reporters. */
    private static final String[] PUBLIC_REPORTERS = {
            "https://api.ipify.org?format=json",
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://icanhazip.com/",
            "http://checkip.amazonaws.com/",
    };

    static final int MAX_CANDIDATES = 8;

    private EgressProbeTargets() {}

    /**
     * @param preferredEgressUrl  the preferred egress URL, or {@code null}.
     *     Ranked first when present and never duplicated if the list also
     *     contains the same URL.
     * @param publicReporters the reporter URL strings; at most two usable
     *     entries are taken.
     * @return up to {@link #MAX_CANDIDATES} candidate URIs, in ranking order, each
     *     a parsed absolute http/https URL. Non-http(s) or unparseable entries
     *     are skipped.
     */
    static List<URI> build(URI preferredEgressUrl, List<String> publicReporters) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<URI> out = new ArrayList<>();
        // The preferred URL goes in first, so it ranks first and claims its string in seen; an
        // identical later entry, whether supplied or built-in, is then skipped.
        addCandidate(out, seen, preferredEgressUrl == null ? null : preferredEgressUrl.toString());
        if (publicReporters != null) {
            int reporterCount = 0;
            for (String raw : publicReporters) {
                if (reporterCount >= 2) break;
                if (addCandidate(out, seen, raw)) reporterCount++;
            }
        }
        // Built-in reporters always follow, deduplicated and within the cap.
        for (String fallback : PUBLIC_REPORTERS) {
            addCandidate(out, seen, fallback);
        }
        return out;
    }

    /** 32-bit FNV-1a hash as hex; a correlation id, not a security boundary. */
    static String fnv1aHex(String raw) {
        // Uses the standard 32-bit FNV-1a offset basis and prime, consuming one UTF-16 char at a
        // time rather than encoded bytes. int multiplication wraps, so the product is taken modulo
        // 2^32, and %08x prints the int as unsigned zero-padded hex, so negative hashes still give
        // eight digits.
        int hash = 0x811C9DC5;
        for (int i = 0; i < raw.length(); i++) {
            hash ^= raw.charAt(i);
            hash *= 0x01000193;
        }
        return String.format(Locale.ROOT, "fnv1a-%08x", hash);
    }

    /**
     * Strips trailing dots, then lower-cases and trims, so "Gw.Example.NET." and "gw.example.net"
     * normalize to the same string.
     */
    static String normalizeHost(String raw) {
        if (raw == null) return "";
        int end = raw.length();
        while (end > 0 && raw.charAt(end - 1) == '.') end--;
        return raw.substring(0, end).toLowerCase(Locale.ROOT).trim();
    }

    static String gatewayCatalogId(String endpointHost) {
        String host = normalizeHost(endpointHost);
        // Hosts differing only in case or a trailing dot hash to the same app_gateway id, while a
        // null or blank host falls back to the shared legacy_unresolved id.
        if (host.isEmpty()) return LEGACY_UNRESOLVED;
        return "app_gateway:" + fnv1aHex(host);
    }

    /** Identifier, display alias, role and resolution of one probe target. */
    static final class TargetRef {
        final String id;
        final String displayAlias;
        final String role;
        final String resolution;

        TargetRef(String id, String displayAlias, String role, String resolution) {
            this.id = id;
            this.displayAlias = displayAlias;
            this.role = role;
            this.resolution = resolution;
        }
    }

    static List<String> ids(List<URI> candidates, URI preferredEgressUrl,
                            List<String> serverPublicReporters) {
        List<String> out = new ArrayList<>();
        for (TargetRef ref : refs(candidates, preferredEgressUrl, serverPublicReporters)) {
            out.add(ref.id);
        }
        return out;
    }

    static List<TargetRef> refs(List<URI> candidates, URI preferredEgressUrl,
                                List<String> serverPublicReporters) {
        List<TargetRef> out = new ArrayList<>();
        // Otherwise the result holds one TargetRef per candidate, in the same order, which ids
        // relies on to line up with the candidate list.
        if (candidates == null) return out;
        // Server entries are only trimmed, not parsed, so a candidate counts as a gateway only
        // when its URI string equals a trimmed entry exactly; a difference in case prevents the
        // match.
        Set<String> serverEndpoints = new LinkedHashSet<>();
        if (serverPublicReporters != null) {
            for (String raw : serverPublicReporters) {
                String endpoint = raw == null ? "" : raw.trim();
                if (!endpoint.isEmpty()) {
                    serverEndpoints.add(endpoint);
                }
            }
        }
        int gatewayAlias = 0;
        for (URI candidate : candidates) {
            String reporterId = knownReporterName(candidate);
            boolean preferred = preferredEgressUrl != null
                    && preferredEgressUrl.toString().equals(candidate.toString());
            // Checks run in precedence order: preferred, then recognised reporter host, then
            // server endpoint, then custom. A server-supplied URL on a recognised reporter host is
            // therefore labeled CATALOG, not GATEWAY.
            if (preferred) {
                if (reporterId != null) {
                    out.add(new TargetRef(reporterId, "preferred_" + reporterId,
                            ROLE_PREFERRED, RESOLUTION_CANONICAL));
                } else {
                    out.add(new TargetRef(LEGACY_UNRESOLVED, "preferred_custom",
                            ROLE_PREFERRED, RESOLUTION_UNRESOLVED));
                }
                continue;
            }
            if (reporterId != null) {
                out.add(new TargetRef(reporterId, reporterId,
                        ROLE_CATALOG, RESOLUTION_CANONICAL));
                continue;
            }
            if (serverEndpoints.contains(candidate.toString())) {
                String id = gatewayCatalogId(candidate.getHost());
                out.add(new TargetRef(id, "brametec_gateway_" + (++gatewayAlias),
                        ROLE_GATEWAY, LEGACY_UNRESOLVED.equals(id)
                                ? RESOLUTION_UNRESOLVED : RESOLUTION_CANONICAL));
                continue;
            }
            out.add(new TargetRef(LEGACY_UNRESOLVED, "custom",
                    ROLE_UNKNOWN, RESOLUTION_UNRESOLVED));
        }
        return out;
    }

    static String resolveLegacyId(String catalogId) {
        if (catalogId == null || catalogId.trim().isEmpty()) return LEGACY_UNRESOLVED;
        String id = catalogId.trim();
        // Only the four reporter family ids survive the prefix: "preferred_ipify" becomes "ipify",
        // while "preferred_custom" or any other suffix becomes legacy_unresolved.
        if (id.startsWith("preferred_")) {
            String suffix = id.substring("preferred_".length());
            return suffix.equals("ipify") || suffix.equals("cloudflare_trace")
                    || suffix.equals("icanhazip") || suffix.equals("amazon_checkip")
                    ? suffix : LEGACY_UNRESOLVED;
        }
        // Gateway aliases are positional numbers rather than host hashes, so they cannot be mapped
        // back to a catalog id.
        if (id.matches("brametec_gateway_\\d+")) return LEGACY_UNRESOLVED;
        return id.equals("custom") || id.equals("preferred_custom")
                ? LEGACY_UNRESOLVED : id;
    }

    static String typeOf(String id) {
        if (id == null) return "custom";
        if (id.startsWith("brametec_gateway_")
                || id.startsWith("app_gateway:")
                || id.startsWith("app_gateway_")) {
            return "app_gateway";
        }
        if (LEGACY_UNRESOLVED.equals(id)) return "custom";
        String legacy = id.startsWith("preferred_")
                ? id.substring("preferred_".length()) : id;
        // Anything not matched so far, including ids outside the known families, falls through to
        // public_reporter; for example, "preferred_ipify" strips to "ipify" and returns
        // public_reporter.
        return id.equals("custom") || "custom".equals(legacy)
                ? "custom" : "public_reporter";
    }

    private static String knownReporterName(URI uri) {
        // Only the lower-cased host is compared, so scheme, port and path are ignored. icanhazip
        // also accepts any subdomain, while the other families accept only the listed hosts.
        String host = uri == null || uri.getHost() == null
                ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("api.ipify.org") || host.equals("api64.ipify.org")) {
            return "ipify";
        }
        if (host.equals("www.cloudflare.com") || host.equals("cloudflare.com")) {
            return "cloudflare_trace";
        }
        if (host.equals("icanhazip.com") || host.endsWith(".icanhazip.com")) {
            return "icanhazip";
        }
        if (host.equals("checkip.amazonaws.com")) {
            return "amazon_checkip";
        }
        return null;
    }

    private static boolean addCandidate(List<URI> out, Set<String> seen, String raw) {
        // Returns true only when the URI is appended. The cap check comes first, so once eight
        // entries are held nothing more is parsed or recorded in seen.
        if (out.size() >= MAX_CANDIDATES || raw == null) return false;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return false;
        final URI uri;
        try {
            uri = URI.create(trimmed);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        // java.net.URI reports no host for opaque forms like http:example, or for an authority it
        // cannot read as a server, such as a host containing an underscore, so such entries are
        // dropped.
        if (uri.getHost() == null || uri.getHost().trim().isEmpty()) return false;
        // Deduplication runs only after validation, so rejected strings never occupy seen. It
        // compares full URI strings, so a host spelled in different case counts as distinct.
        if (!seen.add(uri.toString())) return false;
        out.add(uri);
        return true;
    }
}
