package com.lannora.vpn;

import android.content.SharedPreferences;
import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The VPN service. For now it only holds the static helpers the plugin, the quick tile and the
 * stores share with it; the service lifecycle comes later.
 */
public class NexusVpnService extends VpnService {

    /** Provider name of counters read from {@code /proc/net/dev}. */
    static final String COUNTER_PROVIDER_PROC_NET_DEV = "proc_net_dev";

    /** Used when no MTU is given, and the largest MTU handed to the TUN. */
    static final int DEFAULT_MTU = 1500;
    /** IPv6 requires every link to carry at least 1280 bytes, so the TUN never goes below it. */
    static final int MIN_MTU = 1280;

    private static final String NATIVE_COMMAND_ACK_PREFIX = "nativeCommandAck.";
    // Ids end up in a preferences key and in logs, so only a short plain token is accepted.
    // The longest id built in the app, "tile-disconnect-<generation>-<uuid>", stays under 80.
    private static final Pattern NATIVE_COMMAND_ID =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]{0,127}$");

    /** Bounds the read of /proc/net/dev; a device with many interfaces stays well below it. */
    private static final int MAX_PROC_NET_DEV_BYTES = 256 * 1024;

    /**
     * Resource epoch of the TUN this process holds, 0 when none. Only the service lifecycle
     * writes it: set once the TUN is established, reset to 0 before the descriptor is closed.
     */
    private static volatile long heldTunResourceEpoch = 0L;

    /**
     * Serialises the adoption of a late interface name with changes to the held epoch, so a
     * name is never written under an epoch that was released in between.
     */
    private static final Object TUN_RESOURCE_LOCK = new Object();

    /**
     * Raw byte counters of one interface as read at one moment. When the interface is absent
     * both counters are 0 and mean nothing.
     */
    static final class TunTrafficSnapshot {
        final boolean interfacePresent;
        final long rx;
        final long tx;
        /**
         * Where the counters came from. Counters from different providers are not comparable,
         * so a baseline is only used against counters of its own provider. {@code ""} when
         * unknown.
         */
        final String provider;

        TunTrafficSnapshot(boolean interfacePresent, long rx, long tx) {
            this(interfacePresent, rx, tx, "");
        }

        TunTrafficSnapshot(boolean interfacePresent, long rx, long tx, String provider) {
            this.interfacePresent = interfacePresent;
            this.rx = rx;
            this.tx = tx;
            this.provider = provider == null ? "" : provider;
        }
    }

    /**
     * @return {@code SYSTEM}, {@code IPV4_PREFERRED} or {@code IPV4_ONLY} for a trimmed,
     *         case-insensitive match, otherwise {@code ""}. Callers pick their own fallback for
     *         {@code ""}; the stores refuse it.
     */
    static String normalizeIpFamilyPolicy(String policy) {
        if (policy == null) return "";
        String value = policy.trim().toUpperCase(Locale.ROOT);
        switch (value) {
            case "SYSTEM":
            case "IPV4_PREFERRED":
            case "IPV4_ONLY":
                return value;
            default:
                return "";
        }
    }

    /**
     * Makes any stored or requested MTU usable for the TUN: 0 or negative means none was given
     * and gives 1500; everything else is held to 1280..1500.
     */
    static int normalizeRecommendedMtu(int mtu) {
        if (mtu <= 0) return DEFAULT_MTU;
        return Math.max(MIN_MTU, Math.min(DEFAULT_MTU, mtu));
    }

    /** @return the text of {@code /proc/net/dev}, or {@code ""} when it cannot be read. */
    static String readProcNetDev() {
        try (InputStream in = new FileInputStream("/proc/net/dev")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // A truncated table would silently drop interfaces, so an oversized one is refused.
                if (out.size() + read > MAX_PROC_NET_DEV_BYTES) return "";
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Finds {@code ifName} in {@code /proc/net/dev} text. Each interface line reads
     * {@code "  tun0: <rx bytes> <rx packets> ... <tx bytes> ..."}; rx bytes are the first field
     * after the colon and tx bytes the ninth.
     *
     * @return the counters with provider {@link #COUNTER_PROVIDER_PROC_NET_DEV}, or a snapshot
     *         that is not present when the name is blank, the line is missing or it is malformed.
     */
    static TunTrafficSnapshot readTunCounters(String ifName, String procNetDev) {
        String name = ifName == null ? "" : ifName.trim();
        if (name.isEmpty() || procNetDev == null || procNetDev.isEmpty()) return absentCounters();
        for (String line : procNetDev.split("\n")) {
            int colon = line.indexOf(':');
            // The two header lines have no colon. Old kernels print no space after the colon
            // ("eth0:123"), so the fields are split from the colon rather than by whitespace.
            if (colon < 0 || !name.equals(line.substring(0, colon).trim())) continue;
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            if (fields.length < 9) return absentCounters();
            try {
                long rx = Long.parseLong(fields[0]);
                long tx = Long.parseLong(fields[8]);
                if (rx < 0 || tx < 0) return absentCounters();
                return new TunTrafficSnapshot(true, rx, tx, COUNTER_PROVIDER_PROC_NET_DEV);
            } catch (NumberFormatException e) {
                return absentCounters();
            }
        }
        return absentCounters();
    }

    /** Reads the counters of {@code ifName} now; never throws. */
    static TunTrafficSnapshot readTunTrafficSnapshotFor(String ifName) {
        try {
            // Without a name there is nothing to look up, so the file is not read.
            if (ifName == null || ifName.trim().isEmpty()) return absentCounters();
            return readTunCounters(ifName, readProcNetDev());
        } catch (Exception e) {
            return absentCounters();
        }
    }

    /**
     * @return whether {@code current} comes from the provider the baseline was recorded with.
     *         An unknown provider on either side never matches: counters of unknown origin
     *         cannot be subtracted from a baseline.
     */
    static boolean sameCounterProvider(String baselineProvider, TunTrafficSnapshot current) {
        if (current == null || current.provider.isEmpty()) return false;
        String baseline = baselineProvider == null ? "" : baselineProvider.trim();
        return current.provider.equals(baseline);
    }

    /** @return true only while this process holds the established TUN of resource {@code epoch}. */
    static boolean holdsTunResource(long epoch) {
        return epoch > 0L && epoch == heldTunResourceEpoch;
    }

    /**
     * Records the interface name of a TUN that was established before its name was known, and
     * takes the counters just read as the new baseline. Nothing is written unless the identity
     * is known, its counters were read, this process still holds {@code expectedEpoch} and the
     * stored {@code tunResourceEpoch} is that same epoch; a late result for a TUN that was
     * already replaced is thereby dropped.
     *
     * @return whether all keys were committed.
     */
    static boolean adoptLateTunInterfaceName(SharedPreferences prefs, long expectedEpoch,
                                             TunIdentity identity, TunTrafficSnapshot counters,
                                             long observedElapsedMs) {
        if (prefs == null || identity == null || !identity.isKnown()
                || counters == null || !counters.interfacePresent) {
            return false;
        }
        synchronized (TUN_RESOURCE_LOCK) {
            try {
                if (!holdsTunResource(expectedEpoch)
                        || prefs.getLong("tunResourceEpoch", 0L) != expectedEpoch) {
                    return false;
                }
                // One commit, so the name is never visible with the previous baseline, and the
                // caller can read the values back as soon as this returns.
                return prefs.edit()
                        .putString("tunInterfaceName", identity.name)
                        .putString("tunIdentityStatus", identity.status)
                        .putString("tunIdentitySource", identity.source)
                        .putString("tunIdentityReason", identity.reason)
                        .putLong("tunResourceBaselineRx", counters.rx)
                        .putLong("tunResourceBaselineTx", counters.tx)
                        .putLong("tunResourceBaselineElapsedMs", observedElapsedMs)
                        .putString("tunResourceBaselineProvider", counters.provider)
                        .commit();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * @return the preferences key the service writes the ack of {@code commandId} under, or
     *         {@code ""} for an invalid id, which callers treat as "cannot be acknowledged".
     */
    static String nativeCommandAckKey(String commandId) {
        return isValidNativeCommandId(commandId) ? NATIVE_COMMAND_ACK_PREFIX + commandId : "";
    }

    /**
     * Accepts the ids the plugin and the tile build, such as {@code connect-<uuid>} or
     * {@code tile-disconnect-<generation>-<uuid>}: 1 to 128 letters, digits, '-' or '_',
     * starting with a letter or digit. Anything else, including surrounding whitespace, is
     * refused rather than cleaned up, so an ack is only ever written under the exact id sent.
     */
    static boolean isValidNativeCommandId(String commandId) {
        return commandId != null && NATIVE_COMMAND_ID.matcher(commandId).matches();
    }

    /**
     * Same rule as the reachability and control-plane ownership checks: the current owner must
     * be fully set (non-empty session and attempt, positive generation) and equal the caller's.
     */
    static boolean matchesRestartOwner(String sessionId, String attemptId, long generation,
                                       String currentSessionId, String currentAttemptId,
                                       long currentGeneration) {
        return currentSessionId != null && !currentSessionId.isEmpty()
                && currentAttemptId != null && !currentAttemptId.isEmpty()
                && currentGeneration > 0L
                && currentSessionId.equals(sessionId)
                && currentAttemptId.equals(attemptId)
                && currentGeneration == generation;
    }

    /** Redacts a URI for logs and archives; see {@link TransportSecretRedactor#redactUri}. */
    static String redactUri(String uri) {
        return TransportSecretRedactor.redactUri(uri);
    }

    private static TunTrafficSnapshot absentCounters() {
        return new TunTrafficSnapshot(false, 0L, 0L);
    }
}
