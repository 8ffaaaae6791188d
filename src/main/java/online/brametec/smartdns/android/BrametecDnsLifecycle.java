package online.brametec.smartdns.android;

import android.content.Context;
import android.net.VpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import online.brametec.smartdns.core.DnsConfig;
import online.brametec.smartdns.core.DnsRuntime;
import online.brametec.smartdns.core.DomainPolicy;
import online.brametec.smartdns.core.MonotonicClock;
import online.brametec.smartdns.core.SessionKey;

/**
 * Holds at most one DNS session, and the one runtime its engines run on from the first prepare to
 * stop. Every call names the session
 * by its key, and a key that is not the held session's is stale: a late call from an earlier
 * session can never act on a newer one. Synchronized, since stop comes from another thread.
 */
public final class BrametecDnsLifecycle {
    private DnsRuntime runtime;
    private SmartDnsSession session;

    /** Closes the session already held, if any, before building the new one. */
    public synchronized SmartDnsSession prepare(Context context, SessionKey key, DomainPolicy policy, DnsConfig config,
            UnderlaySnapshot underlay, List<ResolverSpec> resolvers, int tunnelPort, String syntheticAddress) throws IOException {
        closeSession();
        // Four workers and a backlog of 32 queries: one device's lookups, bounded.
        if (runtime == null) runtime = new DnsRuntime(4, 32, MonotonicClock.SYSTEM);
        session = new SmartDnsSession(context, runtime, key, policy, config, underlay, resolvers, tunnelPort, syntheticAddress);
        return session;
    }

    /** The session's DNS address becomes the VPN's resolver, and is routed into the tunnel. */
    public synchronized void configureBuilder(VpnService.Builder builder, SessionKey key) throws UnknownHostException {
        // The address is a canonical IPv4 literal (SyntheticAddressPlan), so this looks up nothing.
        InetAddress address = InetAddress.getByName(held(key).advertisedDnsAddress());
        builder.addDnsServer(address);
        builder.addRoute(address, 32);
    }

    /** The child reaches the session's gateway through these variables. */
    public synchronized void configureCaptureProcess(ProcessBuilder builder, SessionKey key) {
        builder.environment().putAll(held(key).captureEnvironment());
    }

    public synchronized void coreReady(SessionKey key) { held(key).coreReady(key); }

    public synchronized int pendingRequests() { return session == null ? 0 : session.engine.pendingCount(); }

    /** The held session's engine counters by their metric names; empty when none is held. */
    public synchronized Map<String, Long> aggregateCounters() {
        return session == null ? Collections.emptyMap() : session.engine.metrics.snapshot();
    }

    /** Closes the session and the runtime; a stale key leaves the held session running. */
    public synchronized void stop(SessionKey key) {
        if (session == null || !session.engine.owner.equals(key)) return;
        try { closeSession(); } finally { runtime.close(); runtime = null; }
    }

    private SmartDnsSession held(SessionKey key) {
        if (session == null || !session.engine.owner.equals(key)) throw new IllegalStateException("STALE");
        return session;
    }

    /** Forgets the session before closing it, so a close that throws still leaves none held. */
    private void closeSession() {
        SmartDnsSession closing = session; session = null;
        if (closing != null) closing.close();
    }
}
