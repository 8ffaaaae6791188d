/*
 * Tests whether the network path answers TCP connects, QUIC packets and STUN requests, then
 * reduces the three results to a Verdict through decide. run submits one task per target to a
 * per-call pool. Each task opens its own socket, passes it to the optional Protector and returns
 * true only when the target answers. The results for each family are ORed over its two targets,
 * all waited on against one shared deadline. The QUIC and STUN probes share datagramAnswered,
 * which sends a request up to twice and accepts only a reply that passes that probe's own check.
 */
package com.lannora.vpn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class UdpControlProbe {
    /**
     * run's probes pass each socket to the matching overload before connecting or sending, and
     * skip the call when run was given null.
     */
    public interface Protector {
        boolean protect(DatagramSocket socket);
        boolean protect(Socket socket);
    }

    public enum Verdict {
        UDP_UNAVAILABLE,
        QUIC_UNAVAILABLE,
        UNDERLAY_CARRIES_QUIC,
        INCONCLUSIVE
    }

    /**
     * Serves as every probe's own timeout and, plus 150 ms, as the deadline run waits against, so
     * run stops waiting for results after roughly 1.95 s.
     */
    public static final long BUDGET_MS = 1_800L;

    /**
     * Each entry is a host and a port as text; the port is parsed inside each task, so a bad entry
     * makes only that task fail, which counts as no answer.
     */
    static final String[][] TCP_TARGETS = {{"www.google.com", "443"}, {"cloudflare.com", "443"}};
    static final String[][] QUIC_TARGETS = {{"www.google.com", "443"}, {"cloudflare-quic.com", "443"}};
    static final String[][] STUN_TARGETS = {{"stun.l.google.com", "19302"}, {"stun.cloudflare.com", "3478"}};

    private static final int UDP_RESEND_AFTER_MS = 500;
    /**
     * Source of the STUN transaction ids and QUIC connection ids, so each probe expects an echo
     * that other traffic cannot match by chance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Observation {
        public final boolean tcpAnswered;
        public final boolean quicAnswered;
        public final boolean datagramAnswered;
        public final long elapsedMs;

        public Observation(boolean tcpAnswered, boolean quicAnswered, boolean datagramAnswered, long elapsedMs) {
            this.tcpAnswered = tcpAnswered;
            this.quicAnswered = quicAnswered;
            this.datagramAnswered = datagramAnswered;
            this.elapsedMs = elapsedMs;
        }

        public Verdict verdict() {
            return decide(tcpAnswered, quicAnswered, datagramAnswered);
        }
    }

    private UdpControlProbe() {
    }

    public static Observation run(final Protector protector) {
        long startedNs = System.nanoTime();
        // Six threads for the six tasks (two targets per family), so all probes start at once;
        // daemon threads cannot keep the JVM alive while a probe is still blocked.
        ExecutorService pool = Executors.newFixedThreadPool(6, runnable -> {
            Thread thread = new Thread(runnable, "udp-control-probe");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<Boolean>> tcp = new ArrayList<Future<Boolean>>();
        List<Future<Boolean>> quic = new ArrayList<Future<Boolean>>();
        List<Future<Boolean>> stun = new ArrayList<Future<Boolean>>();
        try {
            for (final String[] t : TCP_TARGETS) {
                tcp.add(pool.submit(() -> tcpAnswers(protector, t[0], Integer.parseInt(t[1]), (int) BUDGET_MS)));
            }
            for (final String[] t : QUIC_TARGETS) {
                quic.add(pool.submit(() -> quicAnswers(protector, t[0], Integer.parseInt(t[1]), (int) BUDGET_MS)));
            }
            for (final String[] t : STUN_TARGETS) {
                stun.add(pool.submit(() -> stunAnswers(protector, t[0], Integer.parseInt(t[1]), (int) BUDGET_MS)));
            }
            // The 150 ms margin lets tasks that time out on their own budget report false before
            // anyTrue stops waiting for them.
            long deadline = startedNs + TimeUnit.MILLISECONDS.toNanos(BUDGET_MS + 150L);
            boolean tcpAnswered = anyTrue(tcp, deadline);
            boolean quicAnswered = anyTrue(quic, deadline);
            boolean datagramAnswered = anyTrue(stun, deadline);
            return new Observation(tcpAnswered, quicAnswered, datagramAnswered,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNs));
        } catch (Exception ex) {
            return new Observation(false, false, false,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNs));
        } finally {
            pool.shutdownNow();
        }
    }

    // A QUIC answer proves the underlay carries QUIC. Without a TCP answer the
    // result stays inconclusive; otherwise a STUN answer separates blocked QUIC
    // from blocked UDP.
    public static Verdict decide(boolean tcpAnswered, boolean quicAnswered, boolean datagramAnswered) {
        if (quicAnswered) {
            return Verdict.UNDERLAY_CARRIES_QUIC;
        }
        if (!tcpAnswered) {
            return Verdict.INCONCLUSIVE;
        }
        return datagramAnswered ? Verdict.QUIC_UNAVAILABLE : Verdict.UDP_UNAVAILABLE;
    }

    /**
     * Waits on every future in turn rather than stopping at the first true, with each wait bounded
     * by the time left. Past the deadline a future gets only 1 ns, so only tasks already finished
     * count. A timeout or task failure counts as false and cancels that future.
     */
    private static boolean anyTrue(List<Future<Boolean>> futures, long deadlineNs) {
        boolean any = false;
        for (Future<Boolean> future : futures) {
            long remainingNs = deadlineNs - System.nanoTime();
            try {
                Boolean result = future.get(Math.max(1L, remainingNs), TimeUnit.NANOSECONDS);
                any = any || Boolean.TRUE.equals(result);
            } catch (Exception ignored) {
                future.cancel(true);
            }
        }
        return any;
    }

    /**
     * A connect completing within timeoutMs is the answer; a failed lookup, a refusal or a timeout
     * gives false.
     */
    private static boolean tcpAnswers(Protector protector, String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            if (protector != null) {
                protector.protect(socket);
            }
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static interface AnswerCheck {
        boolean matches(byte[] packet);
    }

    /**
     * Example with timeoutMs 1800: send at 0 and wait up to 500 ms; on timeout, send again and
     * wait the remaining ~1300 ms. A reply failing check only restarts the loop, resending if a
     * send remains; any I/O error gives false.
     */
    private static boolean datagramAnswered(
            Protector protector,
            String host,
            int port,
            int timeoutMs,
            byte[] request,
            AnswerCheck check
    ) {
        long deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        try (DatagramSocket socket = new DatagramSocket()) {
            if (protector != null) {
                protector.protect(socket);
            }
            InetAddress address = InetAddress.getByName(host);
            DatagramPacket outgoing = new DatagramPacket(request, request.length, address, port);
            byte[] buffer = new byte[2048];
            int sends = 0;
            while (System.nanoTime() < deadlineNs) {
                if (sends < 2) {
                    socket.send(outgoing);
                    sends++;
                }
                long waitMs = TimeUnit.NANOSECONDS.toMillis(deadlineNs - System.nanoTime());
                if (sends < 2) {
                    waitMs = Math.min(UDP_RESEND_AFTER_MS, waitMs);
                }
                // Never below 1 ms, because a socket timeout of zero means wait forever.
                socket.setSoTimeout((int) Math.max(1L, waitMs));
                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(incoming);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                byte[] answer = Arrays.copyOf(incoming.getData(), incoming.getLength());
                if (check.matches(answer)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    // STUN binding request as a UDP positive control: only a binding success
    // response that echoes the random transaction id counts as an answer.
    private static boolean stunAnswers(Protector protector, String host, int port, int timeoutMs) {
        // A fresh id per call; the check captures it, so only the reply to this request matches.
        byte[] transactionId = new byte[12];
        RANDOM.nextBytes(transactionId);
        return datagramAnswered(
                protector,
                host,
                port,
                timeoutMs,
                stunBindingRequest(transactionId),
                answer -> isStunBindingSuccess(answer, transactionId));
    }

    /**
     * Bytes 2 and 3 stay zero, a message length of zero, so the request is a bare 20-byte header
     * with no attributes; transactionId must hold at least 12 bytes.
     */
    static byte[] stunBindingRequest(byte[] transactionId) {
        byte[] request = new byte[20];
        request[0] = 0x00; // Binding request (0x0001)
        request[1] = 0x01;
        request[4] = 0x21; // RFC 5389 magic cookie 2112A442
        request[5] = 0x12;
        request[6] = (byte) 0xA4;
        request[7] = 0x42;
        System.arraycopy(transactionId, 0, request, 8, 12);
        return request;
    }

    /**
     * Only the header is checked; the length field and any attributes are not read, so a 20-byte
     * reply with matching fields passes.
     */
    static boolean isStunBindingSuccess(byte[] packet, byte[] transactionId) {
        if (packet == null
                || packet.length < 20
                || packet[0] != 0x01 // Binding success response (0x0101)
                || packet[1] != 0x01
                || packet[4] != 0x21 // magic cookie
                || packet[5] != 0x12
                || packet[6] != (byte) 0xA4
                || packet[7] != 0x42) {
            return false;
        }
        for (int index = 0; index < 12; index++) {
            if (packet[8 + index] != transactionId[index]) {
                return false;
            }
        }
        return true;
    }

    // Long-header probe with a reserved version (0x1a2a3a4a): a QUIC server answers
    // with a Version Negotiation packet that echoes the probe's connection ids with
    // the sides swapped.
    private static boolean quicAnswers(Protector protector, String host, int port, int timeoutMs) {
        byte[] localCid = new byte[8];
        byte[] remoteCid = new byte[8];
        RANDOM.nextBytes(localCid);
        RANDOM.nextBytes(remoteCid);
        byte[] probe = quicVersionProbe(localCid, remoteCid);
        return datagramAnswered(protector, host, port, timeoutMs, probe,
                answer -> readVersionNegotiation(answer, localCid, remoteCid));
    }

    /**
     * After the first byte and four version bytes come localCid as the length-prefixed destination
     * id and remoteCid as the source id; with 8-byte ids they fill bytes 6 to 22. The remaining
     * zero bytes keep the datagram at 1250 bytes, above the 1200-byte minimum QUIC sets for a
     * client's first datagram.
     */
    static byte[] quicVersionProbe(byte[] localCid, byte[] remoteCid) {
        byte[] probe = new byte[1250];
        probe[0] = (byte) 0xC0;
        probe[1] = 0x1A;
        probe[2] = 0x2A;
        probe[3] = 0x3A;
        probe[4] = 0x4A;
        probe[5] = (byte) localCid.length;
        System.arraycopy(localCid, 0, probe, 6, localCid.length);
        int offset = 6 + localCid.length;
        probe[offset] = (byte) remoteCid.length;
        System.arraycopy(remoteCid, 0, probe, offset + 1, remoteCid.length);
        return probe;
    }

    /**
     * Requires the high bit of the first byte and version zero, then reads two length-prefixed
     * ids, rejecting any length that runs past the packet. A real answer swaps the probe's ids, so
     * the destination must equal remoteCid and the source must equal localCid; the version list is
     * not read.
     */
    static boolean readVersionNegotiation(byte[] packet, byte[] localCid, byte[] remoteCid) {
        if (packet == null || packet.length < 7 || (packet[0] & 0x80) == 0) {
            return false;
        }
        if (packet[1] != 0 || packet[2] != 0 || packet[3] != 0 || packet[4] != 0) {
            return false;
        }
        int offset = 5;
        int dcidLength = packet[offset++] & 0xFF;
        int dcidEnd = offset + dcidLength;
        if (dcidEnd > packet.length) {
            return false;
        }
        byte[] echoedDcid = Arrays.copyOfRange(packet, offset, dcidEnd);
        // The source id length byte sits at dcidEnd, so a packet ending right after the
        // destination id fails here.
        if (dcidEnd >= packet.length) {
            return false;
        }
        int scidLength = packet[dcidEnd] & 0xFF;
        int scidEnd = dcidEnd + 1 + scidLength;
        if (scidEnd > packet.length) {
            return false;
        }
        byte[] echoedScid = Arrays.copyOfRange(packet, dcidEnd + 1, scidEnd);
        return Arrays.equals(echoedDcid, remoteCid) && Arrays.equals(echoedScid, localCid);
    }
}
