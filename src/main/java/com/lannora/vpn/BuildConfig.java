package com.lannora.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lannora.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "advanced";
    public static final int VERSION_CODE = 1237;
    public static final String VERSION_NAME = "2.0.190";

    public static final boolean SMART_DNS_KIT = true;
    public static final boolean ALLOW_APP_PICKER_SPLIT_TUNNEL = true;
    public static final String NEXUS_DISTRIBUTION_FLAVOR = "advanced";
}
