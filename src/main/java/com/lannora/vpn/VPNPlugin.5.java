package com.lannora.vpn;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.SystemClock;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    static boolean isAllowedControlPlanePath(String path) {
        // The one-argument form always passes false for the second flag.
        return isAllowedControlPlanePath(path, false);
    }

    private boolean isDebugBuild(Context context) {
        if (context == null) return false;
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    static final class HttpProbeResult {
        boolean ok;
        int httpStatus;
        long connectMs;
        long ttfbMs;
        long elapsedMs;
        int bytesRead;
        String egressIp;
        String error;
        String exceptionClass;
        String failurePhase;
        String urlUsed;
        String redirectLocation;

        private HttpProbeResult() {}
    }

    private HttpProbeResult httpProbeOnce(Proxy proxy, URI uri, int maxBytes, int connectTimeoutMs, int readTimeoutMs) {
        HttpProbeResult result = new HttpProbeResult();
        result.ok = false;
        result.httpStatus = 0;
        result.connectMs = -1;
        result.ttfbMs = -1;
        result.elapsedMs = -1;
        result.bytesRead = 0;
        result.egressIp = "";
        result.error = "";
        result.urlUsed = uri == null ? "" : uri.toString();
        result.redirectLocation = "";
        long startMs = SystemClock.elapsedRealtime();
        if (uri == null) {
            result.error = "URL is null";
            result.elapsedMs = 0;
            return result;
        }
        String host = uri.getHost();
        // A URI with no scheme is treated as http.
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        String schemeLower = scheme.toLowerCase(Locale.ROOT);
        boolean https = "https".equals(schemeLower);
        boolean http = "http".equals(schemeLower);
        if (!https && !http) {
            result.error = "Unsupported scheme: " + schemeLower;
            result.elapsedMs = SystemClock.elapsedRealtime() - startMs;
            return result;
        }
        int port = uri.getPort();
        // -1 from getPort means none was given, so the scheme default applies.
        if (port <= 0) port = https ? 443 : 80;
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        String query = uri.getRawQuery();
        // Raw path and query keep their percent-encoding because they go straight onto the request
        // line.
        if (query != null && !query.isEmpty()) path = path + "?" + query;

        Socket socket = null;
        Socket tcpSocket = null;
        long connectStartMs = SystemClock.elapsedRealtime();
        String phase = "UNKNOWN";
        try {
            tcpSocket = new Socket();
            tcpSocket.setSoTimeout(readTimeoutMs);
            if (proxy == null) {
                phase = "DNS";
                // DNS gets at most 4000 ms whatever the connect timeout is. A connectTimeoutMs of
                // 10000 gives 4000.
                InetAddress resolved = resolveHostBounded(host, Math.min(connectTimeoutMs, 4000));
                phase = "TCP_CONNECT";
                tcpSocket.connect(new InetSocketAddress(resolved, port), connectTimeoutMs);
            } else {
                if (!(proxy.address() instanceof InetSocketAddress)) {
                    throw new Exception("Invalid SOCKS proxy address");
                }
                InetSocketAddress proxyAddr = (InetSocketAddress) proxy.address();
                phase = "LOCAL_PROXY_CONNECT";
                tcpSocket.connect(proxyAddr, connectTimeoutMs);
                phase = "PROXY_HANDSHAKE";
                // No local DNS lookup happens on this path; host and port go to socks5Connect as
                // given.
                socks5Connect(tcpSocket, host, port);
            }
            socket = tcpSocket;
            long connectedAtMs = SystemClock.elapsedRealtime();
            // connectMs covers DNS, proxy connect and SOCKS handshake, because connectStartMs is
            // taken before all of them.
            result.connectMs = Math.max(0, connectedAtMs - connectStartMs);

            if (https) {
                phase = "TLS_HANDSHAKE";
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // autoClose true ties the TCP socket's lifetime to the TLS socket.
                SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
                ssl.setSoTimeout(readTimeoutMs);
                try {
                    SSLParameters sslParameters = ssl.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    // SNI is only sent for host names; TLS does not allow IP literals in
                    // server_name.
                    if (!isIpLiteral(host)) {
                        sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
                    }
                    ssl.setSSLParameters(sslParameters);
                } catch (Exception ignored) {
                    // ignore parameter failures
                }
                ssl.startHandshake();
                phase = "TLS_HANDSHAKE";
                socket = ssl;
            }

            phase = "HTTP_READ";
            OutputStream os = socket.getOutputStream();
            String reqPath = path;
            String reqHost = host;
            String reqHeaders =
                "GET " + reqPath + " HTTP/1.1\r\n" +
                "Host: " + reqHost + "\r\n" +
                "User-Agent: BrametecProbe/1.0\r\n" +
                "Accept: */*\r\n" +
                "Connection: close\r\n" +
                "\r\n";
            os.write(reqHeaders.getBytes(StandardCharsets.UTF_8));
            os.flush();

            InputStream rawIs = socket.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(rawIs);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            boolean ttfbRecorded = false;
            int headerEndAbs = -1;
            long contentLen = -1;
            boolean isChunked = false;
            boolean isBodyless = false;
            // Each read asks for at most the space left under maxBytes, so the buffer never grows
            // past it. With maxBytes 10000, reads of 4096 and 4096 leave room for only 1808. A
            // read of -1 or 0 ends the loop.
            while (bos.size() < maxBytes && (n = bis.read(buf, 0, Math.min(buf.length, maxBytes - bos.size()))) > 0) {
                if (!ttfbRecorded) {
                    result.ttfbMs = SystemClock.elapsedRealtime() - connectedAtMs;
                    ttfbRecorded = true;
                }
                bos.write(buf, 0, n);
                // The header end is searched in all bytes so far, because the blank line can
                // straddle two reads.
                byte[] data = bos.toByteArray();

                if (headerEndAbs < 0) {
                    headerEndAbs = indexOfHeaderEnd(data);
                    if (headerEndAbs >= 0) {
                        String peek = new String(data, 0, headerEndAbs, StandardCharsets.UTF_8);
                        int st = parseStatusCode(peek);
                        // 204 and 304 carry no body, so the loop stops once headers are complete
                        // instead of waiting out the read timeout.
                        isBodyless = (st == 204 || st == 304);

                        String te = headerValue(peek, "transfer-encoding");
                        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
                            isChunked = true;
                        }

                        // Content-Length is used only when the response is not chunked. A value
                        // that fails to parse leaves it at -1.
                        if (!isChunked) {
                            String cl = headerValue(peek, "content-length");
                            if (cl != null) {
                                try {
                                    contentLen = Long.parseLong(cl.trim());
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }

                // Stop as soon as the response is known to be complete.
                if (headerEndAbs >= 0) {
                    if (isBodyless) {
                        break;
                    }
                    if (isChunked) {
                        if (endsWithChunkTerminator(data)) {
                            break;
                        }
                        // Chunked responses end early only on the terminator, never on a
                        // Content-Length check.
                        continue;
                    }
                    if (contentLen >= 0) {
                        // data.length - headerEndAbs is the body bytes received. With headers
                        // ending at 120 and Content-Length 500, the loop stops once 620 bytes are
                        // held. Without a usable length, reading goes on until close, timeout or
                        // maxBytes.
                        if (data.length - headerEndAbs >= contentLen) {
                            break;
                        }
                    }
                }
            }

            byte[] response = bos.toByteArray();
            result.bytesRead = response.length;
            String all = new String(response, StandardCharsets.UTF_8);
            result.httpStatus = parseStatusCode(all);
            int sep = all.indexOf("\r\n\r\n");
            int sepLen = 4;
            if (sep < 0) {
                sep = all.indexOf("\n\n");
                sepLen = 2;
            }
            String header = sep >= 0 ? all.substring(0, sep) : all;
            // With no blank line found, the body is the whole response, status line included.
            String body = sep >= 0 ? all.substring(sep + sepLen) : all;

            if (isChunked && sep >= 0) {
                // The byte offset is taken again from the raw bytes because sep is a character
                // index in the decoded text. Multi-byte UTF-8 would make the two differ.
                int bodyStart = indexOfHeaderEnd(response);
                if (bodyStart >= 0) {
                    byte[] bodyBytes = new byte[response.length - bodyStart];
                    System.arraycopy(response, bodyStart, bodyBytes, 0, bodyBytes.length);
                    body = new String(ConnectIpHttpClient.dechunk(bodyBytes), StandardCharsets.UTF_8);
                }
            }

            if (isRedirectStatus(result.httpStatus)) {
                String loc = headerValue(header, "location");
                if (loc != null && !loc.isEmpty()) result.redirectLocation = loc;
            }
            result.egressIp = extractEgressIp(body);
            // ok means a response was read, not that the status was 2xx. httpStatus stays 0 if no
            // status line parsed.
            result.ok = true;
            return result;
        } catch (Exception ex) {
            result.error = ex.getMessage();
            result.exceptionClass = ex.getClass().getName();
            result.failurePhase = phase;
            return result;
        } finally {
            // Set in finally so success and every failure inside the try report total time.
            result.elapsedMs = SystemClock.elapsedRealtime() - startMs;
            try {
                // When TLS wrapped the TCP socket with autoClose true, closing socket also closes
                // tcpSocket.
                if (socket != null) socket.close();
            } catch (Exception ignored) {}
            try {
                // tcpSocket is closed directly only when the failure came before socket was
                // assigned.
                if (socket == null && tcpSocket != null) tcpSocket.close();
            } catch (Exception ignored) {}
        }
    }

    private static int indexOfHeaderEnd(byte[] data) {
        if (data == null) return -1;
        // Returns the index just past the blank line. In "HTTP/1.1 200 OK\r\n\r\n" the last \n is
        // at 18, so 19 comes back. CRLF CRLF is searched before bare LF LF.
        for (int i = 3; i < data.length; i++) {
            if (data[i] == '\n' && data[i - 1] == '\r' && data[i - 2] == '\n' && data[i - 3] == '\r') {
                return i + 1;
            }
        }
        for (int i = 1; i < data.length; i++) {
            if (data[i] == '\n' && data[i - 1] == '\n') return i + 1;
        }
        return -1;
    }

    private String interfaceNameOf(Network network) {
        if (network == null) return "";
        try {
            Context context = getContext();
            if (context == null) return "";
            ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties =
                connectivityManager == null ? null : connectivityManager.getLinkProperties(network);
            String name = linkProperties == null ? null : linkProperties.getInterfaceName();
            // Returns an empty string rather than null whenever any lookup step yields nothing or
            // throws.
            return name == null ? "" : name.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean isAdmin() {
        try {
            // A missing key or failing read yields false.
            return prefs().getBoolean("isAdmin", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isAllowedControlPlaneHeader(String key) {
        if (key == null) return false;
        // Header names match after trimming and ignoring case. Any name with the x-brametec- prefix
        // passes.
        String lower = key.trim().toLowerCase(Locale.ROOT);
        return "authorization".equals(lower) ||
               "apikey".equals(lower) ||
               "content-type".equals(lower) ||
               "accept".equals(lower) ||
               "idempotency-key".equals(lower) ||
               "x-request-id".equals(lower) ||
               lower.startsWith("x-brametec-");
    }

    static boolean isCachedProcessReclaim(String reason, int importance) {
        // Only importance 400 and above, the cached range of ActivityManager importance, can count
        // as a reclaim.
        if (importance < 400) return false;
        return "other".equals(reason) ||
               "low-memory".equals(reason) ||
               "signaled".equals(reason) ||
               "unknown".equals(reason);
    }

    private boolean isCurrentReachabilityOwner(String sessionId, String attemptId, String candidateAttemptId, long nativeGeneration) {
        SharedPreferences preferences = prefs();
        return matchesReachabilityOwnership(
            sessionId,
            attemptId,
            candidateAttemptId,
            nativeGeneration,
            preferences.getString("sessionId", ""),
            preferences.getString("attemptId", ""),
            preferences.getString("candidateAttemptId", ""),
            Math.max(0L, preferences.getLong("nativeGeneration", 0L))
        );
    }

    private boolean isCurrentVpnProbeOwner(String sessionId, long nativeGeneration, String candidateAttemptId, long tunResourceEpoch) {
        SharedPreferences preferences = prefs();
        return matchesVpnProbeOwnership(
            sessionId,
            nativeGeneration,
            candidateAttemptId,
            preferences.getString("sessionId", ""),
            Math.max(0L, preferences.getLong("nativeGeneration", 0L)),
            preferences.getString("candidateAttemptId", "")
        ) && (tunResourceEpoch <= 0L ||
              tunResourceEpoch == Math.max(0L, preferences.getLong("tunResourceEpoch", 0L)));
    }

    static boolean isExpectedProcessStop(String reason) {
        return "user-requested".equals(reason) ||
               "user-stopped".equals(reason) ||
               "exit-self".equals(reason) ||
               "package-updated".equals(reason) ||
               "package-state-change".equals(reason) ||
               "freezer".equals(reason);
    }

    private static boolean isIpLiteral(String host) {
        if (host == null) return false;
        String h = host.trim();
        if (h.isEmpty()) return false;
        // Any string of digits and dots, or anything with a colon (IPv6), counts as a literal.
        // "1.2.3" matches too.
        if (h.matches("^[0-9.]+$")) return true;
        if (h.contains(":")) return true;
        return false;
    }

    private static boolean isIpv4Literal(String host) {
        if (host == null) return false;
        String h = host.trim();
        if (h.isEmpty()) return false;
        return h.matches("^(?:\\d{1,3}\\.){3}\\d{1,3}$");
    }

    // A missing or blank process name is treated as the main process.
    static boolean isMainProcessName(String processName, String packageName) {
        if (processName == null || processName.trim().isEmpty()) return true;
        return processName.trim().equals(packageName);
    }

    static boolean isRoutineProcessReclaim(String reason, String description) {
        if (!"other".equals(reason)) return false;
        if (description == null) return false;
        String lower = description.toLowerCase(Locale.ROOT);
        return lower.contains("isolated not needed") ||
               lower.contains("isolated_not_needed") ||
               lower.contains("sandbox not needed") ||
               lower.contains("installpackageli") ||
               lower.contains("due to package replaced") ||
               lower.contains("pkg removed");
    }

    static boolean isSessionFromPreviousProcess(String state, long connectedAt, long processStartedAt) {
        if (!"connected".equals(state)) return false;
        if (connectedAt <= 0L) return false;
        // True only for a "connected" state with a positive timestamp earlier than this process's
        // start.
        return connectedAt < processStartedAt;
    }

    private void _lambda$appAttestation$13(PluginCall call) {
        appAttestationBlocking(call);
    }

    // Polls the shared preferences until the native service writes its acknowledgement for the command.
    private void _lambda$awaitNativeCommandAck$3(long timeoutMs, String ackKey, PluginCall call, String commandId) {
        String defaultRejectionCode = "NATIVE_COMMAND_REJECTED";
        // Waits at least one second even for smaller timeouts; a timeoutMs of 200 still polls for
        // 1000 ms, every 25 ms.
        long deadline = SystemClock.elapsedRealtime() + Math.max(1000L, timeoutMs);
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                String ackJson = prefs().getString(ackKey, "");
                if (ackJson != null && !ackJson.trim().isEmpty()) {
                    // The ack is removed before parsing, so a malformed one is not read again on a
                    // later poll. commit writes synchronously before the next step.
                    prefs().edit().remove(ackKey).commit();
                    JSONObject ack = new JSONObject(ackJson);
                    boolean accepted = ack.optBoolean("accepted", false);
                    String rejectionCode = ack.optString("rejectionCode", "NATIVE_COMMAND_REJECTED");
                    if (!accepted) {
                        call.reject(
                            "Native service rejected command " + commandId,
                            !rejectionCode.isEmpty() ? rejectionCode : defaultRejectionCode
                        );
                        return;
                    }
                    JSObject response = new JSObject();
                    response.put("commandId", commandId);
                    response.put("accepted", true);
                    response.put("success", true);
                    response.put("started", true);
                    response.put("nativeGeneration", Math.max(0L, ack.optLong("nativeGeneration", 0L)));
                    String sessionId = ack.optString("sessionId", "");
                    if (!sessionId.isEmpty()) {
                        response.put("sessionId", sessionId);
                    }
                    response.put("acceptedAt", ack.optLong("acceptedAt", 0L));
                    call.resolve(response);
                    return;
                }
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers up the stack can
                // still see it.
                Thread.currentThread().interrupt();
                call.reject("Native command acknowledgement wait was interrupted", "NATIVE_COMMAND_ACK_INTERRUPTED");
                return;
            } catch (Exception e) {
                call.reject("Native command acknowledgement was invalid", "NATIVE_COMMAND_ACK_INVALID");
                return;
            }
        }
        call.reject("Native service did not acknowledge command " + commandId, "NATIVE_COMMAND_ACK_TIMEOUT");
    }

    private static Thread _lambda$boundedExecutor$0(String threadName, Runnable runnable) {
        Thread thread = new Thread(runnable, threadName);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
