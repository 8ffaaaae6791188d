/*
 * Holds one immutable reading of the underlying network and compares two readings field by field.
 * changeMaskFrom returns named flags for the fields that differ, and UnderlayEpochTracker uses
 * changesIdentity on that list to decide whether a change starts a new epoch or only updates
 * condition flags. The constructor maps null strings to empty. An empty transport, interface or
 * hash, or an MTU of zero or less, is treated as unknown and never produces a flag. withEpoch
 * makes a relabelled copy that leaves every compared field alone.
 */
package com.lannora.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Immutable snapshot of the underlay network. DNS servers, routes, and addresses are
// held as hashed fingerprints (see {@link UnderlayDigest}).
public final class UnderlaySnapshot {
    /**
     * Empty baseline with epoch 0: it is not present, and as a comparison base any non-empty
     * networkKeyLocal or any true boolean against it yields a flag.
     */
    public static final UnderlaySnapshot NONE = new UnderlaySnapshot(
            0L, "", "", "", false, false, false, false, false, 0, "", "", "");

    // Change flags that describe the network's condition rather than its identity.
    private static final List<String> CONDITION_FLAGS = Collections.unmodifiableList(new ArrayList<String>(
            Arrays.asList("VALIDATED", "CAPTIVE_PORTAL", "ROAMING")));

    /**
     * Not compared by changeMaskFrom and not part of fingerprint, so copies made by withEpoch stay
     * semantically equal.
     */
    public final long epoch;
    public final String networkKeyLocal;
    public final String transport;
    public final String interfaceName;
    public final boolean hasIpv4;
    public final boolean hasIpv6;
    public final boolean validated;
    public final boolean captivePortal;
    public final boolean roaming;
    /**
     * Zero or below means unknown; changeMaskFrom flags MTU only when both sides are positive.
     */
    public final int mtu;
    public final String dnsHash;
    public final String routesHash;
    public final String addressesHash;

    public UnderlaySnapshot(
            long epoch,
            String networkKeyLocal,
            String transport,
            String interfaceName,
            boolean hasIpv4,
            boolean hasIpv6,
            boolean validated,
            boolean captivePortal,
            boolean roaming,
            int mtu,
            String dnsHash,
            String routesHash,
            String addressesHash
    ) {
        this.epoch = epoch;
        this.networkKeyLocal = networkKeyLocal == null ? "" : networkKeyLocal;
        this.transport = transport == null ? "" : transport;
        this.interfaceName = interfaceName == null ? "" : interfaceName;
        this.hasIpv4 = hasIpv4;
        this.hasIpv6 = hasIpv6;
        this.validated = validated;
        this.captivePortal = captivePortal;
        this.roaming = roaming;
        this.mtu = mtu;
        this.dnsHash = dnsHash == null ? "" : dnsHash;
        this.routesHash = routesHash == null ? "" : routesHash;
        this.addressesHash = addressesHash == null ? "" : addressesHash;
    }

    // True when at least one of the given flag tokens is NOT a pure condition flag.
    public static boolean changesIdentity(List<String> changeMask) {
        if (changeMask == null || changeMask.isEmpty()) {
            return false;
        }
        // Example: ["VALIDATED", "ROAMING"] gives false, while ["VALIDATED", "MTU"] gives true
        // because MTU is not a condition flag.
        for (String flag : changeMask) {
            if (!isConditionFlag(flag)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConditionFlag(String flag) {
        return flag != null && CONDITION_FLAGS.contains(flag);
    }

    // Flags describing how this snapshot differs from the baseline. Empty means the
    // snapshots are semantically identical.
    public List<String> changeMaskFrom(UnderlaySnapshot baseline) {
        List<String> flags = new ArrayList<String>();
        UnderlaySnapshot base = baseline == null ? NONE : baseline;
        // networkKeyLocal is compared even when one side is empty, so moving from NONE to a
        // present network, or losing the network, always flags NETWORK.
        if (!base.networkKeyLocal.equals(networkKeyLocal)) {
            flags.add("NETWORK");
        }
        // An empty value on either side counts as unknown and raises no flag; only two different
        // non-empty values do, and the same rule covers interface and the three hashes.
        if (!base.transport.isEmpty() && !transport.isEmpty() && !base.transport.equals(transport)) {
            flags.add("TRANSPORT");
        }
        if (!base.interfaceName.isEmpty() && !interfaceName.isEmpty()
                && !base.interfaceName.equals(interfaceName)) {
            flags.add("INTERFACE");
        }
        if (base.hasIpv4 != hasIpv4) {
            flags.add("IPV4");
        }
        if (base.hasIpv6 != hasIpv6) {
            flags.add("IPV6");
        }
        if (base.validated != validated) {
            flags.add("VALIDATED");
        }
        if (base.captivePortal != captivePortal) {
            flags.add("CAPTIVE_PORTAL");
        }
        if (base.roaming != roaming) {
            flags.add("ROAMING");
        }
        if (base.mtu > 0 && mtu > 0 && base.mtu != mtu) {
            flags.add("MTU");
        }
        if (!base.dnsHash.isEmpty() && !dnsHash.isEmpty() && !base.dnsHash.equals(dnsHash)) {
            flags.add("DNS");
        }
        if (!base.routesHash.isEmpty() && !routesHash.isEmpty() && !base.routesHash.equals(routesHash)) {
            flags.add("ROUTES");
        }
        if (!base.addressesHash.isEmpty() && !addressesHash.isEmpty()
                && !base.addressesHash.equals(addressesHash)) {
            flags.add("ADDRESSES");
        }
        // Flags are added in a fixed order, so equal differences give equal lists.
        return Collections.unmodifiableList(flags);
    }

    public String ipFamily() {
        if (hasIpv4 && hasIpv6) {
            return "dual";
        }
        if (hasIpv4) {
            return "ipv4";
        }
        if (hasIpv6) {
            return "ipv6";
        }
        return "unknown";
    }

    /**
     * Example: epoch 3, transport "cell", IPv4 only, unvalidated and captive gives
     * "e3/cell/ipv4/unvalidated/captive".
     */
    public String describe() {
        return "e" + epoch + "/" + (transport.isEmpty() ? "unknown" : transport) + "/"
                + ipFamily() + (validated ? "/validated" : "/unvalidated")
                + (captivePortal ? "/captive" : "");
    }

    /**
     * Leaves out epoch and networkKeyLocal, so snapshots differing only there share a fingerprint;
     * each boolean becomes one character, for example "46v--" for dual-stack and validated.
     */
    public String fingerprint() {
        return UnderlayDigest.shortHash(transport + '|' + interfaceName + '|'
                + (hasIpv4 ? '4' : '-') + (hasIpv6 ? '6' : '-') + (validated ? 'v' : '-')
                + (captivePortal ? 'c' : '-') + (roaming ? 'r' : '-') + '|' + mtu + '|'
                + dnsHash + '|' + routesHash + '|' + addressesHash);
    }

    public boolean isPresent() {
        return !networkKeyLocal.isEmpty();
    }

    /**
     * Epoch is ignored, and every flag rule is symmetric, so for two snapshots
     * a.semanticallyEquals(b) matches b.semanticallyEquals(a).
     */
    public boolean semanticallyEquals(UnderlaySnapshot other) {
        return changeMaskFrom(other).isEmpty();
    }

    public UnderlaySnapshot withEpoch(long newEpoch) {
        return new UnderlaySnapshot(newEpoch, networkKeyLocal, transport, interfaceName,
                hasIpv4, hasIpv6, validated, captivePortal, roaming, mtu,
                dnsHash, routesHash, addressesHash);
    }
}
