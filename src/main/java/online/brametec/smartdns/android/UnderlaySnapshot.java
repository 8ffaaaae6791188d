/*
 * Takes an immutable record of one chosen non-VPN network: its Network handle, the caller's epoch,
 * its DNS servers, whether a private DNS server name is set, and a private copy of its
 * LinkProperties. capture reads capabilities and link properties from ConnectivityManager once and
 * rejects anything that looks like a VPN. LinkProperties are copied through a Parcel round trip
 * both when stored and on each copyLinkProperties call, so no caller can change the stored
 * instance.
 */
package online.brametec.smartdns.android;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Parcel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UnderlaySnapshot {
    public final Network network; public final long epoch; public final List<InetAddress> dnsServers;
    public final boolean strictPrivateDns; private final LinkProperties linkProperties;
    private UnderlaySnapshot(Network network, long epoch, List<InetAddress> dns, boolean strict,
            LinkProperties link) {
        // The DNS list is copied and wrapped unmodifiable, so later changes to the source list are
        // not seen here.
        this.network = network; this.epoch = epoch; this.dnsServers = Collections.unmodifiableList(
                new ArrayList<>(dns)); this.strictPrivateDns = strict;
        linkProperties = copyOf(link);
    }
    private static LinkProperties copyOf(LinkProperties source) {
        // Writes the source into a parcel, rewinds to position 0 before reading it back as a new
        // instance, and recycles the parcel even if either step throws.
        Objects.requireNonNull(source, "Underlay link properties"); Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0); parcel.setDataPosition(0);
            return LinkProperties.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
    /**
     * Returns a new copy on each call, so callers may modify the result freely.
     */
    public LinkProperties copyLinkProperties() { return copyOf(linkProperties); }
    public static UnderlaySnapshot capture(ConnectivityManager connectivity, Network selected,
            long epoch) {
        if (epoch < 0) throw new IllegalArgumentException("Negative underlay epoch");
        Objects.requireNonNull(connectivity, "Connectivity manager");
        Objects.requireNonNull(selected, "Explicit underlay Network is required");
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(selected);
        LinkProperties link = connectivity.getLinkProperties(selected);
        // Null capabilities or link properties mean the system returned no data for that network;
        // a network must also have NOT_VPN and lack the VPN transport to count as an underlay.
        if (capabilities == null || link == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            throw new IllegalArgumentException("Not an underlay");
        // getPrivateDnsServerName exists only from API 28 (P), so older devices always report
        // false; a null or empty name also means false.
        boolean strict = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && link.getPrivateDnsServerName() != null && !link.getPrivateDnsServerName().isEmpty();
        return new UnderlaySnapshot(selected, epoch, link.getDnsServers(), strict, link);
    }
}
