// Stand-in for AdGuard's DNS library (com.adguard.dnslibs.proxy), which no registry here serves:
// the proxy a DnsProxy sends its upstream traffic through.
package com.adguard.dnslibs.proxy;

import java.util.List;

public final class OutboundProxySettings {
    public enum Protocol { SOCKS5 }

    /** A user name and password for the proxy; the callers pass none, so it has no members. */
    public static final class AuthInfo {
        private AuthInfo() {
        }
    }

    final String address;
    final int port;

    /**
     * bootstrap (resolvers for a proxy given by name) and trustAnyCertificate (for HTTPS proxies)
     * do not apply to a SOCKS5 proxy given by address.
     */
    public OutboundProxySettings(Protocol protocol, String address, int port, List<String> bootstrap,
            AuthInfo authInfo, boolean trustAnyCertificate) {
        this.address = address;
        this.port = port;
    }
}
