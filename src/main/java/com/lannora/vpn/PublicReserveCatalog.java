package com.lannora.vpn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The public reserve catalog: a signed list of spare profiles the app may connect through when
 * its own routes fail. It arrives as an envelope
 * {"keyId":..., "payload":base64(payload JSON), "signature":base64(SHA256withECDSA over the
 * payload bytes)}, and is trusted only when a listed ECDSA P-256 key signed it for this user.
 */
final class PublicReserveCatalog {
    /**
     * The maker's production signing keys. Their public halves ship with the maker's own builds
     * and are not available to this project, so the list stays empty here: only stand-signed
     * catalogs verify in this build.
     */
    private static final String[][] PRODUCTION_KEYS = {};

    static final class Refusal extends Exception {
        final String code;
        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    static final class Verified {
        final String keyId;
        final long revision;
        final long issuedAt;
        final long expiresAt;
        final long policyGeneration;
        final boolean globalEnabled;
        final int sourceCount;
        /** Profiles dropped because no transport core in this build runs their config URI. */
        final int unsupported;
        final List<Profile> profiles;
        Verified(String keyId, long revision, long issuedAt, long expiresAt, long policyGeneration,
                 boolean globalEnabled, int sourceCount, int unsupported, List<Profile> profiles) {
            this.keyId = keyId;
            this.revision = revision;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.policyGeneration = policyGeneration;
            this.globalEnabled = globalEnabled;
            this.sourceCount = sourceCount;
            this.unsupported = unsupported;
            this.profiles = Collections.unmodifiableList(profiles);
        }
    }

    static final class Profile {
        final String profileId;
        final String sourceId;
        final String sourceName;
        final String displayName;
        final String protocol;
        final String transport;
        final String configUri;
        final String definitionRevision;
        Profile(Map<?, ?> json) throws Refusal {
            profileId = text(json, "profileId");
            sourceId = text(json, "sourceId");
            sourceName = text(json, "sourceName");
            displayName = text(json, "displayName");
            protocol = text(json, "protocol");
            transport = text(json, "transport");
            configUri = text(json, "configUri");
            definitionRevision = text(json, "definitionRevision");
            // connect looks profiles up by id and then needs a route, so neither may be blank.
            if (profileId.isEmpty() || configUri.trim().isEmpty()) {
                throw new Refusal("CATALOG_MALFORMED");
            }
        }
    }

    /** Where a profile's config URI connects to; family is IPV4, IPV6 or UNAVAILABLE. */
    static final class Entry {
        final String host;
        final int port;
        final String family;
        Entry(String host, int port, String family) {
            this.host = host;
            this.port = port;
            this.family = family;
        }
    }

    private PublicReserveCatalog() {}

    /** Production rows first, then the stand's, so a production key id wins a clash. */
    static String[][] trustedKeys() {
        String[][] keys = new String[PRODUCTION_KEYS.length + PublicReserveStandKeys.KEYS.length][];
        System.arraycopy(PRODUCTION_KEYS, 0, keys, 0, PRODUCTION_KEYS.length);
        System.arraycopy(PublicReserveStandKeys.KEYS, 0, keys, PRODUCTION_KEYS.length,
                PublicReserveStandKeys.KEYS.length);
        return keys;
    }

    /**
     * The backend addresses a catalog to the SHA-256 hex of the user id, the form recovery
     * records use. A blank user id gives "", the audience of catalogs for signed-out users.
     */
    static String audienceFor(String userId) {
        return ValidatedRecoveryRecord.hashUserId(userId);
    }

    /**
     * Checks in this order: envelope shape, key, signature, payload shape, audience, expiry. The
     * payload is parsed only after its signature holds, so unsigned text never reaches the
     * parser.
     */
    static Verified verify(String envelope, String canonicalAudience, long nowMs,
                           String[][] trustedKeys) throws Refusal {
        Map<?, ?> outer = object(parse(envelope));
        String keyId = text(outer, "keyId");
        byte[] payload = base64(text(outer, "payload"));
        byte[] signature = base64(text(outer, "signature"));
        if (keyId.isEmpty() || payload.length == 0 || signature.length == 0) {
            throw new Refusal("CATALOG_MALFORMED");
        }
        PublicKey key = keyFor(keyId, trustedKeys);
        if (key == null) throw new Refusal("CATALOG_UNKNOWN_KEY");
        boolean signed;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            signed = verifier.verify(signature);
        } catch (Exception e) {
            // A signature that is not valid DER throws instead of returning false.
            signed = false;
        }
        if (!signed) throw new Refusal("CATALOG_BAD_SIGNATURE");

        Map<?, ?> body = object(parse(new String(payload, StandardCharsets.UTF_8)));
        String audience = text(body, "audience");
        long revision = number(body, "revision");
        long issuedAt = number(body, "issuedAt");
        long expiresAt = number(body, "expiresAt");
        long policyGeneration = number(body, "policyGeneration");
        Object enabled = body.get("globalEnabled");
        if (!(enabled instanceof Boolean)) throw new Refusal("CATALOG_MALFORMED");
        List<?> sources = array(body, "sources");
        List<Profile> profiles = new ArrayList<>();
        int unsupported = 0;
        for (Object item : array(body, "profiles")) {
            Profile profile = new Profile(object(item));
            if (TransportCoreRegistry.resolve(profile.configUri.trim()) == null) unsupported++;
            else profiles.add(profile);
        }
        if (!audience.equals(canonicalAudience)) throw new Refusal("CATALOG_AUDIENCE_MISMATCH");
        if (nowMs >= expiresAt) throw new Refusal("CATALOG_EXPIRED");
        return new Verified(keyId, revision, issuedAt, expiresAt, policyGeneration,
                (Boolean) enabled, sources.size(), unsupported, profiles);
    }

