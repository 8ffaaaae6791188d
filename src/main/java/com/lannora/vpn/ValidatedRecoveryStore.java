/*
 * Persists one ValidatedRecoveryRecord in SharedPreferences, together with the VPN URI, IP family
 * policy, MTU and MTU policy version it was validated with, and the active user and capability
 * hashes it is checked against. store writes all of these in one synchronous commit. loadEligible
 * and eligibilityCode read them back and ask the record whether resuming is allowed, and
 * invalidate removes the stored config. updateActiveContext records the current account and
 * capability and clears the recovery data when either one changes.
 */
package com.lannora.vpn;

import android.content.SharedPreferences;

final class ValidatedRecoveryStore {
    /**
     * Read as the current config generation when checking eligibility; this class never writes it.
     */
    private static final String KEY_ROUTING_REVISION = "routingRevision";

    private ValidatedRecoveryStore() {}

    /**
     * The shorter overloads fill in the SYSTEM policy, DEFAULT_MTU and the fixed-observe-v1 MTU
     * policy.
     */
    static boolean store(SharedPreferences preferences, ValidatedRecoveryRecord record, String uri) {
        return store(preferences, record, uri, "SYSTEM", NexusVpnService.DEFAULT_MTU, "fixed-observe-v1");
    }

    static boolean store(SharedPreferences preferences, ValidatedRecoveryRecord record, String uri,
                         String ipFamilyPolicy) {
        return store(preferences, record, uri, ipFamilyPolicy, NexusVpnService.DEFAULT_MTU, "fixed-observe-v1");
    }

    static boolean store(SharedPreferences preferences, ValidatedRecoveryRecord record, String uri,
                         String ipFamilyPolicy, int recommendedMtu, String mtuPolicyVersion) {
        String normalizedPolicy = NexusVpnService.normalizeIpFamilyPolicy(ipFamilyPolicy);
        // Returns false without writing when the record is null, the URI is blank, the policy
        // normalizes to empty, or the record cannot be serialized.
        if (record == null || clean(uri).isEmpty() || normalizedPolicy.isEmpty()) return false;
        String recordJson = record.toJson();
        if (recordJson.isEmpty()) return false;
        // Also sets the active user and capability hashes from the record, so a check right after
        // storing compares those two fields against the record's own values. commit writes
        // synchronously and returns whether it succeeded.
        return preferences.edit()
                .putString(ValidatedRecoveryRecord.KEY_RECORD, recordJson)
                .putString(ValidatedRecoveryRecord.KEY_SECURE_CONFIG, uri.trim())
                .putString(ValidatedRecoveryRecord.KEY_SECURE_IP_FAMILY_POLICY,
                        normalizedPolicy)
                .putInt(ValidatedRecoveryRecord.KEY_SECURE_RECOMMENDED_MTU,
                        NexusVpnService.normalizeRecommendedMtu(recommendedMtu))
                .putString(ValidatedRecoveryRecord.KEY_SECURE_MTU_POLICY_VERSION,
                        mtuPolicyVersion == null || mtuPolicyVersion.trim().isEmpty()
                                ? "fixed-observe-v1"
                                : mtuPolicyVersion.trim())
                .putString(ValidatedRecoveryRecord.KEY_ACTIVE_USER_HASH, record.userIdHash)
                .putString(ValidatedRecoveryRecord.KEY_ACTIVE_CAPABILITY_HASH,
                        record.capabilityManifestHash)
                .commit();
    }

    static ValidatedRecoveryRecord load(SharedPreferences preferences) {
        return ValidatedRecoveryRecord.parse(preferences.getString(
                ValidatedRecoveryRecord.KEY_RECORD, ""));
    }

    static String loadIpFamilyPolicy(SharedPreferences preferences) {
        String policy = NexusVpnService.normalizeIpFamilyPolicy(preferences.getString(
                ValidatedRecoveryRecord.KEY_SECURE_IP_FAMILY_POLICY,
                "SYSTEM"));
        // A stored value that normalizes to empty falls back to SYSTEM.
        return policy.isEmpty() ? "SYSTEM" : policy;
    }

    static int loadRecommendedMtu(SharedPreferences preferences) {
        return NexusVpnService.normalizeRecommendedMtu(preferences.getInt(
                ValidatedRecoveryRecord.KEY_SECURE_RECOMMENDED_MTU,
                NexusVpnService.DEFAULT_MTU));
    }

    static String loadMtuPolicyVersion(SharedPreferences preferences) {
        String version = preferences.getString(
                ValidatedRecoveryRecord.KEY_SECURE_MTU_POLICY_VERSION, "fixed-observe-v1");
        // A blank or missing version reads as fixed-observe-v1, the same default that store
        // writes.
        return version == null || version.trim().isEmpty() ? "fixed-observe-v1" : version.trim();
    }

