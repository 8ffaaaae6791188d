package com.lannora.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifies the VPN interface from the process's own fdinfo and from the
 * system's interface lists. Where the sources disagree, the answer is
 * {@code UNKNOWN} with a reason.
 */
final class TunIdentity {

    static final String STATUS_VERIFIED  = "VERIFIED";
    static final String STATUS_INFERRED  = "INFERRED";
    static final String STATUS_UNKNOWN   = "UNKNOWN";

    static final String SOURCE_FDINFO               = "fdinfo";
    static final String SOURCE_ADDED_INTERFACE      = "added_interface";
    static final String SOURCE_SYSTEM_VPN_NETWORK   = "system_vpn_network";
    static final String SOURCE_NONE                 = "none";

    static final String REASON_AMBIGUOUS_INTERFACES = "AMBIGUOUS_INTERFACES";
    static final String REASON_NO_NEW_INTERFACE     = "NO_NEW_INTERFACE";
    /** A resource is held, but the interface it carries cannot be named. */
    static final String COUNTERS_INTERFACE_NAME_UNKNOWN = "INTERFACE_NAME_UNKNOWN";

    /** No tun resource exists. */
    static final String COUNTERS_NO_RESOURCE = "NO_TUN_RESOURCE";
    /** A resource exists but is not held by the caller. */
    static final String COUNTERS_RESOURCE_NOT_HELD = "RESOURCE_NOT_HELD";
    /** The interface counters could not be read. */
    static final String COUNTERS_UNREADABLE = "INTERFACE_COUNTERS_UNREADABLE";
    /** No measured baseline exists for the interface counters. */
    static final String COUNTERS_BASELINE_UNAVAILABLE = "BASELINE_UNAVAILABLE";
    /** The interface changed while it was being counted. */
    static final String COUNTERS_RESOURCE_CHANGED = "RESOURCE_CHANGED_DURING_MEASUREMENT";
    static final String COUNTERS_PROVIDER_CHANGED = "COUNTER_PROVIDER_CHANGED";
    static final String COUNTERS_RESET = "COUNTER_RESET";

    static final String MATCH_MATCHED         = "MATCHED";
    static final String MATCH_MISMATCHED      = "MISMATCHED";
    static final String MATCH_UNKNOWN_EXPECTED = "UNKNOWN_EXPECTED";
    static final String MATCH_NOT_FOUND       = "NOT_FOUND";
    static final String MATCH_AMBIGUOUS       = "AMBIGUOUS";

    /**
     * Compares the expected interface name against the interfaces seen.
     *
     * @return {@code MATCHED} if any equals it, {@code NOT_FOUND} if none were
     *         seen, {@code AMBIGUOUS} if several were seen, otherwise
     *         {@code UNKNOWN_EXPECTED} or {@code MISMATCHED}.
     */
    static String interfaceMatchStatus(String expectedName, Collection<String> interfaces) {
        // Examples with expected "tun1": ["tun0","tun1"] gives MATCHED, ["tun0"] gives MISMATCHED,
        // and ["tun0","tun2"] gives AMBIGUOUS. Every entry counts, including null entries and
        // duplicates.
        String expected = clean(expectedName);
        boolean seen = false;
        int n = 0;
        if (interfaces != null) {
            for (String raw : interfaces) {
                n++;
                // An empty expected name never matches, even a blank entry.
                if (!expected.isEmpty() && expected.equals(clean(raw))) seen = true;
            }
        }
        if (seen) return MATCH_MATCHED;
        if (n == 0) return MATCH_NOT_FOUND;
        if (n > 1) return MATCH_AMBIGUOUS;
        return expected.isEmpty() ? MATCH_UNKNOWN_EXPECTED : MATCH_MISMATCHED;
    }

    static final String REASON_INTERFACE_SOURCES_UNAVAILABLE = "INTERFACE_SOURCES_UNAVAILABLE";
    static final String REASON_INTERRUPTED          = "INTERRUPTED";
    static final String REASON_TUN_CLOSED           = "TUN_CLOSED";
    static final String REASON_ONLY_PREVIOUS_INTERFACE_VISIBLE =
            "ONLY_PREVIOUS_INTERFACE_VISIBLE";

    /** Decision outcome. */
    final String status;
    /** {@code tun0}-style name, or {@code ""}. */
    final String name;
    /** How the name was determined. */
    final String source;
    /** Why the name is unknown, when it is. */
    final String reason;

    private TunIdentity(String name, String status, String source, String reason) {
        // Name and reason are never null afterwards; status and source are stored as given.
        this.name   = name == null   ? "" : name;
        this.status = status;
        this.source = source;
        this.reason = reason == null ? "" : reason;
    }

    private static String clean(String s) { return s == null ? "" : s.trim(); }

