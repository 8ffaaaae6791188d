/*
 * Resolves a VPN endpoint host to one address according to an IP-family policy, normalized by
 * NexusVpnService.normalizeIpFamilyPolicy. resolve spends part of a single clamped time budget on
 * lookup and passes what is left to select. select picks the first address of the wanted family
 * or, under IPV4_PREFERRED with a valid port, probes IPv4 and then IPv6 over TCP. Lookups run on a
 * small shared thread pool, or as DnsResolver A queries for IPV4_ONLY on API 29+. Failures carry a
 * ResolutionFailureKind that resolutionFailureKindOf reads back from a cause chain.
 */
package com.lannora.vpn;

import android.annotation.TargetApi;
import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

final class EndpointAddressSelector {
    /**
     * Head start given to the IPv4 probe in racePreferred before IPv6 gets the rest; with a 1500
     * ms budget IPv4 gets 250 ms and IPv6 1250 ms.
     */
    private static final long HAPPY_EYEBALLS_DELAY_MS = 250L;

    /**
     * Failure categories; each kind pairs a legacy code, which ResolutionUnavailableException
     * copies into its code field, with a VPN-prefixed code.
     */
    enum ResolutionFailureKind {
        RESOLVER_CAPACITY("ENDPOINT_RESOLVER_CAPACITY", "VPN_ENDPOINT_RESOLVER_CAPACITY"),
        RESOLUTION_TIMEOUT("ENDPOINT_RESOLUTION_TIMEOUT", "VPN_ENDPOINT_RESOLUTION_TIMEOUT"),
        NO_ADDRESS("ENDPOINT_NO_ADDRESS", "VPN_ENDPOINT_NO_ADDRESS"),
        IPV4_UNAVAILABLE("ENDPOINT_IPV4_UNAVAILABLE", "VPN_ENDPOINT_IPV4_UNAVAILABLE");

        final String legacyCode;
        final String vpnCode;
        ResolutionFailureKind(String legacyCode, String vpnCode) { this.legacyCode = legacyCode; this.vpnCode = vpnCode; }
    }

    /**
     * Shared tag for both exception types, so resolutionFailureKindOf can read the kind whichever
     * base class the exception has.
     */
    interface EndpointResolutionFailure { ResolutionFailureKind kind(); }

    static final class Selection {
        final String address;
        final String family;
        /**
         * Nulls are replaced so readers need no null checks; an empty address is what
         * applyResolvedEndpoint treats as nothing to apply.
         */
        Selection(String address, String family) { this.address = address == null ? "" : address; this.family = family == null ? "UNAVAILABLE" : family; }
    }

    interface FamilyProbe { boolean reachable(InetAddress address, int port, long timeoutMs); }

    static final class ResolutionUnavailableException extends Exception implements EndpointResolutionFailure {
        final ResolutionFailureKind kind;
        final String code;
        ResolutionUnavailableException(ResolutionFailureKind kind, String detail) { super(detail); this.kind = kind; this.code = kind.legacyCode; }
        @Override public ResolutionFailureKind kind() { return kind; }
    }

    /**
     * Extends UnknownHostException so handlers for that type still catch it, while the kind
     * separates IPV4_UNAVAILABLE from NO_ADDRESS.
     */
    static final class EndpointNoAddressException extends UnknownHostException implements EndpointResolutionFailure {
        final ResolutionFailureKind kind;
        EndpointNoAddressException(ResolutionFailureKind kind, String detail) { super(detail); this.kind = kind; }
        @Override public ResolutionFailureKind kind() { return kind; }
    }

