/*
 * Checks that a proposed synthetic DNS address is a canonical dotted IPv4 unicast literal that
 * cannot be confused with the underlay network, and returns its normalised text. validate parses
 * the four octets itself, rejects special ranges, then uses contains to test the address against
 * each non-default IPv4 route of the underlay, and finally compares it with the underlay's DNS
 * servers.
 */
package online.brametec.smartdns.android;

import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SyntheticAddressPlan {
    private SyntheticAddressPlan() {}
    // Whether the IPv4 candidate lies inside network/prefix.
    private static boolean contains(byte[] network, int prefix, byte[] candidate) {
        for (int index = 0; index < 4; index++) {
            // Works out how many prefix bits fall in this byte: for prefix 20, byte 2 gets min(8,
            // max(0, 20-16)) = 4 bits, giving mask 0xf0, and byte 3 gets 0 bits, giving mask 0, so
            // any value matches there.
            int bits = Math.min(8, Math.max(0, prefix - index * 8));
            int mask = bits == 0 ? 0 : (0xff << (8 - bits)) & 0xff;
            if ((network[index] & 0xff & mask) != (candidate[index] & 0xff & mask)) return false;
        } return true;
    }
    public static String validate(String address, LinkProperties underlay) throws UnknownHostException {
        if (address == null) throw new IllegalArgumentException("Synthetic address absent");
        // The -1 limit keeps trailing empty pieces, so "10.0.0." yields four parts whose last one
        // is empty and then fails the pattern check.
        String[] parts = address.split("\\.", -1); if (parts.length != 4)
            throw new IllegalArgumentException("IPv4 literal required");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The pattern rejects leading zeros such as "010", signs and spaces; it still admits
            // values like "999", which the range check on the next line catches.
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) throw new IllegalArgumentException("Noncanonical IPv4");
            int value = Integer.parseInt(parts[i]); if (value > 255) throw new IllegalArgumentException("IPv4 octet");
            bytes[i] = (byte) value;
        }
        InetAddress parsed = InetAddress.getByAddress(bytes);
        // Besides the InetAddress tests, any first octet of 0 or of 224 and above is refused,
        // which covers multicast and the reserved range above it.
        if (parsed.isAnyLocalAddress() || parsed.isLoopbackAddress() || parsed.isLinkLocalAddress()
                || parsed.isMulticastAddress() || (bytes[0] & 0xff) == 0 || (bytes[0] & 0xff) >= 224)
            throw new IllegalArgumentException("Synthetic address not unicast");
        if (underlay == null) throw new IllegalArgumentException("Underlay link properties required");
        for (RouteInfo route : underlay.getRoutes()) {
            IpPrefix destination = route.getDestination();
            // Default routes (prefix 0) are skipped because they would contain every address.
            if (destination == null || destination.getPrefixLength() == 0) continue;
            // IPv6 routes are skipped, since only four-byte networks can be compared with the
            // candidate.
            byte[] network = destination.getAddress().getAddress(); if (network.length != 4) continue;
            if (contains(network, destination.getPrefixLength(), bytes))
                throw new IllegalArgumentException("Synthetic address overlaps an underlay route");
        } for (InetAddress dns : underlay.getDnsServers())
            if (dns.equals(parsed)) throw new IllegalArgumentException("Synthetic address equals physical resolver");
        // Returns the address in InetAddress's own textual form rather than the caller's string.
        return parsed.getHostAddress();
    }
}