    /**
     * Why counters from this resource cannot be spent, or {@code ""} when they
     * can. The first condition that applies wins.
     *
     * @param interfaceName    the interface name read by the caller
     * @param baselineName     the interface the baseline was recorded for
     * @param fd               the resource this phase holds (0 when absent)
     * @param baselineFd       the fd the baseline was recorded for
     * @param rxBaseline       the measured rx baseline; negative when unavailable
     * @param txBaseline       as above
     * @param countersReadable whether the counters could be read
     * @param holdsResource    whether the caller still holds {@code fd}
     * @param fallbackReason   reason reported when {@code interfaceName} is not a
     *                         tun name; {@link #COUNTERS_INTERFACE_NAME_UNKNOWN}
     *                         when empty
     */
    static String counterAvailabilityReason(String interfaceName, String baselineName,
                                            long fd, long baselineFd, long rxBaseline, long txBaseline,
                                            boolean countersReadable, boolean holdsResource,
                                            String fallbackReason) {
        // Order sets precedence. A missing fd outranks not holding it, and a name change outranks
        // a missing baseline.
        final String name = clean(interfaceName);
        if (fd <= 0) return COUNTERS_NO_RESOURCE;
        if (!holdsResource) return COUNTERS_RESOURCE_NOT_HELD;
        if (!isTunName(name)) {
            final String why = clean(fallbackReason);
            return why.isEmpty() ? COUNTERS_INTERFACE_NAME_UNKNOWN : why;
        }
        final String baseline = clean(baselineName);
        // Both names are trimmed before comparing; any change of name or fd counts as a change.
        if (!name.equals(baseline) || fd != baselineFd) return COUNTERS_RESOURCE_CHANGED;
        if (rxBaseline < 0 || txBaseline < 0) return COUNTERS_BASELINE_UNAVAILABLE;
        if (!countersReadable) return COUNTERS_UNREADABLE;
        return "";
    }

    /** @return whether {@code s} looks like a tun interface name ({@code tun0}, {@code tun12}). */
    static boolean isTunName(String s) {
        // Input is trimmed, so " tun0 " passes; "tun", "tun0a" and "Tun0" do not.
        return s != null && s.trim().matches("^tun\\d+$");
    }

    /**
     * Parses the first {@code iff:} line of a {@code /proc/self/fdinfo/<N>} text.
     *
     * @return {@code tun<N>} when that line names a tun interface, otherwise {@code ""}.
     */
    static String parseFdinfoInterfaceName(String fdinfoText) {
        if (fdinfoText == null || fdinfoText.isEmpty()) return "";
        // Trimming also removes a trailing \r. Only the first iff: line decides, so a non-tun
        // value there gives "" even if later lines name a tun.
        for (String line : fdinfoText.split("\n")) {
            line = line.trim();
            if (!line.startsWith("iff:")) continue;
            String name = line.substring("iff:".length()).trim();
            return isTunName(name) ? name : "";
        }
        return "";
    }

    /** Reads and parses {@code /proc/self/fdinfo/<fd>}; returns {@code ""} on any error. */
    static String readFdinfoInterfaceName(int fd) {
        // Fd 0 is read; only negative values skip the file.
        if (fd < 0) return "";
        return parseFdinfoInterfaceName(readSmallFile(new File("/proc/self/fdinfo/" + fd)));
    }

    /** Reads at most 64 lines; returns {@code ""} on any error. */
    private static String readSmallFile(File f) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String s;
            // The count is checked after each readLine, so reading stops once 64 lines are kept.
            int n = 0;
            while ((s = r.readLine()) != null && n++ < 64) sb.append(s).append('\n');
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Decides the identity from the fdinfo name, else from the diff of the
     * interface sets, with an optional system-VPN-network corroboration.
     *
     * @param fdinfoName     the name read from the process's fdinfo
     * @param before         interface names captured before establish
     * @param after          interface names captured after establish
     * @param corroboration  the interface of the system VPN network, or null
     * @param previousTunName the previous tun name, which is never ours
     * @param emitUnknown    whether an unidentified tun yields an {@code UNKNOWN}
     *                       identity with a reason instead of {@code null}
     * @return the decided identity, or {@code null} when nothing was inferred
     *         and {@code emitUnknown} is false.
     */
    static TunIdentity decide(String fdinfoName,
                              Collection<String> before,
                              Collection<String> after,
                              String corroboration,
                              String previousTunName,
                              boolean emitUnknown) {
        String fd = clean(fdinfoName);
        // An fdinfo name wins over every set comparison.
        if (isTunName(fd)) return verified(fd);

        Set<String> beforeT = new HashSet<>();
        if (before != null) {
            // Names are trimmed before storing, so " tun0" and "tun0" are one entry.
            for (String n : before) if (isTunName(n)) beforeT.add(n.trim());
        }
        // The previous tun is not ours.
        String previous = clean(previousTunName);
        // Treated as present before, so the previous tun can never count as added, even if the
        // before list missed it.
        if (isTunName(previous)) beforeT.add(previous);

        Set<String> afterT = new HashSet<>();
        if (after != null) {
            for (String n : after) if (isTunName(n)) afterT.add(n.trim());
        }
        Set<String> added = new HashSet<>(afterT);
        added.removeAll(beforeT);

        String corr = clean(corroboration);
        // A corroboration name already present before establish is not ours.
        boolean corrIsNew = isTunName(corr) && !beforeT.contains(corr);

        // One new tun wins even when the corroboration names a different one.
        if (added.size() == 1) {
            return inferred(added.iterator().next(), SOURCE_ADDED_INTERFACE);
        }
        // Examples: before {tun0}, after {tun0,tun1,tun2}, corroboration tun2 gives inferred tun2.
        // After {tun0} with corroboration tun3 gives inferred tun3.
        if (corrIsNew && (added.isEmpty() || added.contains(corr))) {
            return inferred(corr, SOURCE_SYSTEM_VPN_NETWORK);
        }

        // The reasons below are tried in order; the first that applies wins.
        if (!emitUnknown) return null;
        if (added.size() > 1) return unknown(REASON_AMBIGUOUS_INTERFACES);
        // No source showed any tun at all.
        if (afterT.isEmpty() && !isTunName(corr)) {
            return unknown(REASON_INTERFACE_SOURCES_UNAVAILABLE);
        }
        // Only the previous tun is visible.
        if (isTunName(previous) && (afterT.contains(previous) || previous.equals(corr))) {
            return unknown(REASON_ONLY_PREVIOUS_INTERFACE_VISIBLE);
        }
        return unknown(REASON_NO_NEW_INTERFACE);
    }

