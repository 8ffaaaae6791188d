/*
 * Writes a snapshot's JSON with its secure config, IP family policy, recommended MTU and MTU
 * policy version in one synchronous commit. Each value is read back with normalization and
 * defaults, and invalidate removes all five together. eligibilityCode loads the snapshot and
 * passes it the account hash, capability hash, routing revision and secure config held in the same
 * preferences.
 */
package com.lannora.vpn;

import android.content.SharedPreferences;

/** Persists the rollback route snapshot together with its secure config. */
final class RollbackRouteStore {
    private static final String KEY_RECORD = RollbackRouteSnapshot.KEY_RECORD;
    private static final String KEY_SECURE_CONFIG = RollbackRouteSnapshot.KEY_SECURE_CONFIG;
    private static final String KEY_SECURE_IP_FAMILY_POLICY =
            RollbackRouteSnapshot.KEY_SECURE_IP_FAMILY_POLICY;
    private static final String KEY_SECURE_RECOMMENDED_MTU =
            RollbackRouteSnapshot.KEY_SECURE_RECOMMENDED_MTU;
    private static final String KEY_SECURE_MTU_POLICY_VERSION =
            RollbackRouteSnapshot.KEY_SECURE_MTU_POLICY_VERSION;
    /**
     * Only read here; holds the current routing revision that the snapshot must match.
     */
    private static final String KEY_ROUTING_REVISION = "routingRevision";

    /**
     * Defaults to the "SYSTEM" IP family policy, NexusVpnService.DEFAULT_MTU and the
     * "fixed-observe-v1" MTU policy version.
     */
    static boolean store(SharedPreferences secureStore, RollbackRouteSnapshot snapshot,
                         String secureConfig) {
        return store(secureStore, snapshot, secureConfig, "SYSTEM", NexusVpnService.DEFAULT_MTU, "fixed-observe-v1");
    }

    static boolean store(SharedPreferences secureStore, RollbackRouteSnapshot snapshot,
                         String secureConfig, String ipFamilyPolicy) {
        return store(secureStore, snapshot, secureConfig, ipFamilyPolicy,
                NexusVpnService.DEFAULT_MTU, "fixed-observe-v1");
    }

    static boolean store(SharedPreferences secureStore, RollbackRouteSnapshot snapshot,
                         String secureConfig, String ipFamilyPolicy,
                         int recommendedMtu, String mtuPolicyVersion) {
        // Returns false without writing when the snapshot or config is missing or blank, the
        // policy normalizes to empty, or the snapshot fails to serialize.
        String normalized = NexusVpnService.normalizeIpFamilyPolicy(ipFamilyPolicy);
        if (snapshot == null || secureConfig == null || secureConfig.trim().isEmpty()
                || normalized.isEmpty()) {
            return false;
        }
        String json = snapshot.toJson();
        if (json.isEmpty()) return false;
        // All five keys go in one edit. commit writes synchronously and its result is returned, so
        // false reports a failed write.
        return secureStore.edit()
                .putString(KEY_RECORD, json)
                .putString(KEY_SECURE_CONFIG, secureConfig.trim())
                .putString(KEY_SECURE_IP_FAMILY_POLICY, normalized)
                .putInt(KEY_SECURE_RECOMMENDED_MTU,
                        NexusVpnService.normalizeRecommendedMtu(recommendedMtu))
                .putString(KEY_SECURE_MTU_POLICY_VERSION,
                        mtuPolicyVersion == null || mtuPolicyVersion.trim().isEmpty()
                                ? "fixed-observe-v1" : mtuPolicyVersion.trim())
                .commit();
    }

    static RollbackRouteSnapshot load(SharedPreferences secureStore) {
        return RollbackRouteSnapshot.parse(secureStore.getString(KEY_RECORD, ""));
    }

    static String loadIpFamilyPolicy(SharedPreferences secureStore) {
        // A stored policy that normalizes to empty falls back to "SYSTEM", as does a missing one.
        String raw = secureStore.getString(KEY_SECURE_IP_FAMILY_POLICY, "SYSTEM");
        String normalized = NexusVpnService.normalizeIpFamilyPolicy(raw);
        return normalized.isEmpty() ? "SYSTEM" : normalized;
    }

    static int loadRecommendedMtu(SharedPreferences secureStore) {
        // The stored value, or DEFAULT_MTU when absent, is normalized again on read.
        return NexusVpnService.normalizeRecommendedMtu(
                secureStore.getInt(KEY_SECURE_RECOMMENDED_MTU, NexusVpnService.DEFAULT_MTU));
    }

    static String loadMtuPolicyVersion(SharedPreferences secureStore) {
        String version = secureStore.getString(KEY_SECURE_MTU_POLICY_VERSION, "fixed-observe-v1");
        return version == null || version.trim().isEmpty()
                ? "fixed-observe-v1" : version.trim();
    }

    /**
     * The routing revision and recovery hash keys are left in place.
     */
    static boolean invalidate(SharedPreferences secureStore) {
        return secureStore.edit().remove(KEY_RECORD)
                .remove(KEY_SECURE_CONFIG)
                .remove(KEY_SECURE_IP_FAMILY_POLICY)
                .remove(KEY_SECURE_RECOMMENDED_MTU)
                .remove(KEY_SECURE_MTU_POLICY_VERSION)
                .commit();
    }

    /**
     * No parsable snapshot gives ROLLBACK_NOT_ELIGIBLE. The stored secure config serves as the
     * configured URI, so a record whose config is missing yields ROLLBACK_CONFIG_UNAVAILABLE.
     */
    static String eligibilityCode(SharedPreferences secureStore, String backendSessionId,
                                  long nowMs, int currentAppBuild) {
        RollbackRouteSnapshot snapshot = load(secureStore);
        if (snapshot == null) return "ROLLBACK_NOT_ELIGIBLE";
        return snapshot.eligibilityCode(nowMs, currentAppBuild,
                secureStore.getString("recoveryActiveUserHashV1", ""),
                secureStore.getString("recoveryActiveCapabilityHashV1", ""),
                backendSessionId,
                Math.max(0L, secureStore.getLong(KEY_ROUTING_REVISION, 0L)),
                secureStore.getString(KEY_SECURE_CONFIG, ""));
    }

    private RollbackRouteStore() {}
}
