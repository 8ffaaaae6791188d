package com.lannora.vpn;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

    @CapacitorPlugin(name = "VPN")
    public class VPNPlugin extends Plugin {
        private static final long VPN_NETWORK_PUBLISH_WAIT_MS = 2500L;

        /**
         * Result of one interface lookup. observedName is never null, and matched() requires both
         * a network and the exact status "MATCHED".
         */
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

        private static final String TAG = "NexusVpnPlugin";
        private static final String PREFS = "nexus_tunnel_vpn";
        /**
         * These strings are persisted SharedPreferences keys in PREFS. Renaming one orphans values
         * already stored. Literals such as "status" and "serverName" used below must stay equal to
         * these.
         */
        private static final String KEY_STATUS = "status";
        private static final String KEY_PROTOCOL = "protocol";
        private static final String KEY_ERROR_CODE = "errorCode";
        private static final String KEY_ERROR = "error";
        private static final String KEY_SESSION_ID = "sessionId";
        private static final String KEY_ATTEMPT_ID = "attemptId";
        private static final String KEY_CANDIDATE_ATTEMPT_ID = "candidateAttemptId";
        private static final String KEY_IS_ADMIN = "isAdmin";
        private static final String KEY_NATIVE_GENERATION = "nativeGeneration";
        private static final String KEY_TS = "timestamp";

        private static final String KEY_CONNECTED_AT = "connectedAt";
        private static final String KEY_LAST_RUN_STARTED_AT = "lastRunStartedAt";
        private static final String KEY_LAST_RUN_BUILD = "lastRunBuild";
        private static final String KEY_LAST_PROCESS_EXIT_AT = "lastProcessExitAt";
        private static final String KEY_LAST_PROCESS_EXIT_INFO = "lastProcessExitInfo";
        private static final String KEY_ENGINE_HEARTBEAT_AT = "engineHeartbeatAt";
        private static final String KEY_ENGINE_NOT_READY_SINCE = "engineNotReadySince";
        private static final String KEY_LAST_RESTART_AT = "lastRestartAt";
        private static final String KEY_LAST_RESTART_REASON = "lastRestartReason";
        private static final String KEY_LAST_RESTART_MESSAGE = "lastRestartMessage";
        private static final String KEY_LAST_RESTART_SESSION_ID = "lastRestartSessionId";

        private static final String KEY_SERVER_ID = "serverId";
        private static final String KEY_SERVER_NAME = "serverName";
        private static final String KEY_SERVER_COUNTRY = "serverCountry";
        private static final String KEY_SERVER_COUNTRY_CODE = "serverCountryCode";
        private static final String KEY_URI = "uri";
        private static final String KEY_DOMAIN_ROUTING_ENABLED = "domainRoutingEnabled";
        private static final String KEY_DOMAIN_ROUTING_RULES = "domainRoutingRules";
        private static final String KEY_DOMAIN_ROUTING_RULES_SHA256 = "domainRoutingRulesSha256";
        private static final String KEY_DOMAIN_ROUTING_DATASET_VERSION = "domainRoutingDatasetVersion";
        private static final String KEY_DOMAIN_ROUTING_DATASET_CODE = "domainRoutingDatasetCode";
        private static final String KEY_SPLIT_TUNNEL_MODE = "splitTunnelMode";
        private static final String KEY_SPLIT_TUNNEL_APPS = "splitTunnelApps";
        private static final String KEY_SPLIT_TUNNEL_LAN_BYPASS = "splitTunnelLanBypass";
        private static final String KEY_ROUTING_REVISION = "routingRevision";
        private static final String KEY_ROUTING_SELECTION_HASH = "routingSelectionHash";
        private static final String KEY_ROUTING_EFFECTIVE_RULES_SHA256 = "routingEffectiveRulesSha256";
        private static final String KEY_TRAFFIC_SESSION_ID = "trafficSessionId";
        private static final String KEY_TRAFFIC_LAST_RX_BYTES = "trafficLastRxBytes";
        private static final String KEY_TRAFFIC_LAST_TX_BYTES = "trafficLastTxBytes";
        private static final String KEY_DISPLAY_LAST_RX_BYTES = "displayLastRxBytes";
        private static final String KEY_DISPLAY_LAST_TX_BYTES = "displayLastTxBytes";
        private static final String KEY_TRAFFIC_LAST_SAMPLE_AT = "trafficLastSampleAt";

        private static final String HEALTH_SNAPSHOT_FILE = "android-system-health.json";
        private static final String DIAGNOSTIC_SHARE_CHOSEN_ACTION = "com.lannora.vpn.DIAGNOSTIC_SHARE_CHOSEN";

        private static final String KEY_TEARDOWN_COMPLETED_GENERATION = "teardownCompletedGeneration";

        private static final String KEY_RESTART_IN_PROGRESS = "restartInProgress";
        private static final String KEY_RESTART_BLOCK_UNTIL_MS = "restartBlockUntilMs";

        private static final String KEY_TUN2SOCKS_ALIVE = "tun2socksAlive";
        private static final String KEY_XRAY_ALIVE = "xrayAlive";
        private static final String KEY_DOWNLOAD_SPEED_BPS = "downloadSpeedBps";
        private static final String KEY_UPLOAD_SPEED_BPS = "uploadSpeedBps";
        private static final String KEY_BYTES_SENT = "bytesSent";
        private static final String KEY_BYTES_RECEIVED = "bytesReceived";
        private static final String KEY_UID_BYTES_RECEIVED = "uidBytesReceived";
        private static final String KEY_UID_BYTES_SENT = "uidBytesSent";
        private static final String KEY_COUNTER_SOURCE = "counterSource";
        private static final String KEY_NOTIFICATION_PERMISSION_REQUESTED_AT = "notificationPermissionRequestedAt";
        private static final String KEY_NOTIFICATION_PERMISSION_REQUESTED = "notificationPermissionRequested";
        private static final String KEY_NOTIFICATION_PERMISSION_REQUEST_ID = "notificationPermissionRequestId";
        private static final String KEY_PERMISSION_GENERATION = "permissionGeneration";
        private static final String KEY_PERMISSION_REQUEST_ID = "permissionRequestId";
        private static final String KEY_PERMISSION_ATTEMPT_ID = "permissionAttemptId";
        private static final String KEY_PERMISSION_PROCESS_EPOCH = "permissionProcessEpoch";
        private static final String KEY_PERMISSION_ISSUED_ELAPSED = "permissionIssuedElapsed";
        private static final String KEY_PERMISSION_VALID_MS = "permissionValidMs";
        private static final String KEY_PERMISSION_EXPIRES_AT = "permissionExpiresAt";

        private static final String KEY_ERROR_AT = "errorAt";
        private static final String SECURE_ALWAYS_ON_VPN_APP = "always_on_vpn_app";
        private static final String SECURE_ALWAYS_ON_VPN_LOCKDOWN = "always_on_vpn_lockdown";

        private static final long STATUS_TRAFFIC_REFRESH_MIN_MS = 6000L;

        private static final long ENGINE_HEARTBEAT_STALE_MS = 20_000L;

        private static final long ENGINE_NOT_READY_GRACE_MS = 5_000L;

        private static final long CONNECTING_HEARTBEAT_GRACE_MS = 30_000L;

        private static final int KEEP_LAST_LOG_SESSIONS = 10;
        /**
         * Single-thread executors with unbounded queues: tasks run one at a time, in submission
         * order, and are never rejected.
         */
        private static final java.util.concurrent.ExecutorService statusExecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        private static final java.util.concurrent.ExecutorService housekeepingExecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        private static final int CORE_VERSION_MAX_LINES = 40;
        /**
         * Static, so the cache is shared by every plugin instance in the process.
         */
        private static String cachedRulesJson = null;
        private static int cachedRulesCount = 0;

        /**
         * Computed once at class load from the wall clock, the current uptime and the process
         * start uptime, so it stays fixed for the life of the process.
         */
        private static final long PROCESS_STARTED_AT =
                processStartedAtWallMs(
                        System.currentTimeMillis(),
                        SystemClock.uptimeMillis(),
                        android.os.Process.getStartUptimeMillis());

        // Serializes appends to the diagnostic log files.
        private static final Object LOG_LOCK = new Object();
        /**
         * Volatile, because it is read and written from executor threads as well as the plugin
         * thread.
         */
        private volatile String runId;

        private static final java.util.concurrent.ExecutorService dnsProbeExecutor =
                boundedExecutor("vpn-dns-probe", 2, 4, 12);
        private static final java.util.concurrent.ExecutorService processReadExecutor =
                boundedExecutor("vpn-process-read", 2, 4, 8);
        private static final java.util.concurrent.ExecutorService controlPlaneExecutor =
                boundedExecutor("vpn-control-plane", 2, 4, 16);

        private static final long PROBE_WORK_MIN_RESERVE_MS = 3_000L;

        /**
         * Static, so a pending permission request outlives any single plugin instance.
         */
        private static VpnPermissionPending permissionPending = null;

        /**
         * The token is trimmed and lower-cased before hashing, so tokens differing only in case or
         * surrounding whitespace share one key. A null or blank token yields the empty key.
         */
        private String authRefreshTokenKey(String refreshToken) {
            String token = refreshToken == null ? "" : refreshToken.trim().toLowerCase(Locale.ROOT);
            if (token.isEmpty()) return "";
            return "authRefreshTokenV1:" + sha256Text(token);
        }

        private int activeSocksPort() {
            try {
                // 0 means "no proxy". Stored values outside 1..65535, or a read failure such as a
                // wrongly typed pref, also read as 0.
                int stored = prefs().getInt("socksPort", 0);
                return stored > 0 && stored <= 65535 ? stored : 0;
            } catch (Exception ignored) {
                return 0;
            }
        }

        private Proxy activeSocksProxy() {
            int port = activeSocksPort();
            // Callers must handle this exception when the tunnel is not up; there is no
            // direct-connection fallback.
            if (port <= 0) throw new IllegalStateException("VPN proxy is not active");
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
        }

        // Counts VPN transport networks (and, on API 29+, those owned by this app) and lets
        // AndroidSystemHealth decide whether another VPN is active.
        @SuppressWarnings("deprecation")
        private boolean anotherVpnNetworkActive(android.content.Context ctx) {
            try {
                android.net.ConnectivityManager cm =
                        (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                if (cm == null) return false;
                android.net.Network[] networks = cm.getAllNetworks();
                if (networks == null) return false;
                int myUid = android.os.Process.myUid();
                int vpnNetworks = 0;
                int ownVpnNetworks = 0;
                for (android.net.Network n : networks) {
                    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null || !caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) continue;
                    vpnNetworks++;
                    // getOwnerUid needs API 29, so on older releases ownVpnNetworks stays 0 and
                    // every VPN network counts as foreign.
                    if (android.os.Build.VERSION.SDK_INT >= 29 && caps.getOwnerUid() == myUid) {
                        ownVpnNetworks++;
                    }
                }
                android.content.SharedPreferences prefs = prefs();
                String persisted = prefs == null ? "disconnected" : prefs.getString("status", "disconnected");
                // This app's VPN counts as active only while the persisted status is "connected"
                // or "connecting". Missing prefs read as "disconnected".
                boolean ownVpnActive = "connected".equals(persisted) || "connecting".equals(persisted);
                return AndroidSystemHealth.anotherVpnNetworkCounted(
                        vpnNetworks,
                        ownVpnNetworks,
                        ownVpnActive);
            } catch (Exception ignored) {
                return false; // unknown -> don't claim a conflict from a failed probe
            }
        }

        private void appAttestationBlocking(PluginCall call) {
            JSObject ret = new JSObject();
            ret.put("success", true);
            try {
                android.content.Context ctx = getContext();
                android.content.pm.PackageManager pm = ctx.getPackageManager();
                String pkg = ctx.getPackageName();
                ret.put("packageName", pkg);
                ret.put("debuggable", isDebugBuild(ctx));
                ret.put("distributionFlavor", distributionFlavor());

                android.content.pm.PackageInfo pi;
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    pi =
                            pm.getPackageInfo(
                                    pkg, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                } else {
                    pi = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES);
                }
                ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    ret.put("versionCode", pi.getLongVersionCode());
                } else {
                    ret.put("versionCode", (long) pi.versionCode);
                }

                // SHA-256 digests (hex) of the signing certificate(s).
                android.content.pm.Signature[] signers = null;
                // On API 28+, a multi-signer APK reports its current content signers, while a
                // single signer reports its whole rotation history. Either way the array can hold
                // more than one certificate.
                if (android.os.Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                    signers =
                            pi.signingInfo.hasMultipleSigners()
                                    ? pi.signingInfo.getApkContentsSigners()
                                    : pi.signingInfo.getSigningCertificateHistory();
                } else if (pi.signatures != null) {
                    signers = pi.signatures;
                }
                JSONArray certs = new JSArray();
                if (signers != null) {
                    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                    for (android.content.pm.Signature s : signers) {
                        byte[] d = md.digest(s.toByteArray());
                        StringBuilder sb = new StringBuilder(d.length * 2);
                        // Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes a
                        // 64-character string.
                        for (byte b : d)
                            sb.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
                        certs.put(sb.toString());
                        md.reset();
                    }
                }
                ret.put("signingCertSha256", certs);

                // Installer package; best-effort, an empty string is reported on failure.
                String installer = "";
                try {
                    // getInstallSourceInfo replaces getInstallerPackageName from API 30. A null
                    // result is reported as "".
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
                    } else {
                        installer = pm.getInstallerPackageName(pkg);
                    }
                } catch (Exception ignored) {
                }
                ret.put("installerPackage", installer == null ? "" : installer);

                ret.put("environmentSignals", collectEnvironmentSignals());
                call.resolve(ret);
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("error", String.valueOf(e.getMessage()));
                call.resolve(ret);
            }
        }

        // Copies the non-blank server label and protocol from prefs into the payload.
        private void appendCurrentServerState(JSObject payload, SharedPreferences prefs) {
            if (payload == null || prefs == null) return;
            String name = prefs.getString("serverName", "");
            String country = prefs.getString("serverCountry", "");
            String code = prefs.getString("serverCountryCode", "");
            String proto = prefs.getString("protocol", "");
            // Blank values are skipped, so keys already in the payload are not overwritten with
            // empty strings.
            if (name != null && !name.trim().isEmpty()) payload.put("serverName", name.trim());
            if (country != null && !country.trim().isEmpty()) payload.put("serverCountry", country.trim());
            if (code != null && !code.trim().isEmpty()) payload.put("serverCountryCode", code.trim());
            if (proto != null && !proto.trim().isEmpty()) payload.put("protocol", proto.trim());
        }

        private void appendJsonLine(File logFile, JSONObject json) {
            if (logFile == null || json == null) return;
            // The bytes are built outside the lock to keep the critical section short.
            // JSONObject.toString escapes embedded newlines, so each record is exactly one line.
            byte[] bytes = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            // Append mode plus this process-wide lock keeps lines from different threads from
            // interleaving. Write errors are dropped.
            synchronized (LOG_LOCK) {
                try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                    fos.write(bytes);
                    fos.flush();
                } catch (Exception ignored) {
                    // best-effort diagnostics only
                }
            }
        }

        private void appendVpnNetworkState(JSObject ret, SharedPreferences prefs) {
            if (ret == null || prefs == null) return;
            String storedTun = prefs.getString("tunInterfaceName", "");
            String expectedTun = (storedTun == null ? "" : storedTun).trim();
            boolean available = false;
            boolean validated = false;
            boolean hasInternet = false;
            boolean matched = false;
            String observedTun = "";
            List<String> observed = new ArrayList<>();
            try {
                Context ctx = getContext();
                // With no context only these two keys are set; the other vpnNetwork* keys are left
                // out of the payload.
                if (ctx == null) {
                    ret.put("vpnNetworkAvailable", false);
                    ret.put("vpnNetworkValidated", false);
                    return;
                }
                ConnectivityManager cm =
                        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = cm == null ? null : cm.getAllNetworks();
                if (networks != null) {
                    int vpnTransports = 0;
                    Network singleVpn = null;
                    String singleIface = "";
                    for (Network network : networks) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                        vpnTransports++;
                        LinkProperties link = cm.getLinkProperties(network);
                        String iface = link != null && link.getInterfaceName() != null
                                ? link.getInterfaceName().trim()
                                : "";
                        observed.add(iface);
                        // An exact name match wins: its capabilities replace any recorded earlier,
                        // and the scan stops.
                        if (!expectedTun.isEmpty() && expectedTun.equals(iface)) {
                            matched = true;
                            observedTun = iface;
                            available = true;
                            hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                            break;
                        }
                        // Without a name match, only the first VPN network's capabilities are
                        // kept. They are reported only if it turns out to be the only VPN network.
                        if (singleVpn == null) {
                            singleVpn = network;
                            singleIface = iface;
                            hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        }
                    }
                    if (!matched && singleVpn != null && vpnTransports == 1) {
                        // Exactly one VPN network and no name match: treat it as ours.
                        observedTun = singleIface;
                        available = true;
                    } else if (!matched) {
                        hasInternet = false;
                        validated = false;
                    }
                }
            } catch (Exception ignored) {
                // best-effort: report whatever was gathered before the failure
            }
            ret.put("vpnNetworkAvailable", available);
            ret.put("vpnNetworkValidated", validated);
            ret.put("vpnNetworkHasInternet", hasInternet);
            ret.put("vpnNetworkInterfaceMatched", matched);
            ret.put(
                    "interfaceMatchStatus",
                    matched
                            ? "MATCHED"
                            : TunIdentity.interfaceMatchStatus(expectedTun, observed));
            ret.put("expectedTunName", expectedTun);
            ret.put("observedTunName", observedTun);
            ret.put(
                    "tunIdentityStatus",
                    prefs.getString("tunIdentityStatus", "UNKNOWN"));
            ret.put(
                    "tunIdentitySource",
                    prefs.getString("tunIdentitySource", "none"));
            String reason = prefs.getString("tunIdentityReason", "");
            if (reason != null && !reason.isEmpty()) ret.put("tunIdentityReason", reason);
            String iface =
                    expectedTun.isEmpty() ? observedTun : expectedTun;
            if (!iface.isEmpty()) ret.put("vpnInterfaceName", iface);
        }

        private void awaitNativeCommandAck(PluginCall call, String operation) {
            // Uses a default timeout of 5 000 ms.
            awaitNativeCommandAck(call, operation, 5_000L);
        }

        /**
         * Polls every 100 ms until the expected interface is matched, or a VPN network exists but
         * the expected name is unknown (status "UNKNOWN_EXPECTED", so waiting longer cannot
         * produce a match), or the deadline passes. Deadlines use elapsedRealtime, so wall-clock
         * changes do not stretch or cut the wait. A negative timeout is clamped to 0, which still
         * gives exactly one probe.
         */
        private VpnNetworkMatch awaitVpnNetworkByInterface(String expectedTun, long timeoutMs) {
            long deadline = SystemClock.elapsedRealtime() + Math.max(0L, timeoutMs);
            VpnNetworkMatch latest;
            while (true) {
                latest = findVpnNetworkByInterface(expectedTun);
                if (latest.matched()
                        || (latest.network != null
                                && "UNKNOWN_EXPECTED".equals(latest.status))
                        || SystemClock.elapsedRealtime() >= deadline) {
                    return latest;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                    // Restore the interrupt flag for the caller and return the last probe instead
                    // of waiting out the deadline.
                    Thread.currentThread().interrupt();
                    return latest;
                }
            }
        }

        // Bounded pool; once the queue is full, new work is rejected (AbortPolicy).
        private static ExecutorService boundedExecutor(
                String name,
                int core,
                int max,
                int queueSize) {
            // ThreadPoolExecutor only adds threads beyond core once the queue is full. For the
            // dns-probe pool (2, 4, 12): tasks 1-2 get threads, 3-14 queue, 15-16 start extra
            // threads, and a 17th concurrent task throws RejectedExecutionException at submit.
            // Extra threads exit after 30 s idle, and every thread in a pool carries the same
            // name.
            return new ThreadPoolExecutor(
                    core,
                    max,
                    30L,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(queueSize),
                    runnable -> {
                        Thread thread = new Thread(runnable, name);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
        }
    }
