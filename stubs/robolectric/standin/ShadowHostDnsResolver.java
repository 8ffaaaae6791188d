// Stand-in for the device's system resolver under Robolectric: DnsResolver.rawQuery sends the
// query over UDP from this machine's stack to the DNS servers of the network's link properties,
// as netd would on the device, and DnsResolver.query asks them the same way for a name's
// addresses. Robolectric has no shadow for it, and the real one calls into netd. The servers'
// port is 53, or the system property standin.dnsPort, so a test can run a server there without
// privileges.
package standin;

import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

@Implements(DnsResolver.class)
public class ShadowHostDnsResolver {

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
        LinkProperties link = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class).getLinkProperties(network);
        List<InetAddress> servers = link == null ? List.of() : link.getDnsServers();
        int port = Integer.getInteger("standin.dnsPort", 53);
        Thread worker = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                if (cancel != null) cancel.setOnCancelListener(socket::close);
                if (servers.isEmpty()) throw new IOException("No DNS servers on the network");
                for (InetAddress server : servers) socket.send(new DatagramPacket(query, query.length, server, port));
                // netd's own wait for an answer.
                socket.setSoTimeout(5_000);
                byte[] buffer = new byte[65_535];
                DatagramPacket packet;
                do {
                    packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                } while (packet.getLength() < 12 || buffer[0] != query[0] || buffer[1] != query[1]);
                byte[] answer = Arrays.copyOf(buffer, packet.getLength());
                executor.execute(() -> callback.onAnswer(answer, answer[3] & 0x0f));
            } catch (IOException e) {
                // A cancelled query gets no callback, as on the device.
                if (cancel == null || !cancel.isCanceled()) {
                    executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e)));
                }
            }
        }, "standin-dns-resolver");
        worker.setDaemon(true);
        worker.start();
    }

    /** The addresses of one type for a name, from the answer rawQuery gets for it. */
    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        byte[] query;
        try {
            // The framework answers localhost itself (RFC 6761) and asks no server.
            if ("localhost".equalsIgnoreCase(domain)) {
                List<InetAddress> loopback =
                        List.of(InetAddress.getByName(nsType == DnsResolver.TYPE_AAAA ? "::1" : "127.0.0.1"));
                executor.execute(() -> callback.onAnswer(loopback, 0));
                return;
            }
            query = Message.newQuery(Record.newRecord(Name.fromString(domain, Name.root), nsType, DClass.IN)).toWire();
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, e)));
            return;
        }
        rawQuery(network, query, flags, executor, cancel, new DnsResolver.Callback<byte[]>() {
            @Override
            public void onAnswer(byte[] answer, int rcode) {
                List<InetAddress> addresses = new ArrayList<>();
                try {
                    for (Record record : new Message(answer).getSection(Section.ANSWER)) {
                        if (record instanceof ARecord a) addresses.add(a.getAddress());
                        if (record instanceof AAAARecord aaaa) addresses.add(aaaa.getAddress());
                    }
                } catch (IOException e) {
                    callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, e));
                    return;
                }
                callback.onAnswer(addresses, rcode);
            }

            @Override
            public void onError(DnsResolver.DnsException error) {
                callback.onError(error);
            }
        });
    }
}
