package online.brametec.smartdns.android;

import java.net.URI;
import java.util.Set;

/**
 * One DNS-over-HTTPS resolver of the tunnel leg: its URL, and the address it is reached at, so
 * reaching it needs no lookup of its own name.
 */
public final class ResolverSpec {
    public final String id;
    public final String httpsUrl;
    private final byte[] bootstrap;

    public ResolverSpec(String id, String httpsUrl, byte[] bootstrap, Set<String> endpoints) {
        // Only an https URL the caller lists among its endpoints, so no spec can send queries to
        // a resolver nobody chose.
        if (httpsUrl == null || endpoints == null || !endpoints.contains(httpsUrl)
                || !"https".equals(URI.create(httpsUrl).getScheme()) || URI.create(httpsUrl).getHost() == null)
            throw new IllegalArgumentException("Resolver endpoint");
        this.id = id; this.httpsUrl = httpsUrl; this.bootstrap = bootstrap;
    }

    public byte[] bootstrapIp() { return bootstrap; }
}
