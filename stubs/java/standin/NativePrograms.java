/*
 * Local stand-in for the native programs the VPN service runs from
 * ApplicationInfo.nativeLibraryDir: the proxy cores libxray.so, libnaive.so, libmieru.so,
 * libhysteria2.so and the tunnel bridge libtun2socks.so. The real binaries can't be had here,
 * and neither can the remote VPN server they talk to, so each core serves its local SOCKS5
 * inbound(s) and relays straight to the destination. install() writes small shell launchers
 * that run this class in a fresh JVM; main() then acts as the named program.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
    // xray's "block" rules, all OR-ed: destinations matching any of these are refused.
    private static final List<Predicate<String>> BLOCK_NAMES = new ArrayList<>();
    private static final List<Predicate<byte[]>> BLOCK_IPS = new ArrayList<>();
    // The app's Smart DNS gateway hands these to the cores through the environment.
    private static Endpoint dnsTarget;
    private static Endpoint dnsTcp;
    private static byte[] dnsToken;

    private NativePrograms() {}

    private record Endpoint(String host, int port) {
        @Override public String toString() {
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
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
        List<Endpoint> socks = new ArrayList<>();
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
                if (s5 != null) socks.add(hostPort(s5.getString("listen")));
            } else if (name.equals("naive")) {
                for (String url : strings(config.get("listen"))) {
                    if (!url.startsWith("socks://")) throw new IOException("unsupported listen " + url);
                    socks.add(hostPort(url.substring("socks://".length())));
                }
            } else {
                socks.add(new Endpoint("127.0.0.1", config.getInt("socks5Port")));
                rpcPort = config.optInt("rpcPort", 0);
            }
        } catch (Exception e) {
            throw die(23, "failed to load config: " + e);
        }
        readDnsCapture();
        log(banner + " started");
        for (Endpoint at : socks) {
            ServerSocket server = bind(at); // a busy port ends the program, as with the real ones
            log("listening socks " + at);
            acceptLoop(server, NativePrograms::serveSocks);
        }
        if (rpcPort > 0) {
            // mieru's RPC port only has to exist; connections to it are dropped.
            acceptLoop(bind(new Endpoint("127.0.0.1", rpcPort)), NativePrograms::closeQuietly);
            log("listening rpc 127.0.0.1:" + rpcPort);
        }
    }

    private static void readXray(JSONObject config, List<Endpoint> socks) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"socks".equals(in.optString("protocol"))) continue;
            String host = in.optString("listen", "");
            socks.add(new Endpoint(host.isEmpty() ? "127.0.0.1" : host, in.getInt("port")));
        }
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (!"block".equals(rule.optString("outboundTag"))) continue;
            for (String d : strings(rule.opt("domain"))) addDomainRule(d);
            for (String ip : strings(rule.opt("ip"))) {
                // geoip:/ext: lists need data files that aren't here; "private" is well known.
                List<String> cidrs = ip.equals("geoip:private")
                        ? List.of("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8",
                                "169.254.0.0/16", "::1/128", "fc00::/7", "fe80::/10")
                        : ip.matches("(geoip|ext):.*") ? List.of() : List.of(ip);
                for (String cidr : cidrs) addIpRule(cidr);
            }
        }
    }

    private static void addDomainRule(String d) {
        String v = d.substring(d.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (d.startsWith("domain:")) BLOCK_NAMES.add(h -> h.equals(v) || h.endsWith("." + v));
        else if (d.startsWith("full:")) BLOCK_NAMES.add(h -> h.equals(v));
        else if (d.startsWith("keyword:")) BLOCK_NAMES.add(h -> h.contains(v));
        else if (d.startsWith("regexp:")) BLOCK_NAMES.add(Pattern.compile(d.substring(7)).asPredicate());
        else if (!d.contains(":")) BLOCK_NAMES.add(h -> h.contains(v));
        // geosite: and other list references need data files that aren't here.
    }

    private static void addIpRule(String cidr) throws IOException {
        int slash = cidr.indexOf('/');
        InetAddress addr = literal(slash < 0 ? cidr : cidr.substring(0, slash));
        if (addr == null) throw new IOException("invalid IP rule " + cidr);
        byte[] net = addr.getAddress();
        int bits = slash < 0 ? net.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        BLOCK_IPS.add(a -> {
            if (a.length != net.length) return false;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((a[i / 8] & mask) != (net[i / 8] & mask)) return false;
            }
            return true;
        });
    }

    /** The app's routing is "AsIs": name rules see names only, IP rules see IPs only. */
    private static boolean blocked(String host) {
        InetAddress ip = literal(host);
        if (ip != null) return BLOCK_IPS.stream().anyMatch(p -> p.test(ip.getAddress()));
        String name = host.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
        return BLOCK_NAMES.stream().anyMatch(p -> p.test(name));
    }

    private static void readDnsCapture() {
        String target = System.getenv("BRAMETEC_DNS_TARGET");
        String tcp = System.getenv("BRAMETEC_DNS_TCP");
        String token = System.getenv("BRAMETEC_DNS_TOKEN");
        if (target == null || tcp == null || token == null) return;
        try {
            dnsToken = Base64.getDecoder().decode(token.trim());
            if (dnsToken.length != 32) throw new IllegalArgumentException("token is not 32 bytes");
            dnsTcp = hostPort(tcp);
            dnsTarget = hostPort(target);
            log("smart dns capture " + dnsTarget + " -> " + dnsTcp);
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

    private static void serveSocks(Socket client) {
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
            int atyp = in.readUnsignedShort() & 0xFF; // skips the reserved byte
            String host;
            if (atyp == 1 || atyp == 4) {
                host = InetAddress.getByAddress(in.readNBytes(atyp == 1 ? 4 : 16)).getHostAddress();
            } else if (atyp == 3) {
                host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.ISO_8859_1);
            } else {
                reply(out, 8, null, 0);
                return;
            }
            int port = in.readUnsignedShort();
            String dest = new Endpoint(host, port).toString();
            if (cmd != 1) {
                reply(out, 7, null, 0);
                log("rejected " + dest + ": command " + cmd + " not supported");
                return;
            }
            // The Smart DNS target is the app's own resolver, so it is captured before rules apply.
            boolean capture = isDnsTarget(host, port);
            if (!capture && blocked(host)) {
                reply(out, 2, null, 0);
                log("rejected tcp:" + dest + " [block]");
                return;
            }
            Endpoint dial = capture ? dnsTcp : mapped(host, port);
            Socket remote = new Socket();
            try {
                InetSocketAddress to = new InetSocketAddress(dial.host(), dial.port());
                if (!capture && to.getAddress() instanceof Inet4Address && to.getAddress().isLoopbackAddress()) {
                    remote.bind(new InetSocketAddress(NODE_EGRESS, 0));
                }
                remote.connect(to, DIAL_TIMEOUT_MS);
            } catch (IOException e) {
                remote.close();
                String why = dialError(e, dial.host());
                reply(out, why.contains("refused") ? 5 : why.contains("network is unreachable") ? 3
                        : why.startsWith("general") ? 1 : 4, null, 0);
                log("failed to dial tcp:" + dest + ": " + why);
                return;
            }
            try (remote) {
                if (capture) remote.getOutputStream().write(dnsToken); // the gateway reads it first
                reply(out, 0, remote.getLocalAddress(), remote.getLocalPort());
                log("from " + client.getInetAddress().getHostAddress() + ":" + client.getPort()
                        + " accepted tcp:" + dest + (capture ? " [smart-dns]" : " [direct]"));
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
        String proxy = flags.getOrDefault("proxy", "");
        log("proxy " + proxy + ": " + checkProxy(proxy));
        log("tun2socks started");
    }

    private static String checkProxy(String proxy) {
        String rest = proxy.replaceFirst("^[A-Za-z0-9]+://", "").replaceFirst("/.*$", "");
        try (Socket s = new Socket()) {
            Endpoint e = hostPort(rest.substring(rest.lastIndexOf('@') + 1));
            s.connect(new InetSocketAddress(e.host(), e.port()), 2000);
            s.setSoTimeout(2000);
            s.getOutputStream().write(new byte[] {5, 1, 0});
            byte[] answer = s.getInputStream().readNBytes(2);
            return Arrays.equals(answer, new byte[] {5, 0}) ? "ok" : "handshake failed: bad reply";
        } catch (IOException e) {
            String why = dialError(e, proxy);
            return why.startsWith("general") ? "handshake failed: " + e.getMessage() : why;
        } catch (RuntimeException e) {
            return "invalid proxy: " + e.getMessage();
        }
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
