package online.brametec.smartdns.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.util.Base64;

import com.android.internal.net.VpnConfig;
import com.lannora.vpn.SmartDnsHost;
import com.lannora.vpn.SmartDnsPrepareRequest;
import com.lannora.vpn.SmartDnsRoutingPlan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import online.brametec.smartdns.core.Cancellation;
import online.brametec.smartdns.core.Deadline;
import online.brametec.smartdns.core.DnsConfig;
import online.brametec.smartdns.core.DnsFailure;
import online.brametec.smartdns.core.DomainPolicy;
import online.brametec.smartdns.core.MonotonicClock;
import online.brametec.smartdns.core.SessionKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import standin.OutsideServers;

/** The Smart DNS session behind SmartDnsHost, with its direct and tunnel legs on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BrametecDnsLifecycleTest {
    private Application app;
    private ConnectivityManager connectivity;
    private Network network;
    private DatagramSocket directServer;
    /**
     * Counts datagrams the direct responder received; the first test expects exactly one, so a
     * tunnel name sent down the direct leg would show up here.
     */
    private final AtomicInteger directQueries = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        connectivity = app.getSystemService(ConnectivityManager.class);
        network = connectivity.getActiveNetwork();
        // newInstance starts with no capabilities, so NOT_VPN and the Wi-Fi transport are added
        // before the set is attached to the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // The network's resolver is a small one on 127.0.0.1 that answers direct.example.
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivity).setLinkProperties(network, link);
        // Port 0 lets the OS pick a free port, which is published through the standin.dnsPort
        // property; later tests point that property at other sockets.
        directServer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty("standin.dnsPort", String.valueOf(directServer.getLocalPort()));
        Thread responder = new Thread(this::answerDirect, "test-direct-dns");
        // Daemon, so a responder still blocked in receive never keeps the JVM alive.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void tearDown() {
        // Closing the socket makes the blocked receive throw, which ends answerDirect's loop.
        directServer.close();
        // All three properties are cleared whether or not this test set them, so the next test
        // starts with none.
        System.clearProperty("standin.dnsPort");
        System.clearProperty("standin.hosts");
        System.clearProperty("standin.trustPin");
    }

    private void answerDirect() {
        try {
            while (true) {
                // A fresh 512-byte buffer each time, so a longer datagram would be cut to 512
                // bytes.
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                directServer.receive(packet);
                directQueries.incrementAndGet();
                // The reply is the parsed query itself, keeping its ID and question, with QR set
                // and one answer added; the answer is always direct.example's record, whatever
                // name was asked.
                Message reply = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                reply.getHeader().setFlag(Flags.QR);
                reply.addRecord(new ARecord(Name.fromString("direct.example."), DClass.IN, 60,
                        InetAddress.getByName("192.0.2.1")), Section.ANSWER);
                byte[] out = reply.toWire();
                directServer.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // The test is over.
        }
    }

    /** A SOCKS5 server standing in for the tunnel's local inbound; counts its connections. */
    private static ServerSocket socksRelay(AtomicInteger connections) throws IOException {
        // Backlog 8 on loopback; the caller reads the chosen port back through getLocalPort.
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    connections.incrementAndGet();
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    // Method negotiation: if the first byte is version 5, the next byte is the
                    // method count and that many method bytes are skipped; the reply chooses
                    // method 0, no authentication.
                    in.readNBytes(in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0);
                    out.write(new byte[] {5, 0});
                    // Request header of version, command, reserved and address type; type 1 is
                    // read as a 4-byte IPv4 address and any other type as 16 bytes.
                    byte[] request = in.readNBytes(4);
                    byte[] address = in.readNBytes(request[3] == 1 ? 4 : 16);
                    // Connects to the requested address and the big-endian port that follows it
                    // before replying.
                    Socket target = new Socket(InetAddress.getByAddress(address), in.readUnsignedShort());
                    // Success reply with an all-zero IPv4 bound address and port rather than the
                    // real local endpoint.
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    // Two copier threads carry the two directions while the acceptor loops back to
                    // accept, so every tunnel connection adds one to the count.
                    pipe(client.getInputStream(), target.getOutputStream());
                    pipe(target.getInputStream(), out);
                } catch (IOException closed) {
                    // Any IOException ends the acceptor, including the one accept throws once the
                    // caller closes the ServerSocket.
                    return;
                }
            }
        }, "test-socks");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void pipe(InputStream from, OutputStream to) {
        Thread copier = new Thread(() -> {
            // Both streams close when transferTo ends or fails, and closing a socket stream closes
            // its socket, so one side's EOF shuts the other side's output.
            try (from; to) {
                from.transferTo(to);
            } catch (IOException ignored) {
                // Either side closed.
            }
        }, "test-socks-pipe");
        copier.setDaemon(true);
        copier.start();
    }

    private static byte[] query(String name, int id) throws Exception {
        // newQuery sets RD and a random ID; the explicit ID lets the tests match each reply to its
        // query.
        Message query = Message.newQuery(org.xbill.DNS.Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
        query.getHeader().setID(id);
        return query.toWire();
    }

    private static String firstA(byte[] reply) throws Exception {
        // Casts the first answer record; a reply with no answers throws and fails the test.
        return ((ARecord) new Message(reply).getSection(Section.ANSWER).get(0)).getAddress().getHostAddress();
    }

    /** The gateway's UDP port: the token, then the query; the reply comes back the same way. */
    private static byte[] overUdp(Map<String, String> env, byte[] query) throws Exception {
        byte[] token = Base64.decode(env.get("BRAMETEC_DNS_TOKEN"), Base64.NO_WRAP);
        // The variable holds host:port, split at the colon into address and port.
        String[] udp = env.get("BRAMETEC_DNS_UDP").split(":");
        try (DatagramSocket socket = new DatagramSocket()) {
            // The datagram is the token in the first 32 bytes followed by the DNS query; copyOf
            // pads with zeros or truncates a token of another length. A 29-byte query gives a
            // 61-byte packet.
            byte[] out = Arrays.copyOf(token, 32 + query.length);
            System.arraycopy(query, 0, out, 32, query.length);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(udp[0]), Integer.parseInt(udp[1])));
            // With the timeout set before receive, a missing reply fails the test after 10 seconds
            // instead of hanging it.
            socket.setSoTimeout(10_000);
            DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
            socket.receive(in);
            // The reply carries the same 32-byte prefix, which is dropped to leave the DNS
            // message.
            return Arrays.copyOfRange(in.getData(), 32, in.getLength());
        }
    }

    /** The gateway's TCP port: the token, then length-prefixed messages both ways. */
    private static byte[] overTcp(Map<String, String> env, byte[] query) throws Exception {
        String[] tcp = env.get("BRAMETEC_DNS_TCP").split(":");
        try (Socket socket = new Socket(tcp[0], Integer.parseInt(tcp[1]))) {
            socket.setSoTimeout(10_000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The token goes first with no length, then the query with a two-byte big-endian
            // length, as in DNS over TCP.
            out.write(Base64.decode(env.get("BRAMETEC_DNS_TOKEN"), Base64.NO_WRAP));
            out.writeShort(query.length);
            out.write(query);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reads one length-prefixed reply; readNBytes returns fewer bytes only at end of
            // stream.
            return in.readNBytes(in.readUnsignedShort());
        }
    }

    /** Lifecycle calls belong off the main thread, where Robolectric runs the test. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Runs on the common ForkJoinPool; checked exceptions are wrapped so get rethrows them as
        // ExecutionException and the test fails with the cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).get();
    }

    @Test
    public void hostAnswersDirectAndTunnelNamesThroughTheSessionGateway() throws Exception {
        OutsideServers servers = OutsideServers.start(0, null);
        AtomicInteger socksConnections = new AtomicInteger();
        try (ServerSocket socks = socksRelay(socksConnections)) {
            // tunnel.example exists only in this zone, because the direct responder answers with
            // its own fixed record, so a correct answer shows the tunnel leg was used.
            servers.dnsZone(Map.of("tunnel.example", "203.0.113.7"));
            servers.standInForPublicAddresses();
            // The direct leg asks this test's own resolver, not the stand-in's.
            System.setProperty("standin.dnsPort", String.valueOf(directServer.getLocalPort()));
            // Only direct.example is routed direct; the counters below show the other two names
            // going to the tunnel.
            SmartDnsRoutingPlan plan = SmartDnsRoutingPlan.from(new JSONArray(
                    "[{\"type\":\"domain\",\"value\":\"direct.example\",\"action\":\"direct\"}]"), true);
            // The SOCKS port passed here is the relay's, so every tunnel lookup is counted by
            // socksConnections.
            SmartDnsPrepareRequest request = new SmartDnsPrepareRequest(app, connectivity, new VpnService().new Builder(),
                    "session", "candidate", "xray", 1, 0, 0, 1, socks.getLocalPort(), true, plan, false);
            SmartDnsHost host = new SmartDnsHost();
            // prepareBeforeTun, then coreReady, both off the main thread, before the capture
            // environment is read.
            assertTrue(offMain(() -> host.prepareBeforeTun(true, request)));
            offMain(() -> { host.coreReady(true); return null; });
            // The process for true is never started; the builder only collects the environment
            // that configureCaptureProcess adds.
            ProcessBuilder child = new ProcessBuilder("true");
            host.configureCaptureProcess(child, true);
            Map<String, String> env = child.environment();

            assertEquals("192.0.2.1", firstA(overUdp(env, query("direct.example.", 11))));
            assertEquals("203.0.113.7", firstA(overTcp(env, query("tunnel.example.", 12))));
            // A name that is in neither the plan nor the zone comes back as NXDOMAIN, rcode 3,
            // with the client's ID 13 restored.
            byte[] unknown = overUdp(env, query("unknown.example.", 13));
            assertEquals(3, new Message(unknown).getRcode());
            assertEquals(13, new Message(unknown).getHeader().getID());
            // One query reached the direct resolver and two SOCKS connections were opened, one
            // each for tunnel.example and unknown.example.
            assertEquals(1, directQueries.get());
            assertEquals(2, socksConnections.get());

            JSONObject snapshot = host.snapshot();
            JSONObject counters = snapshot.getJSONObject("counters");
            // All three queries count as ANSWERED, the NXDOMAIN reply included.
            assertEquals(3, counters.getLong("ANSWERED"));
            assertEquals(1, counters.getLong("DIRECT_ATTEMPT"));
            assertEquals(2, counters.getLong("TUNNEL_ATTEMPT"));
            assertTrue(snapshot.getBoolean("captureVerified"));
            offMain(() -> { host.stop(); return null; });
        } finally {
            servers.close();
        }
    }

    /**
     * Calls differ only in the session key; the last argument is the address the builder and the
     * capture environment are later checked against.
     */
    private SmartDnsSession prepare(BrametecDnsLifecycle lifecycle, SessionKey key) throws Exception {
        String url = "https://dns.google/dns-query";
        return lifecycle.prepare(app, key, new DomainPolicy(DomainPolicy.Mode.TUNNEL_ALL_PUBLIC,
                        DomainPolicy.Action.TUNNEL, List.of(), Set.of(), false, false), DnsConfig.defaults(),
                UnderlaySnapshot.capture(connectivity, network, 0),
                List.of(new ResolverSpec("google", url, new byte[] {8, 8, 8, 8}, Set.of(url))), 1080, "198.18.0.53");
    }

    /** What the builder was given. */
    private static Object field(VpnService.Builder builder, String name) throws Exception {
        // The builder has no getters, so its private fields are read by reflection under the names
        // used in this test.
        Field field = VpnService.Builder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(builder);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void prepareReplacesTheHeldSessionAndStopEndsItForItsKeyOnly() throws Exception {
        BrametecDnsLifecycle lifecycle = new BrametecDnsLifecycle();
        SessionKey first = new SessionKey("s", "c", "xray", 1, 0, 0);
        SessionKey second = new SessionKey("s", "c", "xray", 2, 0, 0);
        // Preparing for the second key replaces the first session: the replaced one throws
        // IllegalStateException from captureEnvironment, and so does coreReady for its key.
        SmartDnsSession replaced = prepare(lifecycle, first);
        SmartDnsSession held = prepare(lifecycle, second);
        assertThrows(IllegalStateException.class, replaced::captureEnvironment);
        assertThrows(IllegalStateException.class, () -> lifecycle.coreReady(first));

        VpnService.Builder builder = new VpnService().new Builder();
        lifecycle.configureBuilder(builder, second);
        // The builder gets the gateway address as its only DNS server and its /32 as the first
        // route.
        assertEquals(List.of("198.18.0.53"), ((VpnConfig) field(builder, "mConfig")).dnsServers);
        assertEquals("198.18.0.53/32", ((List<RouteInfo>) field(builder, "mRoutes")).get(0).getDestination().toString());
        ProcessBuilder child = new ProcessBuilder("true");
        lifecycle.configureCaptureProcess(child, second);
        assertEquals("198.18.0.53:53", child.environment().get("BRAMETEC_DNS_TARGET"));
        // A freshly prepared session reports ANSWERED as 0 before any query.
        assertEquals(0L, (long) lifecycle.aggregateCounters().get("ANSWERED"));

        // Stopping the replaced key leaves the held session alive, since captureEnvironment still
        // succeeds afterwards.
        lifecycle.stop(first);
        held.captureEnvironment();
        lifecycle.stop(second);
        assertThrows(IllegalStateException.class, held::captureEnvironment);
        // After its own stop the held session is gone, the counters are empty and no requests are
        // pending; a new prepare with the old key still works and is closed at once.
        assertTrue(lifecycle.aggregateCounters().isEmpty());
        assertEquals(0, lifecycle.pendingRequests());
        prepare(lifecycle, first).close();
    }

    @Test
    public void directPathFailsWithTheCodesTheEngineExpects() throws Exception {
        AndroidDirectDns direct = new AndroidDirectDns(UnderlaySnapshot.capture(connectivity, network, 0));
        directServer.close();
        // A bound socket that never reads gives no reply, so the 200 ms deadline ends the exchange
        // with TIMEOUT.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            System.setProperty("standin.dnsPort", String.valueOf(silent.getLocalPort()));
            DnsFailure timeout = assertThrows(DnsFailure.class, () ->
                    direct.exchange(query("a.example.", 1), new Deadline(MonotonicClock.SYSTEM, 200), new Cancellation()));
            assertEquals(DnsFailure.Code.TIMEOUT, timeout.code);
            Cancellation cancellation = new Cancellation();
            // cancel runs on another thread within a 5 s deadline; the failure carries the code
            // passed to cancel, STALE, not TIMEOUT.
            new Thread(() -> cancellation.cancel(DnsFailure.Code.STALE)).start();
            DnsFailure stale = assertThrows(DnsFailure.class, () ->
                    direct.exchange(query("a.example.", 2), new Deadline(MonotonicClock.SYSTEM, 5_000), cancellation));
            assertEquals(DnsFailure.Code.STALE, stale.code);
        }
        // With no DNS servers on the link, a new snapshot leaves the resolver nothing to ask, and
        // exchange fails with NO_UPSTREAM.
        shadowOf(connectivity).setLinkProperties(network, new LinkProperties());
        DnsFailure none = assertThrows(DnsFailure.class, () -> new AndroidDirectDns(UnderlaySnapshot.capture(connectivity, network, 0))
                .exchange(query("a.example.", 3), new Deadline(MonotonicClock.SYSTEM, 1_000), new Cancellation()));
        assertEquals(DnsFailure.Code.NO_UPSTREAM, none.code);
    }
}
