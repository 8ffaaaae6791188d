/*
 * Chooses a network for one of three scopes and describes the chosen non-VPN network as an
 * UnderlaySnapshot, with its address, DNS and route lists reduced to digests by UnderlayDigest.
 * refresh joins the pieces: tracker reads the last persisted epoch from private shared preferences
 * and passes it to UnderlayEpochTracker.shared, the current snapshot goes to observe, and a
 * reported change is written back through persistEpoch. Many platform lookups sit inside catch
 * blocks that turn a failure into null, NONE or a default field value.
 */
package com.lannora.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects the physical (non-VPN) network beneath the tunnel and snapshots
 * its link state, persisting the underlay epoch in shared preferences.
 */
public final class PhysicalNetworkSelector {
    /**
     * Scope names matched by normalizeScope and selectForScope; null or any other name is treated
     * as UNDERLAY.
     */
    public static final String SCOPE_UNDERLAY = "UNDERLAY";
    public static final String SCOPE_TUNNEL = "TUNNEL";
    public static final String SCOPE_SYSTEM_DEFAULT = "SYSTEM_DEFAULT";

    /**
     * Preferences file and key for the last persisted underlay epoch, read by tracker and written
     * by persistEpoch.
     */
    private static final String PREFS_NAME = "nexus_vpn_underlay";
    private static final String KEY_EPOCH = "underlayEpoch";

    private PhysicalNetworkSelector() {
    }

