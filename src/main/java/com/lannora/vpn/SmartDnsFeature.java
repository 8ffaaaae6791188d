package com.lannora.vpn;

import android.content.SharedPreferences;

public final class SmartDnsFeature {
    /**
     * SmartDnsCaptureEnv strips these names from child-process environments unless capture
     * settings are applied.
     */
    public static final String[] CAPTURE_ENV_KEYS = new String[] {
            "BRAMETEC_DNS_TARGET",
            "BRAMETEC_DNS_TCP",
            "BRAMETEC_DNS_UDP",
            "BRAMETEC_DNS_TOKEN"
    };

    /** Default used when the preference is unset. */
    public static final boolean USER_RELEASE_ALLOWED = true;

    static final String PREF_ENABLED = "smartDnsEnabled";

    /**
     * Reads the Smart DNS preference; enabled by default, also when no
     * preferences are given.
     */
    public static boolean isEnabled(SharedPreferences prefs) {
        if (prefs == null) return USER_RELEASE_ALLOWED;
        // A stored value wins; an absent key yields the default true.
        return prefs.getBoolean(PREF_ENABLED, USER_RELEASE_ALLOWED);
    }

    private SmartDnsFeature() {
    }
}
