/*
 * Holds one immutable snapshot of a validated VPN session that a later launch may resume, and
 * decides whether that snapshot still applies. Values enter through create for a fresh validation
 * or through parse for the stored JSON form. Both pass through the constructor, which trims
 * strings, uppercases the core id and clamps negative numbers to zero. eligibilityCode returns an
 * empty string when resuming is allowed, and otherwise the first failing reason code, checked in a
 * fixed order. markExplicitDisconnect returns a flagged copy, and toJson writes the form that
 * parse reads back.
 */
package com.lannora.vpn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ValidatedRecoveryRecord {
    static final int SCHEMA_VERSION = 1;
    /**
     * Preference keys under which the store keeps the record JSON and the values saved alongside
     * it.
     */
    static final String KEY_RECORD = "validatedRecoveryRecordV1";
    static final String KEY_SECURE_CONFIG = "validatedRecoveryUriV1";
    static final String KEY_SECURE_IP_FAMILY_POLICY = "validatedRecoveryIpFamilyPolicyV1";
    static final String KEY_SECURE_RECOMMENDED_MTU = "validatedRecoveryRecommendedMtuV1";
    static final String KEY_SECURE_MTU_POLICY_VERSION = "validatedRecoveryMtuPolicyVersionV1";
    static final String KEY_ACTIVE_USER_HASH = "recoveryActiveUserHashV1";
    static final String KEY_ACTIVE_CAPABILITY_HASH = "recoveryActiveCapabilityHashV1";
    /**
     * Longest allowed span from validatedAt to recoveryValidUntil: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day.
     */
    static final long MAX_VALIDITY_MS = 24L * 60L * 60L * 1000L;

    final int schemaVersion;
    final String userIdHash;
    final String backendSessionId;
    final String serverId;
    final String routeId;
    final String protocol;
    final String coreId;
    final String validationLevel;
    final long validatedAt;
    final long recoveryValidUntil;
    final int appBuild;
    final String capabilityManifestHash;
    final long configGeneration;
    final String probePolicyVersion;
    final boolean explicitDisconnect;

    /**
     * Every path builds through here, so null strings become empty and surrounding whitespace is
     * trimmed; the emptiness checks in eligibilityCode rely on this.
     */
    ValidatedRecoveryRecord(int schemaVersion, String userIdHash, String backendSessionId,
                            String serverId, String routeId, String protocol, String coreId,
                            String validationLevel, long validatedAt, long recoveryValidUntil,
                            int appBuild, String capabilityManifestHash, long configGeneration,
                            String probePolicyVersion, boolean explicitDisconnect) {
        this.schemaVersion = schemaVersion;
        this.userIdHash = clean(userIdHash);
        this.backendSessionId = clean(backendSessionId);
        this.serverId = clean(serverId);
        this.routeId = clean(routeId);
        this.protocol = clean(protocol);
        // Uppercased with Locale.ROOT so that the comparison in eligibilityCode, which uppercases
        // the resolved core id the same way, ignores case.
        this.coreId = clean(coreId).toUpperCase(Locale.ROOT);
        this.validationLevel = clean(validationLevel);
        // Negative times, builds and generations clamp to 0. eligibilityCode treats 0 as invalid
        // for the times and the build, and for configGeneration as no generation check.
        this.validatedAt = Math.max(0L, validatedAt);
        this.recoveryValidUntil = Math.max(0L, recoveryValidUntil);
        this.appBuild = Math.max(0, appBuild);
        this.capabilityManifestHash = clean(capabilityManifestHash);
        this.configGeneration = Math.max(0L, configGeneration);
        this.probePolicyVersion = clean(probePolicyVersion);
        this.explicitDisconnect = explicitDisconnect;
    }

    static ValidatedRecoveryRecord create(String userIdHash, String backendSessionId, String serverId,
                                          String routeId, String protocol, String coreId,
                                          long validatedAt, long recoveryValidUntil, int appBuild,
                                          String capabilityManifestHash, long configGeneration,
                                          String probePolicyVersion) {
        // Records built here always start as "full" and not disconnected. The userIdHash argument is
        // stored in the userIdHash field exactly as given.
        return new ValidatedRecoveryRecord(SCHEMA_VERSION, userIdHash, backendSessionId, serverId,
                routeId, protocol, coreId, "full", validatedAt, recoveryValidUntil, appBuild,
                capabilityManifestHash, configGeneration, probePolicyVersion, false);
    }

    /**
     * Returns the lowercase hex SHA-256 of the trimmed id, which is 64 characters for the 32-byte
     * digest. It returns an empty string for null or blank input, or if hashing throws.
     */
    static String hashUserId(String userId) {
        String clean = clean(userId);
        if (clean.isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(clean.getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder(bytes.length * 2);
            // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as ff rather
            // than as a negative value.
            for (byte value : bytes) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hash.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for null or blank text and for any exception while reading the JSON; the
     * constructor then normalizes whatever fields come back.
     */
    static ValidatedRecoveryRecord parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            NativeJson value = NativeJson.parse(json);
            // configGeneration and probePolicyVersion are read with 0L and "" as fallbacks, the
            // same values for which toJson leaves those keys out.
            return new ValidatedRecoveryRecord(
                    value.optInt("schemaVersion", 0), value.optString("userIdHash", ""),
                    value.optString("backendSessionId", ""), value.optString("serverId", ""),
                    value.optString("routeId", ""), value.optString("protocol", ""),
                    value.optString("coreId", ""), value.optString("validationLevel", ""),
                    value.optLong("validatedAt", 0L), value.optLong("recoveryValidUntil", 0L),
                    value.optInt("appBuild", 0), value.optString("capabilityManifestHash", ""),
                    value.optLong("configGeneration", 0L), value.optString("probePolicyVersion", ""),
                    value.optBoolean("explicitDisconnect", false));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks run in this order and the first failure wins, so a record that is both expired and
     * from another build reports RECOVERY_EXPIRED; an empty result means eligible.
     */
    String eligibilityCode(long now, int currentAppBuild, String activeUserIdHash,
                           String activeCapabilityManifestHash, long currentConfigGeneration,
                           String activeUri) {
        if (schemaVersion != SCHEMA_VERSION) return "RECOVERY_SCHEMA_MISMATCH";
        if (userIdHash.isEmpty() || backendSessionId.isEmpty() || serverId.isEmpty()
                || routeId.isEmpty() || protocol.isEmpty() || coreId.isEmpty()
                || capabilityManifestHash.isEmpty()) return "RECOVERY_RECORD_INCOMPLETE";
        if (!"full".equals(validationLevel)) return "RECOVERY_NOT_FULLY_VALIDATED";
        if (explicitDisconnect) return "RECOVERY_EXPLICITLY_DISCONNECTED";
        // Requires 0 < validatedAt < recoveryValidUntil, a span of at most MAX_VALIDITY_MS, and
        // now inside [validatedAt, recoveryValidUntil). For example, validatedAt 1,000 with
        // recoveryValidUntil 86,401,000 passes at now 5,000, but recoveryValidUntil 86,401,001
        // fails because the span is one millisecond over a day.
        if (validatedAt <= 0L || recoveryValidUntil <= validatedAt
                || recoveryValidUntil - validatedAt > MAX_VALIDITY_MS
                || now < validatedAt || now >= recoveryValidUntil) return "RECOVERY_EXPIRED";
        if (appBuild <= 0 || appBuild != currentAppBuild) return "RECOVERY_APP_BUILD_MISMATCH";
        // activeUserIdHash is compared directly with the stored hash, so callers must pass the hash,
        // not the raw id.
        if (!userIdHash.equals(clean(activeUserIdHash))) return "RECOVERY_ACCOUNT_MISMATCH";
        if (!capabilityManifestHash.equals(clean(activeCapabilityManifestHash)))
            return "RECOVERY_CAPABILITY_MISMATCH";
        // A stored generation of 0 skips this check. Otherwise it must equal the current
        // generation, with a negative current value counted as 0.
        if (configGeneration > 0L
                && configGeneration != Math.max(0L, currentConfigGeneration)) {
            return "RECOVERY_CONFIG_GENERATION_MISMATCH";
        }
        String cleanUri = clean(activeUri);
        if (cleanUri.isEmpty()) return "RECOVERY_CONFIG_UNAVAILABLE";
        // The active URI must resolve to a transport core whose id, once uppercased, matches
        // coreId; a URI that resolves to no core counts as a mismatch.
        TransportCore core = TransportCoreRegistry.resolve(cleanUri);
        if (core == null || !coreId.equals(core.id().toUpperCase(Locale.ROOT))) {
            return "RECOVERY_CORE_MISMATCH";
        }
        return "";
    }

    /**
     * Returns a copy that differs only in having explicitDisconnect set to true; this instance is
     * unchanged.
     */
    ValidatedRecoveryRecord markExplicitDisconnect() {
        return new ValidatedRecoveryRecord(schemaVersion, userIdHash, backendSessionId, serverId,
                routeId, protocol, coreId, validationLevel, validatedAt, recoveryValidUntil,
                appBuild, capabilityManifestHash, configGeneration, probePolicyVersion, true);
    }

    String toJson() {
        try {
            NativeJson value = new NativeJson()
                    .put("schemaVersion", schemaVersion).put("userIdHash", userIdHash)
                    .put("backendSessionId", backendSessionId).put("serverId", serverId)
                    .put("routeId", routeId).put("protocol", protocol).put("coreId", coreId)
                    .put("validationLevel", validationLevel).put("validatedAt", validatedAt)
                    .put("recoveryValidUntil", recoveryValidUntil).put("appBuild", appBuild)
                    .put("capabilityManifestHash", capabilityManifestHash)
                    .put("explicitDisconnect", explicitDisconnect);
            // A zero generation and an empty probe policy are left out of the JSON.
            if (configGeneration > 0L) value.put("configGeneration", configGeneration);
            if (!probePolicyVersion.isEmpty()) value.put("probePolicyVersion", probePolicyVersion);
            return value.toString();
        } catch (Exception e) {
            // Any serialization exception yields an empty string, which the store treats as a
            // failed write.
            return "";
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
