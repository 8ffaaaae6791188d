/*
 * Exposes network and device diagnostics to the JavaScript side as Capacitor plugin calls: an
 * environment snapshot (network, operator, device) plus node probes (info fetch, heartbeat series,
 * TCP connect, TLS handshake, bounded download). Each call reads and clamps its arguments on the
 * calling thread, rejects at once when host is empty, then hands the work to the shared two-thread
 * executor. Probes get a Network from PhysicalNetworkSelector for the requested scope and either
 * open HTTPS connections through it or bind raw sockets to it. HTTPS requests trust a server only
 * when the leaf key matches the given SHA-256 SPKI pin. Probe failures are recorded in the result
 * object and then resolved, and stampScope tags each probe result with its scope and tracking
 * counters.
 */
package com.lannora.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native network and device interrogation for connection diagnostics.
 * Probes run on the network selected for the requested scope.
 */
@CapacitorPlugin(name = "NetworkDiagnostics")
public class NetworkDiagnosticsPlugin extends Plugin {
    private static final String TAG = "NexusNetDiag";
    /**
     * Upper bound on the number of heartbeats in stabilityTest; each heartbeat is paced as a
     * one-second cycle, so this also caps the run at about a minute.
     */
    private static final int MAX_HEARTBEAT_SECONDS = 60;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; used both as the ceiling for the requested download size
     * and as the byte count at which downloadTest stops reading.
     */
    private static final int MAX_DOWNLOAD_BYTES = 4 * 1024 * 1024;

    /**
     * Fixed pool of two worker threads shared by every plugin call, with up to 8 queued tasks.
     * When both threads are busy and the queue is full, CallerRunsPolicy runs the task on the
     * thread that called execute, so a burst of calls can then block the plugin method's caller
     * until that probe finishes.
     */
    private final ExecutorService diagExecutor = new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(8),
            runnable -> {
                Thread thread = new Thread(runnable, "network-diagnostics");
                // Daemon threads do not keep the process alive after other threads end.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Null-tolerant close that swallows IOException, so it can run in finally blocks without
     * masking the probe's own exception; SSLSocket instances pass through here too.
     */
    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Collects network, operator and device sections independently, so one failing section does
     * not lose the other two.
     */
    @PluginMethod
    public void getEnvironment(PluginCall call) {
        diagExecutor.execute(() -> {
            try {
                JSObject result = new JSObject();
                // A failure here still yields a network object with transport "other" and the
                // exception message; String.valueOf turns a null message into the text "null"
                // rather than omitting the field.
                try {
                    result.put("network", collectNetworkInfo());
                } catch (Throwable t) {
                    Log.w(TAG, "network info unavailable: " + t.getMessage());
                    JSObject network = new JSObject();
                    network.put("transport", "other");
                    network.put("collect_error", String.valueOf(t.getMessage()));
                    result.put("network", network);
                }
                try {
                    result.put("operator", collectOperatorInfo());
                } catch (Throwable t) {
                    Log.w(TAG, "operator info unavailable: " + t.getMessage());
                    result.put("operator", new JSObject());
                }
                try {
                    result.put("device", collectDeviceInfo());
                } catch (Throwable t) {
                    Log.w(TAG, "device info unavailable: " + t.getMessage());
                    result.put("device", new JSObject());
                }
                // Reached even when every section fell back to a placeholder; reject is used only
                // if building or resolving the result itself throws.
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "getEnvironment failed", e);
                call.reject("environment collection failed: " + e.getMessage());
            }
        });
    }

    /**
     * Describes the network the device actually uses: when the default network is a VPN, the
     * physical underlay is described instead, and the link properties also produce a short
     * fingerprint.
     */
    private JSObject collectNetworkInfo() {
        JSObject info = new JSObject();
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            info.put("transport", "other");
            return info;
        }

        // Active may be null (no default network), in which case capabilities and link stay null
        // and only transport "other" and the VPN flag are reported.
        Network active = PhysicalNetworkSelector.activeNetwork(cm);
        NetworkCapabilities activeCaps =
                active == null ? null : cm.getNetworkCapabilities(active);
        boolean vpn = PhysicalNetworkSelector.isVpn(activeCaps);
        // If the underlay cannot be chosen, descriptive becomes null and the transport falls back
        // to "other" while vpn_detected stays true.
        Network descriptive = vpn
                ? PhysicalNetworkSelector.selectUnderlay(cm)
                : active;
        NetworkCapabilities caps =
                descriptive == null ? null : cm.getNetworkCapabilities(descriptive);
        LinkProperties link =
                descriptive == null ? null : cm.getLinkProperties(descriptive);

