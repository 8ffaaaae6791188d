/*
 * Implements the kit bridge by preparing one resolver session in a shared lifecycle, then pointing
 * the VPN builder, the engine child process and the Xray config at it. prepare picks a network it
 * can capture and takes the first synthetic resolver address that the snapshot's link properties
 * accept. It then builds a session key and domain policy from the request, and only after the
 * lifecycle accepts them does it record the key in owner along with the advertised address.
 * applyXrayInbound, configureCaptureProcess, coreReady and stop act on the session only while
 * owner is set, and stop clears it. prepare and coreReady refuse to run on the main looper thread.
 */
package com.lannora.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import online.brametec.smartdns.android.ResolverSpec;
import online.brametec.smartdns.android.BrametecDnsLifecycle;
import online.brametec.smartdns.android.SmartDnsSession;
import online.brametec.smartdns.android.SyntheticAddressPlan;
import online.brametec.smartdns.android.UnderlaySnapshot;
import online.brametec.smartdns.core.DnsConfig;
import online.brametec.smartdns.core.DomainPolicy;
import online.brametec.smartdns.core.SessionKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advanced kit: feeds the shared domain-aware resolver lifecycle behind a
 * synthetic resolver address chosen against the underlying network.
 */
public final class SmartDnsKitAdvanced implements SmartDnsKitBridge {
    private static final String TAG = "BrametecSmartDns";
    public static final int RESERVED = 0;
    /**
     * Tried in this fixed order by chooseSyntheticAddress; the first one the address plan accepts
     * wins.
     */
    private static final String[] SYNTHETIC_CANDIDATES = new String[] {
        "198.18.0.53", "172.29.172.29", "203.0.113.53"
    };

    /**
     * One lifecycle per kit instance; the prepared key and every later session call go through it.
     */
    private final BrametecDnsLifecycle lifecycle = new BrametecDnsLifecycle();
    /**
     * Key of the session this kit prepared, or null when nothing is prepared or after stop; the
     * inbound, capture-process, coreReady and stop paths check it.
     */
    private SessionKey owner;
    /**
     * Set from the session only when prepare succeeds; reset to an empty string when prepare fails
     * and in stop.
     */
    private String advertised = "";

