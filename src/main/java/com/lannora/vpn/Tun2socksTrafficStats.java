package com.lannora.vpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transfer counters for the tun2socks engine, read from its local HTTP API.
 *
 * <p>The API is reached on {@code 127.0.0.1} only, on a port picked per engine
 * start, and gated by a bearer token generated fresh for each start. The token
 * and the port are released in {@link #endProcess()}.
 *
 * <h3>Counter chain</h3>
 * <p>A counter that moves backwards, or an engine restart, banks the live value
 * into the carry, so the reported totals never decrease.
 */
final class Tun2socksTrafficStats {

    /** Poll cadence of the background poller. */
    static final long POLL_INTERVAL_MS = 2000L;

    /**
     * Guards every counter and engine field below; acceptReadingOf re-enters it through
     * acceptReading, which Java monitors allow.
     */
    private static final Object LOCK = new Object();
    private static Thread poller;

    // --- accounting chain (all fields guarded by LOCK) ---
    private static long  carriedRx = 0, carriedTx = 0; // banked from prior epochs
    private static long  currentRx = 0, currentTx = 0; // the live proxy session
    /**
     * Never cleared by beginProcess or endProcess, so totals stay readable across engine restarts
     * once any reading arrived.
     */
    private static boolean everRead = false;            // separates "no data yet" from a real zero

    // --- per-process engine state (guarded by LOCK) ---
    private static int    port       = 0;
    private static String token      = "";
    private static long   generation = 0;

    private static final int HTTP_TIMEOUT_MS = 800;

    /** Largest response buffered before it is refused. */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    private static final Pattern DOWNLOAD_TOTAL = Pattern.compile("\"downloadTotal\"\\s*:\\s*(\\d+)");
    private static final Pattern UPLOAD_TOTAL   = Pattern.compile("\"uploadTotal\"\\s*:\\s*(\\d+)");

    private Tun2socksTrafficStats() {}

    // ----- counter chain (pure, testable) --------------------------------

    /**
     * Commits one reading from the connected proxy session, banking the live
     * session into the carry when the new reading is below it. Synchronized so
     * the carry and the live session move together.
     */
    static void acceptReading(long rx, long tx) {
        synchronized (LOCK) {
            // If either counter moved backwards, both live values are banked. Example: currentRx
            // 500, reading 100 gives carriedRx += 500 and currentRx 100, so the reported total is
            // 600.
            if (rx < currentRx || tx < currentTx) {
                carriedRx += currentRx;
                carriedTx += currentTx;
            }
            // Negative inputs are stored as zero.
            currentRx = Math.max(0L, rx);
            currentTx = Math.max(0L, tx);
            everRead  = true;
        }
    }

    /**
     * Commits a reading only if it belongs to the proxy session the caller
     * sampled. A stale reading that finished after the engine restarted is
     * dropped.
     */
    static boolean acceptReadingOf(long gen, long rx, long tx) {
        synchronized (LOCK) {
            // The generation check and the commit share one lock hold, so beginProcess or
            // endProcess cannot slip in between them.
            if (generation != gen) return false;
            acceptReading(rx, tx);
            return true;
        }
    }

    /**
     * Invalidates the current engine's endpoint, so the poller stops reading it
     * and any reading still in flight is dropped.
     */
    static void endProcess() {
        synchronized (LOCK) {
            port       = 0;
            token      = "";
            // The poller keeps running but skips fetching while port is 0; the bump drops any
            // reading sampled before this call.
            generation++;
        }
    }

    // ----- session counters ----------------------------------------------

    /**
     * Begins a proxy session: banks the previous one, gathers a fresh loopback
     * port and bearer token, and starts the poller when a port was found.
     *
     * @return {@code http://token@127.0.0.1:port}, or {@code ""} if no port
     *         could be gathered.
     */
    static String beginProcess() {
        String endpoint;
        synchronized (LOCK) {
            // Bank before zeroing so totals do not drop when the new engine's counters start again
            // from zero.
            carriedRx += currentRx;
            carriedTx += currentTx;
            currentRx = 0;
            currentTx = 0;

            port  = freeLoopbackPort();
            token = randomToken();
            // Bumped even when no port was found, so readings still in flight from the previous
            // engine are dropped.
            generation++;

            // Port 0 stays stored, which keeps the poller idle until a later begin.
            if (port <= 0) return "";
            // The token is hex only, so it goes into the userinfo without escaping.
            endpoint = "http://" + token + "@127.0.0.1:" + port;
        }
        // Called after the lock is released; ensurePoller takes the lock itself.
        ensurePoller();
        return endpoint;
    }

    /** The current proxy session's generation. */
    static long currentGeneration() {
        synchronized (LOCK) { return generation; }
    }

    /** The carried totals plus the live session, or {@code null} before any reading. */
    static long[] totals() {
        synchronized (LOCK) {
            if (!everRead) return null;
            return new long[] { carriedRx + currentRx, carriedTx + currentTx };
        }
    }

    // ----- poller --------------------------------------------------------

    private static void ensurePoller() {
        synchronized (LOCK) {
            // Only one poller runs; a thread that has ended, for example after an interrupt, is
            // replaced.
            if (poller != null && poller.isAlive()) return;
            poller = new Thread(Tun2socksTrafficStats::pollLoop, "tun2socks-stats");
            // Daemon, so the poller never keeps the JVM alive.
            poller.setDaemon(true);
            poller.start();
        }
    }

    private static void pollLoop() {
        while (true) {
            int port; String token; long generation;
            // Port, token and generation are taken as one consistent snapshot. The HTTP call runs
            // outside the lock so a slow fetch never blocks the counters.
            synchronized (LOCK) {
                port       = Tun2socksTrafficStats.port;
                token      = Tun2socksTrafficStats.token;
                generation = Tun2socksTrafficStats.generation;
            }
            if (port > 0) {
                String body   = fetch(port, token);
                long[] totals = parseTotals(body);
                // Commits only if the engine has not changed since the snapshot.
                if (totals != null) acceptReadingOf(generation, totals[0], totals[1]);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and ends this thread; the next beginProcess starts a
                // new one.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String fetch(int port, String token) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"), port), HTTP_TIMEOUT_MS);
            // Connect and each read are bounded by 800 ms; a timeout lands in the catch and yields
            // "".
            socket.setSoTimeout(HTTP_TIMEOUT_MS);

            OutputStream out = socket.getOutputStream();
            String request =
                    "GET /connections HTTP/1.0\r\n" +
                    "Host: 127.0.0.1\r\n" +
                    "Authorization: Bearer " + token + "\r\n" +
                    "Connection: close\r\n\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int    n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
                // Checked after each chunk, so up to 8192 bytes beyond the cap may be buffered
                // before the response is refused.
                if (buf.size() > MAX_RESPONSE_BYTES) return "";
            }
            return responseBody(buf.toString("UTF-8"));
        } catch (Exception ignored) {
            // Not listening yet, or torn down between sessions.
            return "";
        }
    }

    /**
     * @return the bytes after the blank line that ends the HTTP headers, but
     *         only for a {@code HTTP/1.x 200} status line; otherwise {@code ""}.
     */
    static String responseBody(String raw) {
        // (?s) lets .* span headers and body. Any status other than 200, such as a rejected token,
        // yields "", which parseTotals turns into no reading.
        if (raw == null || !raw.matches("(?s)^HTTP/1\\.[01] 200 .*")) return "";
        int sep = raw.indexOf("\r\n\r\n");
        if (sep < 0) return "";
        return raw.substring(sep + 4);
    }

    /** @return {@code [downloadTotal, uploadTotal]}, or {@code null} if absent. */
    static long[] parseTotals(String json) {
        // Only the first match of each key counts, and both keys are required.
        if (json == null || json.isEmpty()) return null;
        Matcher d = DOWNLOAD_TOTAL.matcher(json);
        Matcher u = UPLOAD_TOTAL.matcher(json);
        if (!d.find() || !u.find()) return null;
        try {
            // The patterns match digits only, so parsing fails only past Long.MAX_VALUE, and that
            // reading is then dropped.
            return new long[] { Long.parseLong(d.group(1)), Long.parseLong(u.group(1)) };
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // ----- helpers --------------------------------------------------------

    /**
     * Asks the OS for a free loopback port by binding to port 0 and releasing
     * it; returns 0 when none could be obtained.
     */
    private static int freeLoopbackPort() {
        // Bound to loopback with backlog 1; closing the socket frees the port for the engine to
        // bind.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return ss.getLocalPort();
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String randomToken() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(48);
        // Masked to 0..255 so each of the 24 bytes gives exactly two hex digits, 48 characters in
        // all.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** Unit-test hook: returns the counters to their initial state. */
    static void resetForTest() {
        synchronized (LOCK) {
            carriedRx = 0; carriedTx = 0;
            currentRx = 0; currentTx = 0;
            // With everRead false, totals returns null again.
            everRead  = false;
            port      = 0; token = "";
            generation = 0;
        }
    }
}
