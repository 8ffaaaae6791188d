/*
 * Tracks Smart DNS capture for one tunnel session and forwards the work to a bridge found by
 * reflection, or to an unavailable bridge when none is found. The expected order is
 * prepareBeforeTun off the main thread, which moves state to WAITING_FOR_CORE when the bridge
 * accepts the request. coreReady then moves it to READY, and stop resets everything. captureActive
 * gates the engine hooks: config and process setup touch the bridge only while it is true and the
 * xrayEngine flag is set, and otherwise capture keys are removed. snapshot reads counters and may
 * mark capture verified.
 */
package com.lannora.vpn;

import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The boundary the rest of the app uses for Smart DNS.  The engine itself
 * lives behind {@link SmartDnsKitBridge}.
 */
public final class SmartDnsHost {
    public static final String STATE_DISABLED = "DISABLED";
    public static final String STATE_WAITING = "WAITING_FOR_CORE";
    public static final String STATE_READY = "READY";

    private static final String TAG = "BrametecSmartDns";
    private static final long STOP_TIMEOUT_MS = 2_000L;

    private volatile String state = STATE_DISABLED;
    /**
     * Set only by prepareBeforeTun and cleared by stop; volatile so reads on other threads see the
     * latest value.
     */
    private volatile boolean captureActive;
    private volatile boolean captureVerified;
    private final SmartDnsKitBridge kit = loadKit();
    /**
     * Used only by logCountersIfChanged for throttling and change detection.
     */
    private String lastLoggedCounters = "";
    private long lastCountersLogAt = 0L;

    /**
     * Calls a static create() on SmartDnsKitAdvanced by reflection; any reflective failure,
     * including an exception thrown inside create, gives the Unavailable bridge.
     */
    private static SmartDnsKitBridge loadKit() {
        try {
            SmartDnsKitBridge kit =
                    (SmartDnsKitBridge) SmartDnsKitAdvanced.class.getMethod("create").invoke(null);

            Log.i(TAG, "kit loaded");
            return kit;
        } catch (ReflectiveOperationException error) {
            Log.i(TAG,
                  "kit not present in this build, public DNS stays in use");
            return new SmartDnsKitBridge.Unavailable();
        }
    }

    /**
     * Logs the counters only while capture is active, only when they change,
     * and at most once every ten seconds.
     */
    private void logCountersIfChanged(Map<String, Long> counters) {
        if (!captureActive || counters.isEmpty()) return;

        long now = SystemClock.elapsedRealtime();
        // The throttle is checked first, so a change 4 s after the last log is skipped and logged
        // only if it still differs at a snapshot after 10 s.
        if (now - lastCountersLogAt < 10_000L) return;

        // TreeMap sorts the keys, so equal counters produce equal strings whatever the source
        // map's order.
        String snapshot = new TreeMap<>(counters).toString();
        if (snapshot.equals(lastLoggedCounters)) return;

        lastLoggedCounters = snapshot;
        lastCountersLogAt = now;
        Log.i(TAG, "counters " + snapshot
              + " pending=" + kit.pendingRequests());
    }

    /** Lifecycle calls must not run on the main thread. */
    private static void offMain() {
        if (onMain()) throw new IllegalStateException(
                "DNS lifecycle belongs to the native worker");
    }

