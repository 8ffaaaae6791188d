// The one setting that points the public addresses and names the code contacts at stand-in
// servers on this machine, for the stand-ins that dial them (the cores' relay, the AdGuard DNS
// library): the system property standin.hosts = "host[:port]=127.0.0.1:port,...".
package standin;

import java.net.InetSocketAddress;

public final class StandInHosts {
    public static final String PROPERTY = "standin.hosts";

    private StandInHosts() {
    }

    /** Where a destination is really dialled: its entry ("host:port" first, then "host"), or itself. */
    public static InetSocketAddress dial(String host, int port) {
        for (String entry : System.getProperty(PROPERTY, "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            String from = entry.substring(0, eq).trim();
            if (from.equalsIgnoreCase(host + ":" + port) || from.equalsIgnoreCase(host)) {
                String to = entry.substring(eq + 1).trim();
                int colon = to.lastIndexOf(':');
                return InetSocketAddress.createUnresolved(
                        to.substring(0, colon).replace("[", "").replace("]", ""),
                        Integer.parseInt(to.substring(colon + 1)));
            }
        }
        return InetSocketAddress.createUnresolved(host, port);
    }
}