    /** The same revision issued again later passes; issued earlier, it is a replay. */
    static void requireNotOlder(long floorRevision, long floorIssuedAt, Verified verified)
            throws Refusal {
        if (verified.revision < floorRevision
                || (verified.revision == floorRevision && verified.issuedAt < floorIssuedAt)) {
            throw new Refusal("CATALOG_ROLLBACK");
        }
    }

    static Profile find(Verified catalog, String profileId, long nowMs) {
        for (Profile profile : usable(catalog, nowMs, Integer.MAX_VALUE)) {
            if (profile.profileId.equals(profileId)) return profile;
        }
        return null;
    }

    /** Up to max usable profiles outside excluded, picked at random so clients spread out. */
    static List<Profile> candidates(Verified catalog, long nowMs, Set<String> excluded, int max,
                                    Random random) {
        List<Profile> pool = new ArrayList<>();
        for (Profile profile : usable(catalog, nowMs, Integer.MAX_VALUE)) {
            if (!excluded.contains(profile.profileId)) pool.add(profile);
        }
        Collections.shuffle(pool, random);
        return pool.subList(0, Math.min(max, pool.size()));
    }

    /**
     * The catalog's profiles, in order, while it has not expired at nowMs. globalEnabled is not
     * checked: the callers list profiles anyway and report the flag beside them.
     */
    static List<Profile> usable(Verified catalog, long nowMs, int limit) {
        if (catalog == null || nowMs >= catalog.expiresAt) return Collections.emptyList();
        return catalog.profiles.subList(0, Math.min(limit, catalog.profiles.size()));
    }

    /**
     * Host and port from the URI's authority (mieru's from its port parameter). Only literal
     * addresses have a family without a lookup, so a host name gets UNAVAILABLE, as an endpoint
     * does until it is resolved.
     */
    static Entry entryOf(String configUri) {
        if (configUri == null) return null;
        String uri = configUri.trim();
        int start = uri.indexOf("://");
        if (start < 0) return null;
        start += 3;
        int end = start;
        while (end < uri.length() && "/?#".indexOf(uri.charAt(end)) < 0) end++;
        String authority = uri.substring(start, end);
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        String host;
        String port = "";
        String family;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 0) return null;
            host = authority.substring(1, close);
            family = "IPV6";
            if (authority.startsWith(":", close + 1)) port = authority.substring(close + 2);
        } else {
            int colon = authority.indexOf(':');
            host = colon < 0 ? authority : authority.substring(0, colon);
            if (colon >= 0) port = authority.substring(colon + 1);
            family = host.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? "IPV4" : "UNAVAILABLE";
        }
        if (port.isEmpty() && end < uri.length() && uri.charAt(end) == '?') {
            int hash = uri.indexOf('#', end);
            String query = uri.substring(end + 1, hash < 0 ? uri.length() : hash);
            String named = TransportCore.Uris.parseQuery(query).get("port");
            if (named != null) port = named;
        }
        // Hysteria2 may name several ports ("443,5000-6000"); those give no single entry.
        if (host.isEmpty() || !port.matches("\\d{1,5}")) return null;
        int number = Integer.parseInt(port);
        if (number < 1 || number > 65535) return null;
        return new Entry(host, number, family);
    }

    private static Object parse(String json) throws Refusal {
        try {
            return StrictJson.parse(json);
        } catch (StrictJson.ParseException e) {
            throw new Refusal("CATALOG_MALFORMED");
        }
    }

    private static Map<?, ?> object(Object value) throws Refusal {
        if (!(value instanceof Map)) throw new Refusal("CATALOG_MALFORMED");
        return (Map<?, ?>) value;
    }

    private static List<?> array(Map<?, ?> json, String name) throws Refusal {
        Object value = json.get(name);
        if (!(value instanceof List)) throw new Refusal("CATALOG_MALFORMED");
        return (List<?>) value;
    }

    /** A missing text field reads as ""; any other type is malformed. */
    private static String text(Map<?, ?> json, String name) throws Refusal {
        Object value = json.get(name);
        if (value == null) return "";
        if (!(value instanceof String)) throw new Refusal("CATALOG_MALFORMED");
        return (String) value;
    }

    /**
     * StrictJson gives integers of up to 18 characters as Long, which covers epoch milliseconds;
     * anything else, or a negative value, is malformed.
     */
    private static long number(Map<?, ?> json, String name) throws Refusal {
        Object value = json.get(name);
        if (!(value instanceof Long) || (Long) value < 0L) throw new Refusal("CATALOG_MALFORMED");
        return (Long) value;
    }

    /** android.util.Base64, because java.util.Base64 needs API 26 and the app runs from 24. */
    private static byte[] base64(String text) throws Refusal {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Refusal("CATALOG_MALFORMED");
        }
    }

    /** The first row with this key id; a row whose key does not decode counts as unknown. */
    private static PublicKey keyFor(String keyId, String[][] trustedKeys) {
        if (trustedKeys == null) return null;
        for (String[] row : trustedKeys) {
            if (row == null || row.length < 2 || !keyId.equals(row[0])) continue;
            try {
                return KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(row[1], Base64.DEFAULT)));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