    /**
     * If Looper throws a RuntimeException, the thread is treated as off the main thread, so
     * lifecycle calls are allowed.
     */
    private static boolean onMain() {
        try {
            Looper main = Looper.getMainLooper();
            return main != null && Looper.myLooper() == main;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    private void stopKit() {
        // Swallowed so a failing bridge stop never reaches stop's caller or ends the helper thread
        // with an exception.
        try { kit.stop(); } catch (RuntimeException ignored) { }
    }

    /**
     * Capture counts as verified the moment any query is answered while in
     * READY.
     */
    private void verifyFromCounters(Map<String, Long> counters) {
        if (captureVerified || !captureActive || !STATE_READY.equals(state)) {
            return;
        }
        // Example: counters {ANSWERED=3} in READY with capture active set the flag, which stays
        // set until stop or the next prepare.
        Long answered = counters.get("ANSWERED");
        if (answered != null && answered > 0L) {
            captureVerified = true;
            Log.i(TAG, "capture verified on answered queries: " + answered);
        }
    }

    public Map<String, Long> aggregateCounters() {
        return kit.counters();
    }

    public JSONObject applyXrayControlInbound(
            JSONObject configuration,
            int dnsControlPort,
            String proxyOutboundTag,
            boolean xrayEngine) throws JSONException {
        // Returns the given object unchanged when capture does not apply, so callers can always
        // use the return value.
        if (!xrayEngine || !captureActive) return configuration;
        return kit.applyXrayInbound(configuration, dnsControlPort, proxyOutboundTag);
    }

    public void configureCaptureProcess(
            ProcessBuilder builder,
            boolean xrayEngine) {
        if (builder == null) return;
        // Without active capture the listed variables are removed, so the child does not inherit
        // them from this process's environment.
        if (xrayEngine && captureActive) {
            kit.configureCaptureProcess(builder);
        } else {
            SmartDnsCaptureEnv.removeCaptureKeys(
                    builder.environment());
        }
    }

    public void coreReady(boolean xrayEngine) {
        offMain();
        // Ignored unless a prepare succeeded, so READY is only reached after WAITING_FOR_CORE.
        if (!xrayEngine || !captureActive) return;
        kit.coreReady();
        state = STATE_READY;
        Log.i(TAG, "core ready, state=" + state);
    }

    /**
     * Does nothing with either argument.
     */
    public void configureBuilder(VpnService.Builder builder, boolean enabled) {
    }

    /** Prepares without a request, which leaves capture disabled. */
    public void prepareBeforeTun(boolean enabled) {
        prepareBeforeTun(enabled, null);
    }

    public JSONObject snapshot() {
        JSONObject capture = new JSONObject();
        try {
            Map<String, Long> counters = aggregateCounters();
            verifyFromCounters(counters);
            logCountersIfChanged(counters);
            for (Map.Entry<String, Long> entry : counters.entrySet()) {
                capture.put(entry.getKey(), entry.getValue());
            }
            // generation, networkEpoch and policyRevision are always 0 here; the counters are
            // copied into a nested object.
            return new JSONObject()
                    .put("schemaVersion", 1)
                    .put("state", state)
                    .put("generation", 0)
                    .put("networkEpoch", 0)
                    .put("policyRevision", 0)
                    .put("pendingRequests", kit.pendingRequests())
                    .put("counters", capture)
                    .put("captureVerified", captureVerified);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    public void stop() {
        // State is reset before the bridge is stopped, so readers see DISABLED at once; a second
        // stop returns early.
        boolean wasActive = captureActive;
        captureActive = false;
        state = STATE_DISABLED;
        captureVerified = false;
        if (!wasActive) return;

        Log.i(TAG, "stopping, counters=" + aggregateCounters());

        // On the main thread, stop on a helper thread and wait at most
        // STOP_TIMEOUT_MS for it.
        if (!onMain()) {
            stopKit();
            return;
        }
        // If the wait times out, stop returns while the helper keeps running.
        Thread worker = new Thread(new Runnable() { public void run() {
            stopKit();
        } }, "smartdns-stop");
        worker.start();
        try { worker.join(STOP_TIMEOUT_MS); }
        catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller instead of discarding it.
            Thread.currentThread().interrupt();
        }
    }

    public boolean prepareBeforeTun(boolean enabled,
                                    SmartDnsPrepareRequest request) {
        offMain();
        // Every prepare clears verification. Capture becomes active only if it is enabled, a
        // request is given, the bridge is available and its prepare returns true.
        captureVerified = false;
        if (!enabled || request == null || !kit.isAvailable()) {
            captureActive = false;
            state = STATE_DISABLED;
            Log.i(TAG, "prepare skipped: enabled=" + enabled
                  + " kit=" + kit.isAvailable());
            return false;
        }
        captureActive = kit.prepare(request);
        state = captureActive ? STATE_WAITING : STATE_DISABLED;
        Log.i(TAG, "prepare capture=" + captureActive + " state=" + state);
        return captureActive;
    }

    public boolean isCaptureActive() { return captureActive; }
    public String state() { return state; }
}
