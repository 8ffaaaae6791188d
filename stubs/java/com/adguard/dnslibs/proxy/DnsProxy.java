// Stand-in for AdGuard's DNS library (com.adguard.dnslibs.proxy), which no registry here serves.
// It does the part TunnelDnsLibs relies on: each message goes to the first upstream as
// DNS-over-HTTPS (RFC 8484: POST, application/dns-message) at the upstream's server address,
// through the outbound SOCKS5 proxy when one is set, over TLS checked against the URL's host name,
// and comes back with the message's id, within the upstream timeout, or as SERVFAIL.
// Two system properties, read by stand-ins only, keep runs and tests on this machine:
// standin.hosts (see standin.StandInHosts) may point the bootstrap address at this machine, and
// standin.trustPin=<base64 SHA-256 of a SubjectPublicKeyInfo> makes that key the only one trusted.
package com.adguard.dnslibs.proxy;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

import standin.StandInHosts;

public final class DnsProxy {
    public enum LogLevel { ERROR }

    /** Where a message came from; the callers pass none, so it has no members. */
    public static final class DnsMessageInfo {
        private DnsMessageInfo() {
        }
    }

    private final URI url;
    private final InetSocketAddress server;
    private final OutboundProxySettings proxy;
    private final long timeoutMs;
    private final SSLContext tls;
    private volatile boolean closed;

    /** The stand-in writes no log, so the level changes nothing. */
    public static void setLogLevel(LogLevel level) {
    }

    public DnsProxy(Context context, DnsProxySettings settings) {
        if (settings.upstreams.isEmpty()) throw new IllegalArgumentException("No upstream");
        UpstreamSettings upstream = settings.upstreams.get(0);
        url = URI.create(upstream.address);
        // Only DNS-over-HTTPS at a given address: the stand-in resolves no names of its own.
        if (!"https".equals(url.getScheme()) || url.getHost() == null || upstream.serverIp == null
                || (upstream.serverIp.length != 4 && upstream.serverIp.length != 16))
            throw new IllegalArgumentException("Unsupported upstream " + upstream.address);
        int port = url.getPort() < 0 ? 443 : url.getPort();
        try {
            // The bootstrap address may be pointed at a stand-in on this machine.
            InetSocketAddress to = StandInHosts.dial(
                    InetAddress.getByAddress(upstream.serverIp).getHostAddress(), port);
            server = new InetSocketAddress(InetAddress.getByName(to.getHostString()), to.getPort());
            String pin = System.getProperty("standin.trustPin");
            tls = pin == null ? SSLContext.getDefault() : pinned(pin);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
        proxy = settings.outboundProxy;
        timeoutMs = settings.upstreamTimeoutMs;
    }

    /** Trusts the one pinned key; the host name is checked after the handshake. */
    private static SSLContext pinned(String pin) throws GeneralSecurityException {
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    String key = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                            .digest(chain[0].getPublicKey().getEncoded()));
                    if (!key.equals(pin)) throw new CertificateException("Server key is not the trusted one");
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                chain[0].checkValidity();
            }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No client is trusted");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trust}, null);
        return context;
    }

    /**
     * The answer to message, carrying its id; SERVFAIL for the question when the upstream fails,
     * and an empty array for a message that is no DNS message.
     */
    public byte[] handleMessage(byte[] message, DnsMessageInfo info) {
        if (closed) throw new IllegalStateException("DnsProxy closed");
        Message query;
        try { query = new Message(message); } catch (IOException malformed) { return new byte[0]; }
        try {
            // Id 0 on the wire, as RFC 8484 advises for caches; the client's id is put back.
            byte[] wire = message.clone(); wire[0] = 0; wire[1] = 0;
            byte[] answer = post(wire);
            if (answer.length < 12) throw new EOFException("Short DNS answer");
            answer[0] = message[0]; answer[1] = message[1];
            new Message(answer);
            return answer;
        } catch (IOException | RuntimeException failed) {
            Message failure = new Message(query.getHeader().getID());
            failure.getHeader().setFlag(Flags.QR); failure.getHeader().setRcode(Rcode.SERVFAIL);
            if (query.getHeader().getFlag(Flags.RD)) failure.getHeader().setFlag(Flags.RD);
            if (query.getQuestion() != null) failure.addRecord(query.getQuestion(), Section.QUESTION);
            return failure.toWire();
        }
    }

    private byte[] post(byte[] body) throws IOException {
        Socket socket = proxy == null ? new Socket()
                : new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.address, proxy.port)));
        // The whole exchange, from connect to the last byte, ends by the timeout: the socket is
        // closed then, whichever step it is in.
        CompletableFuture<Void> watchdog = CompletableFuture.runAsync(() -> {
            try { socket.close(); } catch (IOException ignored) { }
        }, CompletableFuture.delayedExecutor(timeoutMs, TimeUnit.MILLISECONDS));
        try (socket) {
            socket.connect(server, (int) timeoutMs);
            String host = url.getHost(); int port = url.getPort() < 0 ? 443 : url.getPort();
            // The host name gives the TLS server name (SNI) and the name the certificate must hold,
            // checked here since not every TLS provider (Robolectric installs Conscrypt) checks it
            // on its own.
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, port, true);
            secure.startHandshake();
            requireName((X509Certificate) secure.getSession().getPeerCertificates()[0], host);
            String path = (url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath())
                    + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery());
            OutputStream out = secure.getOutputStream();
            out.write(("POST " + path + " HTTP/1.1\r\nHost: " + host + "\r\nContent-Type: application/dns-message\r\n"
                    + "Accept: application/dns-message\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            return readAnswer(secure.getInputStream());
        } finally {
            watchdog.cancel(false);
        }
    }

    /** An exact DNS name among the certificate's, or a wildcard standing for the first label. */
    private static void requireName(X509Certificate leaf, String host) throws IOException {
        try {
            if (leaf.getSubjectAlternativeNames() != null) for (List<?> entry : leaf.getSubjectAlternativeNames()) {
                String name = entry.get(0).equals(2) ? (String) entry.get(1) : "";
                if (name.equalsIgnoreCase(host) || name.startsWith("*.") && host.indexOf('.') > 0
                        && host.substring(host.indexOf('.')).equalsIgnoreCase(name.substring(1))) return;
            }
        } catch (CertificateException unreadable) {
            throw new SSLPeerUnverifiedException("Unreadable certificate names");
        }
        throw new SSLPeerUnverifiedException("Certificate does not name " + host);
    }

    /** A 200 reply of type application/dns-message with a Content-Length; anything else fails. */
    private static byte[] readAnswer(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new EOFException("HTTP head cut off");
            if (head.length() > 16_384) throw new IOException("HTTP head too long");
            head.append((char) b);
        }
        String[] lines = head.toString().split("\r\n");
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !"200".equals(status[1])) throw new IOException("HTTP " + lines[0]);
        int length = -1; boolean dnsMessage = false;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
            if (name.equalsIgnoreCase("Content-Type")) dnsMessage = value.startsWith("application/dns-message");
        }
        if (!dnsMessage || length < 0 || length > 65_535) throw new IOException("Not a DNS message reply");
        byte[] body = in.readNBytes(length);
        if (body.length != length) throw new EOFException("DNS answer cut off");
        return body;
    }

    /** Later messages throw; TunnelDnsLibs lets exchanges under way finish before it closes. */
    public void close() {
        closed = true;
    }
}
