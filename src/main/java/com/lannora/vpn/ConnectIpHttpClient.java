/*
 * Sends one HTTPS request and reads one HTTP/1.1 response, over a direct TCP connection to a
 * checked public IP literal or through a SOCKS5 proxy that is handed the hostname. Both public
 * entry points validate their input, clamp the timeout into an absolute deadline and open a TCP
 * socket. They then pass the socket to secureExchange, which adds TLS with hostname checking and
 * SNI, writes the request and reads the response. Each blocking step re-derives its timeout from
 * the remaining budget through remainingMs. Stages, byte counts and outcomes are reported to a
 * ControlPlaneObservation, and any RequestFailedException is recorded once by observedFailure on
 * the way out.
 */
package com.lannora.vpn;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A deliberately small HTTPS client that reaches an endpoint either directly through a
 * literal address or through a local SOCKS5 proxy.
 *
 * Every request is bound to a wall-clock deadline threaded through connect, handshake,
 * headers and body. A socket read timeout alone resets on every byte, so a server that
 * drips one byte at a time could otherwise hold a request open indefinitely.
 */
final class ConnectIpHttpClient {
    /** Hard ceiling on any response. */
    private static final int MAX_RESPONSE_BYTES = 1 << 20;

    /**
     * Upper bound for a single read in readResponse; the actual read length is also capped by the
     * room left under MAX_RESPONSE_BYTES.
     */
    private static final int READ_CHUNK_BYTES = 8192;

    /**
     * Status is parsed from the status line and is 0 when unreadable; headers come from
     * parseHeaders; body is the UTF-8 decoding of the bytes after the header block, de-chunked
     * when the response was chunked.
     */
    static final class Response {
        final int status;
        final Map<String, String> headers;
        final String body;

        Response(int status, Map<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Carries a machine-readable code such as CONNECT_IP_TLS_FAILED next to a human-readable
     * message, plus a flag telling budget exhaustion apart from transport errors.
     */
    static final class RequestFailedException extends Exception {
        /**
         * True when this failure — or the failure it wraps — is the overall per-request budget
         * being exhausted, as opposed to a transport error found before the budget ran out.
         */
        final boolean budgetExhausted;

        /**
         * No cause to inherit from, so the failure is never marked as budget exhaustion.
         */
        RequestFailedException(String code, String message) {
            super(message);
            this.code = code;
            this.budgetExhausted = false;
        }

        /**
         * The flag is copied from a wrapped RequestFailedException so a budget failure stays
         * recognisable after wrapping; any other cause, including a SocketTimeoutException, yields
         * false here and is classified later by deadlineSourceOf.
         */
        RequestFailedException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.budgetExhausted = cause instanceof RequestFailedException
                    ? ((RequestFailedException) cause).budgetExhausted
                    : false;
        }

        /**
         * Private, and within this class it is used by remainingMs to mark exhaustion of the
         * overall deadline.
         */
        private RequestFailedException(String code, String message, boolean budgetExhausted) {
            super(message);
            this.code = code;
            this.budgetExhausted = budgetExhausted;
        }

        /**
         * Declared after the constructors but still assigned exactly once by each of them.
         */
        final String code;
    }

    /**
     * Makes a single HTTPS request.
     *
     * Redirects are not followed.
     *
     * @param baseUrl          The HTTPS endpoint URL.
     * @param address          The literal address to connect to.
     * @param timeoutMs        The budget for the *whole* request, clamped to 500..30000.
     */
    static Response request(String baseUrl, String address, String method, String path,
            Map<String, String> headers, String body, int timeoutMs) throws RequestFailedException {
        // Passes a null observation, which orScratch replaces with a throwaway one so the
        // recording calls need no null checks.
        return request(baseUrl, address, method, path, headers, body, timeoutMs, null);
    }

    static Response request(String baseUrl, String address, String method, String path,
            Map<String, String> headers, String body, int timeoutMs, ControlPlaneObservation observation)
            throws RequestFailedException {
        // From here facts is never null, so every later facts call can be made unconditionally.
        final ControlPlaneObservation facts = orScratch(observation);
        try {
            return requestObserved(baseUrl, address, method, path, headers, body, timeoutMs, facts);
        } catch (RequestFailedException error) {
            // Each RequestFailedException leaving the direct path is recorded here once and then
            // rethrown unchanged.
            throw observedFailure(facts, error);
        }
    }

