// Stand-in for AdGuard's DNS library (com.adguard.dnslibs.proxy), which no registry here serves:
// one upstream of a DnsProxy, as the stand-in DnsProxy reads it.
package com.adguard.dnslibs.proxy;

import java.util.List;

public final class UpstreamSettings {
    final String address;
    final byte[] serverIp;

    /**
     * bootstrap (resolvers for the address's host name) and id (the upstream's number in the
     * library's events) play no part here: the stand-in always connects to serverIp.
     */
    public UpstreamSettings(String address, List<String> bootstrap, byte[] serverIp, int id) {
        this.address = address;
        this.serverIp = serverIp == null ? null : serverIp.clone();
    }
}
