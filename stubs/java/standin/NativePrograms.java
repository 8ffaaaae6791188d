/*
 * Local stand-in for the native programs the VPN service runs from
 * ApplicationInfo.nativeLibraryDir: the proxy cores libxray.so, libnaive.so, libmieru.so,
 * libhysteria2.so and the tunnel bridge libtun2socks.so. The real binaries can't be had here,
 * and neither can the remote VPN server they talk to, so each core serves its local SOCKS5
 * inbound(s) (TCP, and UDP where an xray inbound enables it) and sends each destination where its
 * config's routing says: dialled straight from the device for "direct", refused for "block",
 * through the named SOCKS server for a socks outbound, and otherwise relayed as the VPN node
 * would. install() writes small shell launchers that run this class in a fresh JVM; main() then
 * acts as the named program.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePrograms {
    // Banners as each real program words them; the app's core-versions.json says 1.0.0.
    private static final Map<String, String> BANNERS = Map.of("xray", "Xray 1.0.0",
            "naive", "naive 1.0.0", "mieru", "mieru 1.0.0", "hysteria2", "Hysteria2 v1.0.0",
            "tun2socks", "tun2socks 1.0.0");
    private static final int DIAL_TIMEOUT_MS = 5000;
    // The JVM's own hosts file, if the caller uses one: the programs look names up as it does.
    private static final String HOSTS_FILE = "jdk.net.hosts.file";
    // The address servers on this machine see relayed traffic come from, as a tunnel's
    // destinations see the VPN node's address rather than the device's.
    private static final String NODE_EGRESS = "127.0.0.2";
    // xray's routing: its rules in config order, and its outbounds by tag in config order, the
    // first taking what no rule matches. The other cores have neither and relay as the node.
    private static final List<Rule> RULES = new ArrayList<>();
    private static final Map<String, Outbound> OUTBOUNDS = new LinkedHashMap<>();
    private static final Outbound NODE = new Outbound("proxy", "", null);
    // The app's Smart DNS gateway hands these to the cores through the environment.
    private static Endpoint dnsTarget;
    private static Endpoint dnsTcp;
    private static Endpoint dnsUdp;
    private static byte[] dnsToken;

    private NativePrograms() {}

    private record Endpoint(String host, int port) {
        @Override public String toString() {
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        }
    }

    private record Inbound(Endpoint at, String tag, boolean udp) {}

    /** By its protocol: "freedom" dials from the device, "blackhole" refuses, "socks" goes
     *  through its server, and any other is the tunnel, relayed as the node would. */
    private record Outbound(String tag, String protocol, Endpoint server) {}

    /** A field rule; a null list is a condition it doesn't have, and all it has must hold. */
    private record Rule(List<String> inboundTags, List<Predicate<String>> names,
            List<Predicate<byte[]>> ips, String outboundTag) {
        boolean matches(String inbound, String name, byte[] ip) {
            return (inboundTags == null || inboundTags.contains(inbound))
                    && (names == null || name != null && names.stream().anyMatch(p -> p.test(name)))
                    && (ips == null || ip != null && ips.stream().anyMatch(p -> p.test(ip)));
        }
    }

    /** Writes the five launcher scripts into dir, each running this class as one program. */
    public static void install(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        // The app may start the child in another working directory, so entries are made absolute.
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (cp.length() > 0) cp.append(File.pathSeparator);
            cp.append(new File(entry.isEmpty() ? "." : entry).getAbsolutePath());
        }
        for (String name : BANNERS.keySet()) {
            File file = new File(dir, "lib" + name + ".so");
            String script = "#!/bin/sh\nexec " + shQuote(java) + " -cp " + shQuote(cp.toString())
                    + " " + shQuote("-D" + StandInHosts.PROPERTY + "="
                            + System.getProperty(StandInHosts.PROPERTY, ""))
                    + (System.getProperty(HOSTS_FILE) == null ? ""
                            : " " + shQuote("-D" + HOSTS_FILE + "=" + System.getProperty(HOSTS_FILE)))
                    + " standin.NativePrograms " + name + " \"$@\"\n";
            Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
            if (!file.setExecutable(true, false)) throw new IOException("cannot chmod +x " + file);
        }
    }

    /** args[0] names the program; the rest are that program's own arguments. */
    public static void main(String[] args) throws Exception {
        String name = args.length == 0 ? "" : args[0];
        if (!BANNERS.containsKey(name)) throw die(2, "usage: NativePrograms " + BANNERS.keySet());
        String banner = BANNERS.get(name) + " (stand-in)";
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        if (Arrays.stream(rest).anyMatch(a -> a.matches("-{0,2}version"))) {
            log(banner);
            return;
        }
        if (name.equals("tun2socks")) runTun2socks(flags(rest));
        else runCore(name, banner, flags(rest));
        new CountDownLatch(1).await(); // runs until killed; all other threads are daemons
    }

    // ---- proxy cores ----

    private static void runCore(String name, String banner, Map<String, String> flags) {
        List<Inbound> socks = new ArrayList<>();
        int rpcPort = 0;
        try {
            String path = name.equals("naive") ? flags.get("")
                    : name.equals("mieru") ? System.getenv("MIERU_CONFIG_JSON_FILE")
                    : flags.getOrDefault("c", flags.get("config"));
            if (path == null || path.isEmpty()) throw new IOException("no config file given");
            JSONObject config = new JSONObject(
                    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            if (name.equals("xray")) {
                readXray(config, socks);
            } else if (name.equals("hysteria2")) {
                JSONObject s5 = config.optJSONObject("socks5");
                if (s5 != null) socks.add(new Inbound(hostPort(s5.getString("listen")), "", false));
            } else if (name.equals("naive")) {
                for (String url : strings(config.get("listen"))) {
                    if (!url.startsWith("socks://")) throw new IOException("unsupported listen " + url);
                    socks.add(new Inbound(hostPort(url.substring("socks://".length())), "", false));
                }
            } else {
                socks.add(new Inbound(new Endpoint("127.0.0.1", config.getInt("socks5Port")), "", false));
                rpcPort = config.optInt("rpcPort", 0);
            }
        } catch (Exception e) {
            throw die(23, "failed to load config: " + e);
        }
        readDnsCapture();
        log(banner + " started");
        for (Inbound inbound : socks) {
            ServerSocket server = bind(inbound.at()); // a busy port ends the program, as with the real ones
            log("listening socks " + inbound.at());
            acceptLoop(server, s -> serveSocks(s, inbound));
        }
        if (rpcPort > 0) {
            // mieru's RPC port only has to exist; connections to it are dropped.
            acceptLoop(bind(new Endpoint("127.0.0.1", rpcPort)), NativePrograms::closeQuietly);
            log("listening rpc 127.0.0.1:" + rpcPort);
        }
    }

    private static void readXray(JSONObject config, List<Inbound> socks) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"socks".equals(in.optString("protocol"))) continue;
            String host = in.optString("listen", "");
            JSONObject settings = in.optJSONObject("settings");
            socks.add(new Inbound(new Endpoint(host.isEmpty() ? "127.0.0.1" : host, in.getInt("port")),
                    in.optString("tag"), settings != null && settings.optBoolean("udp")));
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            JSONObject settings = out.optJSONObject("settings");
            JSONArray servers = settings == null ? null : settings.optJSONArray("servers");
            JSONObject server = servers == null ? null : servers.optJSONObject(0);
            String protocol = out.optString("protocol");
            OUTBOUNDS.putIfAbsent(out.optString("tag"), new Outbound(out.optString("tag"), protocol,
                    protocol.equals("socks") && server != null
                            ? new Endpoint(server.getString("address"), server.getInt("port")) : null));
        }
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            List<Predicate<String>> names = rule.has("domain") ? new ArrayList<>() : null;
            for (String d : strings(rule.opt("domain"))) addDomainRule(names, d);
            List<Predicate<byte[]>> ips = rule.has("ip") ? new ArrayList<>() : null;
            for (String ip : strings(rule.opt("ip"))) addIpRule(ips, ip);
            RULES.add(new Rule(rule.has("inboundTag") ? strings(rule.get("inboundTag")) : null,
                    names, ips, rule.optString("outboundTag")));
        }
    }

    private static void addDomainRule(List<Predicate<String>> names, String d) {
        String v = d.substring(d.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (d.startsWith("domain:")) names.add(h -> h.equals(v) || h.endsWith("." + v));
        else if (d.startsWith("full:")) names.add(h -> h.equals(v));
        else if (d.startsWith("keyword:")) names.add(h -> h.contains(v));
        else if (d.startsWith("regexp:")) names.add(Pattern.compile(d.substring(7)).asPredicate());
    }

    private static void addIpRule(List<Predicate<byte[]>> ips, String cidr) throws IOException {
        int slash = cidr.indexOf('/');
        InetAddress addr = literal(slash < 0 ? cidr : cidr.substring(0, slash));
        if (addr == null) throw new IOException("invalid IP rule " + cidr);
        byte[] net = addr.getAddress();
        int bits = slash < 0 ? net.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        ips.add(a -> {
            if (a.length != net.length) return false;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((a[i / 8] & mask) != (net[i / 8] & mask)) return false;
            }
            return true;
        });
    }

    /**
     * The outbound of the first rule that matches, else the first outbound, as Xray routes. The
     * app's routing is "AsIs": name rules see names only, IP rules see IPs only.
     */
    private static Outbound route(String inbound, String host) {
        InetAddress ip = literal(host);
        String name = ip != null ? null : host.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
        for (Rule rule : RULES) {
            if (rule.matches(inbound, name, ip == null ? null : ip.getAddress())) {
                return OUTBOUNDS.getOrDefault(rule.outboundTag(), NODE);
            }
        }
        return OUTBOUNDS.isEmpty() ? NODE : OUTBOUNDS.values().iterator().next();
    }

    private static void readDnsCapture() {
        String target = System.getenv("BRAMETEC_DNS_TARGET");
        String tcp = System.getenv("BRAMETEC_DNS_TCP");
        String udp = System.getenv("BRAMETEC_DNS_UDP");
        String token = System.getenv("BRAMETEC_DNS_TOKEN");
        if (target == null || tcp == null || token == null) return;
        try {
            dnsToken = Base64.getDecoder().decode(token.trim());
            if (dnsToken.length != 32) throw new IllegalArgumentException("token is not 32 bytes");
            dnsTcp = hostPort(tcp);
            dnsUdp = udp == null ? null : hostPort(udp);
            dnsTarget = hostPort(target);
            log("smart dns capture " + dnsTarget + " -> " + dnsTcp + (dnsUdp == null ? "" : ", udp " + dnsUdp));
        } catch (RuntimeException e) {
            dnsTarget = null;
            err("smart dns capture disabled: " + e.getMessage());
        }
    }

    private static boolean isDnsTarget(String host, int port) {
        if (dnsTarget == null || port != dnsTarget.port()) return false;
        InetAddress a = literal(host);
        return host.equalsIgnoreCase(dnsTarget.host())
                || (a != null && a.equals(literal(dnsTarget.host())));
    }

    // ---- SOCKS5 server ----

    private static void serveSocks(Socket client, Inbound inbound) {
        try (client) {
            client.setSoTimeout(30_000); // a stalled handshake shouldn't pin a thread forever
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = in.readNBytes(in.readUnsignedByte());
            boolean noAuth = new String(methods, StandardCharsets.ISO_8859_1).indexOf(0) >= 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth || in.readUnsignedByte() != 5) return;
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            String host = readHost(in, in.readUnsignedByte());
            if (host == null) {
                reply(out, 8, null, 0);
                return;
            }
            int port = in.readUnsignedShort();
            String dest = new Endpoint(host, port).toString();
            if (cmd == 3 && inbound.udp()) {
                associate(client, in, out, inbound.tag());
                return;
            }
            if (cmd != 1) {
                reply(out, 7, null, 0);
                log("rejected " + dest + ": command " + cmd + " not supported");
                return;
            }
            // The Smart DNS target is the app's own resolver, so it is captured before rules apply.
            boolean capture = isDnsTarget(host, port);
            Outbound via = capture ? null : route(inbound.tag(), host);
            if (via != null && via.protocol().equals("blackhole")) {
                reply(out, 2, null, 0);
                log("rejected tcp:" + dest + " [" + via.tag() + "]");
                return;
            }
            Socket remote = new Socket();
            try {
                if (capture) {
                    remote.connect(new InetSocketAddress(dnsTcp.host(), dnsTcp.port()), DIAL_TIMEOUT_MS);
                } else if (via.server() != null) {
                    socksConnect(remote, via.server(), host, port);
                } else {
                    Endpoint dial = mapped(host, port);
                    InetSocketAddress to = new InetSocketAddress(dial.host(), dial.port());
                    remote.bind(egress(via, to.getAddress()));
                    remote.connect(to, DIAL_TIMEOUT_MS);
                }
            } catch (IOException e) {
                remote.close();
                String why = dialError(e, host);
                reply(out, why.contains("refused") ? 5 : why.contains("network is unreachable") ? 3
                        : why.startsWith("general") ? 1 : 4, null, 0);
                log("failed to dial tcp:" + dest + ": " + why);
                return;
            }
            try (remote) {
                if (capture) remote.getOutputStream().write(dnsToken); // the gateway reads it first
                reply(out, 0, remote.getLocalAddress(), remote.getLocalPort());
                log("from " + client.getInetAddress().getHostAddress() + ":" + client.getPort()
                        + " accepted tcp:" + dest + " [" + (capture ? "smart-dns" : via.tag()) + "]");
                client.setSoTimeout(0);
                // `in` may already hold bytes the client sent early, so it feeds the uplink.
                Thread up = daemon(() -> pump(in, remote, client, remote));
                up.start();
                pump(remote.getInputStream(), client, client, remote);
                up.join();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away mid-handshake or relay; there's no one left to tell.
        }
    }

    /** A SOCKS5 address of type atyp, as text; null for a type SOCKS5 doesn't have. */
    private static String readHost(DataInputStream in, int atyp) throws IOException {
        if (atyp == 1 || atyp == 4) return InetAddress.getByAddress(in.readNBytes(atyp == 1 ? 4 : 16)).getHostAddress();
        if (atyp == 3) return new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.ISO_8859_1);
        return null;
    }

    /**
     * Where an outbound's traffic leaves from: the tunnel's destinations on this machine see the
     * node's address, as they would on the far side of a real tunnel, and direct ones the device's.
     */
    private static SocketAddress egress(Outbound via, InetAddress to) {
        boolean node = via != null && !via.protocol().equals("freedom")
                && to instanceof Inet4Address && to.isLoopbackAddress();
        return node ? new InetSocketAddress(NODE_EGRESS, 0) : new InetSocketAddress(0);
    }

    /** Xray's socks outbound: a CONNECT to host:port made through server; its refusal is thrown. */
    private static void socksConnect(Socket remote, Endpoint server, String host, int port) throws IOException {
        remote.connect(new InetSocketAddress(server.host(), server.port()), DIAL_TIMEOUT_MS);
        remote.setSoTimeout(2 * DIAL_TIMEOUT_MS);
        InetAddress ip = literal(host);
        byte[] addr = ip != null ? ip.getAddress() : host.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer request = ByteBuffer.allocate(10 + addr.length).put(new byte[] {5, 1, 0, 5, 1, 0});
        if (ip == null) request.put((byte) 3).put((byte) addr.length);
        else request.put((byte) (addr.length == 4 ? 1 : 4));
        request.put(addr).putShort((short) port);
        remote.getOutputStream().write(request.array(), 0, request.position());
        DataInputStream in = new DataInputStream(remote.getInputStream());
        if (in.readUnsignedShort() != 0x0500) throw new IOException("socks upstream refused no-auth");
        in.readUnsignedByte();
        int code = in.readUnsignedByte();
        in.readUnsignedByte();
        readHost(in, in.readUnsignedByte());
        in.readUnsignedShort();
        remote.setSoTimeout(0);
        // Thrown as dialError words them, so the client gets the upstream's own reply code.
        if (code != 0) throw switch (code) {
            case 3 -> new IOException("network is unreachable");
            case 4 -> new NoRouteToHostException("host unreachable");
            case 5 -> new ConnectException("connection refused");
            default -> new IOException("socks upstream replied " + code);
        };
    }

    /**
     * UDP ASSOCIATE: the client's datagrams come to a relay socket and each destination's go on,
     * by the same rules as CONNECTs, from a socket of its own, whose replies come back under the
     * header the client sent. The association lasts as long as its TCP connection.
     */
    private static void associate(Socket client, InputStream in, OutputStream out, String inbound)
            throws IOException {
        Map<String, DatagramSocket> sockets = new ConcurrentHashMap<>();
        try (DatagramSocket relay = new DatagramSocket(new InetSocketAddress(client.getLocalAddress(), 0))) {
            reply(out, 0, relay.getLocalAddress(), relay.getLocalPort());
            String from = client.getInetAddress().getHostAddress() + ":" + client.getPort();
            daemon(() -> relayDatagrams(relay, sockets, inbound, from)).start();
            client.setSoTimeout(0);
            while (in.read() != -1) {
                // Nothing else comes on the TCP connection; its end ends the association.
            }
        } finally {
            sockets.values().forEach(DatagramSocket::close);
        }
    }

    private static void relayDatagrams(DatagramSocket relay, Map<String, DatagramSocket> sockets,
            String inbound, String from) {
        byte[] buf = new byte[65_535];
        while (!relay.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                relay.receive(packet);
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(buf, 0, packet.getLength()));
                d.readUnsignedShort(); // reserved
                if (d.readUnsignedByte() != 0) continue; // fragments aren't reassembled, as in Xray
                String host = readHost(d, d.readUnsignedByte());
                if (host == null) continue;
                int port = d.readUnsignedShort();
                byte[] header = Arrays.copyOf(buf, packet.getLength() - d.available());
                byte[] data = d.readAllBytes();
                String dest = new Endpoint(host, port).toString();
                DatagramSocket socket = sockets.get(dest);
                if (socket == null) {
                    socket = openUdp(relay, packet.getSocketAddress(), header, host, port, inbound, from);
                    if (socket == null) continue;
                    sockets.put(dest, socket);
                }
                // The gateway takes its token in front of every datagram, as on its TCP stream.
                if (isDnsTarget(host, port) && dnsUdp != null) {
                    data = ByteBuffer.allocate(dnsToken.length + data.length).put(dnsToken).put(data).array();
                }
                socket.send(new DatagramPacket(data, data.length));
            } catch (IOException e) {
                // A malformed datagram or a failed send loses that datagram, as UDP may.
            }
        }
    }

    /** A socket sending to where the rules put host:port, its replies going back to the client;
     *  null when the rules refuse it or it can't be dialled. */
    private static DatagramSocket openUdp(DatagramSocket relay, SocketAddress client, byte[] header,
            String host, int port, String inbound, String from) {
        String dest = "udp:" + new Endpoint(host, port);
        boolean capture = isDnsTarget(host, port) && dnsUdp != null;
        Outbound via = capture ? null : route(inbound, host);
        // The cores a socks outbound leads to here serve CONNECT only, so UDP goes no further.
        if (via != null && (via.protocol().equals("blackhole") || via.server() != null)) {
            log("rejected " + dest + " [" + via.tag() + "]");
            return null;
        }
        try {
            Endpoint dial = capture ? dnsUdp : mapped(host, port);
            InetSocketAddress to = new InetSocketAddress(dial.host(), dial.port());
            if (to.isUnresolved()) throw new UnknownHostException(dial.host());
            DatagramSocket socket = new DatagramSocket(egress(via, to.getAddress()));
            socket.connect(to);
            log("from " + from + " accepted " + dest + " [" + (capture ? "smart-dns" : via.tag()) + "]");
            daemon(() -> {
                byte[] buf = new byte[65_535];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        socket.receive(answer);
                        int skip = capture ? dnsToken.length : 0;
                        if (capture && (answer.getLength() < skip
                                || !Arrays.equals(buf, 0, skip, dnsToken, 0, skip))) continue;
                        byte[] back = ByteBuffer.allocate(header.length + answer.getLength() - skip)
                                .put(header).put(buf, skip, answer.getLength() - skip).array();
                        relay.send(new DatagramPacket(back, back.length, client));
                    } catch (IOException e) {
                        // The association ended, or an ICMP error came back for an earlier datagram.
                    }
                }
            }).start();
            return socket;
        } catch (IOException e) {
            log("failed to dial " + dest + ": " + dialError(e, host));
            return null;
        }
    }

    /** Where a destination is really dialled: see {@link StandInHosts}. */
    private static Endpoint mapped(String host, int port) {
        InetSocketAddress to = StandInHosts.dial(host, port);
        return new Endpoint(to.getHostString(), to.getPort());
    }

    /** Wording as the real cores log it, since the app classifies failures by these phrases. */
    private static String dialError(IOException e, String host) {
        String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (e instanceof UnknownHostException) return "lookup " + host + ": no such host";
        if (e instanceof SocketTimeoutException) return "i/o timeout";
        if (e instanceof NoRouteToHostException) return "no route to host";
        if (msg.contains("refused")) return "connection refused";
        if (msg.contains("network is unreachable")) return "network is unreachable";
        return "general failure: " + msg;
    }

    /** Copies one direction; at EOF passes the half-close on, on error tears both sockets down. */
    private static void pump(InputStream src, Socket dst, Socket a, Socket b) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = dst.getOutputStream();
            for (int n; (n = src.read(buf)) != -1; ) out.write(buf, 0, n);
            dst.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(a);
            closeQuietly(b);
        }
    }

    private static void reply(OutputStream out, int code, InetAddress bound, int port) throws IOException {
        byte[] addr = bound == null ? new byte[4] : bound.getAddress();
        out.write(ByteBuffer.allocate(6 + addr.length).put(new byte[] {5, (byte) code, 0,
                (byte) (addr.length == 4 ? 1 : 4)}).put(addr).putShort((short) port).array());
    }

    // ---- tun2socks ----

    private static void runTun2socks(Map<String, String> flags) {
        // No device exists here, so nothing is read from it; -mtu and -loglevel don't matter.
        log("tun2socks device " + flags.getOrDefault("device", ""));
        String api = flags.getOrDefault("restapi", "");
        if (!api.isEmpty()) {
            String rest = api.replaceFirst("^[A-Za-z]+://", "").replaceFirst("/.*$", "");
            int at = rest.lastIndexOf('@');
            String token = at < 0 ? "" : rest.substring(0, at);
            Endpoint where = hostPort(rest.substring(at + 1));
            acceptLoop(bind(where), s -> serveApi(s, token));
            log("restapi listening http://" + where);
        }
        log("tun2socks started");
    }

    /** A minimal HTTP/1.0 responder: the app only polls GET /connections. */
    private static void serveApi(Socket socket, String token) {
        try (socket) {
            socket.setSoTimeout(5000);
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(r.readLine()).split(" ");
            String auth = null;
            for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) {
                if (h.toLowerCase(Locale.ROOT).startsWith("authorization:")) auth = h.substring(14).trim();
            }
            boolean authorized = token.isEmpty() || ("Bearer " + token).equals(auth);
            boolean found = request[0].equals("GET") && request.length > 1
                    && request[1].replaceFirst("\\?.*$", "").equals("/connections");
            // Nothing is carried here, so the totals of what was carried are 0.
            String body = !authorized ? "{\"message\":\"Unauthorized\"}"
                    : !found ? "{\"message\":\"not found\"}"
                    : "{\"downloadTotal\":0,\"uploadTotal\":0,\"connections\":[]}";
            String status = !authorized ? "401 Unauthorized" : !found ? "404 Not Found" : "200 OK";
            String head = "HTTP/1.0 " + status + "\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write((head + body).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // The poller gave up or disconnected; it polls again later.
        }
    }

    // ---- small helpers ----

    private static ServerSocket bind(Endpoint at) {
        try {
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getByName(at.host()), at.port()), 128);
            return server;
        } catch (BindException e) {
            throw die(1, "failed to listen: address already in use");
        } catch (IOException e) {
            throw die(1, "failed to listen: " + e.getMessage());
        }
    }

    private static void acceptLoop(ServerSocket server, Consumer<Socket> handler) {
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> handler.accept(s)).start();
                }
            } catch (IOException e) {
                // The listener closed; that only happens as the process exits.
            }
        }).start();
    }

    /** "host:port", "[v6]:port" or ":port"; an empty host means loopback, the only one used here. */
    private static Endpoint hostPort(String s) {
        int colon = s.lastIndexOf(':');
        if (colon < 0) throw new IllegalArgumentException("missing port in " + s);
        String host = s.substring(0, colon).replace("[", "").replace("]", "");
        int port = Integer.parseInt(s.substring(colon + 1));
        return new Endpoint(host.isEmpty() ? "127.0.0.1" : host, port);
    }

    /** Parses IP literals only, never a DNS lookup; null for names. */
    private static InetAddress literal(String host) {
        String h = host.replace("[", "").replace("]", "");
        boolean ip = h.matches("\\d{1,3}(\\.\\d{1,3}){3}") || h.matches("[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*");
        if (!ip) return null;
        try {
            return InetAddress.getByName(h);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** A JSON string or array of strings as a list; anything else is empty. */
    private static List<String> strings(Object value) throws Exception {
        List<String> out = new ArrayList<>();
        if (value instanceof String) out.add((String) value);
        for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
            out.add(((JSONArray) value).getString(i));
        }
        return out;
    }

    /** Go-style flags: -k v, --k v, -k=v; a flag followed by another flag is a boolean.
     *  The first positional argument is kept under "". */
    private static Map<String, String> flags(String[] args) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String k = args[i].replaceFirst("^--?", "");
            int eq = k.indexOf('=');
            if (k.equals(args[i])) out.putIfAbsent("", k);
            else if (eq >= 0) out.put(k.substring(0, eq), k.substring(eq + 1));
            else out.put(k, i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
        }
        return out;
    }

    private static String shQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true); // so killing the process is all it takes to stop
        return t;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Already closed or broken; either way it's gone.
        }
    }

    // Flushed at once: the app reads the pipes line by line while the process runs.
    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void err(String line) {
        System.err.println(line);
        System.err.flush();
    }

    /** Exits; the return value only lets callers write `throw die(...)`. */
    private static RuntimeException die(int code, String message) {
        err(message);
        System.exit(code);
        return new IllegalStateException(message);
    }
}