    /**
     * Decides the identity from the tun names of the process's own fds, falling
     * back to the VPN network's interface when it agrees with them.
     * <ul>
     *   <li>Exactly one tun fd → verified.
     *   <li>Otherwise a corroborating tun name that is absent from or among the
     *       fds → inferred.
     *   <li>Otherwise UNKNOWN: ambiguous for several fds, else no new interface.
     * </ul>
     */
    static TunIdentity forLateBinding(Collection<String> tunFdNames, String corroboration) {
        Set<String> fds = new HashSet<>();
        if (tunFdNames != null) {
            for (String n : tunFdNames) if (isTunName(n)) fds.add(n.trim());
        }
        // The set collapses several fds on the same tun into one, so they still verify.
        if (fds.size() == 1) return verified(fds.iterator().next());
        String corr = clean(corroboration);
        // Examples: fds {} with corroboration tun1 gives inferred tun1; fds {tun0,tun1} with
        // corroboration tun1 gives inferred tun1. With tun2 instead, the result is UNKNOWN,
        // ambiguous.
        if (isTunName(corr) && (fds.isEmpty() || fds.contains(corr))) {
            return inferred(corr, SOURCE_SYSTEM_VPN_NETWORK);
        }
        return unknown(fds.size() > 1 ? REASON_AMBIGUOUS_INTERFACES : REASON_NO_NEW_INTERFACE);
    }

    /** Verified by the process's own fdinfo. */
    static TunIdentity verified(String name) {
        // Always records SOURCE_FDINFO, including when called from forLateBinding; name must be
        // non-null.
        return new TunIdentity(name.trim(), STATUS_VERIFIED, SOURCE_FDINFO, "");
    }

    static TunIdentity inferred(String name, String source) {
        return new TunIdentity(name.trim(), STATUS_INFERRED, source, "");
    }

    /**
     * Rebuilds an identity from its stored name, status, source and reason.
     */
    static TunIdentity restored(String tunName, String status, String source, String reason) {
        String name = clean(tunName);
        // A stored non-tun name gives UNKNOWN whatever status was stored.
        if (!isTunName(name)) {
            // No interface: keep the stored reason, or a default one.
            String why = clean(reason);
            return unknown(why.isEmpty() ? REASON_NO_NEW_INTERFACE : why);
        }
        // Only VERIFIED restores as verified; any other status with a tun name comes back as
        // inferred.
        if (STATUS_VERIFIED.equals(status)) return verified(name);
        String src = clean(source);
        return inferred(name, src.isEmpty() ? SOURCE_NONE : src);
    }

    /**
     * Names the tun interfaces found in this process's own fdinfo entries.
     */
    static Set<String> scanProcessTunInterfaceNames() {
        Set<String> names = new HashSet<>();
        // listFiles returns null when the directory cannot be listed; that yields an empty set.
        File[] fds = new File("/proc/self/fdinfo").listFiles();
        if (fds == null) return names;
        for (File f : fds) {
            String n = parseFdinfoInterfaceName(readSmallFile(f));
            if (!n.isEmpty()) names.add(n);
        }
        return names;
    }

    static TunIdentity unknown(String reason) {
        // A null reason becomes "".
        return new TunIdentity("", STATUS_UNKNOWN, SOURCE_NONE, reason);
    }

    /** True when there is a name worth counting traffic against. */
    boolean isKnown()    { return !STATUS_UNKNOWN.equals(status) && isTunName(name); }
    /** True only when the name is attested rather than inferred. */
    boolean isVerified() { return STATUS_VERIFIED.equals(status) && isTunName(name); }
}
