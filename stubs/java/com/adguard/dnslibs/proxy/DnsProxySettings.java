// Stand-in for AdGuard's DNS library (com.adguard.dnslibs.proxy), which no registry here serves:
// the settings of a DnsProxy. The stand-in acts on the upstreams, the upstream timeout and the
// outbound proxy; the other settings (cache, filters, listeners, DNS64, fallbacks, ...) it takes
// and has no use for, since it only forwards each message to its first upstream.
package com.adguard.dnslibs.proxy;

import java.util.ArrayList;
import java.util.List;

public final class DnsProxySettings {
    public enum BlockingMode { REFUSED }

    /** The callers give no listeners, filters or DNS64 prefixes, so these have no members. */
    public static final class ListenerSettings {
        private ListenerSettings() {
        }
    }

    public static final class FilterParams {
        private FilterParams() {
        }
    }

    public static final class Dns64Settings {
        private Dns64Settings() {
        }
    }

    List<UpstreamSettings> upstreams = new ArrayList<>();
    long upstreamTimeoutMs = 4_000;
    OutboundProxySettings outboundProxy;

    public void setUpstreams(List<UpstreamSettings> upstreams) { this.upstreams = new ArrayList<>(upstreams); }
    public void setUpstreamTimeoutMs(long upstreamTimeoutMs) { this.upstreamTimeoutMs = upstreamTimeoutMs; }
    public void setOutboundProxy(OutboundProxySettings outboundProxy) { this.outboundProxy = outboundProxy; }

    public void setFallbacks(List<UpstreamSettings> fallbacks) { }
    public void setFallbackDomains(List<String> fallbackDomains) { }
    public void setListeners(List<ListenerSettings> listeners) { }
    public void setFilterParams(List<FilterParams> filterParams) { }
    public void setDetectSearchDomains(boolean detectSearchDomains) { }
    public void setDns64(Dns64Settings dns64) { }
    public void setAdblockRulesBlockingMode(BlockingMode mode) { }
    public void setHostsRulesBlockingMode(BlockingMode mode) { }
    public void setBlockedResponseTtlSecs(long ttlSecs) { }
    public void setDnsCacheSize(long dnsCacheSize) { }
    public void setOptimisticCache(boolean optimisticCache) { }
    public void setBlockIpv6(boolean blockIpv6) { }
    public void setIpv6Available(boolean ipv6Available) { }
    public void enableDNSSECOK(boolean enabled) { }
    public void setBlockEch(boolean blockEch) { }
    public void setBlockH3Alpn(boolean blockH3Alpn) { }
    public void setEnableRetransmissionHandling(boolean enabled) { }
    public void setEnableParallelUpstreamQueries(boolean enabled) { }
    public void setEnableFallbackOnUpstreamsFailure(boolean enabled) { }
    // Always on in the stand-in: a failed upstream gives SERVFAIL.
    public void setEnableServfailOnUpstreamsFailure(boolean enabled) { }
    public void setEnableHttp3(boolean enableHttp3) { }
}
