// Stand-in for the device's networks under Robolectric: an android.net.Network resolves names
// and opens URL connections through this machine's own network stack, as a network of the
// device would through its interface; a URL's host that the network's own DNS servers know is
// reached at the address they give. Robolectric's ShadowNetwork leaves these two to libcore
// internals that a desktop JVM lacks.
package standin;

import android.net.DnsResolver;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @RealObject private Network network;

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    /**
     * A JDK connection can't be handed the address its host resolves to, so the URL names that
     * address instead when the network's resolver answers for the host; other hosts are looked up
     * by this machine's stack.
     */
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        String host = url.getHost();
        CompletableFuture<List<InetAddress>> answer = new CompletableFuture<>();
        if (host.matches("[0-9.]*|\\[.*\\]")) {
            answer.complete(List.of());
        } else {
            DnsResolver.getInstance().query(network, host, DnsResolver.TYPE_A, 0, Runnable::run, null,
                    new DnsResolver.Callback<List<InetAddress>>() {
                        @Override public void onAnswer(List<InetAddress> addresses, int rcode) {
                            answer.complete(addresses);
                        }

                        @Override public void onError(DnsResolver.DnsException error) {
                            answer.complete(List.of());
                        }
                    });
        }
        List<InetAddress> addresses = answer.completeOnTimeout(List.of(), 6, TimeUnit.SECONDS).join();
        return (addresses.isEmpty() ? url : new URL(url.getProtocol(), addresses.get(0).getHostAddress(),
                url.getPort(), url.getFile())).openConnection();
    }
}
