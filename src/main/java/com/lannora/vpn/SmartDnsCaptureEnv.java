/*
 * Strips the variables named in SmartDnsFeature.CAPTURE_ENV_KEYS from a process environment map
 * and can replace them with a given set. Null maps and builders are ignored. Because
 * applyCaptureEnvironment removes first, listed keys missing from the new map do not survive.
 */
package com.lannora.vpn;

import java.util.Map;

public final class SmartDnsCaptureEnv {
    private SmartDnsCaptureEnv() {
    }

    public static void removeCaptureKeys(Map<String, String> environment) {
        if (environment == null) return;
        for (String key : SmartDnsFeature.CAPTURE_ENV_KEYS) environment.remove(key);
    }

    public static void prepareEngineChild(ProcessBuilder builder) {
        if (builder == null) return;
        removeCaptureKeys(builder.environment());
    }

    public static void applyCaptureEnvironment(
            Map<String, String> environment,
            Map<String, String> captureEnvironment) {
        removeCaptureKeys(environment);
        if (environment != null && captureEnvironment != null && !captureEnvironment.isEmpty()) {
            environment.putAll(captureEnvironment);
        }
    }
}