    private static Response requestObserved(String baseUrl, String address, String method,
            String path, Map<String, String> headers, String body, int timeoutMs,
            ControlPlaneObservation facts) throws RequestFailedException {
        URI endpoint;
        try {
            // URI.create reports bad syntax with an unchecked exception; it is caught broadly and
            // replaced by a coded failure without the original cause.
            endpoint = URI.create(baseUrl);
        } catch (Exception error) {
            throw new RequestFailedException(
                    "CONNECT_IP_ENDPOINT_NOT_ALLOWED",
                    "Connect-IP endpoint is not a valid URL");
        }
        String host = endpoint.getHost();
        // The scheme check ignores case, so an upper-case HTTPS URL is accepted; a URI without a
        // parsable host yields a null host and is refused.
        if (!"https".equalsIgnoreCase(endpoint.getScheme()) || host == null || host.isEmpty()) {
            throw new RequestFailedException(
                    "CONNECT_IP_ENDPOINT_NOT_ALLOWED",
                    "Connect-IP endpoint requires an HTTPS hostname");
        }
        // The TCP connection goes to this address, while the URL's host is used only for the
        // certificate name, SNI and the Host header, so both must be checked separately.
        if (!isUsableConnectAddress(address)) {
            throw new RequestFailedException(
                    "CONNECT_IP_ADDRESS_NOT_ALLOWED",
                    "Connect-IP address is not a usable public address");
        }
        // getPort returns -1 when the URL names no port, which falls back to 443.
        int port = endpoint.getPort() > 0 ? endpoint.getPort() : 443;
        // Clamped in long arithmetic; for example 0 or a negative value becomes 500, 60000 becomes
        // 30000, and 5000 stays 5000.
        int clamped = (int) Math.max(500L, Math.min(30000L, timeoutMs));
        long deadline = System.currentTimeMillis() + clamped;
        facts.budget(clamped);
        facts.dns("BYPASSED_LITERAL");

        Socket socket = null;
        boolean connected = false;
        // Stays at connect in this method, because anything thrown after the handshake starts is
        // already wrapped inside secureExchange and arrives here as a RequestFailedException.
        String stage = STAGE_CONNECT;
        long startedAt = System.currentTimeMillis();
        try {
            socket = new Socket();
            facts.newConnection();
            // remainingMs may already throw the budget failure here; that exception passes through
            // the first catch unchanged.
            socket.setSoTimeout(remainingMs(deadline));
            facts.begin(STAGE_CONNECT);
            // Connect timeout and read timeout come from the same deadline; bareAddress removes
            // IPv6 brackets, which InetSocketAddress does not accept.
            socket.connect(new InetSocketAddress(bareAddress(address), port), remainingMs(deadline));
            // Set before secureExchange is called because that method takes ownership of the
            // socket and closes it in its own finally, even when it fails.
            connected = true;
            return secureExchange(socket, false, host, port, method, path, headers, body, deadline,
                    startedAt, facts);
        } catch (RequestFailedException error) {
            throw error;
        } catch (Exception error) {
            // With stage still at connect, stageCode yields CONNECT_IP_CONNECT_FAILED; the message
            // adds the milliseconds elapsed since startedAt.
            throw new RequestFailedException(
                    stageCode(stage),
                    "Connect-IP request stopped at " + stage + " after "
                            + (System.currentTimeMillis() - startedAt) + "" + describe(error),
                    error);
        } finally {
            if (!connected) {
                // closeQuietly tolerates the null left when the Socket constructor itself failed.
                closeQuietly(socket);
            }
        }
    }

    static Response requestThroughSocks(
            String endpoint,
            String proxyHost,
            int proxyPort,
            String method,
            String path,
            Map<String, String> headers,
            String body,
            int timeoutMs) throws RequestFailedException {
        // Passes a null observation, so orScratch supplies a throwaway one.
        return requestThroughSocks(
                endpoint,
                proxyHost,
                proxyPort,
                method,
                path,
                headers,
                body,
                timeoutMs,
                null);
    }

    static Response requestThroughSocks(
            String endpoint,
            String proxyHost,
            int proxyPort,
            String method,
            String path,
            Map<String, String> headers,
            String body,
            int timeoutMs,
            ControlPlaneObservation observation) throws RequestFailedException {
        // From here facts is never null, so later recording calls need no guard.
        final ControlPlaneObservation facts = orScratch(observation);
        try {
            return requestThroughSocksObserved(
                    endpoint,
                    proxyHost,
                    proxyPort,
                    method,
                    path,
                    headers,
                    body,
                    timeoutMs,
                    facts);
        } catch (RequestFailedException error) {
            // Each RequestFailedException from the tunnelled path is recorded once and rethrown
            // unchanged.
            throw observedFailure(facts, error);
        }
    }

