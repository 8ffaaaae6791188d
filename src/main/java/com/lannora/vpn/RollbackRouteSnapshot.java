/*
 * Holds one captured route as an immutable record. create stamps the current schema and
 * secure-config reference, while toJson and parse move the record through NativeJson. The private
 * constructor normalizes every input, so both paths give the same shape. eligibilityCode compares
 * the record with the caller's account, capability, session, routing revision, app build, clock
 * and configured transport. It returns an empty string when all checks pass, otherwise the code of
 * the first check that fails.
 */
package com.lannora.vpn;

import java.util.Locale;

/**
 * Snapshot of the last normal VPN route, kept for rollback.
 * It is eligible only when every bound value matches and the route is still
 * inside its bounded validity window.
 */
final class RollbackRouteSnapshot {
    static final int SCHEMA_VERSION = 1;
    /**
     * KEY_RECORD and the KEY_SECURE_* names are the preference keys RollbackRouteStore writes
     * under.
     */
    static final String KEY_RECORD = "rollbackRouteSnapshotV1";
    static final String KEY_SECURE_CONFIG = "rollbackRouteSecureConfigV1";
    static final String KEY_SECURE_IP_FAMILY_POLICY = "rollbackRouteIpFamilyPolicyV1";
    static final String KEY_SECURE_RECOMMENDED_MTU = "rollbackRouteRecommendedMtuV1";
    static final String KEY_SECURE_MTU_POLICY_VERSION = "rollbackRouteMtuPolicyVersionV1";
    /**
     * Must equal the record's secureConfigRef for eligibility; create always sets it, while parse
     * takes whatever the JSON holds.
     */
    static final String SECURE_CONFIG_REF = "secure-prefs:rollback-route-config:v1";
    /**
     * Upper bound on validUntil minus capturedAt, 180,000 ms; a wider window makes the record
     * expired whatever nowMs is.
     */
    static final long MAX_VALIDITY_MS = 180_000L;

    final int schemaVersion;
    final String userIdHash;
    final String capabilityManifestHash;
    final String backendSessionId;
    final String routeId;
    final String serverId;
    final String serverName;
    final String serverCountry;
    final String serverCountryCode;
    final String protocol;
    final String coreId;
    final String secureConfigRef;
    /**
     * Must be positive for eligibility; the constructor turns negative values into 0, which then
     * fails.
     */
    final long sourceNativeGeneration;
    final long routingRevision;
    final long capturedAt;
    final long validUntil;
    final int appBuild;

    /**
     * Strings become trimmed and null-free, and coreId is upper-cased with Locale.ROOT so the
     * result does not depend on the device locale. Numbers are clamped at zero. schemaVersion is
     * stored as given, so any other version still fails the schema check.
     */
    private RollbackRouteSnapshot(int schemaVersion,
                                  String userIdHash,
                                  String capabilityManifestHash,
                                  String backendSessionId,
                                  String routeId,
                                  String serverId,
                                  String serverName,
                                  String serverCountry,
                                  String serverCountryCode,
                                  String protocol,
                                  String coreId,
                                  String secureConfigRef,
                                  long sourceNativeGeneration,
                                  long routingRevision,
                                  long capturedAt,
                                  long validUntil,
                                  int appBuild) {
        this.schemaVersion = schemaVersion;
        this.userIdHash = clean(userIdHash);
        this.capabilityManifestHash = clean(capabilityManifestHash);
        this.backendSessionId = clean(backendSessionId);
        this.routeId = clean(routeId);
        this.serverId = clean(serverId);
        this.serverName = clean(serverName);
        this.serverCountry = clean(serverCountry);
        this.serverCountryCode = clean(serverCountryCode);
        this.protocol = clean(protocol);
        this.coreId = clean(coreId).toUpperCase(Locale.ROOT);
        this.secureConfigRef = clean(secureConfigRef);
        this.sourceNativeGeneration = Math.max(0L, sourceNativeGeneration);
        this.routingRevision = Math.max(0L, routingRevision);
        this.capturedAt = Math.max(0L, capturedAt);
        this.validUntil = Math.max(0L, validUntil);
        this.appBuild = Math.max(0, appBuild);
    }

    /**
     * Callers cannot choose schemaVersion or secureConfigRef; both are fixed here.
     */
    static RollbackRouteSnapshot create(String userIdHash,
                                        String capabilityManifestHash,
                                        String backendSessionId,
                                        String routeId,
                                        String serverId,
                                        String serverName,
                                        String serverCountry,
                                        String serverCountryCode,
                                        String protocol,
                                        String coreId,
                                        long sourceNativeGeneration,
                                        long routingRevision,
                                        long capturedAt,
                                        long validUntil,
                                        int appBuild) {
        return new RollbackRouteSnapshot(SCHEMA_VERSION, userIdHash, capabilityManifestHash,
                backendSessionId, routeId, serverId, serverName, serverCountry, serverCountryCode,
                protocol, coreId, SECURE_CONFIG_REF, sourceNativeGeneration, routingRevision,
                capturedAt, validUntil, appBuild);
    }

