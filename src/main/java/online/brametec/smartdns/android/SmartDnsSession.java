/*
 * Builds and owns one DNS session: a direct resolver bound to the captured underlay, one to four
 * tunnel resolvers, a SmartDnsEngine that uses both kinds, and a LoopbackGateway in front of that
 * engine. The constructor checks the underlay against the session key and the synthetic address
 * against the underlay, and it tears down whatever it already built if any step fails. Once built,
 * captureEnvironment publishes the gateway endpoints and token for a child process, coreReady
 * passes readiness on to the engine, and close shuts the engine, then the gateway, then every
 * upstream.
 */
package online.brametec.smartdns.android;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import online.brametec.smartdns.core.DnsConfig;
import online.brametec.smartdns.core.DnsRuntime;
import online.brametec.smartdns.core.DomainPolicy;
import online.brametec.smartdns.core.LoopbackGateway;
import online.brametec.smartdns.core.SessionKey;
import online.brametec.smartdns.core.SmartDnsEngine;
import online.brametec.smartdns.core.Upstream;
import online.brametec.smartdns.wire.DnsJavaCodec;

public final class SmartDnsSession implements AutoCloseable {
    public final SmartDnsEngine engine;
    public final LoopbackGateway gateway;
    private final String syntheticDnsAddress;
    private final List<Upstream> upstreams;
    private boolean closed;
    public SmartDnsSession(Context context, DnsRuntime runtime, SessionKey key, DomainPolicy policy,
            DnsConfig config, UnderlaySnapshot underlay, List<ResolverSpec> resolvers, int tunnelPort,
            String syntheticDnsAddress) throws IOException {
        // The snapshot must come from the same network epoch as the key, so the direct resolver
        // and the engine describe the same underlay capture.
        if (underlay.epoch != key.networkEpoch) throw new IllegalArgumentException("Underlay epoch mismatch");
        // Only one to four tunnel resolvers are allowed; an empty list or a fifth entry fails
        // before anything is opened.
        if (resolvers.isEmpty() || resolvers.size() > 4) throw new IllegalArgumentException("Resolver count");
        // validate receives a fresh copy of the link properties, so the snapshot's stored copy is
        // never exposed.
        this.syntheticDnsAddress = SyntheticAddressPlan.validate(
                syntheticDnsAddress, underlay.copyLinkProperties()); List<Upstream> built = new ArrayList<>();
        List<Upstream> tunnels = new ArrayList<>(); SmartDnsEngine builtEngine = null; LoopbackGateway builtGateway;
        try {
            // The direct upstream goes into built first, so both the failure path and close shut
            // it along with each tunnel resolver; tunnels holds only the tunnel resolvers for the
            // engine.
            AndroidDirectDns direct = new AndroidDirectDns(underlay); built.add(direct);
            for (ResolverSpec spec : resolvers) {
                TunnelDnsLibs resolver = new TunnelDnsLibs(context, spec, tunnelPort,
                        config.attemptTimeoutMs, 128);
                built.add(resolver); tunnels.add(resolver);
            }
            builtEngine = new SmartDnsEngine(runtime, new DnsJavaCodec(), key, policy, config,
                    Collections.singletonList(direct), tunnels);
            builtGateway = new LoopbackGateway(builtEngine, 16, 5000);
        } catch (Exception e) { if (builtEngine != null) builtEngine.close();
            for (Upstream upstream : built) try { upstream.close(); } catch (RuntimeException ignored) {}
            throw e; } engine = builtEngine; gateway = builtGateway; upstreams = built;
    }
    /**
     * Synchronized with close, and it refuses to run after close, so it never reports the ports of
     * a gateway that has been shut.
     */
    public synchronized Map<String, String> captureEnvironment() {
        if (closed) throw new IllegalStateException("DNS session closed"); Map<String, String> out = new HashMap<>();
        out.put("BRAMETEC_DNS_TARGET", syntheticDnsAddress + ":53");
        out.put("BRAMETEC_DNS_TCP", "127.0.0.1:" + gateway.tcpPort());
        out.put("BRAMETEC_DNS_UDP", "127.0.0.1:" + gateway.udpPort());
        // NO_WRAP keeps the Base64 token on one line so it fits in a single environment value.
        out.put("BRAMETEC_DNS_TOKEN",
                Base64.encodeToString(gateway.tokenForChildEnvironment(), Base64.NO_WRAP)); return out;
    }
    @Override public synchronized void close() {
        // The closed flag is set before anything is shut, so a second call returns at once even if
        // this one throws later.
        if (closed) return; closed = true; engine.close(); gateway.close();
        boolean dependencyFailure = false;
        // Every upstream is closed even when an earlier one fails; a single exception is raised
        // only after all have been tried.
        for (Upstream upstream : upstreams) {
            try {
                upstream.close();
            } catch (RuntimeException ignored) {
                dependencyFailure = true;
            }
        } if (dependencyFailure) throw new IllegalStateException("DNS_ADAPTER_CLOSE_FAILED");
    }
    public void coreReady(SessionKey key) { engine.markCoreReady(key); }
    public String advertisedDnsAddress() { return syntheticDnsAddress; }
}