    /**
     * Mirrors requestObserved, with CONTROL_PLANE codes and a SOCKS5 handshake between TCP connect
     * and TLS; the proxy receives the hostname, so no lookup of it happens locally.
     */
    private static Response requestThroughSocksObserved(
            String endpoint,
            String proxyHost,
            int proxyPort,
            String method,
            String path,
            Map<String, String> headers,
            String body,
            int timeoutMs,
            ControlPlaneObservation facts) throws RequestFailedException {
        URI uri;
        try {
            uri = URI.create(endpoint);
        } catch (Exception error) {
            throw new RequestFailedException(
                    "CONTROL_PLANE_ENDPOINT_NOT_ALLOWED",
                    "Tunnelled endpoint is not a valid URL");
        }
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()) {
            throw new RequestFailedException(
                    "CONTROL_PLANE_ENDPOINT_NOT_ALLOWED",
                    "Tunnelled endpoint requires an HTTPS hostname");
        }
        // Only presence and the 1..65535 port range are checked; the host is trimmed before use.
        if (proxyHost == null || proxyHost.trim().isEmpty() || proxyPort < 1 || proxyPort > 65535) {
            throw new RequestFailedException(
                    "CONTROL_PLANE_PROXY_NOT_ALLOWED",
                    "Tunnelled request needs a local proxy address");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 443;
        int clamped = (int) Math.max(500L, Math.min(30000L, timeoutMs));
        long deadline = System.currentTimeMillis() + clamped;
        facts.budget(clamped);
        // The proxy resolves the endpoint name, so this side cannot observe that lookup.
        facts.dns("REMOTE_NOT_OBSERVED");

        Socket socket = null;
        boolean connected = false;
        String stage = STAGE_CONNECT;
        long startedAt = System.currentTimeMillis();
        try {
            socket = new Socket();
            facts.newConnection();
            socket.setSoTimeout(remainingMs(deadline));
            facts.begin(STAGE_CONNECT);
            // The proxy address may be a name or a literal; InetSocketAddress resolves a name when
            // it is constructed.
            socket.connect(new InetSocketAddress(proxyHost.trim(), proxyPort), remainingMs(deadline));
            // Advancing the stage after TCP connect lets the catch below tell an unreachable proxy
            // apart from a failed SOCKS exchange.
            stage = STAGE_PROXY;
            facts.begin(STAGE_PROXY);
            socks5Connect(socket, host, port, deadline);
            connected = true;
            return secureExchange(socket, true, host, port, method, path, headers, body, deadline,
                    startedAt, facts);
        } catch (RequestFailedException error) {
            throw error;
        } catch (Exception error) {
            // For example, a refused connection to the proxy ends as
            // CONTROL_PLANE_PROXY_UNAVAILABLE, while a SOCKS reply with a nonzero code (an
            // IOException from socks5Connect) ends as CONTROL_PLANE_REQUEST_FAILED.
            throw new RequestFailedException(
                    STAGE_CONNECT.equals(stage)
                            ? PROXY_UNAVAILABLE_CODE
                            : TUNNEL_FAILURE_CODE,
                    "Tunnelled request stopped at " + stage + " after "
                            + (System.currentTimeMillis() - startedAt) + "" + describe(error),
                    error);
        } finally {
            if (!connected) {
                closeQuietly(socket);
            }
        }
    }

    /**
     * Takes ownership of tcp, which is closed in the finally on every path. tunnelled chooses
     * which set of failure codes and message prefix is used.
     */
    private static Response secureExchange(
            Socket tcp,
            boolean tunnelled,
            String host,
            int port,
            String method,
            String path,
            Map<String, String> headers,
            String body,
            long deadline,
            long startedAt,
            ControlPlaneObservation facts) throws RequestFailedException {
        facts.begin(STAGE_TLS);
        SSLSocket socket = null;
        String stage = STAGE_TLS;
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose true ties the TCP socket's lifetime to the TLS socket, which the finally
            // below relies on; host and port identify the peer for verification and session reuse.
            socket = (SSLSocket) factory.createSocket(tcp, host, port, true);

            // Validate the certificate chain AND that it is for this host. Without setting the
            // endpoint identification algorithm an SSLSocket accepts any chain from any trusted
            // CA, regardless of the name it was issued for.
            socket.setSoTimeout(remainingMs(deadline));
            // getSSLParameters returns a copy, so the changes below only take effect once the copy
            // is passed back through setSSLParameters.
            SSLParameters tlsParameters = socket.getSSLParameters();
            tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
            // Present the name in ClientHello so the server serves the certificate we verify.
            tlsParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
            socket.setSSLParameters(tlsParameters);
            stage = STAGE_TLS;
            // Starting the handshake explicitly makes handshake failures surface under the tls
            // stage rather than during the first write.
            socket.startHandshake();
            try {
                facts.tlsProtocol(socket.getSession().getProtocol());
            } catch (Exception ignored) {
                // The protocol is informational only; failing to read it cannot affect the exchange.
            }
            // From here a direct-path failure maps to CONNECT_IP_REQUEST_FAILED instead of the TLS
            // code.
            stage = STAGE_REQUEST;
            facts.begin(STAGE_REQUEST);
            // Refreshed because the handshake has already used part of the budget.
            socket.setSoTimeout(remainingMs(deadline));
            // Returns header plus body bytes as written, which are reported as sent.
            long requestWireBytes = writeRequest(socket, host, port, method, path, headers, body);
            facts.sent(requestWireBytes);
            stage = STAGE_RESPONSE;
            facts.begin(STAGE_RESPONSE);
            // readResponse resets the socket timeout before every read, so the value set above is
            // not the one it reads with.
            Response response = readResponse(socket, deadline, facts);
            facts.completed();
            return response;
        } catch (RequestFailedException error) {
            throw error;
        } catch (Exception error) {
            // A tunnelled failure always gets TUNNEL_FAILURE_CODE; a direct one maps tls to
            // CONNECT_IP_TLS_FAILED, and request or response to CONNECT_IP_REQUEST_FAILED.
            throw new RequestFailedException(
                    tunnelled ? TUNNEL_FAILURE_CODE : stageCode(stage),
                    (tunnelled ? "Tunnelled" : "Connect-IP") + " request stopped at " + stage
                            + " after " + (System.currentTimeMillis() - startedAt) + ""
                            + describe(error),
                    error);
        } finally {
            /*
             * Closing the TLS layer also closes the TCP socket beneath it. If the TLS socket was
             * never created, close the TCP socket directly.
             */
            closeQuietly(socket);
            // The TLS socket is null when createSocket threw, and then only the raw TCP socket is
            // left to close.
            if (socket == null) {
                closeQuietly(tcp);
            }
        }
    }

