/*
 * Adapts a DnsLibs DnsProxy into a tunnel-path Upstream that sends each query to one resolver
 * through a SOCKS5 proxy on 127.0.0.1. The constructor builds a proxy with a single upstream and
 * with no listeners, fallbacks or filtering, so it is used only through handleMessage. exchange
 * runs under the read lock of a fair read-write lock, while close sets stopRequested and then
 * takes the write lock. Closing therefore waits for in-flight queries, and proxy.close never
 * overlaps handleMessage. Runtime failures from the library and short replies become DnsFailure
 * codes.
 */
package online.brametec.smartdns.android;

import android.content.Context;

import com.adguard.dnslibs.proxy.DnsProxy;
import com.adguard.dnslibs.proxy.DnsProxySettings;
import com.adguard.dnslibs.proxy.OutboundProxySettings;
import com.adguard.dnslibs.proxy.UpstreamSettings;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import online.brametec.smartdns.core.Cancellation;
import online.brametec.smartdns.core.Deadline;
import online.brametec.smartdns.core.DnsFailure;
import online.brametec.smartdns.core.Upstream;

public final class TunnelDnsLibs implements Upstream {
    /**
     * Fairness makes a waiting close block later readers, and the timed tryLock in exchange
     * honours that order, so a stream of queries cannot starve close.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final DnsProxy proxy;
    private final String id;
    /**
     * Volatile so exchange can see a stop request without holding the lock; closed is read and
     * written only under the lock.
     */
    private volatile boolean stopRequested;
    private boolean closed;

    public TunnelDnsLibs(Context context, ResolverSpec resolver, int socksPort, long timeoutMs,
            int cacheMaxItems) {
        // Accepted ranges are port 1 to 65535, timeout 50 to 3000 ms and cache size 0 to 4096
        // entries.
        if (socksPort < 1 || socksPort > 65535 || timeoutMs < 50 || timeoutMs > 3000
                || cacheMaxItems < 0 || cacheMaxItems > 4096) throw new IllegalArgumentException("DNS limits");
        id = resolver.id;
        DnsProxySettings settings = new DnsProxySettings();
        // One upstream built from the resolver's httpsUrl, with an empty bootstrap list, the
        // resolver's bootstrapIp bytes as its address and upstream id 1.
        settings.setUpstreams(Collections.singletonList(new UpstreamSettings(
                resolver.httpsUrl, Collections.<String>emptyList(), resolver.bootstrapIp(), 1)));
        settings.setFallbacks(Collections.emptyList()); settings.setFallbackDomains(Collections.emptyList());
        settings.setListeners(Collections.emptyList()); settings.setFilterParams(Collections.emptyList());
        settings.setDetectSearchDomains(false); settings.setDns64(null);
        settings.setAdblockRulesBlockingMode(DnsProxySettings.BlockingMode.REFUSED);
        settings.setHostsRulesBlockingMode(DnsProxySettings.BlockingMode.REFUSED);
        // Blocked responses get a TTL of 0, and the cache size is the caller's cacheMaxItems,
        // where 0 is permitted.
        settings.setBlockedResponseTtlSecs(0); settings.setDnsCacheSize(cacheMaxItems);
        settings.setOptimisticCache(false); settings.setBlockIpv6(false);
        // IPv6 counts as available only when the bootstrap address is 16 bytes long; a 4-byte IPv4
        // address turns it off.
        settings.setIpv6Available(resolver.bootstrapIp().length == 16);
        settings.enableDNSSECOK(false); settings.setBlockEch(false); settings.setBlockH3Alpn(false);
        settings.setEnableRetransmissionHandling(false);
        settings.setEnableParallelUpstreamQueries(false);
        settings.setEnableFallbackOnUpstreamsFailure(false);
        // With fallback off and SERVFAIL on, an upstream failure comes back as a SERVFAIL message
        // rather than being retried elsewhere.
        settings.setEnableServfailOnUpstreamsFailure(true);
        settings.setEnableHttp3(false);
        settings.setUpstreamTimeoutMs(timeoutMs);
        settings.setOutboundProxy(new OutboundProxySettings(
                OutboundProxySettings.Protocol.SOCKS5, "127.0.0.1", socksPort,
                Collections.<String>emptyList(), null, false));
        // The log level is set through a static method, so it applies to every DnsProxy in the
        // process, not just this one.
        DnsProxy.setLogLevel(DnsProxy.LogLevel.ERROR);
        proxy = new DnsProxy(context.getApplicationContext(), settings);
    }

    @Override public byte[] exchange(byte[] query, Deadline deadline,
            Cancellation cancellation) throws DnsFailure {
        cancellation.check(); deadline.check();
        if (stopRequested) throw new DnsFailure(DnsFailure.Code.STOPPED);
        try {
            // Waiting for the read lock is bounded by the time left on the deadline; running out
            // yields TIMEOUT, and an interrupt restores the flag and yields CANCELLED.
            if (!lock.readLock().tryLock(deadline.remainingNanos(), TimeUnit.NANOSECONDS))
                throw new DnsFailure(DnsFailure.Code.TIMEOUT);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new DnsFailure(DnsFailure.Code.CANCELLED);
        }
        try {
            // Checked again after the lock is taken, because close may have finished while this
            // call was waiting.
            if (closed || stopRequested) throw new DnsFailure(DnsFailure.Code.STOPPED);
            cancellation.check(); deadline.check();
            byte[] response = proxy.handleMessage(query, null); cancellation.check(); deadline.check();
            // Anything shorter than 12 bytes cannot hold a DNS header, so a null or short reply
            // counts as an I/O failure.
            if (response == null || response.length < 12) throw new DnsFailure(DnsFailure.Code.UPSTREAM_IO);
            return response;
        } catch (RuntimeException failure) {
            throw new DnsFailure(DnsFailure.Code.UPSTREAM_IO);
        } finally { lock.readLock().unlock(); }
    }

    @Override public Upstream.Path path() { return Upstream.Path.TUNNEL; }
    @Override public String id() { return id; }
    @Override public void close() {
        // stopRequested is set before the write lock is taken, so new exchanges fail fast while
        // close waits for current readers; the closed check makes repeat calls harmless.
        stopRequested = true; lock.writeLock().lock();
        try {
            if (!closed) { closed = true; proxy.close(); }
        } finally { lock.writeLock().unlock(); }
    }
}