    /**
     * Blank or unparseable input yields null. Missing fields default to empty or zero, so a
     * partial record parses but then fails eligibilityCode, typically with
     * ROLLBACK_RECORD_INCOMPLETE.
     */
    static RollbackRouteSnapshot parse(String json) {
        if (clean(json).isEmpty()) return null;
        try {
            NativeJson root = NativeJson.parse(json);
            return new RollbackRouteSnapshot(root.optInt("schemaVersion", 0),
                    root.optString("userIdHash", ""),
                    root.optString("capabilityManifestHash", ""),
                    root.optString("backendSessionId", ""),
                    root.optString("routeId", ""),
                    root.optString("serverId", ""),
                    root.optString("serverName", ""),
                    root.optString("serverCountry", ""),
                    root.optString("serverCountryCode", ""),
                    root.optString("protocol", ""),
                    root.optString("coreId", ""),
                    root.optString("secureConfigRef", ""),
                    root.optLong("sourceNativeGeneration", 0L),
                    root.optLong("routingRevision", 0L),
                    root.optLong("capturedAt", 0L),
                    root.optLong("validUntil", 0L),
                    root.optInt("appBuild", 0));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns an empty string if serialization throws; RollbackRouteStore.store treats that as a
     * failed store.
     */
    String toJson() {
        try {
            return new NativeJson()
                    .put("schemaVersion", schemaVersion)
                    .put("userIdHash", userIdHash)
                    .put("capabilityManifestHash", capabilityManifestHash)
                    .put("backendSessionId", backendSessionId)
                    .put("routeId", routeId)
                    .put("serverId", serverId)
                    .put("serverName", serverName)
                    .put("serverCountry", serverCountry)
                    .put("serverCountryCode", serverCountryCode)
                    .put("protocol", protocol)
                    .put("coreId", coreId)
                    .put("secureConfigRef", secureConfigRef)
                    .put("sourceNativeGeneration", sourceNativeGeneration)
                    .put("routingRevision", routingRevision)
                    .put("capturedAt", capturedAt)
                    .put("validUntil", validUntil)
                    .put("appBuild", appBuild)
                    .toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, so a record that is both
     * incomplete and expired reports ROLLBACK_RECORD_INCOMPLETE.
     */
    String eligibilityCode(long nowMs, int currentAppBuild,
                           String expectedUserIdHash,
                           String expectedCapabilityManifestHash,
                           String expectedBackendSessionId,
                           long currentRoutingRevision,
                           String configuredUri) {
        if (schemaVersion != SCHEMA_VERSION) return "ROLLBACK_SCHEMA_MISMATCH";
        if (userIdHash.isEmpty() || capabilityManifestHash.isEmpty() || backendSessionId.isEmpty()
                || routeId.isEmpty() || serverId.isEmpty() || protocol.isEmpty()
                || coreId.isEmpty() || !SECURE_CONFIG_REF.equals(secureConfigRef)
                || sourceNativeGeneration <= 0L) {
            return "ROLLBACK_RECORD_INCOMPLETE";
        }
        // With capturedAt 1,000,000 and validUntil 1,180,000, nowMs 1,179,999 passes but 1,180,000
        // fails because the end is exclusive. A validUntil of 1,180,001 fails for exceeding
        // MAX_VALIDITY_MS.
        if (capturedAt <= 0L || validUntil <= capturedAt
                || validUntil - capturedAt > MAX_VALIDITY_MS
                || nowMs < capturedAt || nowMs >= validUntil) {
            return "ROLLBACK_EXPIRED";
        }
        // A stored build of 0 never matches, even when currentAppBuild is also 0.
        if (appBuild <= 0 || appBuild != currentAppBuild) return "ROLLBACK_APP_BUILD_MISMATCH";
        // Expected values are trimmed the same way as stored ones, so whitespace around them does
        // not by itself cause a mismatch.
        if (!userIdHash.equals(clean(expectedUserIdHash))) return "ROLLBACK_ACCOUNT_MISMATCH";
        if (!capabilityManifestHash.equals(clean(expectedCapabilityManifestHash))) {
            return "ROLLBACK_CAPABILITY_MISMATCH";
        }
        if (!backendSessionId.equals(clean(expectedBackendSessionId))) {
            return "ROLLBACK_SESSION_MISMATCH";
        }
        // The current revision is clamped like the stored one, so a negative current value
        // compares as 0.
        if (routingRevision != Math.max(0L, currentRoutingRevision)) {
            return "ROLLBACK_ROUTING_REVISION_MISMATCH";
        }
        String configured = clean(configuredUri);
        if (configured.isEmpty()) return "ROLLBACK_CONFIG_UNAVAILABLE";
        // The core resolved from the configured URI must have the recorded id, compared
        // upper-cased; an unresolvable URI counts as a core mismatch.
        TransportCore core = TransportCoreRegistry.resolve(configured);
        if (core == null || !coreId.equals(core.id().toUpperCase(Locale.ROOT))) {
            return "ROLLBACK_CORE_MISMATCH";
        }
        // An empty string means every check passed.
        return "";
    }

    /**
     * Null becomes empty, so every comparison in this class works on non-null trimmed strings.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