    public static SmartDnsKitBridge create() {
        return new SmartDnsKitAdvanced();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /** Adds the DNS control inbound once a session has been prepared. */
    @Override
    public JSONObject applyXrayInbound(JSONObject root, int dnsControlPort,
                                       String proxyOutboundTag) throws JSONException {
        // Leaves root untouched until prepare has set owner, so a declined or failed prepare adds
        // no DNS control inbound.
        return owner == null || root == null
                ? root
                : XrayDnsControlInbound.apply(root, dnsControlPort, proxyOutboundTag);
    }

    @Override public boolean prepare(SmartDnsPrepareRequest request) {
        assertOffMain();
        // A port of 0 or below is declined here; routingPlan needs no check because the request
        // constructor replaces null with the empty plan.
        if (request == null || request.app == null || request.builder == null ||
            !request.xrayCore || request.dnsControlPort < 1) {
            Log.i(TAG, "prepare declined: incomplete request");
            return false;
        }
        Network underlay = pickUnderlay(request.connectivity);
        if (underlay == null) {
            Log.i(TAG, "prepare declined: no non-VPN underlay network");
            return false;
        }
        // A negative epoch is clamped to 0, the same value the session key below receives.
        UnderlaySnapshot snapshot =
            UnderlaySnapshot.capture(request.connectivity, underlay,
                Math.max(0L, request.networkEpoch));
        String synthetic = chooseSyntheticAddress(snapshot);
        if (synthetic.isEmpty()) {
            Log.i(TAG, "prepare declined: no free synthetic address");
            return false;
        }
        try {
            // Null, blank or over-128-character ids fall back to fixed labels; generation and
            // resourceEpoch are clamped to at least 1 and the other two counters to at least 0, so
            // generation 0 with epoch -5 becomes 1 and 0.
            SessionKey key = new SessionKey(
                identity(request.sessionId, "session"),
                identity(request.candidateId, "candidate"),
                identity(request.coreId, "xray"),
                Math.max(1L, request.generation),
                Math.max(0L, request.networkEpoch),
                Math.max(0L, request.routingRevision),
                Math.max(1L, request.resourceEpoch));
            DomainPolicy policy = policyFor(request);
            DnsConfig config = new DnsConfig(4800L, 2400L, 1500L, true);
            SmartDnsSession session = lifecycle.prepare(
                request.app.getApplicationContext(), key, policy, config,
                snapshot, defaultResolvers(), request.dnsControlPort, synthetic);
            // owner and advertised are written only after both lifecycle calls return, so an
            // exception from either leaves this kit unprepared.
            lifecycle.configureBuilder(request.builder, key);
            owner = key;
            advertised = session.advertisedDnsAddress();
            Log.i(TAG, "capture prepared on " + advertised);
            return true;
        } catch (Exception e) {
            // Also drops a key left by an earlier successful prepare, so after a failed prepare
            // the other methods see no session.
            owner = null;
            advertised = "";
            Log.i(TAG, "prepare declined: " + e);
            return false;
        }
    }

    @Override public void configureCaptureProcess(ProcessBuilder builder) {
        // The engine child is prepared in both branches; only a prepared session also gets
        // lifecycle configuration for the child.
        if (builder == null || owner == null) {
            SmartDnsCaptureEnv.prepareEngineChild(builder);
            return;
        }
        SmartDnsCaptureEnv.prepareEngineChild(builder);
        lifecycle.configureCaptureProcess(builder, owner);
    }

    @Override public void coreReady() {
        assertOffMain();
        // owner is read once into a local, so the null check and the lifecycle call use the same
        // key even if stop runs meanwhile.
        SessionKey key = owner;
        if (key == null) return;
        lifecycle.coreReady(key);
    }

    /**
     * These delegate to the lifecycle without checking owner, so they answer even when nothing is
     * prepared.
     */
    @Override public int pendingRequests() { return lifecycle.pendingRequests(); }
    @Override public Map<String, Long> counters() { return lifecycle.aggregateCounters(); }
    @Override public String advertisedDnsAddress() { return advertised; }

    @Override public void stop() {
        // State is cleared before the lifecycle call, so the kit reads as stopped even if
        // lifecycle.stop throws; a second stop returns early.
        SessionKey key = owner;
        owner = null;
        advertised = "";
        if (key == null) return;
        try {
            lifecycle.stop(key);
        } catch (RuntimeException ignored) {
            // Service teardown must proceed even after an upstream failure.
        }
    }

    /**
     * Direct and block entries keep their action, and any other action string becomes TUNNEL.
     * ROUTE_AWARE mode is chosen only when some entry is direct, and the default action is TUNNEL
     * in both branches.
     */
    private static DomainPolicy policyFor(SmartDnsPrepareRequest request) {
        List<DomainPolicy.Rule> rules = new ArrayList<>();
        for (SmartDnsRoutingPlan.Entry entry : request.routingPlan.entries()) {
            DomainPolicy.Action action;
            if (SmartDnsRoutingPlan.ACTION_DIRECT.equals(entry.action)) {
                action = DomainPolicy.Action.DIRECT;
            } else if (SmartDnsRoutingPlan.ACTION_BLOCK.equals(entry.action)) {
                action = DomainPolicy.Action.BLOCK;
            } else {
                action = DomainPolicy.Action.TUNNEL;
            }
            try {
                rules.add(new DomainPolicy.Rule(entry.domain, entry.suffix, action));
            } catch (RuntimeException ignored) {
                // One malformed row must not disable the complete embedded-DNS path.
            }
        }
        boolean routeAware = request.routingPlan.needsDirectResolution();
        Log.i(TAG, "policy rules=" + rules.size()
            + " skipped=" + request.routingPlan.skipped()
            + " routeAware=" + routeAware
            + " lanBypass=" + request.lanBypass);
        try {
            return new DomainPolicy(routeAware
                    ? DomainPolicy.Mode.ROUTE_AWARE
                    : DomainPolicy.Mode.TUNNEL_ALL_PUBLIC,
                DomainPolicy.Action.TUNNEL, rules, Collections.emptySet(), routeAware,
                request.lanBypass);
        } catch (RuntimeException ignored) {
            // A rejected rule set falls back to tunnelling every public name.
            Log.i(TAG, "policy declined, tunnelling every public name: "
                + ignored);
            // The fallback drops all rules and route awareness but keeps the request's LAN bypass
            // choice.
            return new DomainPolicy(DomainPolicy.Mode.TUNNEL_ALL_PUBLIC,
                DomainPolicy.Action.TUNNEL, Collections.emptyList(),
                Collections.emptySet(), false, request.lanBypass);
        }
    }

    /**
     * Each row is an id, an HTTPS endpoint and a dotted IPv4 bootstrap address, read by position
     * in defaultResolvers.
     */
    private static final String[][] TUNNEL_RESOLVERS = {
        {"cloudflare-doh", "https://cloudflare-dns.com/dns-query", "1.1.1.1"},
        {"google-doh", "https://dns.google/dns-query", "8.8.8.8"},
        {"quad9-doh", "https://dns.quad9.net/dns-query", "9.9.9.9"}
    };

    private static List<ResolverSpec> defaultResolvers() {
        // The endpoint set is built first and handed to every spec, so each spec carries all three
        // endpoints in table order; the LinkedHashSet keeps that order and would collapse a
        // repeated URL.
        Set<String> endpoints = new LinkedHashSet<>();
        for (String[] r : TUNNEL_RESOLVERS) endpoints.add(r[1]);
        List<ResolverSpec> out = new ArrayList<>();
        for (String[] r : TUNNEL_RESOLVERS) {
            out.add(new ResolverSpec(r[0], r[1], bootstrap(r[2]), endpoints));
        }
        return out;
    }

    private static byte[] bootstrap(String dotted) {
        String[] parts = dotted.split("\\.");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i]);
        return out;
    }

    /**
     * Trims the value and falls back when it is null, blank or longer than 128 characters: "  a1
     * " gives "a1", "   " gives the fallback.
     */
    private static String identity(String value, String fallback) {
        if (value == null) return fallback;
        String s = value.trim();
        return s.isEmpty() || s.length() > 128 ? fallback : s;
    }

    /**
     * Preference order is the active network if it can be captured, then the first capturable
     * network with INTERNET and VALIDATED, then any capturable one; null when the manager or its
     * network list is null or nothing qualifies.
     */
    private static Network pickUnderlay(ConnectivityManager cm) {
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        if (active != null && isUnderlay(cm, active)) return active;
        Network[] all = cm.getAllNetworks();
        if (all == null) return null;
        for (Network n : all) {
            if (isUnderlay(cm, n) && isValidatedInternet(cm, n)) return n;
        }
        for (Network n : all) {
            if (isUnderlay(cm, n)) return n;
        }
        return null;
    }

    /**
     * Uses a throwaway capture with epoch 0 as the test, so any RuntimeException from capture
     * marks the network unusable.
     */
    private static boolean isUnderlay(ConnectivityManager cm, Network network) {
        if (network == null) return false;
        try {
            // Accept only a network the snapshot can capture.
            UnderlaySnapshot.capture(cm, network, 0L);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isValidatedInternet(ConnectivityManager cm, Network network) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Returns what validate returns for the first candidate it accepts, calling copyLinkProperties
     * again for each attempt; an empty string means every candidate was rejected, and prepare then
     * declines.
     */
    private static String chooseSyntheticAddress(UnderlaySnapshot snapshot) {
        for (String candidate : SYNTHETIC_CANDIDATES) {
            try {
                return SyntheticAddressPlan.validate(
                    candidate, snapshot.copyLinkProperties());
            } catch (Exception ignored) {
                // Try a fixed-order deterministic fallback.
            }
        }
        return "";
    }

    /**
     * Throws IllegalStateException on the main looper thread; when getMainLooper itself throws,
     * the check is skipped and the caller proceeds.
     */
    private static void assertOffMain() {
        Looper main;
        try {
            main = Looper.getMainLooper();
        } catch (RuntimeException ignored) {
            // No Android Looper available in this environment.
            return;
        }
        if (main != null && Looper.myLooper() == main) {
            throw new IllegalStateException("DNS lifecycle belongs to the native worker");
        }
    }
}
