package online.brametec.smartdns.android;

import android.annotation.TargetApi;
import android.net.DnsResolver;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import online.brametec.smartdns.core.Cancellation;
import online.brametec.smartdns.core.Deadline;
import online.brametec.smartdns.core.DnsFailure;
import online.brametec.smartdns.core.Upstream;

/**
 * The direct path: the client's query, as it is, to the underlay network's own resolvers, outside
 * the VPN. From API 29 the system resolver sends it on that network; below, a UDP socket bound to
 * the network asks the snapshot's servers.
 */
public final class AndroidDirectDns implements Upstream {
    private final UnderlaySnapshot underlay;

    public AndroidDirectDns(UnderlaySnapshot underlay) { this.underlay = Objects.requireNonNull(underlay, "underlay"); }

    @Override public String id() { return "direct"; }
    @Override public Upstream.Path path() { return Upstream.Path.DIRECT; }

    @Override public byte[] exchange(byte[] query, Deadline deadline, Cancellation cancellation) throws DnsFailure {
        cancellation.check(); deadline.check();
        // A network without resolvers has nobody to ask.
        if (underlay.dnsServers.isEmpty()) throw new DnsFailure(DnsFailure.Code.NO_UPSTREAM);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? systemQuery(query, deadline, cancellation) : socketQuery(query, deadline, cancellation);
    }

    @TargetApi(29)
    private byte[] systemQuery(byte[] query, Deadline deadline, Cancellation cancellation) throws DnsFailure {
        CancellationSignal signal = new CancellationSignal(); CompletableFuture<byte[]> reply = new CompletableFuture<>();
        // Cancelling ends the system's query and this wait at once.
        AutoCloseable hook = cancellation.onCancel(() -> { signal.cancel(); reply.cancel(false); });
        try {
            // No retry inside the resolver: the engine's attempt deadline is the only clock, and
            // it moves on to its next upstream itself.
            DnsResolver.getInstance().rawQuery(underlay.network, query, DnsResolver.FLAG_NO_RETRY, Runnable::run, signal,
                    new DnsResolver.Callback<byte[]>() {
                        @Override public void onAnswer(byte[] answer, int rcode) { reply.complete(answer); }
                        @Override public void onError(DnsResolver.DnsException error) { reply.completeExceptionally(error); }
                    });
            return reply.get(deadline.remainingNanos(), TimeUnit.NANOSECONDS);
        } catch (CancellationException cancelled) {
            cancellation.check(); throw new DnsFailure(DnsFailure.Code.CANCELLED);
        } catch (TimeoutException late) {
            throw new DnsFailure(DnsFailure.Code.TIMEOUT);
        } catch (ExecutionException failed) {
            throw new DnsFailure(DnsFailure.Code.UPSTREAM_IO);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt(); throw new DnsFailure(DnsFailure.Code.CANCELLED);
        } finally { signal.cancel(); close(hook); }
    }

    private byte[] socketQuery(byte[] query, Deadline deadline, Cancellation cancellation) throws DnsFailure {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Bound to the underlay, so the query leaves outside the VPN.
            underlay.network.bindSocket(socket);
            AutoCloseable hook = cancellation.onCancel(socket::close);
            try {
                // Every server is asked at once; the first reply from one of them with the
                // query's id wins.
                for (InetAddress server : underlay.dnsServers) socket.send(new DatagramPacket(query, query.length, server, 53));
                byte[] buffer = new byte[65_535];
                while (true) {
                    long left = deadline.remainingMillis(); if (left == 0) throw new DnsFailure(DnsFailure.Code.TIMEOUT);
                    socket.setSoTimeout((int) left); DatagramPacket packet = new DatagramPacket(buffer, buffer.length); socket.receive(packet);
                    if (packet.getLength() >= 12 && buffer[0] == query[0] && buffer[1] == query[1]
                            && underlay.dnsServers.contains(packet.getAddress())) return Arrays.copyOf(buffer, packet.getLength());
                }
            } finally { close(hook); }
        } catch (SocketTimeoutException late) {
            throw new DnsFailure(DnsFailure.Code.TIMEOUT);
        } catch (IOException failed) {
            // A socket closed by cancellation fails here too; the cancellation's reason wins.
            cancellation.check(); throw new DnsFailure(DnsFailure.Code.UPSTREAM_IO);
        }
    }

    private static void close(AutoCloseable hook) { try { hook.close(); } catch (Exception ignored) { } }

    /** Nothing is held between exchanges. */
    @Override public void close() { }
}
