// Stand-in for the device's networks under Robolectric: an android.net.Network resolves names
// and opens URL connections through this machine's own network stack, as a network of the
// device would through its interface. Robolectric's ShadowNetwork leaves these two to libcore
// internals that a desktop JVM lacks.
package standin;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