    /**
     * Two core threads, up to four, and a queue of 12: with AbortPolicy the 17th outstanding
     * lookup is rejected, which lookupAll reports as RESOLVER_CAPACITY. Threads are daemons, so a
     * hung lookup does not keep the process alive.
     */
    private static final ThreadPoolExecutor RESOLVER = new ThreadPoolExecutor(
            2, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12),
            task -> { Thread t = new Thread(task, "vpn-endpoint-resolver"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());

    private EndpointAddressSelector() {}

    static Selection resolve(String host, String policy, long timeoutMs) {
        // Port 0 turns off the IPV4_PREFERRED race in select, so this overload chooses by list
        // order alone.
        return resolve(host, policy, timeoutMs, 0);
    }

    static Selection resolve(String host, String policy, long timeoutMs, int port) {
        try {
            String normalized = NexusVpnService.normalizeIpFamilyPolicy(policy);
            // SYSTEM means no lookup and no selection; callers get null instead of an exception.
            if ("SYSTEM".equals(normalized)) return null;
            // Budget is clamped to 250..5000 ms (100 becomes 250, 10000 becomes 5000). Lookup time
            // is subtracted before probing: a 5000 ms budget with a 1200 ms lookup leaves 3800 ms,
            // which racePreferred further caps at 1500.
            long budget = Math.max(250L, Math.min(timeoutMs, 5000L));
            long started = System.nanoTime();
            InetAddress[] addresses = lookup(host, normalized, budget, null);
            long elapsed = (System.nanoTime() - started) / 1_000_000L;
            Selection selection = select(addresses, normalized, port, Math.max(0L, budget - elapsed), EndpointAddressSelector::tcpReachable);
            if (selection == null) {
                ResolutionFailureKind kind = "IPV4_ONLY".equals(normalized)
                        ? ResolutionFailureKind.IPV4_UNAVAILABLE
                        : ResolutionFailureKind.NO_ADDRESS;
                throw new EndpointNoAddressException(kind, "No endpoint address matches " + normalized);
            }
            return selection;
        } catch (Throwable error) {
            // The original exception is rethrown unwrapped and undeclared, so callers see
            // ResolutionUnavailableException or EndpointNoAddressException directly.
            throw sneakyThrow(error);
        }
    }

    static Selection select(InetAddress[] addresses, String policy) {
        // No port and no probe, so this picks from the list without any network I/O.
        return select(addresses, policy, 0, 0L, null);
    }

    static Selection select(InetAddress[] addresses, String policy, int port, long timeoutMs, FamilyProbe probe) {
        if (addresses == null || addresses.length == 0) return null;
        String normalized = NexusVpnService.normalizeIpFamilyPolicy(policy);
        InetAddress firstV4 = null, firstV6 = null;
        // Only the first address of each family, in resolver order, is kept.
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address && firstV4 == null) firstV4 = address;
            else if (address instanceof Inet6Address && firstV6 == null) firstV6 = address;
        }
        if ("IPV4_PREFERRED".equals(normalized) && firstV4 != null && firstV6 != null
                && port > 0 && port <= 65_535 && probe != null) {
            Selection raced = racePreferred(firstV4, firstV6, port, timeoutMs, probe);
            if (raced != null) return raced;
        }
        InetAddress chosen;
        // Without a race, IPV4_ONLY takes the first IPv4 address or null, IPV4_PREFERRED the first
        // IPv4 address else the first IPv6 one, and any other policy the first address of either
        // family.
        if ("IPV4_ONLY".equals(normalized)) chosen = firstV4;
        else if ("IPV4_PREFERRED".equals(normalized)) chosen = firstV4 != null ? firstV4 : firstV6;
        else chosen = addresses[0];
        return toSelection(chosen);
    }

    static Selection racePreferred(InetAddress ipv4, InetAddress ipv6, int port,
                                          long timeoutMs, FamilyProbe probe) {
        // With either address missing, the other is returned without probing.
        if (ipv4 == null || ipv6 == null || probe == null) return toSelection(ipv4 != null ? ipv4 : ipv6);
        // Probing is capped at 1500 ms; a zero or negative budget picks IPv4 untested.
        long budget = Math.max(0L, Math.min(timeoutMs, 1500L));
        if (budget <= 0L) return toSelection(ipv4);
        // Probes run one after the other: with a 1000 ms budget IPv4 gets 250 ms, then IPv6 gets
        // 750 ms. If IPv6 also fails or no time remains, IPv4 is still returned, so IPv6 wins only
        // when it alone connected.
        long firstBudget = Math.min(HAPPY_EYEBALLS_DELAY_MS, budget);
        if (probe.reachable(ipv4, port, firstBudget)) return toSelection(ipv4);
        long remaining = budget - firstBudget;
        if (remaining > 0L && probe.reachable(ipv6, port, remaining)) return toSelection(ipv6);
        return toSelection(ipv4);
    }

    /**
     * Any connect error, timeout included, yields false. The timeout is clamped to 1..1500 ms so
     * the int cast cannot overflow and 0, which Socket.connect treats as no timeout, is avoided.
     */
    static boolean tcpReachable(InetAddress address, int port, long timeoutMs) {
        if (address == null || port < 1 || port > 65_535) return false;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), (int) Math.max(1L, Math.min(timeoutMs, 1500L)));
            return true;
        } catch (Exception ignored) { return false; }
    }

    private static Selection toSelection(InetAddress address) {
        if (address == null) return null;
        // Anything that is not an Inet4Address is labelled IPV6.
        return new Selection(address.getHostAddress(), address instanceof Inet4Address ? "IPV4" : "IPV6");
    }

    /**
     * Follows at most six links of the cause chain and returns the first tagged kind. Because the
     * tag is checked first, an EndpointNoAddressException keeps IPV4_UNAVAILABLE even though it is
     * also an UnknownHostException. A plain UnknownHostException counts as NO_ADDRESS only when
     * legacyResolver is set; otherwise untagged or null errors give null.
     */
    static ResolutionFailureKind resolutionFailureKindOf(Throwable error, boolean legacyResolver) {
        Throwable current = error;
        for (int i = 0; current != null && i < 6; i++) {
            if (current instanceof EndpointResolutionFailure) {
                return ((EndpointResolutionFailure) current).kind();
            }
            if (legacyResolver && current instanceof UnknownHostException) {
                return ResolutionFailureKind.NO_ADDRESS;
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Keeps order; null or empty input yields an empty array rather than null.
     */
    static InetAddress[] ipv4Only(InetAddress[] addresses) {
        if (addresses == null || addresses.length == 0) return new InetAddress[0];
        List<InetAddress> result = new ArrayList<>();
        for (InetAddress address : addresses) if (address instanceof Inet4Address) result.add(address);
        return result.toArray(new InetAddress[0]);
    }

    static InetAddress[] lookup(String host, String policy, long timeoutMs, Network network)
            throws ResolutionUnavailableException {
        try {
            String normalized = NexusVpnService.normalizeIpFamilyPolicy(policy);
            // Same clamp as in resolve, so a budget resolve already clamped passes through
            // unchanged.
            long budget = Math.max(250L, Math.min(timeoutMs, 5000L));
            if ("IPV4_ONLY".equals(normalized)) {
                InetAddress[] ipv4 = lookupIpv4Only(host, budget, network);
                // Zero IPv4 answers is an error tagged IPV4_UNAVAILABLE, not an empty result.
                if (ipv4.length == 0)
                    throw new EndpointNoAddressException(ResolutionFailureKind.IPV4_UNAVAILABLE,
                            "No IPv4 address for " + host);
                return ipv4;
            }
            return lookupAll(host, budget, network);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static InetAddress[] lookupAll(String host, long timeoutMs, Network network) {
        try {
            Future<InetAddress[]> task;
            try {
                // Uses the given network's resolver if present, otherwise the default. Running on
                // RESOLVER lets the wait below be bounded.
                task = RESOLVER.submit(() -> network != null ? network.getAllByName(host) : InetAddress.getAllByName(host));
            } catch (RejectedExecutionException saturated) {
                throw new ResolutionUnavailableException(
                        ResolutionFailureKind.RESOLVER_CAPACITY, "Endpoint resolver capacity is currently in use");
            }
            try {
                // A timeout becomes RESOLUTION_TIMEOUT.
                return task.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeout) {
                throw new ResolutionUnavailableException(
                        ResolutionFailureKind.RESOLUTION_TIMEOUT, "Endpoint resolution did not complete within its budget");
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                // Wrapped as a tagged NO_ADDRESS failure, keeping the original message and cause.
                if (cause instanceof UnknownHostException) {
                    EndpointNoAddressException noAddress = new EndpointNoAddressException(
                            ResolutionFailureKind.NO_ADDRESS,
                            cause.getMessage() == null ? "No address for " + host : cause.getMessage());
                    noAddress.initCause(cause);
                    throw noAddress;
                }
                // Other exceptions are rethrown as they are; Errors leave inside the
                // ExecutionException.
                if (cause instanceof Exception) throw (Exception) cause;
                throw failure;
            } finally {
                // Runs on every exit; it interrupts the worker if the lookup is still running and
                // does nothing after a completed get.
                task.cancel(true);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static InetAddress[] lookupIpv4Only(String host, long timeoutMs, Network network)
            throws ResolutionUnavailableException {
        try {
            // A queries need API 29 and a host name; literals and older platforms go through the
            // platform lookup filtered to IPv4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !TlsProbeOutcome.isIpLiteral(host)) return queryTypeA(host, timeoutMs, network);
        } catch (ResolutionUnavailableException explicitFailure) {
            throw explicitFailure;
        } catch (Throwable ignored) {
            // Fall back to the platform resolver and keep only IPv4 answers.
        }
        return ipv4Only(lookupAll(host, timeoutMs, network));
    }

    @TargetApi(29)
    private static InetAddress[] queryTypeA(String host, long timeoutMs, Network network)
            throws ResolutionUnavailableException {
        try {
            CancellationSignal cancel = new CancellationSignal();
            // Released by whichever callback fires; the two references carry the result across
            // threads.
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<List<InetAddress>> answer = new AtomicReference<>();
            AtomicReference<DnsResolver.DnsException> failure = new AtomicReference<>();
            // The inline executor runs the callback on the resolver's own thread.
            DnsResolver.getInstance().query(network, host, DnsResolver.TYPE_A, 0, runnable -> runnable.run(), cancel,
                    new DnsResolver.Callback<List<InetAddress>>() {
                        @Override public void onAnswer(List<InetAddress> addresses, int rcode) { answer.set(addresses == null ? new ArrayList<>() : addresses); done.countDown(); }
                        @Override public void onError(DnsResolver.DnsException error) { failure.set(error); done.countDown(); }
                    });
            try {
                if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new TimeoutException();
                DnsResolver.DnsException error = failure.get();
                // A DnsException raised here is caught by lookupIpv4Only, which falls back to the
                // platform lookup.
                if (error != null) throw error;
                List<InetAddress> addresses = answer.get();
                // Answers are filtered to IPv4 in case any other record type appears.
                return ipv4Only(addresses == null ? new InetAddress[0] : addresses.toArray(new InetAddress[0]));
            } catch (TimeoutException timeout) {
                throw new ResolutionUnavailableException(
                        ResolutionFailureKind.RESOLUTION_TIMEOUT, "Endpoint resolution did not complete within its budget");
            } finally {
                // Runs on every exit, so a query abandoned after a timeout is cancelled.
                cancel.cancel();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // Erasure makes the cast unchecked, so checked exceptions pass the compiler; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) and end the code
        // path.
        throw (T) error;
    }
}
