/*
 * Groups the Android handles, session identity, counters and routing inputs that prepare needs
 * into one immutable value. Every field is stored as given except the routing plan; range checks
 * and clamping happen in the kit.
 */
package com.lannora.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.VpnService;

/** Network objects and the routing model needed inside the kit boundary. */
public final class SmartDnsPrepareRequest {
    public final Context app;
    public final ConnectivityManager connectivity;
    public final VpnService.Builder builder;
    public final String sessionId;
    public final String candidateId;
    public final String coreId;
    public final long generation;
    public final long networkEpoch;
    public final long routingRevision;
    public final long resourceEpoch;
    /**
     * Not checked here; SmartDnsKitAdvanced.prepare declines any value below 1.
     */
    public final int dnsControlPort;
    public final boolean xrayCore;
    public final SmartDnsRoutingPlan routingPlan;
    public final boolean lanBypass;

    public SmartDnsPrepareRequest(
        Context app,
        ConnectivityManager connectivity,
        VpnService.Builder builder,
        String sessionId,
        String candidateId,
        String coreId,
        long generation,
        long networkEpoch,
        long routingRevision,
        long resourceEpoch,
        int dnsControlPort,
        boolean xrayCore,
        SmartDnsRoutingPlan routingPlan,
        boolean lanBypass
    ) {
        this.app = app;
        this.connectivity = connectivity;
        this.builder = builder;
        this.sessionId = sessionId;
        this.candidateId = candidateId;
        this.coreId = coreId;
        this.generation = generation;
        this.networkEpoch = networkEpoch;
        this.routingRevision = routingRevision;
        this.resourceEpoch = resourceEpoch;
        this.dnsControlPort = dnsControlPort;
        this.xrayCore = xrayCore;
        // A null plan becomes EMPTY, so readers can call entries() and needsDirectResolution()
        // without a null check.
        this.routingPlan = routingPlan == null ? SmartDnsRoutingPlan.EMPTY : routingPlan;
        this.lanBypass = lanBypass;
    }
}
