package com.lannora.vpn;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capability gate between the service and the kit-backed capture lifecycle.
 * {@link Unavailable} is the inert implementation used when no concrete
 * bridge is present.
 */
public interface SmartDnsKitBridge {

    /** Advanced kit available? */
    boolean isAvailable();

    /**
     * Adds the DNS control inbound to the Xray configuration; the inert
     * implementation returns the configuration unchanged.
     */
    JSONObject applyXrayInbound(
        JSONObject root, int dnsControlPort, String proxyOutboundTag) throws JSONException;

    /**
     * Prepare and own lifecycle state only when capture can actually install.
     * Returns whether capture may proceed.
     */
    boolean prepare(SmartDnsPrepareRequest request);

    /** Prepares the engine child process before it is started. */
    void configureCaptureProcess(ProcessBuilder builder);

    /** Signals that the core has started. */
    void coreReady();

    /**
     * Synthetic resolver literal advertised from prepare(); ""
     * while unavailable or before prepare succeeds.
     */
    String advertisedDnsAddress();

    /**
     * Pending request count from the lifecycle; always 0 in Unavailable.
     */
    int pendingRequests();

    /**
     * Aggregated counters; an empty map in Unavailable.
     */
    Map<String, Long> counters();

    /**
     * Releases the prepared session; both implementations return quietly when none is held.
     */
    void stop();

    /** Nothing on this path: never prepared, never ready, no state. */
    final class Unavailable implements SmartDnsKitBridge {
        @Override public boolean isAvailable() { return false; }
        @Override public JSONObject applyXrayInbound(
            JSONObject root, int dnsControlPort, String proxyOutboundTag) { return root; }
        /**
         * Always false, so capture never proceeds on this path.
         */
        @Override public boolean prepare(SmartDnsPrepareRequest request) { return false; }
        @Override public void configureCaptureProcess(ProcessBuilder builder) {
            // Kept so the engine child gets the same preparation as it does with the advanced kit.
            SmartDnsCaptureEnv.prepareEngineChild(builder);
        }
        @Override public void coreReady() {}
        @Override public String advertisedDnsAddress() { return ""; }
        @Override public int pendingRequests() { return 0; }
        @Override public Map<String, Long> counters() { return Collections.emptyMap(); }
        @Override public void stop() {}
    }
}