    /**
     * The active network may be the VPN itself; a null manager or a throwing call gives null.
     */
    public static Network activeNetwork(ConnectivityManager cm) {
        if (cm == null) return null;
        try {
            return cm.getActiveNetwork();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Passes null capabilities and link properties so buildSnapshot looks both up itself; gives
     * NONE when no physical non-VPN network is found.
     */
    public static UnderlaySnapshot buildCurrentSnapshot(ConnectivityManager cm,
                                                        TelephonyManager telephony) {
        Network underlay = selectUnderlay(cm);
        if (underlay == null) return UnderlaySnapshot.NONE;
        return buildSnapshot(cm, underlay, null, null, telephony);
    }

    /**
     * Capabilities and link properties supplied by the caller are used as given, and only the
     * missing ones are queried from cm.
     */
    public static UnderlaySnapshot buildSnapshot(ConnectivityManager cm,
                                                 Network network,
                                                 NetworkCapabilities caps,
                                                 LinkProperties props,
                                                 TelephonyManager telephony) {
        if (network == null) return UnderlaySnapshot.NONE;
        NetworkCapabilities effectiveCaps = caps;
        // A failed capability lookup also skips the link property lookup.
        boolean capsLookupFailed = false;
        if (effectiveCaps == null && cm != null) {
            try {
                effectiveCaps = cm.getNetworkCapabilities(network);
            } catch (Exception ignored) {
                capsLookupFailed = true;
            }
        }

        LinkProperties effectiveProps = props;
        if (!capsLookupFailed && effectiveProps == null && cm != null) {
            try {
                effectiveProps = cm.getLinkProperties(network);
            } catch (Exception ignored) {
            }
        }
        // The VPN check runs after the lookups, so a VPN network gives NONE even when passed in
        // directly; with no capabilities at all a snapshot is still built, with an empty transport
        // signature and validated false.
        if (isVpn(effectiveCaps)) return UnderlaySnapshot.NONE;

        // Defaults kept when link properties are missing: empty name and digests, MTU 0 and no
        // address families.
        String interfaceName = "";
        int mtu = 0;
        boolean hasIpv4 = false;
        boolean hasGlobalIPv6 = false;
        String addressDigest = "";
        String dnsDigest = "";
        String routeDigest = "";
        if (effectiveProps != null) {
            interfaceName = effectiveProps.getInterfaceName() == null
                    ? "" : effectiveProps.getInterfaceName();
            // getMtu needs API 29; on older releases or on failure the MTU stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    mtu = effectiveProps.getMtu();
                } catch (Exception ignored) {
                }
            }
            List<String> addressValues = new ArrayList<>();
            try {
                for (LinkAddress address : effectiveProps.getLinkAddresses()) {
                    InetAddress inet = address == null ? null : address.getAddress();
                    if (inet == null) continue;
                    if (inet instanceof Inet4Address) hasIpv4 = true;
                    // Any IPv6 address outside link-local fe80::/10 counts as global here.
                    if (inet instanceof Inet6Address && !inet.isLinkLocalAddress()) {
                        hasGlobalIPv6 = true;
                    }
                    addressValues.add(inet.getHostAddress() + "/" + address.getPrefixLength());
                }
            } catch (Exception ignored) {
            }
            addressDigest = UnderlayDigest.hashValues(addressValues);

            List<String> dnsValues = new ArrayList<>();
            try {
                for (InetAddress dns : effectiveProps.getDnsServers()) {
                    if (dns != null) dnsValues.add(dns.getHostAddress());
                }
            } catch (Exception ignored) {
            }
            dnsDigest = UnderlayDigest.hashValues(dnsValues);

            List<String> routeValues = new ArrayList<>();
            try {
                for (RouteInfo route : effectiveProps.getRoutes()) {
                    if (route == null) continue;
                    // Default routes carry a default: prefix ahead of RouteInfo's own string form.
                    routeValues.add((route.isDefaultRoute() ? "default:" : "") + route);
                }
            } catch (Exception ignored) {
            }
            routeDigest = UnderlayDigest.hashValues(routeValues);
        }

        boolean captivePortal = false;
        boolean roaming = false;
        if (effectiveCaps != null) {
            try {
                captivePortal = effectiveCaps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            } catch (Exception ignored) {
            }
            // On API 28 and later, roaming is read from a missing NOT_ROAMING capability; the
            // telephony check below runs only when this gave false, so either source reporting
            // roaming sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    roaming = !effectiveCaps.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                } catch (Exception ignored) {
                }
            }
        }
        if (!roaming && telephony != null) {
            try {
                roaming = telephony.isNetworkRoaming();
            } catch (Exception ignored) {
            }
        }

        return new UnderlaySnapshot(
                0L,
                networkKey(network),
                transportSignature(effectiveCaps),
                interfaceName,
                hasIpv4,
                hasGlobalIPv6,
                isValidated(effectiveCaps),
                captivePortal,
                roaming,
                mtu,
                dnsDigest,
                routeDigest,
                addressDigest);
    }

    /**
     * Only Wi-Fi, cellular and Ethernet count, so selectUnderlay never picks a network whose only
     * transport is Bluetooth, USB or LoWPAN.
     */
    public static boolean hasPhysicalTransport(NetworkCapabilities caps) {
        if (caps == null) return false;
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Needs both INTERNET and VALIDATED; null capabilities give false.
     */
    public static boolean isValidated(NetworkCapabilities caps) {
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean isVpn(NetworkCapabilities caps) {
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Uses the Network's string form as its identity key, and an empty string for null.
     */
    public static String networkKey(Network network) {
        return network == null ? "" : String.valueOf(network);
    }

    /**
     * Trims and uppercases before matching, so " tunnel " gives TUNNEL.
     */
    public static String normalizeScope(String scope) {
        if (scope == null) return SCOPE_UNDERLAY;
        String value = scope.trim().toUpperCase();
        if (SCOPE_TUNNEL.equals(value)) return SCOPE_TUNNEL;
        if (SCOPE_SYSTEM_DEFAULT.equals(value)) return SCOPE_SYSTEM_DEFAULT;
        return SCOPE_UNDERLAY;
    }

    /**
     * A null context and zero or negative epochs are ignored; apply queues the write without
     * waiting, and any failure is dropped.
     */
    public static void persistEpoch(Context context, long epoch) {
        if (context == null || epoch <= 0L) return;
        try {
            prefs(context).edit().putLong(KEY_EPOCH, epoch).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Goes through the application context, so every caller reaches the same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The new epoch is persisted only when the tracker reports a change; the Change is returned
     * either way.
     */
    public static UnderlayEpochTracker.Change refresh(Context context,
                                                      ConnectivityManager cm,
                                                      TelephonyManager telephony) {
        UnderlayEpochTracker.Change change = tracker(context).observe(
                buildCurrentSnapshot(cm, telephony));
        if (change.changed) {
            persistEpoch(context, change.newEpoch);
        }
        return change;
    }

    public static Network selectForScope(ConnectivityManager cm, String scope) {
        String normalized = normalizeScope(scope);
        if (SCOPE_TUNNEL.equals(normalized)) return selectTunnel(cm);
        if (SCOPE_SYSTEM_DEFAULT.equals(normalized)) return activeNetwork(cm);
        return selectUnderlay(cm);
    }

    /**
     * Returns the first network in getAllNetworks order with VPN transport; null when there is
     * none, cm is null, or the scan throws.
     */
    public static Network selectTunnel(ConnectivityManager cm) {
        if (cm == null) return null;
        try {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && isVpn(caps)) return network;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The active network wins when it is physical and not a VPN, even if unvalidated. Otherwise
     * the scan returns the first validated physical network, or else the first physical one seen;
     * with a VPN active over [unvalidated cellular, validated Wi-Fi], Wi-Fi is returned. An
     * exception returns null, dropping any fallback already found.
     */
    public static Network selectUnderlay(ConnectivityManager cm) {
        if (cm == null) return null;
        try {
            Network active = activeNetwork(cm);
            NetworkCapabilities activeCaps = active == null ? null : cm.getNetworkCapabilities(active);
            if (active != null && activeCaps != null
                    && !isVpn(activeCaps) && hasPhysicalTransport(activeCaps)) {
                return active;
            }
            Network fallback = null;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null || isVpn(caps) || !hasPhysicalTransport(caps)) continue;
                if (fallback == null) fallback = network;
                if (isValidated(caps)) return network;
            }
            return fallback;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The epoch is 0 when context is null, nothing has been persisted, or the read throws.
     */
    public static UnderlayEpochTracker tracker(Context context) {
        long epoch = 0L;
        try {
            if (context != null) {
                epoch = prefs(context).getLong(KEY_EPOCH, 0L);
            }
        } catch (Exception ignored) {
        }
        return UnderlayEpochTracker.shared(epoch);
    }

    /**
     * Labels appear in a fixed order joined by commas, so a network with Wi-Fi and VPN transports
     * gives wifi,vpn; null capabilities, or none of these seven transports, give an empty string.
     */
    public static String transportSignature(NetworkCapabilities capabilities) {
        if (capabilities == null) return "";
        StringBuilder signature = new StringBuilder();
        appendTransport(signature, capabilities, NetworkCapabilities.TRANSPORT_WIFI, "wifi");
        appendTransport(signature, capabilities,
                NetworkCapabilities.TRANSPORT_CELLULAR, "cellular");
        appendTransport(signature, capabilities,
                NetworkCapabilities.TRANSPORT_ETHERNET, "ethernet");
        appendTransport(signature, capabilities, NetworkCapabilities.TRANSPORT_VPN, "vpn");
        appendTransport(signature, capabilities,
                NetworkCapabilities.TRANSPORT_BLUETOOTH, "bluetooth");
        appendTransport(signature, capabilities,
                NetworkCapabilities.TRANSPORT_USB, "usb");
        appendTransport(signature, capabilities,
                NetworkCapabilities.TRANSPORT_LOWPAN, "lowpan");
        return signature.toString();
    }

    /**
     * A comma is added only after an earlier label, so the signature never starts with a
     * separator.
     */
    private static void appendTransport(StringBuilder signature,
                                        NetworkCapabilities capabilities,
                                        int transport,
                                        String label) {
        if (capabilities.hasTransport(transport)) {
            if (signature.length() > 0) signature.append(',');
            signature.append(label);
        }
    }
}