        String transport = "other";
        // Transport precedence is Wi-Fi, then cellular, then Ethernet; any other transport, such
        // as Bluetooth, is reported as "other".
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                transport = "wifi";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                transport = "cellular";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                transport = "ethernet";
            }
            info.put("validated", caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            // Metered is the inverse of NOT_METERED, so a network that does not declare itself
            // unmetered counts as metered.
            info.put("metered", !caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            info.put("captive_portal", caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
            // NET_CAPABILITY_NOT_ROAMING is only queried on API 28 and above; on older releases
            // the roaming field is simply absent from this section.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.put("roaming", !caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
            }
        }
        // When the default network is not a VPN, a VPN may still exist as a non-default network;
        // scanning every network catches that case and stops at the first hit.
        if (!vpn) {
            for (Network candidate : cm.getAllNetworks()) {
                NetworkCapabilities candidateCaps = cm.getNetworkCapabilities(candidate);
                if (candidateCaps != null
                        && candidateCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpn = true;
                    break;
                }
            }
        }
        info.put("transport", transport);
        info.put("vpn_detected", vpn);

        if (link != null) {
            StringBuilder fingerprintSource = new StringBuilder(transport);
            fingerprintSource.append('|').append(link.getInterfaceName());
            boolean ipv4 = false;
            boolean ipv6 = false;
            List<String> subnets = new ArrayList<>();
            for (LinkAddress linkAddress : link.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (address instanceof Inet4Address) ipv4 = true;
                // Link-local IPv6 is present on most interfaces, so only a non-link-local address
                // counts as real IPv6 connectivity.
                if (address instanceof Inet6Address && !address.isLinkLocalAddress()) ipv6 = true;
                String subnet = describeSubnet(address, linkAddress.getPrefixLength());
                if (subnet != null) subnets.add(subnet);
            }
            Collections.sort(subnets);
            for (String subnet : subnets) fingerprintSource.append('|').append(subnet);

            info.put("ipv4", ipv4);
            info.put("ipv6", ipv6);
            info.put("interface", link.getInterfaceName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info.put("mtu", link.getMtu());
            }

            // The reported dns_servers array keeps the system's order, while the separate
            // dnsValues list is sorted only for the fingerprint.
            JSONArray dns = new JSArray();
            List<String> dnsValues = new ArrayList<>();
            for (InetAddress dnsServer : link.getDnsServers()) {
                dns.put(dnsServer.getHostAddress());
                dnsValues.add(String.valueOf(dnsServer.getHostAddress()));
            }
            Collections.sort(dnsValues);
            for (String value : dnsValues) fingerprintSource.append('|').append(value);

            List<String> gatewayValues = new ArrayList<>();
            for (RouteInfo route : link.getRoutes()) {
                InetAddress gateway = route.getGateway();
                if (gateway != null && !gateway.isAnyLocalAddress()) {
                    gatewayValues.add(String.valueOf(gateway.getHostAddress()));
                }
            }
            Collections.sort(gatewayValues);
            for (String gateway : gatewayValues) fingerprintSource.append('|').append(gateway);
            info.put("dns_servers", dns);
            info.put("proxy_present", link.getHttpProxy() != null);

            try {
                // Only the first 8 bytes of the SHA-256 digest are kept, giving a 16-character hex
                // string; if hashing fails the local_fingerprint field is simply left out.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] hash = messageDigest.digest(
                        fingerprintSource.toString().getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    hex.append(String.format(Locale.US, "%02x", hash[i]));
                }
                info.put("local_fingerprint", hex.toString());
            } catch (Exception ignored) {
            }
        }
        return info;
    }

    /**
     * Reads the registered operator from TelephonyManager; any failure leaves whatever fields were
     * already written and returns without throwing.
     */
    private JSObject collectOperatorInfo() {
        JSObject info = new JSObject();
        try {
            TelephonyManager tm = (TelephonyManager)
                    getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return info;
            String name = tm.getNetworkOperatorName();
            String numeric = tm.getNetworkOperator();
            info.put("raw_name", name != null ? name : "");
            // The numeric operator is MCC followed by a two- or three-digit MNC, e.g. "310260"
            // gives mcc "310" and mnc "260"; shorter or missing values omit both fields.
            if (numeric != null && numeric.length() >= 5) {
                info.put("mcc", numeric.substring(0, 3));
                info.put("mnc", numeric.substring(3));
            }
            String iso = tm.getNetworkCountryIso();
            // Locale.US keeps upper-casing stable regardless of the device locale; a null ISO
            // becomes the empty string.
            info.put("country_iso", iso != null ? iso.toUpperCase(Locale.US) : "");
            try {
                // isNetworkRoaming can throw SecurityException without phone-state permission; the
                // field is then omitted while the other operator fields remain.
                info.put("roaming", tm.isNetworkRoaming());
            } catch (SecurityException ignored) {
            }
        } catch (Exception e) {
            Log.w(TAG, "operator info unavailable: " + e.getMessage());
        }
        return info;
    }

    /**
     * Builds a device snapshot from Build constants plus several system services; each
     * service-backed group is wrapped separately so one failure only drops its own fields.
     */
    private JSObject collectDeviceInfo() {
        JSObject device = new JSObject();
        Context context = getContext();

        device.put("manufacturer", Build.MANUFACTURER);
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("android_release", Build.VERSION.RELEASE);
        device.put("android_sdk", Build.VERSION.SDK_INT);
        device.put("security_patch", Build.VERSION.SECURITY_PATCH);
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is ordered by preference, so the first entry is the primary ABI; an empty
        // array yields "".
        device.put("abi", abis.length > 0 ? abis[0] : "");
        device.put("locale", Locale.getDefault().toLanguageTag());

        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Bytes are converted to whole MiB by integer division before the int cast, e.g.
                // 8,000,000,000 bytes gives 7629.
                device.put("total_ram_mb", (int) (mi.totalMem / (1024 * 1024)));
                device.put("available_ram_mb", (int) (mi.availMem / (1024 * 1024)));
                device.put("low_memory", mi.lowMemory);
            }
        } catch (Exception ignored) {
        }

        try {
            PowerManager pm = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) device.put("power_save", pm.isPowerSaveMode());
        } catch (Exception ignored) {
        }

        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without leaving a receiver registered.
            Intent battery = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The -1 defaults mark missing extras, and scale > 0 prevents division by zero;
                // level 45 with scale 100 gives 45, and level 3 with scale 5 gives 60.
                if (level >= 0 && scale > 0) {
                    device.put("battery_percent", (int) (100f * level / scale));
                }
            }
        } catch (Exception ignored) {
        }

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            device.put("screen_width", dm.widthPixels);
            device.put("screen_height", dm.heightPixels);
            device.put("screen_density", dm.density);
        } catch (Exception ignored) {
        }

        try {
            // WebView.getCurrentWebViewPackage exists only from API 26; older devices omit
            // webview_version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webView = WebView.getCurrentWebViewPackage();
                if (webView != null) {
                    device.put("webview_version", webView.versionName);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // getPackageInfo throws NameNotFoundException when the named package is absent, so the
            // exception path doubles as the "not installed" answer.
            getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            device.put("play_services", true);
        } catch (Exception notInstalled) {
            device.put("play_services", false);
        }
        return device;
    }

    /**
     * Returns null when the plugin has no context; callers pass that straight to
     * PhysicalNetworkSelector.
     */
    private ConnectivityManager connectivity() {
        Context context = getContext();
        if (context == null) return null;
        return (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private String describeSubnet(InetAddress address, int prefixLength) {
        if (address == null || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
            return null;
        }
        byte[] bytes = address.getAddress();
        int max = bytes.length * 8;
        int prefix = Math.max(0, Math.min(prefixLength, max));
        for (int index = 0; index < bytes.length; index++) {
            // Bits of the prefix that fall in this byte, between 0 and 8; with prefix 20, byte 2
            // gets min(8, 20 - 16) = 4, so the mask is 0xF0 and the remaining bytes get 0.
            int bitsForByte = Math.max(0, Math.min(8, prefix - (index * 8)));
            int mask = bitsForByte == 0 ? 0 : (0xff << (8 - bitsForByte)) & 0xff;
            bytes[index] = (byte) (bytes[index] & mask);
        }
        try {
            // Building from raw bytes performs no DNS lookup; null is returned if the conversion
            // fails.
            return InetAddress.getByAddress(bytes).getHostAddress() + "/" + prefix;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * May return null, in which case callers fall back to the process's default routing.
     */
    private Network networkForScope(String scope) {
        return PhysicalNetworkSelector.selectForScope(connectivity(), scope);
    }

    /**
     * Prepares, but does not yet connect, an HTTPS request to host:port+path over the scope's
     * network; the connection opens on the first getResponseCode or stream call. An IPv6 literal
     * is bracketed, e.g. "2001:db8::1" becomes "[2001:db8::1]". Server trust comes solely from the
     * SPKI pin in pinnedContext, which throws before any network activity when the pin is blank.
     */
    private HttpsURLConnection openPinnedConnection(String host, int port, String path,
                                                    String spki, String token,
                                                    int timeoutMs, String scope)
            throws IOException, KeyManagementException, NoSuchAlgorithmException,
            CertificateException {
        String hostLiteral = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        URL url = new URL("https://" + hostLiteral + ":" + port + path);
        Network network = networkForScope(scope);
        java.net.URLConnection rawConnection =
                network != null ? network.openConnection(url) : url.openConnection();
        HttpsURLConnection connection = (HttpsURLConnection) rawConnection;
        connection.setSSLSocketFactory(pinnedContext(spki, null).getSocketFactory());
        // Host name matching is replaced by the key pin: any name is accepted, and only the pin
        // check in checkServerTrusted decides trust.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override public boolean verify(String ignoredHost, SSLSession session) {
                return true;
            }
        });
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx comes back to the caller as a plain non-200 status.
        connection.setInstanceFollowRedirects(false);
        // An empty token sends no Authorization header.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * Builds a TLS context whose trust manager accepts a server only when the Base64 (NO_WRAP)
     * SHA-256 of the leaf certificate's encoded public key equals the trimmed pin. Only chain[0]
     * is examined. When verificationResult is given, pin_verified is set on it during the
     * handshake, which is how tlsTest learns the pin matched.
     */
    private SSLContext pinnedContext(String spki, JSObject verificationResult)
            throws KeyManagementException, NoSuchAlgorithmException, CertificateException {
        String expected = spki == null ? "" : spki.trim();
        if (expected.isEmpty()) {
            throw new CertificateException("SPKI pin is required");
        }
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("empty certificate chain");
                }
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] pinBytes = digest.digest(chain[0].getPublicKey().getEncoded());
                    String actual = Base64.encodeToString(pinBytes, Base64.NO_WRAP);
                    if (!actual.equals(expected)) {
                        throw new CertificateException("SPKI pin mismatch");
                    }
                    if (verificationResult != null) {
                        verificationResult.put("pin_verified", true);
                    }
                } catch (CertificateException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertificateException("pin verification failed", e);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        return context;
    }

    /**
     * Reads and discards the body until end of stream, then closes it; used where only the status
     * code matters.
     */
    private static void drain(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        while (stream.read(buffer) > 0) {
        }
        stream.close();
    }

    /**
     * Decodes the stream as UTF-8 up to roughly limit bytes, then closes it. The limit is checked
     * after each read, so a chunk that arrives once total reaches the limit is dropped, while one
     * that arrives below it is kept in full; e.g. total 4000 plus a 1024-byte read gives 5024.
     */
    private static String readAll(InputStream stream, int limit) throws IOException {
        StringBuilder buffer = new StringBuilder();
        byte[] chunk = new byte[1024];
        int total = 0;
        int read;
        while ((read = stream.read(chunk)) > 0 && total < limit) {
            buffer.append(new String(chunk, 0, read, StandardCharsets.UTF_8));
            total += read;
        }
        stream.close();
        return buffer.toString();
    }

    /**
     * A missing or blank networkScope means SYSTEM_DEFAULT; anything else is normalized by
     * PhysicalNetworkSelector.
     */
    private String requestedScope(PluginCall call) {
        String requested = call.getString("networkScope");
        if (requested == null || requested.trim().isEmpty()) {
            return "SYSTEM_DEFAULT";
        }
        return PhysicalNetworkSelector.normalizeScope(requested);
    }

    /**
     * Resolves only IPv4 addresses through EndpointAddressSelector on the given network within
     * timeoutMs, returning the first. An empty result becomes UnknownHostException, and an
     * unavailable resolution becomes SocketTimeoutException so probe errors read as timeouts.
     */
    private static InetAddress resolveHostBounded(String host, long timeoutMs,
                                                  Network network)
            throws UnknownHostException, SocketTimeoutException {
        try {
            InetAddress[] addresses = EndpointAddressSelector.lookup(
                    host, "IPV4_ONLY", timeoutMs, network);
            if (addresses != null && addresses.length > 0) {
                return addresses[0];
            }
            throw new UnknownHostException("No IPv4 address for " + host);
        } catch (EndpointAddressSelector.ResolutionUnavailableException e) {
            throw new SocketTimeoutException(
                    e.getMessage() != null ? e.getMessage() : "DNS resolution timed out for " + host);
        }
    }

    /**
     * Formats an exception as "Type: message", e.g. "SocketTimeoutException: connect timed out",
     * cutting the message to 160 characters; a null or empty message yields just the type name.
     */
    private static String shortError(Exception e) {
        String type = e.getClass().getSimpleName();
        String message = e.getMessage();
        if (message != null && !message.isEmpty()) {
            if (message.length() > 160) message = message.substring(0, 160);
            return type + ": " + message;
        }
        return type;
    }

    /**
     * Adds networkScope to a probe result, adds underlayEpoch when PhysicalNetworkSelector.refresh
     * reports a change with a positive epoch, and for the TUNNEL scope adds the stored
     * nativeGeneration when it is positive. Every lookup swallows its exceptions, so stamping
     * cannot stop the caller from resolving.
     */
    private void stampScope(JSObject out, String scope) {
        out.put("networkScope", scope);
        try {
            UnderlayEpochTracker.Change change = PhysicalNetworkSelector.refresh(
                    getContext(), connectivity(),
                    (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE));
            long epoch = change != null ? change.newEpoch : 0L;
            if (epoch > 0L) out.put("underlayEpoch", epoch);
        } catch (Exception ignored) { }
        if ("TUNNEL".equals(scope)) {
            try {
                android.content.SharedPreferences prefs = SecurePrefs.get(getContext());
                long generation = prefs.getLong("nativeGeneration", 0L);
                if (generation > 0L) out.put("nativeGeneration", generation);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Fetches /d/info over a pinned connection with 7-second connect and read timeouts. A 200 body
     * of about 4 KiB is parsed as JSON; missing client_ip or version become "". Any other status
     * yields error "HTTP_<status>", and a parse failure lands in the catch as success false.
     */
    @PluginMethod
    public void nodeInfo(PluginCall call) {
        String host = call.getString("host", "");
        int port = call.getInt("port", 443);
        String spki = call.getString("spkiPin", "");
        String token = call.getString("accessToken", "");
        String scope = requestedScope(call);
        if (host == null || host.isEmpty()) {
            call.reject("host is required");
            return;
        }
        diagExecutor.execute(() -> {
            JSObject out = new JSObject();
            HttpsURLConnection connection = null;
            try {
                connection = openPinnedConnection(
                        host, port, "/d/info", spki, token, 7000, scope);
                int status = connection.getResponseCode();
                if (status == 200) {
                    String body = readAll(connection.getInputStream(), 4096);
                    connection.disconnect();
                    JSONObject json = new JSONObject(body);
                    out.put("success", true);
                    out.put("client_ip", json.optString("client_ip", ""));
                    out.put("server_version", json.optString("version", ""));
                } else {
                    connection.disconnect();
                    out.put("success", false);
                    out.put("error", "HTTP_" + status);
                }
            } catch (Exception e) {
                out.put("success", false);
                out.put("error", shortError(e));
                if (connection != null) connection.disconnect();
            }
            stampScope(out, scope);
            call.resolve(out);
        });
    }

    /**
     * Sends one heartbeat GET to /d/hb per second for 3 to 60 cycles (default 20), each with
     * 4-second timeouts. A cycle counts as ok only on status 200. It returns per-cycle samples
     * plus success counts and latency statistics over the ok cycles.
     */
    @PluginMethod
    public void stabilityTest(PluginCall call) {
        String host = call.getString("host", "");
        int port = call.getInt("port", 443);
        String spki = call.getString("spkiPin", "");
        String token = call.getString("accessToken", "");
        // Clamping order: a request for 1 becomes 3, and 90 becomes 60.
        int seconds = Math.min(
                Math.max(call.getInt("seconds", 20), 3), MAX_HEARTBEAT_SECONDS);
        String scope = requestedScope(call);
        if (host == null || host.isEmpty()) {
            call.reject("host is required");
            return;
        }
        diagExecutor.execute(() -> {
            JSObject out = new JSObject();
            JSONArray samples = new JSArray();
            int okCount = 0;
            long totalLatency = 0L;
            long maxLatency = 0L;
            int lastOkIndex = -1;
            for (int i = 0; i < seconds; i++) {
                long cycleStart = SystemClock.elapsedRealtime();
                boolean ok = false;
                long latency = 0L;
                long start = System.nanoTime();
                HttpsURLConnection connection = null;
                try {
                    connection = openPinnedConnection(
                            host, port, "/d/hb", spki, token, 4000, scope);
                    int status = connection.getResponseCode();
                    drain(connection.getInputStream());
                    connection.disconnect();
                    ok = status == 200;
                } catch (Exception ignored) {
                    if (connection != null) connection.disconnect();
                }
                // Latency is recorded for failed cycles too, so the samples show how long a
                // failing request took before it gave up.
                latency = (System.nanoTime() - start) / 1_000_000L;
                JSObject sample = new JSObject();
                sample.put("i", i);
                sample.put("ok", ok);
                sample.put("latency_ms", latency);
                samples.put(sample);
                if (ok) {
                    okCount++;
                    totalLatency += latency;
                    if (latency > maxLatency) maxLatency = latency;
                    lastOkIndex = i;
                }
                // Pads each cycle to one second unless it is the last, e.g. a 230 ms heartbeat
                // sleeps 770 ms. A cycle that already took a second or more starts the next one
                // immediately without catching up.
                long elapsed = SystemClock.elapsedRealtime() - cycleStart;
                if (elapsed < 1000L && i < seconds - 1) {
                    try {
                        Thread.sleep(1000L - elapsed);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and stops early; the summary still uses
                        // seconds as the total, so cycles that never ran count as misses.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // success needs every heartbeat ok; the average is integer division over ok cycles
            // only, e.g. 100, 120 and 131 ms give 117.
            out.put("success", okCount == seconds);
            out.put("success_count", okCount);
            out.put("total_count", seconds);
            out.put("miss_count", seconds - okCount);
            out.put("last_ok_index", lastOkIndex);
            if (okCount > 0) {
                out.put("average_latency_ms", totalLatency / okCount);
                out.put("max_latency_ms", maxLatency);
            }
            out.put("samples", samples);
            stampScope(out, scope);
            call.resolve(out);
        });
    }

    // ---------------------------------------------------------------------
    // Bounded native diagnostics. Every probe is deadline-bounded and executed
    // on the network selected for the requested scope.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void tcpTest(PluginCall call) {
        // Attempts are clamped to 1–5 (default 3) and the connect timeout to 500–15000 ms (default
        // 5000).
        String host = call.getString("host", "");
        int port = call.getInt("port", 443);
        int attempts = Math.min(Math.max(call.getInt("attempts", 3), 1), 5);
        int timeoutMs = Math.min(Math.max(call.getInt("timeoutMs", 5000), 500), 15000);
        String scope = requestedScope(call);
        if (host == null || host.isEmpty()) {
            call.reject("host is required");
            return;
        }
        diagExecutor.execute(() -> {
            JSObject out = new JSObject();
            JSONArray samples = new JSArray();
            List<Long> successfulLatencies = new ArrayList<>();
            // Resolved once and reused for every attempt; null means sockets use default routing.
            Network underlay = networkForScope(scope);
            for (int i = 0; i < attempts; i++) {
                JSObject sample = new JSObject();
                long start = System.nanoTime();
                // A new socket per attempt, because a socket that connected or failed cannot be
                // connected again.
                Socket socket = new Socket();
                try {
                    // Binding must precede connect so the connection leaves through the selected
                    // network.
                    if (underlay != null) {
                        underlay.bindSocket(socket);
                    }
                    // DNS resolution has its own bound, separate from the connect timeout.
                    InetAddress address = resolveHostBounded(
                            host, Math.min(timeoutMs, 4000), underlay);
                    socket.connect(
                            new InetSocketAddress(address, port), timeoutMs);
                    // The timer starts before resolution, so connect_ms includes DNS time as well
                    // as the TCP handshake.
                    long elapsed = (System.nanoTime() - start) / 1_000_000L;
                    sample.put("success", true);
                    sample.put("connect_ms", elapsed);
                    successfulLatencies.add(elapsed);
                } catch (Exception e) {
                    sample.put("success", false);
                    sample.put("connect_ms", (System.nanoTime() - start) / 1_000_000L);
                    sample.put("error", shortError(e));
                } finally {
                    closeQuietly(socket);
                }
                samples.put(sample);
            }
            // True when at least one attempt connected, even if the others failed.
            out.put("success", !successfulLatencies.isEmpty());
            out.put("attempts", samples);
            out.put("ok_count", successfulLatencies.size());
            if (!successfulLatencies.isEmpty()) {
                List<Long> ordered = new ArrayList<>(successfulLatencies);
                Collections.sort(ordered);
                // Picks index size/2 of the sorted successful latencies, so with an even count
                // this is the upper of the two middle values, e.g. 40 and 55 give 55.
                out.put("median_ms", ordered.get(ordered.size() / 2));
            }
            stampScope(out, scope);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void tlsTest(PluginCall call) {
        String host = call.getString("host", "");
        int port = call.getInt("port", 443);
        String spki = call.getString("spkiPin", "");
        // Timeout is clamped to 500–20000 ms (default 7000); it bounds the TCP connect and
        // handshake reads, while DNS is capped at 4000 ms.
        int timeoutMs = Math.min(Math.max(call.getInt("timeoutMs", 7000), 500), 20000);
        String scope = requestedScope(call);
        if (host == null || host.isEmpty()) {
            call.reject("host is required");
            return;
        }
        diagExecutor.execute(() -> {
            JSObject out = new JSObject();
            // With a usable pin the handshake goes through pinnedContext; without one the
            // platform's default trust plus an explicit host name check is used, and the trust
            // label records which.
            boolean pinned = TlsProbeOutcome.isPinned(spki);
            out.put("trust", TlsProbeOutcome.trustFor(spki));
            Network underlay = networkForScope(scope);
            Socket raw = new Socket();
            SSLSocket ssl = null;
            // phase names the step in progress when an exception is thrown, letting
            // TlsProbeOutcome.failurePhase tell DNS, TCP and handshake failures apart; a bind
            // failure stays NETWORK_BIND.
            String phase = "NETWORK_BIND";
            try {
                if (underlay != null) {
                    underlay.bindSocket(raw);
                }
                // Timing starts after binding, so binding time is excluded from handshake_ms.
                long start = System.nanoTime();
                phase = "DNS";
                InetAddress address = resolveHostBounded(
                        host, Math.min(timeoutMs, 4000), underlay);
                phase = "TCP_CONNECT";
                raw.connect(new InetSocketAddress(address, port), timeoutMs);
                phase = "TLS_HANDSHAKE";
                SSLSocketFactory factory = pinned
                        ? pinnedContext(spki, out).getSocketFactory()
                        : (SSLSocketFactory) SSLSocketFactory.getDefault();
                // Layers TLS over the already connected raw socket; passing host and port
                // identifies the peer for the handshake, and autoClose true makes closing ssl
                // close raw as well.
                ssl = (SSLSocket) factory.createSocket(raw, host, port, true);
                // Without a read timeout, a server that accepts TCP but never answers the
                // handshake could block this worker thread indefinitely.
                ssl.setSoTimeout(timeoutMs);
                ssl.startHandshake();
                if (!pinned) {
                    // createSocket() does not verify the host name, so check it
                    // explicitly for default-trust connections.
                    HostnameVerifier verifier =
                            HttpsURLConnection.getDefaultHostnameVerifier();
                    if (!verifier.verify(host, ssl.getSession())) {
                        throw new SSLPeerUnverifiedException(
                                "certificate does not name " + host);
                    }
                }
                long elapsed = (System.nanoTime() - start) / 1_000_000L;
                out.put("success", true);
                // This duration starts before DNS resolution and ends
                // after TLS handshake completion.
                out.put("handshake_ms", elapsed);
                out.put("tls_version", ssl.getSession().getProtocol());
                // pin_verified was set by the trust manager only on a pinned handshake that
                // matched; default-trust runs report false.
                if (!out.has("pin_verified")) out.put("pin_verified", false);
            } catch (Exception e) {
                out.put("success", false);
                out.put("error", shortError(e));
                out.put("failure_phase", TlsProbeOutcome.failurePhase(phase, e));
            } finally {
                // ssl is closed before raw; raw is closed as well because ssl is null when the
                // failure happened before the TLS socket existed.
                closeQuietly(ssl);
                closeQuietly(raw);
            }
            stampScope(out, scope);
            call.resolve(out);
        });
    }

    /**
     * Bounded certificate-pinned HTTPS transfer against the node's diagnostic
     * download endpoint. Reports byte counts and throughput only; no endpoint
     * payload content is inspected, stored, or transmitted.
     */
    @PluginMethod
    public void downloadTest(PluginCall call) {
        // Requested size is clamped to 1 byte through 4 MiB (default 4096) and the timeout to
        // 1–120 s (default 30 s); the size is sent to the endpoint as the bytes query parameter.
        String host = call.getString("host", "");
        int port = call.getInt("port", 443);
        String spki = call.getString("spkiPin", "");
        String token = call.getString("accessToken", "");
        int requestedBytes = Math.min(
                Math.max(call.getInt("bytes", 4096), 1), MAX_DOWNLOAD_BYTES);
        int timeoutMs = Math.min(
                Math.max(call.getInt("timeoutMs", 30000), 1000), 120000);
        String scope = requestedScope(call);
        if (host == null || host.isEmpty()) {
            call.reject("host is required");
            return;
        }
        diagExecutor.execute(() -> {
            JSObject out = new JSObject();
            long start = System.nanoTime();
            long received = 0L;
            HttpsURLConnection connection = null;
            try {
                connection = openPinnedConnection(
                        host, port,
                        "/d/payload?bytes=" + requestedBytes,
                        spki, token, timeoutMs, scope);
                int status = connection.getResponseCode();
                // A non-200 status resolves early with http_status, so no body is read and no byte
                // counts are reported.
                if (status != 200) {
                    out.put("success", false);
                    out.put("http_status", status);
                    out.put("error", "HTTP_" + status);
                    connection.disconnect();
                    stampScope(out, scope);
                    call.resolve(out);
                    return;
                }
                InputStream in = connection.getInputStream();
                // Bytes are only counted, never kept; 16 KiB reads keep the number of read calls
                // low on multi-megabyte transfers.
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // The stop check uses MAX_DOWNLOAD_BYTES rather than requestedBytes, so
                    // received can exceed the requested size by up to the cap plus one buffer.
                    received += read;
                    // Guard against a misbehaving endpoint streaming beyond
                    // the requested bound: stop once the limit is exceeded.
                    if (received > MAX_DOWNLOAD_BYTES) break;
                }
                in.close();
                connection.disconnect();
                long durationMs = (System.nanoTime() - start) / 1_000_000L;
                // A transfer counts as successful once at least the requested number of bytes
                // arrived, and a shortfall is additionally flagged as PARTIAL_TRANSFER.
                out.put("success", received >= requestedBytes);
                out.put("received_bytes", received);
                out.put("expected_bytes", requestedBytes);
                out.put("duration_ms", durationMs);
                if (durationMs > 0) {
                    // Bytes times 8 divided by milliseconds equals kilobits per second, e.g.
                    // 1,048,576 bytes in 2000 ms gives 8,388,608 / 2000 = 4194.
                    out.put("speed_kbps", (received * 8L) / Math.max(durationMs, 1L));
                }
                if (received < requestedBytes) {
                    out.put("error", "PARTIAL_TRANSFER");
                }
            } catch (Exception e) {
                // Bytes already counted before the failure are still reported, so a mid-transfer
                // timeout shows how far the transfer got.
                long durationMs = (System.nanoTime() - start) / 1_000_000L;
                out.put("success", false);
                out.put("received_bytes", received);
                out.put("expected_bytes", requestedBytes);
                out.put("duration_ms", durationMs);
                out.put("error", shortError(e));
                if (connection != null) connection.disconnect();
            }
            stampScope(out, scope);
            call.resolve(out);
        });
    }
}