    // ------------------------------------------------------------------
    // Wire
    // ------------------------------------------------------------------

    private static long writeRequest(
            Socket socket,
            String host,
            int port,
            String method,
            String path,
            Map<String, String> headers,
            String body) throws IOException {
        // A body is dropped for GET, compared case-sensitively, and for null or empty bodies; for
        // example a POST with "{}" sends a 2-byte payload.
        byte[] payload = body == null || body.isEmpty() || "GET".equals(method)
                ? new byte[0]
                : body.getBytes(StandardCharsets.UTF_8);

        StringBuilder request = new StringBuilder();
        // Method and path are written as given, forming the request line.
        request.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host);
        // The port appears in Host only when it is not 443, for example "host:8443".
        if (port != 443) {
            request.append(':').append(port);
        }
        request.append("\r\n");
        // Ask for an uncompressed body.
        request.append("Accept-Encoding: identity\r\n");
        // Asks the server to close after one response; readResponse still stops early once framing
        // shows the body is complete.
        request.append("Connection: close\r\n");
        boolean hasContentType = false;
        // headers must not be null, since it is iterated without a check.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String headerName = header.getKey();
            String headerValue = header.getValue() == null ? "" : header.getValue();
            // Entries with an empty name, or with CR or LF in the name or value, are skipped so
            // each header stays on one line; a null value is sent as empty.
            if (headerName == null || headerName.isEmpty()
                    || headerName.indexOf('\r') >= 0 || headerName.indexOf('\n') >= 0
                    || headerValue.indexOf('\r') >= 0 || headerValue.indexOf('\n') >= 0) {
                continue;
            }
            String lower = headerName.toLowerCase(Locale.ROOT);
            // These headers are always set by the client itself, so caller-supplied copies are
            // dropped whatever their case.
            if ("host".equals(lower)
                    || "connection".equals(lower)
                    || "content-length".equals(lower)
                    || "accept-encoding".equals(lower)) {
                continue;
            }
            if ("content-type".equals(lower)) {
                hasContentType = true;
            }
            request.append(headerName).append(": ").append(headerValue).append("\r\n");
        }
        // Content-Type and Content-Length are added only with a payload, so a request without a
        // body carries neither unless the caller passed a Content-Type.
        if (payload.length > 0) {
            if (!hasContentType) {
                request.append("Content-Type: application/json\r\n");
            }
            request.append("Content-Length: ").append(payload.length).append("\r\n");
        }
        request.append("\r\n");

        OutputStream output = socket.getOutputStream();
        // The byte count of the UTF-8 encoded header block, not its character count, goes into the
        // returned total.
        byte[] headerBytes = request.toString().getBytes(StandardCharsets.UTF_8);
        output.write(headerBytes);
        if (payload.length > 0) {
            output.write(payload);
        }
        output.flush();
        // Summed as long so the total cannot overflow int.
        return (long) headerBytes.length + (long) payload.length;
    }

    /**
     * Reads one HTTP/1.1 response and decodes its body.
     *
     * Framing is decided from what actually arrives, not only from what the peer claims: the
     * loop stops as soon as a complete chunked terminator or a declared content length has been
     * seen, which lets a well-behaved server finish without waiting for a socket that would
     * otherwise only close at the deadline. A body shorter than its declared content length
     * fails.
     */
    static Response readResponse(Socket socket, long deadline, ControlPlaneObservation facts)
            throws IOException, RequestFailedException {
        // Buffering cuts the number of socket reads, and each read still gets its own timeout from
        // the deadline.
        InputStream input = new BufferedInputStream(socket.getInputStream());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_CHUNK_BYTES];
        int headerEnd = -1;
        boolean chunked = false;
        boolean bodyForbidden = false;
        long expectedLength = -1L;

        // The total is capped at MAX_RESPONSE_BYTES, 1,048,576 bytes; once it is reached the loop
        // ends with whatever has arrived.
        while (raw.size() < MAX_RESPONSE_BYTES) {
            // Each read waits at most for the remaining budget; when the budget is gone
            // remainingMs throws before the read.
            socket.setSoTimeout(remainingMs(deadline));
            // The read length never exceeds the room left under the cap, so raw cannot grow past
            // it.
            int read = input.read(buffer, 0, Math.min(buffer.length, MAX_RESPONSE_BYTES - raw.size()));
            // End of stream ends the loop; framing is checked again after it.
            if (read <= 0) {
                break;
            }
            raw.write(buffer, 0, read);
            facts.received(read);
            // All bytes received so far are copied on each pass, so the header search and the
            // terminator check see the whole response.
            byte[] received = raw.toByteArray();
            // Headers are parsed once, on the first pass where the blank line has arrived.
            if (headerEnd < 0) {
                headerEnd = indexOfHeaderEnd(received);
                if (headerEnd >= 0) {
                    facts.headersReceived();
                    String headerBlock = new String(received, 0, headerEnd, StandardCharsets.UTF_8);
                    int status = parseStatusCode(headerBlock);
                    // 204 and 304 responses have no body, so reading stops right after the
                    // headers.
                    bodyForbidden = status == 204 || status == 304;
                    String transferEncoding = headerValue(headerBlock, "transfer-encoding");
                    // A Transfer-Encoding containing chunked takes precedence, and any
                    // Content-Length is then ignored.
                    chunked = transferEncoding != null
                            && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked");
                    String lengthHeader = headerValue(headerBlock, "content-length");
                    if (!chunked && lengthHeader != null) {
                        try {
                            // An unparseable length leaves expectedLength at -1, and reading then
                            // continues until end of stream, the deadline or the cap.
                            expectedLength = Long.parseLong(lengthHeader.trim());
                        } catch (NumberFormatException ignored) {
                            expectedLength = -1L;
                        }
                    }
                }
            }
            if (headerEnd >= 0) {
                if (bodyForbidden) {
                    break;
                }
                if (chunked) {
                    // Only the last five bytes are compared, so a zero chunk followed by trailers
                    // is not detected and reading goes on to end of stream.
                    if (endsWithChunkTerminator(received)) {
                        break;
                    }
                } else if (expectedLength >= 0
                        && received.length - headerEnd >= expectedLength) {
                    break;
                }
            }
        }

        byte[] all = raw.toByteArray();
        // Nothing at all arrived before end of stream, for example when the peer closed right
        // after the handshake.
        if (all.length == 0) {
            throw new RequestFailedException(
                    "CONNECT_IP_EMPTY_RESPONSE",
                    "Connect-IP endpoint closed the connection without answering");
        }
        // Recomputed over the final bytes; -1 here means the blank line ending the headers never
        // arrived.
        int splitAt = indexOfHeaderEnd(all);
        if (splitAt < 0) {
            throw new RequestFailedException(
                    "CONNECT_IP_MALFORMED_RESPONSE",
                    "Connect-IP response has no header section");
        }

        String headerText = new String(all, 0, splitAt, StandardCharsets.UTF_8);
        byte[] bodyBytes = new byte[all.length - splitAt];
        System.arraycopy(all, splitAt, bodyBytes, 0, bodyBytes.length);
        // For example, Content-Length 20 with 12 body bytes fails here; chunked and bodyless
        // responses skip this check.
        if (!chunked && !bodyForbidden && expectedLength > bodyBytes.length) {
            throw new RequestFailedException(
                    "CONNECT_IP_TRUNCATED_RESPONSE",
                    "Connect-IP response ended after " + bodyBytes.length + ""
                            + expectedLength + " announced bytes");
        }
        if (chunked) {
            bodyBytes = dechunk(bodyBytes);
        }
        // A response that reached the cap may have been cut, so completion is recorded only below
        // it.
        if (all.length < MAX_RESPONSE_BYTES) {
            facts.bodyComplete();
        }
        return new Response(
                parseStatusCode(headerText),
                parseHeaders(headerText),
                new String(bodyBytes, StandardCharsets.UTF_8));
    }

    /**
     * Loops until exactly length bytes have arrived, re-deriving the timeout before each read; end
     * of stream becomes an EOFException, which callers wrap as a tunnel failure.
     */
    private static byte[] readExactly(
            InputStream input,
            int length,
            Socket socket,
            long deadline) throws IOException, RequestFailedException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            socket.setSoTimeout(remainingMs(deadline));
            int next = input.read(bytes, read, length - read);
            if (next < 0) {
                throw new EOFException("SOCKS5 proxy closed the connection mid-reply");
            }
            read += next;
        }
        return bytes;
    }

    /**
     * Performs the SOCKS5 greeting and CONNECT described by RFC 1928, leaving the stream
     * positioned just after the reply so TLS can start on the next byte.
     */
    static void socks5Connect(Socket socket, String host, int port, long deadline)
            throws IOException, RequestFailedException {
        // Non-ASCII characters encode as '?', and the limit of 255 comes from the single length
        // byte in the request.
        byte[] targetHost = host.getBytes(StandardCharsets.US_ASCII);
        if (targetHost.length == 0 || targetHost.length > 255) {
            throw new IOException("Endpoint hostname does not fit a SOCKS5 request");
        }

        OutputStream output = socket.getOutputStream();
        InputStream input = socket.getInputStream();
        socket.setSoTimeout(remainingMs(deadline));
        // Greeting: version 5, one method offered, method 0x00 for no authentication.
        output.write(new byte[] {0x05, 0x01, 0x00});
        output.flush();
        byte[] method = readExactly(input, 2, socket, deadline);
        // The proxy must choose method 0x00; any other choice, including 0xFF for none acceptable,
        // ends the attempt.
        if ((method[0] & 0xff) != 0x05 || (method[1] & 0xff) != 0x00) {
            throw new IOException("SOCKS5 proxy declined an unauthenticated session with method "
                    + (method[1] & 0xff));
        }

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // CONNECT request: version 5, command 1, reserved 0, address type 3 for a domain name
        // followed by its length byte.
        request.write(new byte[] {0x05, 0x01, 0x00, 0x03});
        request.write(targetHost.length);
        request.write(targetHost, 0, targetHost.length);
        // Port in network byte order; for example 443 is written as 0x01 then 0xBB.
        request.write((port >> 8) & 0xff);
        request.write(port & 0xff);
        output.write(request.toByteArray());
        output.flush();

        // The fixed reply header holds version, reply code, reserved byte and bound address type.
        byte[] connectReply = readExactly(input, 4, socket, deadline);
        if ((connectReply[0] & 0xff) != 0x05) {
            throw new IOException("SOCKS5 proxy answered with version "
                    + (connectReply[0] & 0xff));
        }
        // A nonzero reply code is the proxy's refusal reason and is kept in the message.
        if ((connectReply[1] & 0xff) != 0x00) {
            throw new IOException("SOCKS5 proxy refused the endpoint with code "
                    + (connectReply[1] & 0xff));
        }
        int boundLength;
        // The address type sets how many bound-address bytes to skip: 4 for IPv4, 16 for IPv6, or
        // a length-prefixed domain name.
        switch (connectReply[3] & 0xff) {
            case 0x01:
                boundLength = 4;
                break;
            case 0x04:
                boundLength = 16;
                break;
            case 0x03:
                // For a domain name, one extra length byte is read before the name itself.
                boundLength = readExactly(input, 1, socket, deadline)[0] & 0xff;
                break;
            default:
                throw new IOException("SOCKS5 proxy answered with address type "
                        + (connectReply[3] & 0xff));
        }
        // Bound address + port follow but carry nothing we need.
        readExactly(input, boundLength + 2, socket, deadline);
    }

    /**
     * Accepts null and swallows close errors, so it can run in finally blocks without hiding the
     * original failure.
     */
    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // nothing useful to do
            }
        }
    }

    /**
     * Maps a direct-path stage to a failure code; proxy, request and response all fall through to
     * CONNECT_IP_REQUEST_FAILED.
     */
    static String stageCode(String stage) {
        if (STAGE_CONNECT.equals(stage)) {
            return "CONNECT_IP_CONNECT_FAILED";
        }
        if (STAGE_TLS.equals(stage)) {
            return "CONNECT_IP_TLS_FAILED";
        }
        return "CONNECT_IP_REQUEST_FAILED";
    }

    /**
     * Stage names appear in failure messages and are passed to facts.begin as each step starts.
     */
    static final String STAGE_CONNECT = "connect";
    static final String STAGE_TLS = "tls";
    static final String STAGE_REQUEST = "request";
    static final String STAGE_RESPONSE = "response";
    static final String STAGE_PROXY = "proxy";
    /**
     * Codes used by the SOCKS path in place of the stageCode mapping.
     */
    static final String PROXY_UNAVAILABLE_CODE = "CONTROL_PLANE_PROXY_UNAVAILABLE";
    static final String TUNNEL_FAILURE_CODE = "CONTROL_PLANE_REQUEST_FAILED";

    /**
     * Lets each recording call run unconditionally when the caller supplied no observation.
     */
    private static ControlPlaneObservation orScratch(ControlPlaneObservation observation) {
        return observation == null
                ? ControlPlaneObservation.submitted("", "")
                : observation;
    }

    /**
     * Records the failure, then returns the same exception so the caller can throw it. The flag on
     * the exception itself wins; otherwise its cause is classified. For example, budget exhaustion
     * in remainingMs is rethrown unwrapped and gives EXCHANGE_BUDGET, while a read timeout wrapped
     * by a catch gives SOCKET_TIMEOUT.
     */
    private static RequestFailedException observedFailure(
            ControlPlaneObservation facts,
            RequestFailedException error) {
        // Falls back to the exception itself when nothing is wrapped; note that facts.failed
        // receives getCause(), which may be null, rather than this value.
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        String exhaustion = deadlineSourceOf(error);
        facts.failed(
                error.code,
                error.getCause(),
                exhaustion == null ? deadlineSourceOf(cause) : exhaustion);
        return error;
    }

    /**
     * Which deadline is exhausted, or null when the cause is not a budget problem. A socket
     * timeout is included because each read's timeout is set to the remaining budget.
     */
    private static String deadlineSourceOf(Throwable error) {
        // Budget exhaustion is read from the flag, which survives wrapping through the cause
        // constructor.
        if (error instanceof RequestFailedException
                && ((RequestFailedException) error).budgetExhausted) {
            return "EXCHANGE_BUDGET";
        }
        if (error instanceof SocketTimeoutException) {
            return "SOCKET_TIMEOUT";
        }
        return null;
    }

    /**
     * Produces the simple class name, plus the message when there is one, for example
     * "SocketTimeoutException: Read timed out".
     */
    private static String describe(Throwable error) {
        if (error == null) {
            return "unknown failure";
        }
        String message = error.getMessage();
        String kind = error.getClass().getSimpleName();
        return message == null || message.isEmpty() ? kind : kind + ": " + message;
    }

    // ------------------------------------------------------------------
    // Framing helpers
    // ------------------------------------------------------------------

    /** The milliseconds left before {@code deadline}, or a budget-exhaustion failure. */
    private static int remainingMs(long deadline) throws RequestFailedException {
        // Never returns 0 or less: a timeout of 0 means wait forever for both connect and
        // setSoTimeout, so an expired budget throws instead.
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new RequestFailedException(
                    "CONNECT_IP_REQUEST_FAILED",
                    "Connect-IP request ran out of its budget",
                    /* budgetExhausted = */ true);
        }
        return (int) Math.min(Integer.MAX_VALUE, left);
    }

    /** Index just past the blank line ending the header block, or -1 if not yet received. */
    static int indexOfHeaderEnd(byte[] data) {
        // Returns the index just past the first CRLF CRLF; for "HTTP/1.1 200 OK\r\n\r\n" the pair
        // starts at 15, so 19 is returned. Bare LF LF is tried only when no CRLF CRLF exists
        // anywhere.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i + 4;
            }
        }
        // Tolerate lenient servers that never send the CR characters.
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == '\n' && data[i + 1] == '\n') {
                return i + 2;
            }
        }
        return -1;
    }

    /** Parses the numeric status from the status line. */
    static int parseStatusCode(String headerBlock) {
        if (headerBlock == null) {
            return 0;
        }
        // The first line is split on single spaces, so "HTTP/1.1 200 OK" gives 200, while a
        // doubled space leaves an empty second part and yields 0.
        String firstLine = headerBlock.split("\r?\n", 2)[0].trim();
        String[] parts = firstLine.split(" ");
        if (parts.length < 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /** Parses headers into a lowercase-keyed map; repeated names are joined with `, `. */
    static Map<String, String> parseHeaders(String headerBlock) {
        Map<String, String> headers = new LinkedHashMap<>();
        String[] lines = headerBlock.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int separator = lines[i].indexOf(':');
            if (separator <= 0) {
                continue;
            }
            String name = lines[i].substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = lines[i].substring(separator + 1).trim();
            if (name.isEmpty()) {
                continue;
            }
            String existing = headers.get(name);
            headers.put(name, existing == null ? value : existing + ", " + value);
        }
        return headers;
    }

    /** Case-insensitive header lookup over {@link #parseHeaders}-shaped header blocks. */
    static String headerValue(String headerBlock, String name) {
        if (headerBlock == null || name == null) {
            return null;
        }
        // Unlike parseHeaders, this returns the first matching line's value only, with names
        // compared in lower case.
        String wanted = name.toLowerCase(Locale.ROOT);
        for (String line : headerBlock.split("\r?\n")) {
            int separator = line.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            if (line.substring(0, separator).trim().toLowerCase(Locale.ROOT).equals(wanted)) {
                return line.substring(separator + 1).trim();
            }
        }
        return null;
    }

    /**
     * Decodes a chunked body. Decoding is lenient about trailing whitespace and chunk
     * extensions; when a chunk size cannot be parsed the input is returned unchanged.
     */
    static byte[] dechunk(byte[] chunked) {
        // For "5\r\nhello\r\n0\r\n\r\n": the size line ends at 1, data runs from 3 to 8, "hello"
        // is written, the cursor moves to 10, and size 0 then ends decoding.
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int cursor = 0;
        while (cursor < chunked.length) {
            int lineEnd = indexOfCrLf(chunked, cursor);
            if (lineEnd < 0) {
                break;
            }
            String sizeToken = new String(chunked, cursor, lineEnd - cursor, StandardCharsets.US_ASCII).trim();
            // A chunk extension after ';' is dropped before parsing the hexadecimal size.
            int extension = sizeToken.indexOf(';');
            if (extension >= 0) {
                sizeToken = sizeToken.substring(0, extension).trim();
            }
            int size;
            try {
                size = Integer.parseInt(sizeToken, 16);
            } catch (NumberFormatException error) {
                // An unparseable size returns the original bytes, including any chunk framing,
                // rather than partial output.
                return chunked;
            }
            if (size <= 0) {
                break;
            }
            int start = lineEnd + 2;
            // The end is clamped to the buffer, so a short final chunk yields whatever data
            // arrived.
            int end = Math.min(chunked.length, start + size);
            if (start >= chunked.length) {
                break;
            }
            decoded.write(chunked, start, end - start);
            // Steps over the two bytes expected to hold the CRLF after the chunk data; they are
            // not checked.
            cursor = end + 2;
        }
        return decoded.toByteArray();
    }

    /** Whether a buffered, still-incomplete chunked body already carries its terminator. */
    static boolean endsWithChunkTerminator(byte[] received) {
        // Compares the last five bytes with "0\r\n\r\n" and nothing else.
        byte[] terminator = "0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        if (received.length < terminator.length) {
            return false;
        }
        for (int i = 0; i < terminator.length; i++) {
            if (received[received.length - terminator.length + i] != terminator[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOfCrLf(byte[] data, int from) {
        // A negative start is raised to 0; the result is the index of '\r' in the first CRLF pair.
        for (int i = Math.max(0, from); i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** Strips IPv6 brackets; a socket connection needs the bare form. */
    private static String bareAddress(String value) {
        // For example "[2001:db8::1]" becomes "2001:db8::1"; unbracketed input is only trimmed.
        String trimmed = value.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static String bracketed(String value) {
        String trimmed = value.trim();
        if (trimmed.indexOf(':') < 0) {
            return trimmed;
        }
        if (trimmed.startsWith("[")) {
            return trimmed;
        }
        return "[" + trimmed + "]";
    }

    /**
     * Whether an address is acceptable as a connect target. Only public IPv4 or IPv6 literals
     * are accepted; empty, private, loopback, link-local, CGNAT, multicast and reserved
     * addresses are refused.
     */
    static boolean isUsableConnectAddress(String value) {
        // Any colon routes the value to the IPv6 check, everything else to the IPv4 check.
        if (value == null) {
            return false;
        }
        String address = value.trim();
        if (address.isEmpty()) {
            return false;
        }
        if (address.indexOf(':') >= 0) {
            return isUsablePublicIpv6(address);
        }
        return isUsablePublicIpv4(address);
    }

    private static boolean isUsablePublicIpv4(String candidate) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with one
        // empty and is refused.
        String[] parts = candidate.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each part must have 1 to 3 digits; leading zeros parse as decimal, so "010" is read
            // as 10.
            if (parts[i].isEmpty() || parts[i].length() > 3) {
                return false;
            }
            for (int j = 0; j < parts[i].length(); j++) {
                if (!Character.isDigit(parts[i].charAt(j))) {
                    return false;
                }
            }
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) {
                return false;
            }
        }
        int first = octets[0];
        // Refuses 0.x, 127.x and anything from 224 upward.
        if (first == 0 || first == 127 || first >= 224) {
            return false; // unspecified, loopback, multicast or reserved
        }
        if (first == 10) {
            return false;
        }
        if (first == 172 && octets[1] >= 16 && octets[1] <= 31) {
            return false;
        }
        if (first == 192 && octets[1] == 168) {
            return false;
        }
        if (first == 169 && octets[1] == 254) {
            return false; // link-local
        }
        if (first == 100 && octets[1] >= 64 && octets[1] <= 127) {
            return false; // CGNAT
        }
        return true;
    }

    /**
     * Accepts an IPv6 literal, optionally bracketed, that is neither the wildcard nor loopback
     * and does not start with one of the refused prefixes. An embedded IPv4 tail is checked
     * as IPv4.
     */
    private static boolean isUsablePublicIpv6(String value) {
        // Brackets are stripped and the text lowercased before the character check, so only hex
        // digits, colons and dots remain acceptable.
        String candidate = value.trim();
        if (candidate.startsWith("[") && candidate.endsWith("]")) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }
        candidate = candidate.toLowerCase(Locale.ROOT);
        if (candidate.isEmpty() || candidate.indexOf(':') < 0) {
            return false;
        }
        for (int index = 0; index < candidate.length(); index++) {
            char ch = candidate.charAt(index);
            if (!(ch == ':' || ch == '.'
                    || (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f'))) {
                return false;
            }
        }
        // Only these two compressed spellings are matched literally; other spellings of the same
        // addresses are not compared here.
        if ("::".equals(candidate) || "::1".equals(candidate)) {
            return false;
        }

        int lastColon = candidate.lastIndexOf(':');
        if (candidate.indexOf('.') > lastColon) {
            return isUsablePublicIpv4(candidate.substring(lastColon + 1));
        }
        // A dot anywhere before the last colon cannot form a valid tail and is refused.
        if (candidate.indexOf('.') >= 0) {
            return false;
        }

        // Textual prefixes: fc and fd cover fc00::/7, fe8 through feb cover fe80::/10, and ff
        // covers multicast.
        return !(candidate.startsWith("fc")
                || candidate.startsWith("fd")
                || candidate.startsWith("fe8")
                || candidate.startsWith("fe9")
                || candidate.startsWith("fea")
                || candidate.startsWith("feb")
                || candidate.startsWith("ff"));
    }

    /**
     * Private and empty because every member is static; the class is never instantiated.
     */
    private ConnectIpHttpClient() {
    }
}
