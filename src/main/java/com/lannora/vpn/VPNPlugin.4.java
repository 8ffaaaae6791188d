package com.lannora.vpn;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Patterns;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    /**
     * Static and single-threaded, so housekeeping tasks from all plugin instances run one at a
     * time in submission order.
     */
    private static final ExecutorService housekeepingExecutor = Executors.newSingleThreadExecutor();

    private volatile String runId;

    private static final class VpnNetworkMatch {
        final Network network;
        final String status;
        final String observedName;

        VpnNetworkMatch(Network network, String status, String observedName) {
            this.network = network;
            this.status = status;
            this.observedName = observedName == null ? "" : observedName;
        }

        boolean matched() {
            return network != null && "MATCHED".equals(status);
        }
    }

    static final class HttpProbeResult {
        int bytesRead;
        long connectMs;
        String egressIp;
        long elapsedMs;
        String error;
        String exceptionClass;
        String failurePhase;
        int httpStatus;
        boolean ok;
        String redirectLocation;
        long ttfbMs;
        String urlUsed;

        private HttpProbeResult() {}
    }

    private void enforceRetentionAsync() {
        Context ctx = getContext();
        if (ctx == null) return;
        housekeepingExecutor.execute(() -> _lambda$enforceRetentionAsync$5(ctx));
    }

    private File ensureDir(File dir) {
        if (dir == null) return null;
        dir.mkdirs();
        return dir;
    }

    private String ensureRunId() {
        if (runId == null || runId.isEmpty()) {
            // The format is epoch millis, a dash and the first 8 UUID characters, e.g.
            // "1700000000000-1a2b3c4d".
            runId = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        }
        return runId;
    }

    private static String headerValue(String raw, String headerName) {
        if (raw == null) return null;
        String[] lines = raw.split("\r\n");
        // A single line after splitting on CRLF means the text uses bare LF line endings.
        if (lines.length <= 1) {
            lines = raw.split("\n");
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            // This skips lines without a colon or with an empty name, such as the status line.
            if (colon <= 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            // headerName must already be lower case, since only the parsed key is lowered. The
            // first matching line wins.
            if (key.equals(headerName)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Extracts the egress IP from a probe response body: an "ip=" line,
     * a JSON "ip" field, or else the first bare IP address token.
     */
    private static String extractEgressIp(String body) {
        if (body == null) return "";
        String trimmed = body.trim();
        if (trimmed.isEmpty()) return "";

        // An "ip=" line anywhere in the body takes precedence over JSON and bare tokens. Its value
        // is returned without the IP pattern check the other forms get.
        for (String line : trimmed.split("\n")) {
            String l = line.trim();
            if (l.startsWith("ip=")) {
                return l.substring(3).trim();
            }
        }

        int key = trimmed.indexOf("\"ip\"");
        if (key >= 0) {
            int colon = trimmed.indexOf(':', key);
            if (colon > key) {
                // The search starts at the colon, so a non-string value takes the next quoted
                // text. The pattern check then rejects it unless it is an IP.
                int start = trimmed.indexOf('"', colon);
                if (start >= 0) {
                    int end = trimmed.indexOf('"', start + 1);
                    if (end > start) {
                        String candidate = trimmed.substring(start + 1, end).trim();
                        if (!candidate.isEmpty() && Patterns.IP_ADDRESS.matcher(candidate).matches()) {
                            return candidate;
                        }
                    }
                }
            }
        }

        for (String token : trimmed.split("[\\s\"'<>]+")) {
            String candidate = token.trim();
            if (!candidate.isEmpty() && Patterns.IP_ADDRESS.matcher(candidate).matches()) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Extracts the first semver-like substring (e.g. "1.11.4") from arbitrary text.
     * Returns empty string if none found.
     */
    static String extractSemver(String s) {
        if (s == null) return "";
        // A major.minor pair is required. "v1.11.4-beta" gives "1.11.4", and trailing dots are
        // kept, so "1.2." gives "1.2.".
        Matcher m = Pattern.compile("v?(\\d+\\.\\d+[\\d\\.]*)").matcher(s);
        if (m.find()) return m.group(1);
        return "";
    }

    private VpnNetworkMatch findVpnNetworkByInterface(String expectedInterfaceName) {
        String expected = expectedInterfaceName == null ? "" : expectedInterfaceName.trim();
        List<String> observedNames = new ArrayList<>();
        Network firstVpnNetwork = null;
        String firstVpnName = "";
        try {
            Context ctx = getContext();
            ConnectivityManager cm = ctx != null
                    ? (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                    : null;
            Network[] networks = cm != null ? cm.getAllNetworks() : null;
            if (networks != null) {
                for (Network n : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                    LinkProperties props = cm.getLinkProperties(n);
                    String currentName = props != null && props.getInterfaceName() != null
                            ? props.getInterfaceName().trim()
                            : "";
                    observedNames.add(currentName);
                    if (firstVpnNetwork == null) {
                        firstVpnNetwork = n;
                        firstVpnName = currentName;
                    }
                    if (!expected.isEmpty() && expected.equals(currentName)) {
                        return new VpnNetworkMatch(n, "MATCHED", currentName);
                    }
                }
            }
        } catch (Exception e) {
            // keep whatever VPN networks were observed before the failure
        }
        String status = TunIdentity.interfaceMatchStatus(expected, observedNames);
        // For these two statuses the first VPN network is handed back as a fallback, but matched()
        // stays false because the status is not "MATCHED". Every other status carries no network.
        if ("UNKNOWN_EXPECTED".equals(status) || "MISMATCHED".equals(status)) {
            return new VpnNetworkMatch(firstVpnNetwork, status, firstVpnName);
        }
        return new VpnNetworkMatch(null, status, "");
    }

    public static JSObject runReachabilityCheck(VPNPlugin plugin, String s, String s1, String s2, String s3,
            String s4, String s5, long l, Proxy proxy, int i, int i1) {
        return plugin._lambda$checkReachability$22(s, s1, s2, s3, s4, s5, l, proxy, i, i1);
    }

    private long getAppVersionCode() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28. Older releases only expose the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    private boolean hasTrafficSinceServiceSample(SharedPreferences prefs, boolean active) {
        // Without prefs or an active tunnel, the snapshot is never read.
        if (prefs == null || !active) return false;
        try {
            NexusVpnService.TunTrafficSnapshot snapshot = readTunTrafficSnapshot();
            long lastSampleAt = prefs.getLong("trafficLastSampleAt", 0L);
            return trafficMovedSinceSample(
                    NexusVpnService.holdsTunResource(prefs.getLong("tunResourceEpoch", 0L)),
                    snapshot,
                    lastSampleAt,
                    prefs.getLong("trafficLastRxBytes", snapshot.rx),
                    prefs.getLong("trafficLastTxBytes", snapshot.tx));
        } catch (Exception e) {
            return false;
        }
    }

    private File healthSnapshotFile(Context ctx) {
        return new File(ensureDir(logsRoot(ctx)), "android-system-health.json");
    }

    /** Probes the URI, following up to three redirects. */
    private HttpProbeResult httpProbe(Proxy proxy, URI uri, int connectTimeoutMs, int readTimeoutMs, int maxBytes) {
        HttpProbeResult result = null;
        URI current = uri;
        int redirects = 0;
        // At most three requests are made. If the third is also a redirect, that response is
        // returned as it is.
        while (redirects < 3) {
            result = httpProbeOnce(proxy, current, connectTimeoutMs, readTimeoutMs, maxBytes);
            if (result == null || !isRedirectStatus(result.httpStatus)) break;
            String location = result.redirectLocation;
            if (location == null || location.trim().isEmpty()) break;
            try {
                current = current.resolve(result.redirectLocation.trim());
                redirects++;
            } catch (Exception e) {
                break;
            }
        }
        if (result != null && current != null) {
            result.urlUsed = current.toString();
        }
        // If no probe produced a result, one last plain probe of the original URI is made, so
        // callers only see null when that probe also yields null.
        return result == null ? httpProbeOnce(proxy, uri, connectTimeoutMs, readTimeoutMs, maxBytes) : result;
    }

}