    /**
     * Returns the record only when it is eligible now. Other failures clear the stored data, but a
     * missing record (RECOVERY_NOT_ELIGIBLE) and an explicitly disconnected one are left in place,
     * so the disconnect marker survives.
     */
    static ValidatedRecoveryRecord loadEligible(SharedPreferences preferences, long now,
                                                int currentAppBuild) {
        String code = eligibilityCode(preferences, now, currentAppBuild);
        if (!code.isEmpty()) {
            if (!"RECOVERY_NOT_ELIGIBLE".equals(code)
                    && !"RECOVERY_EXPLICITLY_DISCONNECTED".equals(code)) {
                invalidate(preferences, false);
            }
            return null;
        }
        // Parses the stored JSON a second time rather than reusing the record that was just
        // checked.
        return load(preferences);
    }

    /**
     * Gives RECOVERY_NOT_ELIGIBLE when no record parses. Otherwise it passes the stored active
     * hashes, routing revision and URI to the record's own check.
     */
    static String eligibilityCode(SharedPreferences preferences, long now, int currentAppBuild) {
        ValidatedRecoveryRecord record = load(preferences);
        if (record == null) return "RECOVERY_NOT_ELIGIBLE";
        return record.eligibilityCode(now, currentAppBuild,
                preferences.getString(ValidatedRecoveryRecord.KEY_ACTIVE_USER_HASH, ""),
                preferences.getString(ValidatedRecoveryRecord.KEY_ACTIVE_CAPABILITY_HASH, ""),
                Math.max(0L, preferences.getLong(KEY_ROUTING_REVISION, 0L)),
                preferences.getString(ValidatedRecoveryRecord.KEY_SECURE_CONFIG, ""));
    }

    /**
     * Hashes the raw user id first, so the stored active value is a hash, as the record's
     * eligibility check expects.
     */
    static boolean updateActiveContext(SharedPreferences preferences, String userId,
                                       String capabilityManifestHash) {
        String userHash = ValidatedRecoveryRecord.hashUserId(userId);
        String capability = clean(capabilityManifestHash);
        String previousUser = preferences.getString(ValidatedRecoveryRecord.KEY_ACTIVE_USER_HASH, "");
        String previousCapability = preferences.getString(
                ValidatedRecoveryRecord.KEY_ACTIVE_CAPABILITY_HASH, "");
        // Invalidates when a previously stored user or capability differs from the new one, or
        // when either new value is empty. A first call with nothing stored and both values present
        // keeps the record. The new values are written either way.
        if ((!previousUser.isEmpty() && !previousUser.equals(userHash))
                || (!previousCapability.isEmpty() && !previousCapability.equals(capability))
                || userHash.isEmpty() || capability.isEmpty()) {
            invalidate(preferences, false);
        }
        return preferences.edit()
                .putString(ValidatedRecoveryRecord.KEY_ACTIVE_USER_HASH, userHash)
                .putString(ValidatedRecoveryRecord.KEY_ACTIVE_CAPABILITY_HASH, capability)
                .commit();
    }

    /**
     * Always removes the URI, IP family policy, MTU and MTU policy keys, so afterwards the record
     * can no longer pass the eligibility check. With preserveEligibilityContext set and a loadable
     * record, the record is kept but marked explicitly disconnected; otherwise it is removed. The
     * active user and capability hashes are left as they are.
     */
    static boolean invalidate(SharedPreferences preferences, boolean preserveEligibilityContext) {
        ValidatedRecoveryRecord record = load(preferences);
        SharedPreferences.Editor editor = preferences.edit()
                .remove(ValidatedRecoveryRecord.KEY_SECURE_CONFIG)
                .remove(ValidatedRecoveryRecord.KEY_SECURE_IP_FAMILY_POLICY)
                .remove(ValidatedRecoveryRecord.KEY_SECURE_RECOMMENDED_MTU)
                .remove(ValidatedRecoveryRecord.KEY_SECURE_MTU_POLICY_VERSION);
        if (preserveEligibilityContext && record != null) {
            String recordJson = record.markExplicitDisconnect().toJson();
            // If the marked copy cannot be serialized, the record is dropped instead.
            if (recordJson.isEmpty()) editor.remove(ValidatedRecoveryRecord.KEY_RECORD);
            else editor.putString(ValidatedRecoveryRecord.KEY_RECORD, recordJson);
        } else {
            editor.remove(ValidatedRecoveryRecord.KEY_RECORD);
        }
        return editor.commit();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
