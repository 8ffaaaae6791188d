/*
 * Bridges JavaScript calls from the web layer to the native VPN service and to on-device
 * diagnostics. Control commands (connect, disconnect, restart, recover, rollback restore) go to
 * the service as intents, and a background thread then settles each JavaScript call by polling
 * shared preferences for the service's acknowledgement. Status, probes and routing checks read the
 * same preferences, where session id, attempt ids, native generation and TUN resource epoch form
 * an ownership key that long-running work checks again before it answers, so results from a
 * replaced tunnel come back as stale. Probes open raw sockets, either direct or through the local
 * SOCKS port the service publishes, and race targets on bounded thread pools. Routing changes bump
 * a stored revision and ask a connected service to reapply them, while diagnostic events are
 * appended as JSON lines under per-run and per-session folders that can be pruned, zipped and
 * shared.
 */
package com.lannora.vpn;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main Capacitor plugin class for VPN functionality.
 * Exposes VPN control methods to JavaScript.
 *
 * Capacitor plugin exposed to JavaScript as "VPN". Every path through a plugin method must resolve
 * or reject the call exactly once.
 */
    @CapacitorPlugin(name = "VPN")
    public class VPNPlugin extends Plugin {
        /**
         * Upper limit on how long handleProbeCall waits for the system to list a VPN network with
         * the stored TUN interface name. The wait is shortened further so that at least
         * PROBE_WORK_MIN_RESERVE_MS of the caller's deadline remains for DNS, the TUN exchange and
         * the HTTP race.
         */
        private static final long VPN_NETWORK_PUBLISH_WAIT_MS = 2500L;

        /**
         * Result of looking up the VPN network by interface name. It holds the network picked
         * (null when none qualifies), a status that is either MATCHED or a TunIdentity
         * classification, and the interface name actually observed, stored as an empty string
         * rather than null.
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

            /**
             * Only a MATCHED status with a network counts as a match. An UNKNOWN_EXPECTED or
             * MISMATCHED lookup may still carry the first VPN network the system listed, so
             * callers that only need some VPN network read the network field directly instead of
             * this method.
             */
            boolean matched() {
                return network != null && "MATCHED".equals(status);
            }
        }

        private static final String TAG = "NexusVpnPlugin";
        private static final String PREFS = "nexus_tunnel_vpn";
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

        /**
         * When the service's last stored traffic sample is older than this, buildStatusSnapshot
         * reads the TUN counters itself to learn whether packets moved since that sample.
         */
        private static final long STATUS_TRAFFIC_REFRESH_MIN_MS = 6000L;

        /**
         * A connected or connecting session whose engine heartbeat is missing or older than this
         * is treated as stale, unless the TUN counters show traffic since the last sample.
         */
        private static final long ENGINE_HEARTBEAT_STALE_MS = 20_000L;

        /**
         * How long a connected status may lack both engine-alive flags before the status snapshot
         * reports it as connecting instead.
         */
        private static final long ENGINE_NOT_READY_GRACE_MS = 5_000L;

        /**
         * A connecting status younger than this is not judged on its heartbeat, because the engine
         * may not have written its first one yet.
         */
        private static final long CONNECTING_HEARTBEAT_GRACE_MS = 30_000L;

        /**
         * Number of newest run folders and newest session folders kept for non-admin users; a
         * recent-scope export also takes this many of each.
         */
        private static final int KEEP_LAST_LOG_SESSIONS = 10;
        /**
         * Single thread shared by status and getUnderlayIdentity, so those reads run one at a time
         * in submission order and never on the bridge thread that delivered the call.
         */
        private static final java.util.concurrent.ExecutorService statusExecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        /**
         * Single thread for log retention, so two prunes never delete from the same folders at the
         * same time.
         */
        private static final java.util.concurrent.ExecutorService housekeepingExecutor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        /**
         * Number of output lines scanned for a version banner before the first non-empty line is
         * used instead.
         */
        private static final int CORE_VERSION_MAX_LINES = 40;
        /**
         * Last rules JSON string counted by countJsonArrayItems and its count, read and written
         * under the class lock; status snapshots skip reparsing while the stored rules string is
         * unchanged.
         */
        private static String cachedRulesJson = null;
        private static int cachedRulesCount = 0;

        /**
         * Wall-clock estimate of when this process started, computed once at class load as the
         * current time minus process uptime. A connected session whose heartbeat predates this
         * value was written by an earlier process.
         */
        private static final long PROCESS_STARTED_AT =
                processStartedAtWallMs(
                        System.currentTimeMillis(),
                        SystemClock.uptimeMillis(),
                        android.os.Process.getStartUptimeMillis());

        // Serializes appends to the diagnostic log files.
        private static final Object LOG_LOCK = new Object();
        /**
         * Identifier of this plugin instance's log run, created lazily by ensureRunId and used to
         * name the run folder; volatile so a value set on one thread is visible to the others.
         */
        private volatile String runId;

        /**
         * Shared pool for bounded DNS lookups and for the direct comparison fetch in the VPN
         * probe. With 2 core threads, 4 maximum and a queue of 12, at most 16 tasks are held at
         * once and a further submit throws RejectedExecutionException.
         */
        private static final java.util.concurrent.ExecutorService dnsProbeExecutor =
                boundedExecutor("vpn-dns-probe", 2, 4, 12);
        /**
         * Reads version banners from short-lived core processes so the caller can stop waiting
         * after four seconds.
         */
        private static final java.util.concurrent.ExecutorService processReadExecutor =
                boundedExecutor("vpn-process-read", 2, 4, 8);
        /**
         * Runs control-plane HTTP requests off the bridge thread; when it is full,
         * controlPlaneRequest rejects with CONTROL_PLANE_CAPACITY_REACHED instead of blocking the
         * caller.
         */
        private static final java.util.concurrent.ExecutorService controlPlaneExecutor =
                boundedExecutor("vpn-control-plane", 2, 4, 16);

        /**
         * Part of a VPN probe's deadline kept back for DNS, the TUN exchange and the HTTP race
         * after waiting for the VPN network to appear.
         */
        private static final long PROBE_WORK_MIN_RESERVE_MS = 3_000L;

        /**
         * Process-wide tracker of the in-flight VPN permission request, created lazily by
         * permissionPending() and shared by every plugin instance so a dialog result reaches the
         * same record that began it.
         */
        private static VpnPermissionPending permissionPending = null;

        /**
         * Builds the preference key for an account's refresh token from the SHA-256 of the
         * trimmed, lower-cased account id, so " User-1 " and "user-1" share one key. A null or
         * blank id gives an empty key, and every caller rejects that case before touching storage.
         */
        private String authRefreshTokenKey(String refreshToken) {
            String token = refreshToken == null ? "" : refreshToken.trim().toLowerCase(Locale.ROOT);
            if (token.isEmpty()) return "";
            return "authRefreshTokenV1:" + sha256Text(token);
        }

        /**
         * Port of the local SOCKS proxy as stored by the service, or 0 when it is unset, outside
         * 1..65535 or unreadable. Callers treat 0 as meaning the tunnel proxy is not active.
         */
        private int activeSocksPort() {
            try {
                int stored = prefs().getInt("socksPort", 0);
                return stored > 0 && stored <= 65535 ? stored : 0;
            } catch (Exception ignored) {
                return 0;
            }
        }

        private Proxy activeSocksProxy() {
            int port = activeSocksPort();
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
                    // Owner uid is only available from API 29, so on older releases no VPN network
                    // is counted as this app's own.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && caps.getOwnerUid() == myUid) {
                        ownVpnNetworks++;
                    }
                }
                android.content.SharedPreferences prefs = prefs();
                String persisted = prefs == null ? "disconnected" : prefs.getString("status", "disconnected");
                // The plugin's own stored status counts as active while connected or connecting;
                // AndroidSystemHealth weighs the two network counts against that flag.
                boolean ownVpnActive = "connected".equals(persisted) || "connecting".equals(persisted);
                return AndroidSystemHealth.anotherVpnNetworkCounted(
                        vpnNetworks,
                        ownVpnNetworks,
                        ownVpnActive);
            } catch (Exception ignored) {
                return false; // unknown -> don't claim a conflict from a failed probe
            }
        }

        /**
         * Collects package identity for attestation: package name, debuggable flag, flavor,
         * version, SHA-256 digests of the signing certificates, installer package and environment
         * signals. The call is always resolved; if the package lookup or hashing throws, success
         * becomes false with the message, and fields gathered before the failure stay in the
         * answer.
         */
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
                // GET_SIGNING_CERTIFICATES exists from API 28; older releases fall back to the
                // deprecated GET_SIGNATURES flag.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    pi =
                            pm.getPackageInfo(
                                    pkg, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                } else {
                    pi = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES);
                }
                ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    ret.put("versionCode", pi.getLongVersionCode());
                } else {
                    ret.put("versionCode", (long) pi.versionCode);
                }

                // SHA-256 digests (hex) of the signing certificate(s).
                android.content.pm.Signature[] signers = null;
                // With several signers the current APK signers are reported; with one signer the
                // signing history is reported, so a rotated key lists each past certificate as
                // well.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && pi.signingInfo != null) {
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
                        // Each byte becomes two lower-case hex digits, so each certificate is
                        // reported as a 64-character string.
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
                    // getInstallSourceInfo exists from API 30; earlier releases use the deprecated
                    // getInstallerPackageName. A failure leaves the installer empty rather than
                    // failing the call.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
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
            // Missing or blank values are skipped, so the payload never carries empty server
            // fields, and values are trimmed before they are copied.
            if (payload == null || prefs == null) return;
            String name = prefs.getString("serverName", "");
            String country = prefs.getString("serverCountry", "");
            String code = prefs.getString("serverCountryCode", "");
            String proto = prefs.getString("protocol", "");
            if (name != null && !name.trim().isEmpty()) payload.put("serverName", name.trim());
            if (country != null && !country.trim().isEmpty()) payload.put("serverCountry", country.trim());
            if (code != null && !code.trim().isEmpty()) payload.put("serverCountryCode", code.trim());
            if (proto != null && !proto.trim().isEmpty()) payload.put("protocol", proto.trim());
        }

        /**
         * Appends one JSON object as a UTF-8 line, reopening the file in append mode each time.
         * The shared lock keeps lines written by different threads from interleaving, and any I/O
         * failure is swallowed so logging can never fail the caller.
         */
        static void appendJsonLine(File logFile, JSONObject json) {
            if (logFile == null || json == null) return;
            byte[] bytes = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (LOG_LOCK) {
                try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                    fos.write(bytes);
                    fos.flush();
                } catch (Exception ignored) {
                    // best-effort diagnostics only
                }
            }
        }

        /**
         * Adds the system's view of the VPN network to a status payload. It scans networks with
         * the VPN transport and prefers the one whose interface name equals the stored TUN name.
         * Without a name match, exactly one VPN network is still accepted as available, while two
         * or more unmatched networks clear the internet and validated flags. Example: expected
         * tun0 and observed [tun1] gives available true and matched false; observed [tun1, tun2]
         * gives available false.
         */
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
                // Without a context only the two availability flags are written, so the payload
                // has no match or identity fields in that case.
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
                        if (!expectedTun.isEmpty() && expectedTun.equals(iface)) {
                            matched = true;
                            observedTun = iface;
                            available = true;
                            hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                            break;
                        }
                        // The first VPN network's capabilities are kept provisionally in case it
                        // turns out to be the only one.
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
            // When nothing matched, TunIdentity classifies the expected name against every
            // observed name to give the status string.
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
            // Reports the stored name when one is known, otherwise the observed one, and leaves
            // the field out when both are empty.
            String iface =
                    expectedTun.isEmpty() ? observedTun : expectedTun;
            if (!iface.isEmpty()) ret.put("vpnInterfaceName", iface);
        }

        /**
         * Default five-second acknowledgement wait used by connect, disconnect, restart and
         * recover; rollback restore passes its own longer wait.
         */
        private void awaitNativeCommandAck(PluginCall call, String commandId) {
            awaitNativeCommandAck(call, commandId, 5_000L);
        }

        /**
         * Polls findVpnNetworkByInterface every 100 ms until it matches, until it returns a
         * network with status UNKNOWN_EXPECTED, or until the deadline passes. A timeout of zero or
         * less still makes exactly one lookup. On interrupt it restores the interrupt flag and
         * returns the latest lookup.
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
            // Threads beyond the core count are only created once the queue is full. Example: core
            // 2, max 4 and queue 8 holds 4 running and 8 waiting tasks and rejects the 13th. Idle
            // extra threads exit after 30 seconds, and no daemon flag is set on the threads.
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

    // Build a VPNStatus JSObject from SharedPreferences.
    private JSObject buildStatusSnapshot() {
        // Reads every field from preferences first and then corrects the stored status against
        // engine liveness. A missing heartbeat, or one from before this process started, marks the
        // engine stale unless the TUN counters moved, and a stale engine is reported as
        // disconnected with ENGINE_STALE. The only preference write here is the not-ready marker;
        // all other corrections affect just the returned object.
        SharedPreferences p = prefs();
        String status      = p.getString("status", "disconnected");
        long timestamp     = p.getLong("timestamp", System.currentTimeMillis());
        String uri         = p.getString("uri", "");
        String sessionId   = p.getString("sessionId", "");
        String attemptId   = p.getString("attemptId", "");
        String candidateAttemptId = p.getString("candidateAttemptId", "");
        // Negative stored generations are clamped to 0 so that 0 uniformly means no generation.
        long nativeGeneration = Math.max(0L, p.getLong("nativeGeneration", 0L));
        long teardownCompletedGeneration = Math.max(
            0L,
            p.getLong("teardownCompletedGeneration", 0L)
        );
        String serverId    = p.getString("serverId", "");
        String error       = p.getString("error", "");
        String errorCode   = p.getString("errorCode", "");
        long errorAt       = p.getLong("errorAt", 0L);
        boolean xrayAlive  = p.getBoolean("xrayAlive", false);
        boolean t2sAlive   = p.getBoolean("tun2socksAlive", false);
        long engineHeartbeatAt = p.getLong("engineHeartbeatAt", 0L);
        // Restart diagnostics.
        String lastRestartReason = p.getString("lastRestartReason", "");
        String lastRestartMessage = p.getString("lastRestartMessage", "");
        long lastRestartAt = p.getLong("lastRestartAt", 0L);
        String lastRestartSessionId = p.getString("lastRestartSessionId", "");
        long restartBlockUntilMs = p.getLong("restartBlockUntilMs", 0L);
        // Whether a restart sequence is in flight.
        boolean restartInProgress = p.getBoolean("restartInProgress", false);

        // Domain routing state.
        boolean domainRoutingEnabled = p.getBoolean("domainRoutingEnabled", true);
        String domainRoutingDatasetCode = p.getString("domainRoutingDatasetCode", "");
        String domainRoutingDatasetVersion = p.getString("domainRoutingDatasetVersion", "");
        String domainRoutingRulesSha256 = p.getString("domainRoutingRulesSha256", "");
        String domainRoutingRules = p.getString("domainRoutingRules", "[]");
        boolean domainRoutingLanBypass = p.getBoolean("splitTunnelLanBypass", true);
        long now           = System.currentTimeMillis();
        boolean active = "connected".equals(status) || "connecting".equals(status);
        boolean hasLocalTun = xrayAlive && t2sAlive;
        // Example: a connecting status written 10 s ago gets the grace and is not judged on its
        // heartbeat; the same status written 40 s ago is.
        boolean freshStartGrace =
            "connecting".equals(status) && now - timestamp < CONNECTING_HEARTBEAT_GRACE_MS;
        // Example: connected with the last heartbeat 25 s ago exceeds the 20 s limit, so
        // heartbeatMissing is true; a heartbeat 5 s ago is fresh.
        boolean heartbeatMissing = active
            && !freshStartGrace
            && (engineHeartbeatAt <= 0L || now - engineHeartbeatAt > ENGINE_HEARTBEAT_STALE_MS);
        // A connected session whose last heartbeat predates this process's start was left behind
        // by an earlier process that may no longer run the engine.
        boolean stalePreviousProcess =
            isSessionFromPreviousProcess(status, engineHeartbeatAt, PROCESS_STARTED_AT);
        // Recent traffic on the tunnel proves the engine is alive even when the
        // heartbeat or the process metadata looks stale.
        boolean hasRecentTraffic = active
            && (heartbeatMissing || now - p.getLong("trafficLastSampleAt", 0L) > STATUS_TRAFFIC_REFRESH_MIN_MS)
            && hasTrafficSinceServiceSample(p, true);
        // Fresh traffic on a connected tunnel sets both alive flags and a heartbeat of now in the
        // reported values only; nothing is written back to preferences.
        if (hasRecentTraffic && "connected".equals(status)) {
            xrayAlive = true;
            t2sAlive = true;
            hasLocalTun = true;
            engineHeartbeatAt = now;
        }
        // Example: a heartbeat 60 s old with TUN rx risen since the last stored sample gives
        // engineStale false; the same heartbeat with no counter change gives true.
        boolean engineStale =
            (heartbeatMissing || stalePreviousProcess) && !hasRecentTraffic;
        if (engineStale) {
            // Report the current generation as torn down.
            teardownCompletedGeneration =
                Math.max(teardownCompletedGeneration, nativeGeneration);
            // Existing error code and message are kept; the stale defaults only fill empty fields,
            // so a more specific earlier error stays visible.
            errorCode = errorCode == null || errorCode.isEmpty() ? "ENGINE_STALE" : errorCode;
            error = error == null || error.isEmpty() ? "VPN service is not running" : error;
            status = "disconnected";
            xrayAlive = false;
            t2sAlive = false;
            engineHeartbeatAt = 0L;
            timestamp = now;
            errorAt = errorAt > 0L ? errorAt : now;
        } else if ("connected".equals(status) && !hasLocalTun) {
            // Record when the not-ready state was first seen and only downgrade
            // to "connecting" once it has lasted 5 seconds.
            long notReadySince = p.getLong("engineNotReadySince", 0L);
            // The first sighting is persisted so the five-second grace spans separate status calls
            // instead of restarting on each one.
            if (notReadySince <= 0L) {
                try { p.edit().putLong("engineNotReadySince", now).apply(); } catch (Exception e) {}
                notReadySince = now;
            }
            if (now - notReadySince >= ENGINE_NOT_READY_GRACE_MS) {
                status = "connecting";
            }
        } else if (hasLocalTun && p.getLong("engineNotReadySince", 0L) > 0L) {
            try { p.edit().putLong("engineNotReadySince", 0L).apply(); } catch (Exception e) {}
        }
        // Traffic counters; only exact TUN counters are reported as available.
        long bytesReceived = Math.max(0L, p.getLong("bytesReceived", 0L));
        long bytesSent     = Math.max(0L, p.getLong("bytesSent", 0L));
        long uidBytesReceived = Math.max(0L, p.getLong("uidBytesReceived", 0L));
        long uidBytesSent = Math.max(0L, p.getLong("uidBytesSent", 0L));
        String counterSource = p.getString("counterSource", "unavailable");
        // Any source other than exact_tun or unavailable, including null, is reported as
        // unavailable.
        if (counterSource == null
            || (!"exact_tun".equals(counterSource)
                && !"unavailable".equals(counterSource))) {
            counterSource = "unavailable";
        }
        long downloadSpeedBps = Math.max(0L, p.getLong("downloadSpeedBps", 0L));
        long uploadSpeedBps = Math.max(0L, p.getLong("uploadSpeedBps", 0L));
        long connectedAt = Math.max(0L, p.getLong("connectedAt", 0L));
        long trafficLastSampleAt = Math.max(0L, p.getLong("trafficLastSampleAt", 0L));
        long trafficLastRxBytes = Math.max(0L, p.getLong("trafficLastRxBytes", 0L));
        long trafficLastTxBytes = Math.max(0L, p.getLong("trafficLastTxBytes", 0L));
        String rawTunInterfaceName = p.getString("tunInterfaceName", "");
        String tunInterfaceName = (rawTunInterfaceName == null ? "" : rawTunInterfaceName).trim();
        long tunResourceEpoch = Math.max(0L, p.getLong("tunResourceEpoch", 0L));
        // Counters are only trusted while the service still holds the TUN resource for the stored
        // epoch and a TUN name is known.
        boolean tunResourceHeld = NexusVpnService.holdsTunResource(tunResourceEpoch);
        if (tunInterfaceName.isEmpty() || !tunResourceHeld) {
            counterSource = "unavailable";
        }
        // Records written without connectedAt fall back to the status timestamp while connected.
        if (connectedAt <= 0L && "connected".equals(status)) {
            connectedAt = Math.max(0L, timestamp);
        }
        // Outside connected and connecting, every counter, speed and connectedAt is zeroed so a
        // finished session never shows live numbers.
        if (!"connected".equals(status) && !"connecting".equals(status)) {
            counterSource = "unavailable";
            bytesReceived = 0L;
            bytesSent = 0L;
            uidBytesReceived = 0L;
            uidBytesSent = 0L;
            downloadSpeedBps = 0L;
            uploadSpeedBps = 0L;
            connectedAt = 0L;
        }

        JSObject js = new JSObject();
        // A pending VPN permission request takes precedence over the persisted status.
        VpnPermissionPending.State permissionState =
            permissionPending().status(android.os.SystemClock.elapsedRealtime());
        js.put("permissionPendingState", permissionState.name());
        // Lifecycle precedence: a pending permission wins; connected gives CONNECTED only with a
        // live TUN, else CORE_READY; connecting gives CORE_READY with a live TUN, else CONNECTING;
        // then DISCONNECTING; then DISCONNECTED when teardown reached a positive generation, else
        // IDLE. Example: disconnected with generation 3 and teardown 3 gives DISCONNECTED;
        // generation 0 gives IDLE.
        String lifecycle =
            permissionState == VpnPermissionPending.State.PENDING
                ? "PERMISSION_PENDING"
                : "connected".equals(status)
                ? (hasLocalTun && !engineStale ? "CONNECTED" : "CORE_READY")
                : "connecting".equals(status)
                ? (hasLocalTun && !engineStale ? "CORE_READY" : "CONNECTING")
                : "disconnecting".equals(status)
                ? "DISCONNECTING"
                : teardownCompletedGeneration >= nativeGeneration
                    && nativeGeneration > 0L
                ? "DISCONNECTED"
                : "IDLE";
        String activeProtocol = p.getString("protocol", "");
        // A missing or unknown IP family policy falls back to SYSTEM.
        String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(
            p.getString("ipFamilyPolicy", "SYSTEM")
        );
        if (ipFamilyPolicy.isEmpty()) ipFamilyPolicy = "SYSTEM";
        String actualEndpointFamily = p.getString(
            "actualEndpointFamily",
            "UNAVAILABLE"
        );
        String dnsMode = p.getString("dnsMode", "UNDERLAY_DIRECT");
        int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(
            p.getInt("recommendedMtu", 1500)
        );
        int effectiveMtu = Math.max(0, p.getInt("effectiveMtu", 0));
        String mtuPolicyVersion = p.getString("mtuPolicyVersion", "");
        // Maps the stored protocol to a core id by a case-insensitive match on three names; every
        // other value, including an empty protocol, maps to the default core id.
        String activeCoreId = "NAIVE_HTTPS".equalsIgnoreCase(activeProtocol)
            ? "NAIVE"
            : "MIERU".equalsIgnoreCase(activeProtocol)
                ? "MIERU"
                : "HYSTERIA2".equalsIgnoreCase(activeProtocol)
                    ? "HYSTERIA2"
                    : "XRAY";
        // The core version here comes from the bundled manifest keyed by the lower-case core id,
        // not from running the binary, so status reads stay cheap.
        String activeCoreVersion = readCoreVersionManifest(
            activeCoreId.toLowerCase(java.util.Locale.ROOT));
        int activeSocksPort = activeSocksPort();
        // tunnelValidated needs a connected status, a live non-stale engine, exact TUN counters
        // and at least one received byte, so a tunnel that has not yet carried traffic is never
        // reported as validated.
        boolean tunnelValidated = "connected".equals(status)
            && hasLocalTun
            && !engineStale
            && "exact_tun".equals(counterSource)
            && bytesReceived > 0L;
        js.put("schemaVersion", 2);
        js.put("lifecycle", lifecycle);
        js.put("status", status);
        js.put("timestamp", timestamp);
        if (sessionId != null && !sessionId.isEmpty()) js.put("sessionId", sessionId);
        if (attemptId != null && !attemptId.isEmpty()) js.put("attemptId", attemptId);
        if (candidateAttemptId != null && !candidateAttemptId.isEmpty()) {
            js.put("candidateAttemptId", candidateAttemptId);
        }
        // Generation and resource fields are left out when zero, so callers can tell never-set
        // from a real value.
        if (nativeGeneration > 0L) js.put("nativeGeneration", nativeGeneration);
        if (tunResourceEpoch > 0L) {
            js.put("resourceEpoch", tunResourceEpoch);
            js.put("tunResourceHeld", tunResourceHeld);
        }
        if (serverId != null && !serverId.isEmpty()) js.put("serverId", serverId);
        appendCurrentServerState(js, p);
        if (error != null && !error.isEmpty()) js.put("error", error);
        if (errorCode != null && !errorCode.isEmpty()) js.put("errorCode", errorCode);
        if (errorAt > 0L) js.put("errorAt", errorAt);
        js.put("xrayAlive", xrayAlive);
        // coreAlive mirrors xrayAlive under a core-neutral name.
        js.put("coreAlive", xrayAlive);
        js.put("coreId", activeCoreId);
        js.put("ipFamilyPolicy", ipFamilyPolicy);
        js.put("actualEndpointFamily", actualEndpointFamily == null
            ? "UNAVAILABLE"
            : actualEndpointFamily);
        js.put("dnsMode", dnsMode == null ? "UNDERLAY_DIRECT" : dnsMode);
        if (recommendedMtu > 0) js.put("recommendedMtu", recommendedMtu);
        if (effectiveMtu > 0) js.put("effectiveMtu", effectiveMtu);
        if (mtuPolicyVersion != null && !mtuPolicyVersion.isEmpty()) {
            js.put("mtuPolicyVersion", mtuPolicyVersion);
        }
        if (!activeCoreVersion.isEmpty()) js.put("coreVersion", activeCoreVersion);
        // The SOCKS port is only exposed while connected or connecting, so a port left from an
        // ended session stays hidden.
        if (activeSocksPort > 0 && active) js.put("socksPort", activeSocksPort);
        js.put("tun2socksAlive", t2sAlive);
        js.put("teardownCompletedGeneration", teardownCompletedGeneration);
        js.put("tunnelValidated", tunnelValidated);
        js.put("restartInProgress", restartInProgress);
        js.put("coreProxyReady", p.getBoolean("coreProxyReady", false));
        js.put(
            "transportHandshakeConfirmed",
            p.getBoolean("transportHandshakeConfirmed", false)
        );
        // The settling deadline is only reported while it still lies in the future.
        long startFailureSettlingUntil = p.getLong("startFailureSettlingUntil", 0L);
        if (startFailureSettlingUntil > System.currentTimeMillis()) {
            js.put("startFailureSettlingUntil", startFailureSettlingUntil);
        }
        String egressSmokeTest = p.getString("egressSmokeTest", "");
        if (egressSmokeTest != null && !egressSmokeTest.isEmpty()) {
            js.put("egressSmokeTest", egressSmokeTest);
        }
        // Failure details are grouped under failureScope; without a scope none of the other
        // failure fields are reported.
        String failureScope = p.getString("failureScope", "");
        if (failureScope != null && !failureScope.isEmpty()) {
            js.put("failureScope", failureScope);
            js.put("failureDisposition", p.getString("failureDisposition", ""));
            js.put("failureEvidence", p.getString("failureEvidence", ""));
            js.put("failureStage", p.getString("failureStage", ""));
            String failureReasonKind = p.getString("failureReasonKind", "");
            if (failureReasonKind != null && !failureReasonKind.isEmpty()) {
                js.put("failureReasonKind", failureReasonKind);
            }
        }
        // Underlay epoch: the live tracker value when present, otherwise the
        // value persisted in SharedPreferences.
        UnderlayEpochTracker epochHandle = UnderlayEpochTracker.sharedIfPresent();
        // Prefers the tracker's live epoch when a tracker exists in this process, otherwise the
        // stored value.
        long underlayEpoch = epochHandle != null
            ? epochHandle.epoch()
            : Math.max(0L, p.getLong("underlayEpoch", 0L));
        // Omitted when no epoch is known.
        if (underlayEpoch > 0L) js.put("underlayEpoch", underlayEpoch);

        // Current underlay snapshot, only when the tracker has one.
        if (epochHandle != null) {
            UnderlaySnapshot snap = epochHandle.current();
            if (snap.isPresent()) {
                js.put("underlayTransport", snap.transport);
                js.put("underlayIpFamily", snap.ipFamily());
                js.put("underlayValidated", snap.validated);
                js.put("underlayCaptivePortal", snap.captivePortal);
                String fp = snap.fingerprint();
                if (!fp.isEmpty()) js.put("underlayFingerprint", fp);
            }
        }

        // Current connection control lease.
        ConnectionControlLease controlLease = ConnectionControlLeaseStore.current(getContext(), now);
        // The lease owner is always reported, while expiry and attempt id only when set.
        js.put("controlLeaseOwner", controlLease.owner);
        if (controlLease.expiresAt > 0L) {
            js.put("controlLeaseExpiresAt", controlLease.expiresAt);
        }
        if (!controlLease.attemptId.isEmpty()) {
            js.put("controlLeaseAttemptId", controlLease.attemptId);
        }

        // Network state comes from a live ConnectivityManager scan, not from preferences.
        appendVpnNetworkState(js, p);
        js.put("splitTunnelAppPickerSupported", isSplitTunnelAppPickerSupported());
        js.put("distributionFlavor", distributionFlavor());
        // Only the always-on keys that the reader filled are copied; when settings were unreadable
        // only the readable flag, set false, is passed on.
        JSONObject alwaysOn = readAlwaysOnState();
        if (alwaysOn.has("alwaysOnStatusReadable")) {
            js.put("alwaysOnStatusReadable", alwaysOn.optBoolean("alwaysOnStatusReadable", false));
        }
        if (alwaysOn.has("alwaysOnVpnConfigured")) {
            js.put("alwaysOnVpnConfigured", alwaysOn.optBoolean("alwaysOnVpnConfigured", false));
        }
        if (alwaysOn.has("alwaysOnVpnEnabled")) {
            js.put("alwaysOnVpnEnabled", alwaysOn.optBoolean("alwaysOnVpnEnabled", false));
        }
        if (alwaysOn.has("anotherAlwaysOnVpnConfigured")) {
            js.put("anotherAlwaysOnVpnConfigured", alwaysOn.optBoolean("anotherAlwaysOnVpnConfigured", false));
        }
        if (alwaysOn.has("lockdownVpnEnabled")) {
            js.put("lockdownVpnEnabled", alwaysOn.optBoolean("lockdownVpnEnabled", false));
        }
        if (alwaysOn.has("alwaysOnVpnPackage")) {
            js.put("alwaysOnVpnPackage", alwaysOn.optString("alwaysOnVpnPackage", ""));
        }
        if (engineHeartbeatAt > 0L) js.put("engineHeartbeatAt", engineHeartbeatAt);
        js.put("engineReady", hasLocalTun && !engineStale);
        js.put("engineStale", engineStale);
        // Recovery is offered only for an active, non-stale session that still has a route URI,
        // session id, attempt id and positive generation stored.
        js.put("recoveryAvailable",
            active
                && !engineStale
                && uri != null
                && !uri.trim().isEmpty()
                && sessionId != null
                && !sessionId.trim().isEmpty()
                && attemptId != null
                && !attemptId.trim().isEmpty()
                && nativeGeneration > 0L);
        // POST_NOTIFICATIONS is a runtime permission from API 33 on.
        boolean notificationPermissionGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        js.put("notificationPermissionGranted", notificationPermissionGranted);
        String notificationPermissionRequestId =
            p.getString("notificationPermissionRequestId", "");
        long notificationPermissionRequestedAt =
            p.getLong("notificationPermissionRequestedAt", 0L);
        // A notification request counts as pending for 120 s after it was issued with an id, and
        // only while the permission is still denied. Example: requested 90 s ago gives pending;
        // 130 s ago does not.
        boolean notificationPermissionPending = !notificationPermissionGranted
            && !notificationPermissionRequestId.isEmpty()
            && notificationPermissionRequestedAt > 0L
            && now - notificationPermissionRequestedAt <= 120_000L;
        js.put("notificationPermissionPending", notificationPermissionPending);
        if (notificationPermissionPending) {
            js.put("notificationPermissionRequestId", notificationPermissionRequestId);
        }

        // The tun-prefixed fields repeat the TUN byte counters, while the appUid fields carry the
        // separate per-app counters.
        js.put("bytesReceived", bytesReceived);
        js.put("bytesSent", bytesSent);
        js.put("tunBytesReceived", bytesReceived);
        js.put("tunBytesSent", bytesSent);
        js.put("appUidBytesReceived", uidBytesReceived);
        js.put("appUidBytesSent", uidBytesSent);
        js.put("counterSource", counterSource);
        js.put("quotaCounterSource", p.getString("quotaCounterSource", counterSource));
        // When counters are unavailable the reason is picked in order: no TUN resource or an
        // inactive status, then an unknown interface name (keeping a stored identity reason if
        // any), otherwise unreadable counters.
        if (!"exact_tun".equals(counterSource)) {
            String reason = p.getString("tunIdentityReason", "");
            if (tunResourceEpoch <= 0L
                || (!"connected".equals(status) && !"connecting".equals(status))) {
                reason = "NO_TUN_RESOURCE";
            } else if (tunInterfaceName.isEmpty()) {
                if (reason == null || reason.isEmpty()) {
                    reason = "INTERFACE_NAME_UNKNOWN";
                }
            } else {
                reason = "INTERFACE_COUNTERS_UNREADABLE";
            }
            js.put("counterAvailabilityReason", reason);
        }
        js.put("downloadSpeedBps", downloadSpeedBps);
        js.put("uploadSpeedBps", uploadSpeedBps);
        js.put("trafficLastSampleAt", trafficLastSampleAt);
        js.put("trafficLastRxBytes", trafficLastRxBytes);
        js.put("trafficLastTxBytes", trafficLastTxBytes);
        if (connectedAt > 0L) js.put("connectedAt", connectedAt);

        // Restart diagnostics are omitted when no restart has happened.
        if (lastRestartReason != null && !lastRestartReason.isEmpty()) {
            js.put("lastRestartReason", lastRestartReason);
        }
        if (lastRestartMessage != null && !lastRestartMessage.isEmpty()) {
            js.put("lastRestartMessage", lastRestartMessage);
        }
        if (lastRestartAt > 0L) js.put("lastRestartAt", lastRestartAt);
        if (lastRestartAt > 0L
            && lastRestartSessionId != null
            && !lastRestartSessionId.isEmpty()) {
            js.put("lastRestartSessionId", lastRestartSessionId);
        }
        // The restart block is only reported while it still lies in the future.
        if (restartBlockUntilMs > now) {
            js.put("restartBlockedUntil", restartBlockUntilMs);
        }

        js.put("domainRoutingEnabled", domainRoutingEnabled);
        js.put("domainRoutingDatasetCode", domainRoutingDatasetCode == null ? "" : domainRoutingDatasetCode);
        js.put("domainRoutingDatasetVersion", domainRoutingDatasetVersion == null ? "" : domainRoutingDatasetVersion);
        js.put("domainRoutingRulesSha256", domainRoutingRulesSha256 == null ? "" : domainRoutingRulesSha256);
        // Uses the cached count, so repeated snapshots with unchanged rules skip parsing the JSON
        // array.
        js.put("domainRoutingRulesCount", countJsonArrayItems(domainRoutingRules));
        js.put("domainRoutingLanBypass", domainRoutingLanBypass);
        return js;
    }

    /**
     * Argument-free variant: captures exit info using the previous run's start
     * time and build, then records this run.
     */
    private void captureRecentProcessExitInfo() {
        // The previous run's values must be read before rememberThisRun overwrites them; the
        // finally block records this run even when capturing the exit throws.
        long prevRunStart = prefs().getLong("lastRunStartedAt", 0L);
        long prevRunBuild = prefs().getLong("lastRunBuild", 0L);
        try {
            captureRecentProcessExitInfo(prevRunStart, prevRunBuild);
        } finally {
            rememberThisRun();
        }
    }

    // Keeps the newest `keep` subdirectories of `parent` and deletes the rest.
    private void cleanupOldDirs(File parent, int keep) {
        if (parent == null || !parent.exists() || !parent.isDirectory()) return;
        File[] kids = parent.listFiles(File::isDirectory);
        // Nothing is deleted when listing fails or the count is within the limit. Example: 12
        // folders with keep 10 deletes the two with the oldest modification times.
        if (kids == null || kids.length <= keep) return;
        sortNewestFirst(kids);
        for (int i = keep; i < kids.length; i++) deleteRecursively(kids[i]);
    }

    /**
     * Removes all seven pending-permission keys on the given editor and returns it; the caller
     * decides whether to apply or commit.
     */
    private static SharedPreferences.Editor clearPendingPermission(SharedPreferences.Editor editor) {
        return editor
            .remove("permissionRequestId")
            .remove("permissionAttemptId")
            .remove("permissionGeneration")
            .remove("permissionExpiresAt")
            .remove("permissionIssuedElapsed")
            .remove("permissionValidMs")
            .remove("permissionProcessEpoch");
    }

  /**
   * Коллектор активных environment-сигналов (root/frida/etc). Возвращает
   * пустой массив если ничего не нашли.
   */
  private JSArray collectEnvironmentSignals() {
    // Each check adds at most one fixed signal string, in this order: su binary, test-keys build
    // tag, root framework folders, instrumentation server files, hook framework class, emulator
    // build properties, attached debugger. An exception stops the remaining checks but keeps the
    // signals found so far.
    JSArray signals = new JSArray();
    try {
      // Root detection — common su binary locations.
      String[] suPaths = new String[]{
          "/system/bin/su",
          "/system/xbin/su",
          "/sbin/su",
          "/system/sd/xbin/su",
          "/data/local/bin/su",
          "/data/local/xbin/su",
          "/data/local/su",
          "/su/bin/su",
      };
      boolean suFound = false;
      for (String path : suPaths) {
        if (new java.io.File(path).exists()) {
          suFound = true;
          break;
        }
      }
      if (suFound) {
        signals.put("root_su_binary");
      }

      // ROM test-keys — признак custom-roms / unofficial builds.
      String tags = android.os.Build.TAGS;
      if (tags != null && tags.contains("test-keys")) {
        signals.put("build_test_keys");
      }

      // Magisk artifacts.
      String[] magiskPaths = new String[]{
          "/sbin/.magisk",
          "/data/adb/magisk",
          "/data/adb/modules",
      };
      for (String path : magiskPaths) {
        if (new java.io.File(path).exists()) {
          signals.put("magisk_artifacts");
          break;
        }
      }

      // Frida server artifacts.
      String[] fridaPaths = new String[]{
          "/data/local/tmp/frida-server",
          "/data/local/tmp/re.frida.server",
      };
      for (String path : fridaPaths) {
        if (new java.io.File(path).exists()) {
          signals.put("frida_artifacts");
          break;
        }
      }

      // Xposed framework.
      try {
        // Class.forName only succeeds when the hook framework's bridge class is loadable by this
        // app's class loader.
        Class.forName("de.robv.android.xposed.XposedBridge");
        signals.put("xposed_installed");
      } catch (ClassNotFoundException ignored) {
        // not loaded — нормальное поведение.
      }

      // Emulator detection через Build props (light heuristic).
      String fp = android.os.Build.FINGERPRINT == null ? "" :
          android.os.Build.FINGERPRINT.toLowerCase(java.util.Locale.ROOT);
      String model = android.os.Build.MODEL == null ? "" :
          android.os.Build.MODEL.toLowerCase(java.util.Locale.ROOT);
      String product = android.os.Build.PRODUCT == null ? "" :
          android.os.Build.PRODUCT.toLowerCase(java.util.Locale.ROOT);
      // Any one of these fingerprint, model or product substrings marks the build as an emulator;
      // a product name merely containing sdk also matches.
      if (fp.startsWith("generic") || fp.contains("emulator")
          || model.contains("google_sdk") || model.contains("sdk_gphone")
          || product.contains("sdk") || product.contains("emulator")) {
        signals.put("emulator_build");
      }

      // Active debugger.
      if (android.os.Debug.isDebuggerConnected()) {
        signals.put("debugger_attached");
      }
    } catch (Exception ex) {
      // любой сбой — возвращаем что насобирали.
    }
    return signals;
  }

  /**
   * Sends a JavaScript-requested HTTP request through ConnectIpHttpClient.request after preflight
   * checks on method, path (with the auth path list enabled), deadline, headers and body size.
   * Unlike the SOCKS variant it performs no session, generation or proxy ownership checks. Every
   * path either resolves with status, headers, body and observation or rejects with an error code
   * and the observation.
   */
  private void connectIpRequestBlocking(PluginCall call, ControlPlaneObservation observation) {
    observation.started();
    try {
      String baseUrl = call.getString("baseUrl", "");
      String token = call.getString("connectIp", "");
      String path = call.getString("path", "");
      String method = call.getString("method", "GET").trim().toUpperCase(Locale.ROOT);
      long deadlineAt = readCallEpochMillis(call, "deadlineAt");
      long timeoutMs = readCallEpochMillis(call, "timeoutMs");
      if (!"GET".equals(method) && !"POST".equals(method)
          && !"PUT".equals(method) && !"DELETE".equals(method)) {
        rejectPreflight(call, observation, "Unsupported native control-plane method", "CONTROL_PLANE_METHOD_NOT_ALLOWED");
        return;
      }
      if (!isAllowedControlPlanePath(path, true)) {
        rejectPreflight(call, observation, "Native control-plane path is not allowed", "CONTROL_PLANE_PATH_NOT_ALLOWED");
        return;
      }
      // An explicit timeoutMs wins; otherwise the time left until deadlineAt is used, and zero or
      // less rejects before any network work.
      if (timeoutMs <= 0) timeoutMs = deadlineAt - System.currentTimeMillis();
      if (timeoutMs <= 0) {
        rejectPreflight(call, observation, "Native control-plane deadline exceeded", "BACKEND_REQUEST_DEADLINE_EXCEEDED");
        return;
      }

      Map<String, String> headers = new LinkedHashMap<>();
      JSONObject values = call.getObject("headers");
      if (values != null) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // Headers outside the allow list are dropped silently rather than failing the request.
          if (isAllowedControlPlaneHeader(key)) headers.put(key, values.optString(key, ""));
        }
      }
      String body = call.getString("body");
      // The 1 MiB limit counts UTF-8 bytes: a 600,000-character Cyrillic body takes two bytes per
      // character, 1,200,000 bytes, and is refused.
      if (body != null && body.getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
        rejectPreflight(call, observation, "Native control-plane request body is too large", "CONTROL_PLANE_BODY_TOO_LARGE");
        return;
      }
      // The timeout passed on is clamped to 500..30,000 ms. Example: 45 s remaining becomes
      // 30,000, and 200 ms becomes 500.
      ConnectIpHttpClient.Response response = ConnectIpHttpClient.request(
          baseUrl,
          token,
          method,
          path,
          headers,
          body,
          (int) Math.max(500, Math.min(30_000, timeoutMs)),
          observation
      );
      JSObject responseHeaders = new JSObject();
      for (Map.Entry<String, String> entry : response.headers.entrySet()) {
        responseHeaders.put(entry.getKey(), entry.getValue());
      }
      JSObject result = new JSObject();
      result.put("status", response.status);
      result.put("headers", responseHeaders);
      result.put("body", response.body);
      result.put("observation", observationJs(observation));
      call.resolve(result);
    } catch (ConnectIpHttpClient.RequestFailedException err) {
      Log.w("NexusVpnPlugin", "Connect-IP control-plane request failed: " + describeControlPlaneCall(call), err);
      // Client failures keep the client's own message and error code.
      call.reject(err.getMessage(), err.code, observationData(observation));
    } catch (Exception err) {
      Log.w("NexusVpnPlugin", "Connect-IP control-plane request failed: " + describeControlPlaneCall(call), err);
      // Any other exception is recorded on the observation as CONNECT_IP_REQUEST_FAILED before the
      // call is rejected with the same code.
      observation.failed("CONNECT_IP_REQUEST_FAILED", err, null);
      call.reject("Connect-IP request failed: " + err.getMessage(), "CONNECT_IP_REQUEST_FAILED", observationData(observation));
    }
  }

  /**
   * ConnectivityManager from the plugin context, or null when the context is missing or the lookup
   * throws.
   */
  private ConnectivityManager connectivity() {
    try {
      Context context = getContext();
      return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Sends an HTTPS request through the tunnel's local SOCKS proxy, but only for the current tunnel
   * owner. Preflight order: transport id, method, path, HTTPS hostname endpoint, loopback proxy,
   * deadline, then the caller's session id, native generation and proxy port against the stored
   * ones. After the response arrives ownership is checked again, and a response from a replaced
   * tunnel is rejected as STALE_CONTROL_PLANE_REQUEST instead of being returned.
   */
  private void controlPlaneRequestBlocking(PluginCall call, ControlPlaneObservation observation) {
    observation.started();
    try {
      String transportId = call.getString("transportId", "");
      String baseUrl = call.getString("baseUrl", "");
      String path = call.getString("path", "");
      String method = call.getString("method", "GET").trim().toUpperCase(Locale.ROOT);
      String proxyHost = call.getString("proxyHost", "");
      // A missing proxy port becomes 0 and fails the proxy check below.
      Integer reportedProxyPort = call.getInt("proxyPort");
      int proxyPort = reportedProxyPort == null ? 0 : reportedProxyPort;
      long deadlineAt = readCallEpochMillis(call, "deadlineAt");
      long timeoutMs = readCallEpochMillis(call, "timeoutMs");
      String expectedSessionId = call.getString("tunnelSessionId", "");
      long expectedGeneration = readCallEpochMillis(call, "nativeGeneration");

      if (!"native_socks_https".equals(transportId)) {
        rejectPreflight(call, observation, "Unsupported native control-plane transport", "CONTROL_PLANE_TRANSPORT_UNSUPPORTED");
        return;
      }
      if (!"GET".equals(method)
          && !"POST".equals(method)
          && !"PUT".equals(method)
          && !"DELETE".equals(method)) {
        rejectPreflight(call, observation, "Unsupported native control-plane method", "CONTROL_PLANE_METHOD_NOT_ALLOWED");
        return;
      }
      if (!isAllowedControlPlanePath(path)) {
        rejectPreflight(call, observation, "Native control-plane path is not allowed", "CONTROL_PLANE_PATH_NOT_ALLOWED");
        return;
      }
      // URI.create throws on a malformed URL, and the outer catch turns that into
      // CONTROL_PLANE_REQUEST_FAILED.
      URI baseUri = URI.create(baseUrl);
      if (!"https".equalsIgnoreCase(baseUri.getScheme())
          || baseUri.getHost() == null
          || isIpLiteral(baseUri.getHost())) {
        rejectPreflight(call, observation, "Native control-plane endpoint requires an HTTPS hostname", "CONTROL_PLANE_ENDPOINT_NOT_ALLOWED");
        return;
      }
      if (!"127.0.0.1".equals(proxyHost) || proxyPort < 1 || proxyPort > 65535) {
        rejectPreflight(call, observation, "Native control-plane proxy is not local", "CONTROL_PLANE_PROXY_NOT_ALLOWED");
        return;
      }
      if (timeoutMs <= 0) timeoutMs = deadlineAt - System.currentTimeMillis();
      if (timeoutMs <= 0) {
        rejectPreflight(call, observation, "Native control-plane deadline exceeded", "BACKEND_REQUEST_DEADLINE_EXCEEDED");
        return;
      }
      SharedPreferences preferences = prefs();
      String sessionId = preferences.getString("sessionId", "");
      long currentGeneration = preferences.getLong("nativeGeneration", 0L);
      int currentProxyPort = activeSocksPort();
      // Missing binding fields are rejected before comparing, so an unbound caller can never match
      // an empty stored session.
      if (expectedSessionId.isEmpty() || expectedGeneration <= 0) {
        rejectPreflight(call, observation, "Native control-plane ownership is required", "CONTROL_PLANE_BINDING_REQUIRED");
        return;
      }
      if (!expectedSessionId.equals(sessionId)) {
        rejectPreflight(call, observation, "Tunnel session changed before native request", "CONTROL_PLANE_SESSION_CHANGED");
        return;
      }
      if (expectedGeneration != currentGeneration) {
        rejectPreflight(call, observation, "Native generation changed before native request", "CONTROL_PLANE_GENERATION_CHANGED");
        return;
      }
      // The caller's port must equal the port the service currently publishes; a proxy restarted
      // on a new port fails here.
      if (currentProxyPort <= 0 || proxyPort != currentProxyPort) {
        rejectPreflight(call, observation, "Tunnel proxy ownership changed before native request", "CONTROL_PLANE_PROXY_CHANGED");
        return;
      }

      Map<String, String> headers = new LinkedHashMap<>();
      JSONObject values = call.getObject("headers");
      if (values != null) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (isAllowedControlPlaneHeader(key)) headers.put(key, values.optString(key, ""));
        }
      }
      String body = call.getString("body");
      if (body != null && body.getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
        rejectPreflight(call, observation, "Native control-plane request body is too large", "CONTROL_PLANE_BODY_TOO_LARGE");
        return;
      }
      ConnectIpHttpClient.Response response = ConnectIpHttpClient.requestThroughSocks(
          baseUrl,
          proxyHost,
          proxyPort,
          method,
          path,
          headers,
          body,
          (int) Math.max(500, Math.min(30_000, timeoutMs)),
          observation
      );
      JSObject responseHeaders = new JSObject();
      for (Map.Entry<String, String> entry : response.headers.entrySet()) {
        responseHeaders.put(entry.getKey(), entry.getValue());
      }
      JSObject result = new JSObject();
      result.put("status", response.status);
      result.put("headers", responseHeaders);
      result.put("body", response.body);
      // The second check uses fresh preference reads. Example: if a reconnect moved the generation
      // from 4 to 5 while the request was in flight, the response is discarded.
      if (!matchesControlPlaneOwnership(
          expectedSessionId,
          expectedGeneration,
          proxyPort,
          preferences.getString("sessionId", ""),
          preferences.getLong("nativeGeneration", 0L),
          activeSocksPort()
      )) {
        // The observation records the discard, and the rejection carries it to JavaScript.
        observation.discardedAsStale("STALE_CONTROL_PLANE_REQUEST");
        call.reject(
            "Tunnel ownership changed while native control-plane request was in flight",
            "STALE_CONTROL_PLANE_REQUEST",
            observationData(observation)
        );
        return;
      }
      result.put("observation", observationJs(observation));
      call.resolve(result);
    } catch (ConnectIpHttpClient.RequestFailedException err) {
      Log.w("NexusVpnPlugin", "Native control-plane request failed: " + describeControlPlaneCall(call), err);
      call.reject(err.getMessage(), err.code, observationData(observation));
    } catch (Exception err) {
      Log.w("NexusVpnPlugin", "Native control-plane request failed: " + describeControlPlaneCall(call), err);
      observation.failed("CONTROL_PLANE_REQUEST_FAILED", err, null);
      call.reject("Native control-plane request failed: " + err.getMessage(), "CONTROL_PLANE_REQUEST_FAILED", observationData(observation));
    }
  }

  /**
   * True when the core binary is a non-empty regular file in the app's native library folder; any
   * lookup error counts as missing.
   */
  private boolean coreBinaryExists(String name) {
    try {
      String dir = getContext().getApplicationInfo().nativeLibraryDir;
      if (dir == null || dir.trim().isEmpty()) return false;
      java.io.File file = new java.io.File(dir, name);
      return file.exists() && file.isFile() && file.length() > 0;
    } catch (Exception ignored) {
      return false;
    }
  }
  /**
   * Streams the binary through SHA-256 in 64 KiB chunks and returns lower-case hex, or an empty
   * string when the folder or file is missing or reading fails.
   */
  private String coreBinarySha256(String name) {
    try {
      String dir = getContext().getApplicationInfo().nativeLibraryDir;
      if (dir == null || dir.trim().isEmpty()) return "";
      java.io.File file = new java.io.File(dir, name);
      if (!file.exists() || !file.isFile()) return "";

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream stream = new FileInputStream(file)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = stream.read(buffer)) > 0) {
          digest.update(buffer, 0, read);
        }
      }

      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Counts the items in a JSON array string, reusing the cached count when the string equals the
   * last one parsed. Check and update are separate locked blocks, so two threads may both parse;
   * each writes a consistent string and count pair. Blank or unparsable input returns 0 and leaves
   * the cache unchanged.
   */
  private int countJsonArrayItems(String raw) {
    try {
      if (raw == null || raw.trim().isEmpty()) return 0;
      synchronized (VPNPlugin.class) {
        if (raw.equals(cachedRulesJson)) {
          return cachedRulesCount;
        }
      }

      int n = new JSONArray(raw).length();
      synchronized (VPNPlugin.class) {
        cachedRulesJson = raw;
        cachedRulesCount = n;
      }
      return n;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Wraps the send intent in a chooser that reports the picked target back to JavaScript as a
   * diagnosticShareChosen event. A one-shot receiver is registered on the application context for
   * the app's private action. If any step throws, a plain chooser without the callback is
   * returned, so sharing still works without the report.
   */
  private Intent createDiagnosticShareChooser(
      Context context,
      Intent sendIntent,
      String title,
      String fileName
  ) {
    try {
      // From API 31 a PendingIntent must declare mutability; it is made mutable so the system can
      // add the chosen component extra to the callback.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
          : PendingIntent.FLAG_UPDATE_CURRENT;
      final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs when the chooser reports a pick; the payload carries the file name and the chosen
        // component and package, empty when the intent lacks them.
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
          try {
            // Unregistering first means any second broadcast for this chooser is ignored.
            receiverContext.getApplicationContext().unregisterReceiver(this);
          } catch (Exception ignored) {
            // Already released.
          }
          ComponentName selected = intent == null
              ? null
              : intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
          JSObject payload = new JSObject();
          payload.put("fileName", fileName);
          payload.put("component", selected == null ? "" : selected.flattenToShortString());
          payload.put("packageName", selected == null ? "" : selected.getPackageName());
          notifyListeners("diagnosticShareChosen", payload);
        }
      };
      IntentFilter filter = new IntentFilter("com.lannora.vpn.DIAGNOSTIC_SHARE_CHOSEN");
      Context appContext = context.getApplicationContext();
      // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
      ContextCompat.registerReceiver(
          appContext,
          receiver,
          filter,
          ContextCompat.RECEIVER_NOT_EXPORTED
      );
      // An explicit package keeps the callback broadcast inside this app.
      Intent callback = new Intent("com.lannora.vpn.DIAGNOSTIC_SHARE_CHOSEN")
          .setPackage(context.getPackageName());
      // The request code is the current time masked to a non-negative int, so choosers opened in
      // different milliseconds get their own PendingIntent instead of updating an earlier one.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          appContext,
          (int) (System.currentTimeMillis() & Integer.MAX_VALUE),
          callback,
          flags
      );
      return Intent.createChooser(sendIntent, title, pendingIntent.getIntentSender());
    } catch (Exception err) {
      Log.w("NexusVpnPlugin", "Share chooser callback unavailable: " + err.getMessage());
      return Intent.createChooser(sendIntent, title);
    }
  }

  /**
   * Refreshes the physical network selector and returns the resulting epoch, logging
   * underlay_epoch_observed when the epoch or only its conditions changed. Returns 0 when the
   * selector reports nothing or throws, which callers treat as unknown.
   */
  private long currentUnderlayEpoch() {
    try {
      UnderlayEpochTracker.Change change = PhysicalNetworkSelector.refresh(getContext(), connectivity(), telephony());
      if (change != null && (change.changed || change.conditionOnly)) {
        try {
          JSONObject payload = new JSONObject();
          payload.put("source", "plugin_refresh");
          payload.put("oldEpoch", change.oldEpoch);
          payload.put("newEpoch", change.newEpoch);
          payload.put("changeMask", change.maskText());
          payload.put("conditionOnly", change.conditionOnly);
          payload.put("initial", change.initial);
          payload.put("underlay", change.snapshot.describe());
          logInternal("info", "underlay_epoch_observed", null, payload, "app", null);
        } catch (Exception ignored) {
          // Underlay logging must not affect the caller.
        }
      }
      return change == null ? 0 : change.newEpoch;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /** Built-in routing probe targets with the route each one is expected to take. */
  private JSArray defaultRoutingProbeTests() {
    // Used when the caller supplies no tests: four sites expected to go direct and three expected
    // through the proxy, one of them over plain HTTP.
    JSArray tests = new JSArray();
    tests.put(new JSObject().put("name", "Госуслуги").put("url", "https://www.gosuslugi.ru/").put("expectedRoute", "direct"));
    tests.put(new JSObject().put("name", "Wildberries").put("url", "https://www.wb.ru/").put("expectedRoute", "direct"));
    tests.put(new JSObject().put("name", "Ozon").put("url", "https://www.ozon.ru/").put("expectedRoute", "direct"));
    tests.put(new JSObject().put("name", "Yandex").put("url", "https://ya.ru/").put("expectedRoute", "direct"));
    tests.put(new JSObject().put("name", "YouTube").put("url", "http://www.youtube.com/generate_204").put("expectedRoute", "proxy"));
    tests.put(new JSObject().put("name", "OpenAI").put("url", "https://openai.com/").put("expectedRoute", "proxy"));
    tests.put(new JSObject().put("name", "Cloudflare trace").put("url", "https://www.cloudflare.com/cdn-cgi/trace").put("expectedRoute", "proxy"));
    return tests;
  }

  /**
   * Deletes children depth-first before the folder itself; a failed delete is ignored and simply
   * leaves that item in place.
   */
  private void deleteRecursively(File file) {
    if (file == null || !file.exists()) return;
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) deleteRecursively(child);
      }
    }
    //noinspection ResultOfMethodCallIgnored
    file.delete();
  }

  private String describeControlPlaneCall(PluginCall call) {
    String baseUrl = call.getString("baseUrl", "");
    String path = call.getString("path", "");
    String method = call.getString("method", "GET");
    try {
      String host = URI.create(baseUrl).getHost();
      if (host != null && !host.isEmpty()) {
        baseUrl = host;
      }
    } catch (Exception ignored) {
      // Keep the original string for malformed inputs.
    }
    int queryIndex = path.indexOf('?');
    return method + " " + baseUrl + (queryIndex >= 0 ? path.substring(0, queryIndex) : path);
  }

  /**
   * Build-time flavor name in lower case, reported with status and attestation.
   */
  private String distributionFlavor() {
    return BuildConfig.NEXUS_DISTRIBUTION_FLAVOR.toLowerCase(Locale.ROOT);
  }

  /**
   * Hashes eight values as length-prefixed parts joined by "|", with the two booleans written as
   * true or false. Length prefixes keep part boundaries unambiguous: parts "a|" and "b" give
   * "2:a||1:b", while "a" and "|b" give "1:a|2:|b".
   */
  private String effectiveRoutingSha(
      String coreRulesSha,
      String addonRulesSha,
      boolean addonDeltaSigned,
      boolean addonDeltaRollbackSafe,
      String addonDeltaBuildId,
      String addonDeltaRootSha,
      String addonDeltaPayloadSha,
      String addonDeltaVerifiedAt
  ) {
    String raw =
        routingHashPart(coreRulesSha)
            + "|"
            + routingHashPart(addonRulesSha)
            + "|"
            + addonDeltaSigned
            + "|"
            + addonDeltaRollbackSafe
            + "|"
            + routingHashPart(addonDeltaBuildId)
            + "|"
            + routingHashPart(addonDeltaRootSha)
            + "|"
            + routingHashPart(addonDeltaPayloadSha)
            + "|"
            + routingHashPart(addonDeltaVerifiedAt);
    return sha256Text(raw);
  }

  /**
   * URIs to race in the egress probe, built from the requested URI and the app gateway URLs.
   */
  private List<java.net.URI> egressProbeCandidates(java.net.URI original, List<String> ips) {
    return EgressProbeTargets.build(original, ips);
  }

  /** True when the data ends with the HTTP/1.1 chunked-encoding terminator "0\r\n\r\n". */
  private static boolean endsWithChunkTerminator(byte[] data) {
    // Only the last five bytes are checked, so a terminator followed by trailers is not seen and
    // reading goes on until the byte cap or the server closes.
    if (data == null || data.length < 5) return false;
    String tail = new String(data, data.length - 5, 5, StandardCharsets.UTF_8);
    return tail.endsWith("0\r\n\r\n");
  }

  /**
   * Prunes run and session log folders to the newest KEEP_LAST_LOG_SESSIONS each, creating both
   * roots first so listing works on a fresh install.
   */
  private void enforceRetention(Context context) {
    if (context == null) return;
    if (isAdmin()) return; // admins keep the full history

    File sessionsDir = sessionsDir(context);
    cleanupOldDirs(ensureDir(sessionsDir), KEEP_LAST_LOG_SESSIONS);

    File runsDir = runsDir(context);
    cleanupOldDirs(ensureDir(runsDir), KEEP_LAST_LOG_SESSIONS);
  }

    /**
     * Queues retention on the housekeeping thread with the context captured now; errors are
     * swallowed by enforceRetentionQuietly.
     */
    private void enforceRetentionAsync() {
        Context ctx = getContext();
        if (ctx == null) return;
        housekeepingExecutor.execute(() -> enforceRetentionQuietly(ctx));
    }

    /**
     * The mkdirs result is ignored; callers learn about a missing folder when they later write
     * into it.
     */
    private File ensureDir(File dir) {
        if (dir == null) return null;
        dir.mkdirs();
        return dir;
    }

    /**
     * Builds an id of the form <wall millis>-<first 8 UUID characters> on first use. Two threads
     * racing here may each build one, and the later write wins.
     */
    private String ensureRunId() {
        if (runId == null || runId.isEmpty()) {
            runId = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        }
        return runId;
    }

    /**
     * Finds the first header whose lower-cased name equals headerName, so callers must pass the
     * name in lower case. CRLF lines are tried first; if that gives a single line the text is
     * split on LF instead. The status line has no colon and is skipped. Example: "Content-Length:
     * 42" with content-length returns 42.
     */
    private static String headerValue(String raw, String headerName) {
        if (raw == null) return null;
        String[] lines = raw.split("\r\n");
        if (lines.length <= 1) {
            lines = raw.split("\n");
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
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

        // Last resort: splits on whitespace, quotes and angle brackets and returns the first token
        // that looks like an address.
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
        // The pattern needs at least major.minor and drops a leading v. Example: "core v1.11.4
        // linux" gives 1.11.4, while "build 7" gives an empty string.
        Matcher m = Pattern.compile("v?(\\d+\\.\\d+[\\d\\.]*)").matcher(s);
        if (m.find()) return m.group(1);
        return "";
    }

    /**
     * Scans VPN-transport networks and returns MATCHED at once for the one whose interface name
     * equals the expected name. Otherwise TunIdentity classifies the expected name against all
     * observed names; for UNKNOWN_EXPECTED or MISMATCHED the first VPN network seen is returned
     * with its name, for any other status no network. A failure part-way keeps the names collected
     * so far.
     */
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
        if ("UNKNOWN_EXPECTED".equals(status) || "MISMATCHED".equals(status)) {
            return new VpnNetworkMatch(firstVpnNetwork, status, firstVpnName);
        }
        return new VpnNetworkMatch(null, status, "");
    }

    /**
     * Static entry so other classes can run one owner-checked reachability fetch through this
     * plugin instance.
     */
    public static JSObject runReachabilityCheck(VPNPlugin plugin, String id, String label, String url, String expectedSessionId,
            String expectedAttemptId, String expectedCandidateAttemptId, long expectedGeneration, Proxy proxy, int connectTimeoutMs, int readTimeoutMs) {
        return plugin.probeReachabilityTarget(id, label, url, expectedSessionId, expectedAttemptId, expectedCandidateAttemptId, expectedGeneration, proxy, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Long version code from API 28, the int code before; 0 when the package lookup fails.
     */
    private long getAppVersionCode() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Reads the TUN counters now and compares them with the service's last stored sample. Missing
     * stored rx and tx default to the values just read, so absent history never counts as
     * movement. Example: stored rx 1,000 and current rx 1,500 gives true.
     */
    private boolean hasTrafficSinceServiceSample(SharedPreferences prefs, boolean active) {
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

    /**
     * Health snapshot file inside the logs root; the root is created if missing.
     */
    private File healthSnapshotFile(Context ctx) {
        return new File(ensureDir(logsRoot(ctx)), "android-system-health.json");
    }

    /** Probes the URI, following up to three redirects. */
    private HttpProbeResult httpProbe(Proxy proxy, URI uri, int maxBytes, int connectTimeoutMs, int readTimeoutMs) {
        HttpProbeResult result = null;
        URI current = uri;
        URI fetched = uri;
        int redirects = 0;
        // At most three requests are made: each redirect resolves its Location against the current
        // URI, and a redirect answered by the third request is returned as the result. urlUsed
        // names the last URI actually fetched.
        while (redirects < 3) {
            fetched = current;
            result = httpProbeOnce(proxy, current, maxBytes, connectTimeoutMs, readTimeoutMs);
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
        if (result != null && fetched != null) {
            result.urlUsed = fetched.toString();
        }
        return result == null ? httpProbeOnce(proxy, uri, maxBytes, connectTimeoutMs, readTimeoutMs) : result;
    }

    /**
     * Backend-only path check, without the extra auth paths.
     */
    static boolean isAllowedControlPlanePath(String path) {
        return isAllowedControlPlanePath(path, false);
    }

    /**
     * True when the installed app has FLAG_DEBUGGABLE; this decides whether debug-level events
     * reach the log files and whether routing checks also go to logcat.
     */
    private boolean isDebugBuild(Context context) {
        if (context == null) return false;
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends one HTTP/1.1 GET with Connection: close over a raw socket, direct or through the SOCKS
     * proxy, upgrading to TLS with hostname checks for https, and reads at most maxBytes of
     * response. Every outcome returns a result: failures carry the message, exception class and
     * the phase reached. elapsedMs is set in finally from the start of the call, so it covers
     * failures too.
     */
    private HttpProbeResult httpProbeOnce(Proxy proxy, URI uri, int maxBytes, int connectTimeoutMs, int readTimeoutMs) {
        HttpProbeResult result = new HttpProbeResult();
        // Fields start at failure values, and timings of -1 mean the step was not reached.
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
        // A missing scheme is treated as http; any scheme other than http or https fails before a
        // socket opens.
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
        // Ports 443 and 80 are used when the URI names none.
        if (port <= 0) port = https ? 443 : 80;
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) path = path + "?" + query;

        Socket socket = null;
        Socket tcpSocket = null;
        long connectStartMs = SystemClock.elapsedRealtime();
        String phase = "UNKNOWN";
        try {
            tcpSocket = new Socket();
            // The read timeout covers every blocking read, including the SOCKS handshake.
            tcpSocket.setSoTimeout(readTimeoutMs);
            if (proxy == null) {
                phase = "DNS";
                // Direct mode resolves on the shared DNS pool, capped at 4 s or the connect
                // timeout if that is shorter.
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
                // Through a proxy the hostname is sent unresolved, so the proxy side does the
                // lookup.
                socks5Connect(tcpSocket, host, port);
            }
            // From here the finally block closes this socket rather than the bare TCP one.
            socket = tcpSocket;
            long connectedAtMs = SystemClock.elapsedRealtime();
            // connectMs includes DNS in direct mode and the SOCKS exchange in proxy mode, since
            // both happen after connectStartMs.
            result.connectMs = Math.max(0, connectedAtMs - connectStartMs);

            if (https) {
                phase = "TLS_HANDSHAKE";
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // autoClose true means closing the TLS socket also closes the TCP socket beneath
                // it.
                SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
                ssl.setSoTimeout(readTimeoutMs);
                try {
                    SSLParameters sslParameters = ssl.getSSLParameters();
                    // Endpoint identification makes the handshake check the certificate against
                    // the hostname; SNI is set only for names, because IP literals are not allowed
                    // as SNI values.
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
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
            String reqHeaders =
                "GET " + path + " HTTP/1.1\r\n" +
                "Host: " + host + "\r\n" +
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
            // Each read is sized so the buffer never grows past maxBytes; the loop also ends when
            // the server closes the stream.
            while (bos.size() < maxBytes && (n = bis.read(buf, 0, Math.min(buf.length, maxBytes - bos.size()))) > 0) {
                if (!ttfbRecorded) {
                    result.ttfbMs = SystemClock.elapsedRealtime() - connectedAtMs;
                    ttfbRecorded = true;
                }
                bos.write(buf, 0, n);
                // The whole buffer is copied after every read so header parsing and the
                // completeness checks see all bytes received so far.
                byte[] data = bos.toByteArray();

                if (headerEndAbs < 0) {
                    // Headers are parsed once, as soon as the blank line after them arrives.
                    headerEndAbs = indexOfHeaderEnd(data);
                    if (headerEndAbs >= 0) {
                        String peek = new String(data, 0, headerEndAbs, StandardCharsets.UTF_8);
                        int st = parseStatusCode(peek);
                        // 204 and 304 responses carry no body, so reading stops right after the
                        // headers.
                        isBodyless = (st == 204 || st == 304);

                        String te = headerValue(peek, "transfer-encoding");
                        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
                            isChunked = true;
                        }

                        // Content-Length is ignored when the body is chunked.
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
                    // A chunked response keeps reading until the buffer ends with the zero-size
                    // terminator.
                    if (isChunked) {
                        if (endsWithChunkTerminator(data)) {
                            break;
                        }
                        continue;
                    }
                    // Example: headers end at byte 120 and Content-Length is 50, so reading stops
                    // once 170 bytes are buffered.
                    if (contentLen >= 0) {
                        if (data.length - headerEndAbs >= contentLen) {
                            break;
                        }
                    }
                }
            }

            byte[] response = bos.toByteArray();
            result.bytesRead = response.length;
            String all = new String(response, StandardCharsets.UTF_8);
            // ok below only means the request was sent and a response read without an exception;
            // callers check the status themselves.
            result.httpStatus = parseStatusCode(all);
            int sep = all.indexOf("\r\n\r\n");
            int sepLen = 4;
            if (sep < 0) {
                sep = all.indexOf("\n\n");
                sepLen = 2;
            }
            String header = sep >= 0 ? all.substring(0, sep) : all;
            String body = sep >= 0 ? all.substring(sep + sepLen) : all;

            // Chunked bodies are decoded from the raw bytes after the header end, replacing the
            // undecoded text body.
            if (isChunked && sep >= 0) {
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
            result.ok = true;
            return result;
        } catch (Exception ex) {
            result.error = ex.getMessage();
            result.exceptionClass = ex.getClass().getName();
            result.failurePhase = phase;
            return result;
        } finally {
            // Closing the connected socket, TLS or not, closes the TCP socket; the bare TCP socket
            // is closed separately only when connecting failed before it was assigned.
            result.elapsedMs = SystemClock.elapsedRealtime() - startMs;
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {}
            try {
                if (socket == null && tcpSocket != null) tcpSocket.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the index just past the first CRLFCRLF, falls back to the first LFLF for servers
     * that use bare newlines, and returns -1 when neither has arrived. Example: "HTTP/1.1 200
     * OK\r\n\r\n" is 19 bytes and returns 19.
     */
    private static int indexOfHeaderEnd(byte[] data) {
        if (data == null) return -1;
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
            return name == null ? "" : name.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Admin flag stored by setLogPolicy; read failures count as non-admin.
     */
    private boolean isAdmin() {
        try {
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
        // Example: " Content-Type " passes, while Cookie and Host are dropped.
        return "authorization".equals(lower) ||
               "apikey".equals(lower) ||
               "content-type".equals(lower) ||
               "accept".equals(lower) ||
               "idempotency-key".equals(lower) ||
               "x-request-id".equals(lower) ||
               lower.startsWith("x-brametec-");
    }

    /**
     * An exit from a cached-importance process with a generic reason is treated as the system
     * reclaiming an idle app. Importance numbers grow as processes matter less, so anything at or
     * above IMPORTANCE_CACHED qualifies; crashes and ANRs never do, because their reasons are not
     * in the list.
     */
    static boolean isCachedProcessReclaim(String reason, int importance) {
        if (importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) return false;
        return "other".equals(reason) ||
               "low-memory".equals(reason) ||
               "signaled".equals(reason) ||
               "unknown".equals(reason);
    }

    /**
     * Compares the caller's binding with the stored session, attempt, candidate attempt and
     * generation, read fresh on every call.
     */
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

    /**
     * Same comparison for the VPN probe, plus the TUN resource epoch when the caller gave one; an
     * expected epoch of 0 skips the epoch check.
     */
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

    /**
     * Exit reasons caused by the user, the app itself, a package change or the freezer; such exits
     * are never reported.
     */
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
        // A name such as pkg:remote differs from the package name and is reported as a secondary
        // process.
        return processName.trim().equals(packageName);
    }

    /**
     * An exit with reason other whose description mentions an isolated or sandbox process no
     * longer needed, a package install or replacement, or a removed package is routine and not
     * reported; matching is case-insensitive.
     */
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

    /**
     * True only for a connected state with a positive heartbeat older than the process start.
     * Example: process start 10,000 and heartbeat 9,500 gives true; heartbeat 10,200 gives false.
     */
    static boolean isSessionFromPreviousProcess(String state, long heartbeatAt, long processStartedAt) {
        if (!"connected".equals(state)) return false;
        if (heartbeatAt <= 0L) return false;
        return heartbeatAt < processStartedAt;
    }

    /**
     * Runs on the thread started by appAttestation.
     */
    private void runAppAttestation(PluginCall call) {
        appAttestationBlocking(call);
    }

    // Polls the shared preferences until the native service writes its acknowledgement for the command.
    private void pollNativeCommandAck(long timeoutMs, String ackKey, PluginCall call, String commandId) {
        String defaultRejectionCode = "NATIVE_COMMAND_REJECTED";
        // The wait is at least one second whatever the caller passes, polling every 25 ms against
        // elapsed realtime.
        long deadline = SystemClock.elapsedRealtime() + Math.max(1000L, timeoutMs);
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                String ackJson = prefs().getString(ackKey, "");
                if (ackJson != null && !ackJson.trim().isEmpty()) {
                    // The ack is removed with a synchronous commit before it is parsed, so it is
                    // consumed exactly once even if parsing then fails.
                    prefs().edit().remove(ackKey).commit();
                    JSONObject ack = new JSONObject(ackJson);
                    boolean accepted = ack.optBoolean("accepted", false);
                    String rejectionCode = ack.optString("rejectionCode", "NATIVE_COMMAND_REJECTED");
                    // A rejection with no code or an empty code uses NATIVE_COMMAND_REJECTED.
                    if (!accepted) {
                        call.reject(
                            "Native service rejected command " + commandId,
                            !rejectionCode.isEmpty() ? rejectionCode : defaultRejectionCode
                        );
                        return;
                    }
                    // An accepted ack resolves with started true, the service's generation clamped
                    // at 0, its session id when present and its acceptance time.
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
                Thread.currentThread().interrupt();
                call.reject("Native command acknowledgement wait was interrupted", "NATIVE_COMMAND_ACK_INTERRUPTED");
                return;
            } catch (Exception e) {
                call.reject("Native command acknowledgement was invalid", "NATIVE_COMMAND_ACK_INVALID");
                return;
            }
        }
        // Reached only when no ack appeared before the deadline.
        call.reject("Native service did not acknowledge command " + commandId, "NATIVE_COMMAND_ACK_TIMEOUT");
    }

    private static Thread newDaemonThread(String threadName, Runnable runnable) {
        Thread thread = new Thread(runnable, threadName);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Checks domain routing end to end: each test URL is fetched through the SOCKS proxy and its
     * expected route compared with the route the stored rules would pick, then a trace URL is
     * fetched both directly and through the proxy to see that the egress address differs. Success
     * needs both engines alive, routing enabled, at least one rule, every fetch and every route as
     * expected, and a changed egress. The call is always resolved, with success false and the
     * message on an exception.
     */
    private void runDomainRoutingCheck(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            String status = prefs().getString("status", "disconnected");
            boolean connected = prefs().getBoolean("xrayAlive", false)
                    && prefs().getBoolean("tun2socksAlive", false);
            boolean routingEnabled = prefs().getBoolean("domainRoutingEnabled", true);
            String rawRules = prefs().getString("domainRoutingRules", "[]");
            JSONArray rules = new JSONArray(rawRules == null || rawRules.trim().isEmpty() ? "[]" : rawRules);

            JSONArray tests = call.getArray("tests");
            if (tests == null || tests.length() == 0) tests = defaultRoutingProbeTests();
            Integer reqTimeout = call.getInt("timeoutMs");
            // Example: timeoutMs 3000 gives connect 3000 and read 5000; none gives 5000 and 7000;
            // 20000 gives 15000 and 20000.
            int connectTimeout = Math.max(1500, Math.min(15000, reqTimeout == null ? 5000 : reqTimeout));
            int readTimeout = Math.max(2500, Math.min(20000, reqTimeout == null ? 7000 : reqTimeout + 2000));

            Proxy proxy = activeSocksProxy();
            JSONArray results = new JSArray();
            int ok = 0;
            int routeOk = 0;
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.optJSONObject(i);
                if (test == null) continue;
                String name = test.optString("name", test.optString("url", "test-" + i));
                String url = test.optString("url", "");
                String expectedRoute = test.optString("expectedRoute", "proxy").trim().toLowerCase(Locale.ROOT);
                // Unknown expected routes fall back to proxy.
                if (!"direct".equals(expectedRoute) && !"proxy".equals(expectedRoute) && !"block".equals(expectedRoute)) {
                    expectedRoute = "proxy";
                }
                JSONObject item = routeProbeResult(name, url, expectedRoute, rules, proxy, connectTimeout, readTimeout);
                if (item.optBoolean("ok", false)) ok++;
                if (item.optBoolean("routeOk", false)) routeOk++;
                results.put(item);
            }

            HttpProbeResult direct = httpProbe(null, URI.create("https://www.cloudflare.com/cdn-cgi/trace"), 65536, connectTimeout, readTimeout);
            HttpProbeResult vpn = httpProbe(proxy, URI.create("https://www.cloudflare.com/cdn-cgi/trace"), 65536, connectTimeout, readTimeout);
            String directIp = direct == null ? "" : direct.egressIp;
            String vpnIp = vpn == null ? "" : vpn.egressIp;
            // Both addresses must be known and differ, so a failed direct fetch with no address
            // makes this false.
            boolean proxyIpChanged = directIp != null && !directIp.isEmpty()
                    && vpnIp != null && !vpnIp.isEmpty()
                    && !directIp.equals(vpnIp);

            boolean success = connected && routingEnabled && rules.length() > 0
                    && ok == results.length()
                    && routeOk == results.length()
                    && proxyIpChanged;

            ret.put("success", success);
            ret.put("status", status != null ? status : "");
            ret.put("engineReady", connected);
            ret.put("routingEnabled", routingEnabled);
            ret.put("rulesCount", rules.length());
            ret.put("testsTotal", results.length());
            ret.put("testsOk", ok);
            ret.put("routesOk", routeOk);
            ret.put("proxyIpChanged", proxyIpChanged);
            if (directIp != null && !directIp.isEmpty()) ret.put("directEgressIp", directIp);
            if (vpnIp != null && !vpnIp.isEmpty()) ret.put("vpnEgressIp", vpnIp);
            ret.put("results", results);
            // Only the first failing precondition is named; tests that failed without any of these
            // causes give success false with no error text.
            if (!connected) {
                ret.put("error", "VPN engine is not ready");
            } else if (!routingEnabled) {
                ret.put("error", "Domain routing is disabled");
            } else if (rules.length() == 0) {
                ret.put("error", "Domain routing rules are not loaded");
            } else if (!proxyIpChanged) {
                ret.put("error", "Proxy egress IP did not differ from direct IP");
            }

            try {
                // The log copy reparses ret and results, so the logged object is separate from the
                // one sent to JavaScript.
                JSONObject logData = new JSONObject(ret.toString());
                logData.remove("results");
                logData.put("results", new JSONArray(results.toString()));
                logData.put("connectTimeoutMs", connectTimeout);
                logData.put("readTimeoutMs", readTimeout);
                logInternal("info", "domain_routing.check", null, logData, "app", null);
                if (isDebugBuild(getContext())) {
                    Log.i("NexusVpnPlugin", "domain_routing.check " + logData.toString());
                }
            } catch (Exception ignored) {
                // diagnostics must not affect the user's check result
            }

            call.resolve(ret);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    /**
     * Fetches one target through the given proxy, reading at most 32 KiB, and reports ok for
     * statuses 200..399. Ownership is checked before the fetch, which is skipped for a stale
     * owner, and again after it, overwriting the outcome with STALE_PROBE when the tunnel changed
     * meanwhile.
     */
    private JSObject probeReachabilityTarget(String id, String label, String url,
                                             String expectedSessionId,
                                             String expectedAttemptId,
                                             String expectedCandidateAttemptId,
                                             long expectedGeneration,
                                             Proxy proxy,
                                             int connectTimeoutMs, int readTimeoutMs) {
        JSObject item = new JSObject();
        item.put("id", id);
        item.put("label", label);
        item.put("url", url);
        if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                expectedCandidateAttemptId, expectedGeneration)) {
            item.put("ok", false);
            item.put("errorCode", "STALE_PROBE");
            item.put("error", "Reachability probe owner changed");
            return item;
        }
        try {
            HttpProbeResult result = httpProbe(
                    proxy,
                    URI.create(url),
                    32768,
                    connectTimeoutMs,
                    readTimeoutMs);
            int status = result == null ? 0 : result.httpStatus;
            item.put("ok", result != null && result.ok && status >= 200 && status < 400);
            item.put("pageClass", reachabilityPageClass(result));
            item.put("httpStatus", status);
            item.put("elapsedMs", result == null ? 0L : result.elapsedMs);
            if (result != null && result.error != null && !result.error.isEmpty()) {
                item.put("error", result.error);
            }
        } catch (Exception e) {
            item.put("ok", false);
            item.put("error", e.getMessage());
        }
        if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                expectedCandidateAttemptId, expectedGeneration)) {
            item.put("ok", false);
            item.put("errorCode", "STALE_PROBE");
            item.put("error", "Reachability probe owner changed");
        }
        return item;
    }

    /**
     * Runs a batch of target fetches and service probes through the tunnel in parallel, bound to
     * one session, attempt, candidate attempt and generation. Each target gives one task plus one
     * per probe on a pool sized to the task count, and results are gathered in target order under
     * one batch deadline. Tasks that time out or were refused capacity still yield a failed entry,
     * so results holds one item per target. An ownership change at any checkpoint turns the whole
     * answer into STALE_PROBE with an empty list.
     */
    private void runReachabilityCheck(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            JSONArray targets = call.getArray("targets");
            if (targets == null || targets.length() == 0) {
                ret.put("success", false);
                ret.put("error", "No targets supplied");
                ret.put("results", new JSArray());
                call.resolve(ret);
                return;
            }

            String requestId = call.getString("requestId", "");
            String expectedSessionId = call.getString("expectedSessionId", "");
            String expectedAttemptId = call.getString("expectedAttemptId", "");
            String expectedCandidateAttemptId = call.getString("expectedCandidateAttemptId", "");
            long expectedGeneration = readCallEpochMillis(call, "expectedGeneration");
            long deadlineAt = readCallEpochMillis(call, "deadlineAt");
            long requestTimeoutMs = readCallEpochMillis(call, "timeoutMs");
            long batchTimeoutSignal = readCallEpochMillis(call, "batchTimeoutMs");
            // A binding needs a request id, all three ids, a positive generation and either a
            // deadline or a timeout.
            if (requestId.isEmpty() || expectedSessionId.isEmpty()
                    || expectedAttemptId.isEmpty()
                    || expectedCandidateAttemptId.isEmpty()
                    || expectedGeneration <= 0
                    || (deadlineAt <= 0L && requestTimeoutMs <= 0L)) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_BINDING_REQUIRED");
                ret.put("error", "Reachability probe ownership is required");
                ret.put("results", new JSArray());
                call.resolve(ret);
                return;
            }
            // Batch budget: batchTimeoutMs, else timeoutMs, else the time left to deadlineAt.
            // Example: only deadlineAt 8 s ahead gives 8000 ms.
            long batchTimeoutMs = batchTimeoutSignal > 0L
                    ? batchTimeoutSignal
                    : (requestTimeoutMs > 0L
                    ? requestTimeoutMs
                    : deadlineAt - System.currentTimeMillis());
            if (batchTimeoutMs <= 0L) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_DEADLINE_EXCEEDED");
                ret.put("error", "Reachability probe deadline exceeded");
                ret.put("results", new JSArray());
                call.resolve(ret);
                return;
            }
            long batchDeadline = SystemClock.elapsedRealtime() + batchTimeoutMs;
            if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                    expectedCandidateAttemptId, expectedGeneration)) {
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "Reachability probe owner changed");
                ret.put("results", new JSArray());
                call.resolve(ret);
                return;
            }
            // The resource epoch at the start is compared with the one at the end to report
            // whether the TUN resource changed during the batch.
            long probeResourceEpoch = Math.max(0L,
                    prefs().getLong("tunResourceEpoch", 0L));

            Integer reqTimeout = call.getInt("timeoutMs");
            // Per-request timeouts fit the remaining batch and never fall below 250 ms. Example:
            // 10 s left and no timeoutMs gives connect 6000 and read 8000; 3 s left gives 3000 for
            // both.
            long boundedBatchTimeout = Math.max(250L,
                    batchDeadline - SystemClock.elapsedRealtime());
            int connectTimeout = (int) Math.max(250L, Math.min(boundedBatchTimeout,
                    Math.min(15000, reqTimeout == null ? 6000 : reqTimeout)));
            int readTimeout = (int) Math.max(250L, Math.min(boundedBatchTimeout,
                    connectTimeout + 2000L));

            int activePort = activeSocksPort();
            if (activePort <= 0) throw new IllegalStateException("VPN proxy is not active");
            Proxy proxy = new Proxy(
                    Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", activePort));
            int taskCount = 0;
            for (int targetIdx = 0; targetIdx < targets.length(); targetIdx++) {
                JSONObject target = targets.optJSONObject(targetIdx);
                JSONArray probes = target == null ? null : target.optJSONArray("probes");
                // Counts one task per target plus one per probe entry, including non-object
                // entries that are skipped later.
                taskCount += 1 + (probes == null ? 0 : probes.length());
            }
            // Pool size is the task count clamped to 4..16 with a queue of 32. Example: 3 targets
            // with 2 probes each gives 9 tasks and 9 threads. Tasks past threads plus queue
            // receive their prepared PROBE_CAPACITY fallback.
            int executorThreads = Math.max(4, Math.min(16, taskCount));
            ExecutorService executor = boundedExecutor(
                    "vpn-reachability-probe", executorThreads, executorThreads, 32);
            List<Future<JSObject>> futures = new ArrayList<>();
            List<List<Future<JSObject>>> probeFuturesByTarget = new ArrayList<>();
            for (int i = 0; i < targets.length(); i++) {
                JSONObject targetSpec = targets.optJSONObject(i);
                String id = targetSpec == null ? "" : targetSpec.optString("id", "");
                String targetLabel = targetSpec == null ? "" : targetSpec.optString("label", "");
                String url = targetSpec == null ? "" : targetSpec.optString("url", "");
                JSObject fallback = new JSObject();
                fallback.put("id", id);
                fallback.put("label", targetLabel);
                fallback.put("url", url);
                fallback.put("ok", false);
                fallback.put("errorCode", "PROBE_CAPACITY");
                fallback.put("error", "Probe executor capacity is currently in use");
                // Every target gets a future, either a running task or a completed fallback, so
                // the collection loop below can treat them the same way.
                Future<JSObject> targetFuture = submitBoundedTask(executor,
                        () -> probeReachabilityTarget(id, targetLabel, url,
                                expectedSessionId, expectedAttemptId,
                                expectedCandidateAttemptId, expectedGeneration,
                                proxy, connectTimeout, readTimeout), fallback);
                futures.add(targetFuture);
                List<Future<JSObject>> perTargetProbes = new ArrayList<>();
                JSONArray probes = targetSpec == null ? null : targetSpec.optJSONArray("probes");
                for (int probeIdx = 0; probes != null && probeIdx < probes.length(); probeIdx++) {
                    JSONObject probe = probes.optJSONObject(probeIdx);
                    if (probe == null) continue;
                    JSObject probeFallback = new JSObject();
                    probeFallback.put("id", probe.optString("id", ""));
                    probeFallback.put("kind", probe.optString("kind", ""));
                    probeFallback.put("ok", false);
                    probeFallback.put("errorCode", "PROBE_CAPACITY");
                    probeFallback.put("error", "Probe executor capacity is currently in use");
                    // Probe tasks check ownership before and after running, so a probe queued
                    // behind others does not run for a replaced tunnel.
                    perTargetProbes.add(submitBoundedTask(executor, () -> {
                        if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                                expectedCandidateAttemptId, expectedGeneration)) {
                            JSObject stale = new JSObject();
                            stale.put("id", probe.optString("id", ""));
                            stale.put("kind", probe.optString("kind", ""));
                            stale.put("ok", false);
                            stale.put("errorCode", "STALE_PROBE");
                            stale.put("error", "Reachability probe owner changed");
                            return stale;
                        }
                        JSObject result = runServiceProbe(
                                probe, proxy, activePort, connectTimeout, readTimeout);
                        if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                                expectedCandidateAttemptId, expectedGeneration)) {
                            result.put("ok", false);
                            result.put("errorCode", "STALE_PROBE");
                            result.put("error", "Reachability probe owner changed");
                        }
                        return result;
                    }, probeFallback));
                }
                probeFuturesByTarget.add(perTargetProbes);
            }

            int okCount = 0;
            JSONArray results = new JSArray();
            for (int i = 0; i < futures.size(); i++) {
                Future<JSObject> future = futures.get(i);
                JSObject item;
                try {
                    // Each wait is bounded by the read timeout plus 4 s and by the batch deadline;
                    // a future that does not finish is cancelled and replaced by
                    // PROBE_DEADLINE_EXCEEDED.
                    long waitMs = batchDeadline - SystemClock.elapsedRealtime();
                    if (waitMs <= 0L) {
                        throw new TimeoutException("batch deadline exceeded");
                    }
                    item = future.get(Math.min(readTimeout + 4000L, waitMs),
                            TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    future.cancel(true);
                    JSONObject target = targets.optJSONObject(i);
                    item = new JSObject();
                    item.put("id", target == null ? "" : target.optString("id", ""));
                    item.put("label", target == null ? "" : target.optString("label", ""));
                    item.put("url", target == null ? "" : target.optString("url", ""));
                    item.put("ok", false);
                    item.put("error", "probe timed out");
                    item.put("errorCode", "PROBE_DEADLINE_EXCEEDED");
                }
                if (item.optBoolean("ok", false)) okCount++;
                JSONArray probeResults = new JSArray();
                JSONObject target = targets.optJSONObject(i);
                JSONArray probes = target == null ? null : target.optJSONArray("probes");
                List<Future<JSObject>> probeFutures = probeFuturesByTarget.get(i);
                // Non-object entries got no future, so specIdx skips them to stay in step.
                int specIdx = 0;
                for (int probeIdx = 0; probeIdx < probeFutures.size(); probeIdx++) {
                    while (probes != null && specIdx < probes.length()
                            && probes.optJSONObject(specIdx) == null) specIdx++;
                    JSONObject probeSpec = probes == null ? null : probes.optJSONObject(specIdx++);
                    JSObject probeResult;
                    try {
                        long waitMs = batchDeadline - SystemClock.elapsedRealtime();
                        if (waitMs <= 0L) {
                            throw new TimeoutException("batch deadline exceeded");
                        }
                        // Probe waits allow twice the read timeout plus 4 s, since a probe may go
                        // on to a fallback address.
                        probeResult = probeFutures.get(probeIdx).get(
                                Math.min(readTimeout * 2L + 4000L, waitMs),
                                TimeUnit.MILLISECONDS);
                    } catch (Exception timeout) {
                        probeFutures.get(probeIdx).cancel(true);
                        probeResult = new JSObject();
                        probeResult.put("id", probeSpec == null ? "" : probeSpec.optString("id", ""));
                        probeResult.put("kind", probeSpec == null ? "" : probeSpec.optString("kind", ""));
                        probeResult.put("ok", false);
                        probeResult.put("error", "probe timed out");
                        probeResult.put("errorCode", "PROBE_DEADLINE_EXCEEDED");
                    }
                    probeResults.put(probeResult);
                }
                if (probeResults.length() > 0) item.put("probes", probeResults);
                results.put(item);
            }
            // shutdownNow interrupts any task still running once every result has been collected.
            executor.shutdownNow();

            // A change of owner during the batch discards all collected results rather than
            // returning a mix from two tunnels.
            if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                    expectedCandidateAttemptId, expectedGeneration)) {
                ret.put("success", false);
                ret.put("requestId", requestId);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "Reachability probe owner changed");
                ret.put("results", new JSArray());
                call.resolve(ret);
                return;
            }
            // Success needs at least one target ok; probe outcomes do not affect it.
            ret.put("success", okCount > 0);
            ret.put("requestId", requestId);
            ret.put("total", results.length());
            ret.put("okCount", okCount);
            ret.put("results", results);
            ret.put("underlayEpoch", currentUnderlayEpoch());
            long currentResourceEpoch = Math.max(0L,
                    prefs().getLong("tunResourceEpoch", 0L));
            // The resource epoch is confirmed only when it was set and unchanged across the batch;
            // a change in either direction sets resourceEpochChanged, and two zeros report
            // neither.
            if (probeResourceEpoch > 0L
                    && probeResourceEpoch == currentResourceEpoch) {
                ret.put("resourceEpoch", currentResourceEpoch);
            } else if (probeResourceEpoch != currentResourceEpoch) {
                ret.put("resourceEpochChanged", true);
            }
            try {
                JSONObject logData = new JSONObject();
                logData.put("total", results.length());
                logData.put("okCount", okCount);
                logData.put("results", new JSONArray(results.toString()));
                logInternal("info", "reachability.check", null, logData, "app", null);
            } catch (Exception ignored) {
                // diagnostics must not affect reachability results
            }
            call.resolve(ret);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    private void runConnectIpRequest(PluginCall call, ControlPlaneObservation observation) {
        connectIpRequestBlocking(call, observation);
    }

    private void runControlPlaneRequest(PluginCall call, ControlPlaneObservation observation) {
        controlPlaneRequestBlocking(call, observation);
    }

    /**
     * Reports, for each registered transport core, the banner from running its binary, a version
     * taken from the banner or else from the bundled manifest, whether the binary exists and ran,
     * and its SHA-256. A failure in the loop keeps the cores already listed and sets success
     * false; the call is always resolved.
     */
    private void runCoreVersions(PluginCall call) {
        JSObject out = new JSObject();
        out.put("success", true);
        out.put("schemaVersion", 2);
        out.put("appBuild", getAppVersionCode());
        out.put("flavor", distributionFlavor());
        String[] abis = Build.SUPPORTED_ABIS;
        out.put("abi", abis != null && abis.length > 0 ? abis[0] : "");
        out.put("artifactId", getContext().getPackageName() + ":" + getAppVersionCode());

        try {
            for (TransportCore provider : TransportCoreRegistry.all()) {
                String logicalId = provider.id();
                String libraryName = provider.nativeLibraryName();
                String[] argsVariants = provider.versionArgs();
                String banner = probeCoreVersion(libraryName, argsVariants);
                String ver = extractSemver(banner);
                // The manifest fallback is used when the banner shows no version.
                if (ver.isEmpty()) ver = extractSemver(readCoreVersionManifest(logicalId));

                boolean binaryPresent = coreBinaryExists(libraryName);
                boolean binaryRunnable = banner != null && !banner.trim().isEmpty();
                // available needs both a present binary and a non-empty banner, so a binary that
                // prints nothing is reported present but unavailable.
                boolean available = binaryPresent && binaryRunnable;

                JSObject c = new JSObject();
                c.put("version", ver);
                c.put("banner", banner);
                c.put("available", available);
                c.put("binaryPresent", binaryPresent);
                c.put("binaryRunnable", binaryRunnable);
                c.put("sha256", coreBinarySha256(libraryName));
                c.put("capabilityState", binaryPresent && binaryRunnable ? "RUNTIME_READY" : "UNAVAILABLE");
                out.put(logicalId, c);
            }
        } catch (Exception e) {
            out.put("success", false);
            out.put("error", String.valueOf(e.getMessage()));
        }

        call.resolve(out);
    }

    /**
     * Swallows every exception so a failed prune never reaches the housekeeping thread.
     */
    private void enforceRetentionQuietly(Context ctx) {
        try {
            enforceRetention(ctx);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a zip in the cache folder with metadata, the health snapshot, run event logs and
     * per-session logs, then opens a share chooser through the FileProvider. Recent scope takes
     * the ten newest runs and sessions; all takes everything but only for admins. Each log is cut
     * to its tail (64 to 512 KiB) and missing files become empty entries.
     */
    private void runExportLogs(PluginCall call) {
        try {
            Context context = getContext();

            File cacheDir = context.getCacheDir();
            File legacyFilesDir = context.getFilesDir();

            long tsMillis = System.currentTimeMillis();
            File output = new File(cacheDir, "nexus-vpn-logs-" + tsMillis + ".zip");

            String scope = call.getString("scope");
            // Example: scope " ALL " with the admin flag exports everything; without the flag it
            // falls back to recent.
            boolean exportAll = scope != null && scope.trim().equalsIgnoreCase("all") && isAdmin();

            JSONObject meta = new JSONObject();
            meta.put("timestamp", tsMillis);
            meta.put("isAdmin", isAdmin());
            meta.put("exportScope", exportAll ? "all" : "recent");
            try {
                String pkg = context.getPackageName();
                meta.put("package", pkg);
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo info = pm.getPackageInfo(pkg, 0);
                    meta.put("versionName", info.versionName);
                    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.getLongVersionCode()
                            : info.versionCode;
                    meta.put("versionCode", versionCode);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            try {
                meta.put("deviceModel", Build.MODEL);
                meta.put("deviceBrand", Build.BRAND);
                meta.put("deviceManufacturer", Build.MANUFACTURER);
                meta.put("sdkInt", Build.VERSION.SDK_INT);
                meta.put("release", Build.VERSION.RELEASE);
            } catch (Exception ignored) {
            }
            try {
                SharedPreferences prefs = prefs();
                meta.put("status", prefs.getString("status", "disconnected"));
                meta.put("error", prefs.getString("error", ""));
                meta.put("errorCode", prefs.getString("errorCode", ""));
                // The stored route URI goes through redactUri before it is written into the
                // export.
                meta.put("uri", NexusVpnService.redactUri(prefs.getString("uri", "")));
                meta.put("serverId", prefs.getString("serverId", ""));
                meta.put("sessionId", prefs.getString("sessionId", ""));
                meta.put("runId", ensureRunId());
            } catch (Exception ignored) {
            }

            int runsIncluded = 0;
            int sessionsIncluded = 0;

            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(output))) {
                zipAdd(zipOut, "meta.json", meta.toString(2).getBytes(StandardCharsets.UTF_8));
                zipAdd(zipOut, "android-system-health.json", readTailBytes(healthSnapshotFile(context), 64 * 1024));

                File runsDir = ensureDir(runsDir(context));
                File[] runDirs = runsDir == null ? null : runsDir.listFiles(File::isDirectory);
                if (runDirs != null) {
                    sortNewestFirst(runDirs);
                    // Folders were sorted newest first, so the first ten are the most recent.
                    int maxRuns = exportAll ? runDirs.length : Math.min(10, runDirs.length);
                    for (int i = 0; i < maxRuns; i++) {
                        File d = runDirs[i];
                        String runId = d.getName();
                        File ev = new File(d, "events.jsonl");
                        zipAdd(zipOut, "runs/" + runId + "/events.jsonl", readTailBytes(ev, 512 * 1024));
                        runsIncluded++;
                    }
                }

                File sessionsDir = ensureDir(sessionsDir(context));
                File[] sessionDirs = sessionsDir == null ? null : sessionsDir.listFiles(File::isDirectory);
                if (sessionDirs != null) {
                    sortNewestFirst(sessionDirs);
                    int maxSessions = exportAll ? sessionDirs.length : Math.min(10, sessionDirs.length);
                    for (int i = 0; i < maxSessions; i++) {
                        File d = sessionDirs[i];
                        String sessionId = d.getName();

                        File summary = new File(d, "summary.json");
                        zipAdd(zipOut, "sessions/" + sessionId + "/summary.json", readTailBytes(summary, 128 * 1024));

                        File events = new File(d, "events.jsonl");
                        zipAdd(zipOut, "sessions/" + sessionId + "/events.jsonl", readTailBytes(events, 512 * 1024));

                        // One log entry per registered core is added, whether or not that core ran
                        // in the session.
                        for (TransportCore provider : TransportCoreRegistry.all()) {
                            File coreLog = new File(d, provider.id() + ".log");
                            zipAdd(zipOut, "sessions/" + sessionId + "/" + coreLog.getName(), readTailBytes(coreLog, 256 * 1024));
                        }

                        zipAdd(zipOut, "sessions/" + sessionId + "/tun2socks.log", readTailBytes(new File(d, "tun2socks.log"), 256 * 1024));

                        sessionsIncluded++;
                    }
                }

                File legacyXray = new File(legacyFilesDir, "xray.log");
                zipAdd(zipOut, "legacy/xray.log", readTailBytes(legacyXray, 256 * 1024));

                File legacyTun = new File(legacyFilesDir, "tun2socks.log");
                zipAdd(zipOut, "legacy/tun2socks.log", readTailBytes(legacyTun, 256 * 1024));
            }

            // The authority is <package>.fileprovider, which must match the provider the app
            // declares.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", output);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Share VPN logs");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            JSObject out = new JSObject();
            out.put("success", true);
            out.put("shared", true);
            out.put("path", output.getAbsolutePath());
            out.put("size", output.length());
            out.put("exportScope", exportAll ? "all" : "recent");
            out.put("runsIncluded", runsIncluded);
            out.put("sessionsIncluded", sessionsIncluded);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Failed to export logs: " + e.getMessage());
        }
    }

    /**
     * Reads the owner-filtered tail of a session's event and core logs through
     * NativeDiagnosticTail. An empty session id reads with no folder, and sessionMatched tells
     * whether the session folder exists. Any failure still resolves, with error UNREADABLE.
     */
    private void runGetDiagnosticTail(NativeDiagnosticTail.Owner owner, int maxEvents, int maxBytes, PluginCall call) {
        try {
            Context ctx = getContext();
            // The session id is sanitized the same way the log writer names folders, so this lands
            // on the folder logInternal created.
            File sessionDir = owner.sessionId.isEmpty() ? null : new File(sessionsDir(ctx), safePathComponent(owner.sessionId));
            ArrayList<String> logFiles = new ArrayList<>();
            for (TransportCore provider : TransportCoreRegistry.all()) logFiles.add(provider.id() + ".log");
            logFiles.add("xray-routing.log");
            logFiles.add("tun2socks.log");
            JSONObject tail = NativeDiagnosticTail.readForOwner(sessionDir, logFiles, owner, maxEvents, maxBytes);
            JSObject out = new JSObject();
            out.put("supported", true);
            out.put("sessionMatched", sessionDir != null && sessionDir.isDirectory());
            out.put("tail", tail);
            call.resolve(out);
        } catch (Exception ignored) {
            JSObject out = new JSObject();
            out.put("supported", true);
            out.put("error", "UNREADABLE");
            call.resolve(out);
        }
    }

    /**
     * Runs on the status thread; any failure rejects with the message.
     */
    private void runGetUnderlayIdentity(PluginCall call) {
        try {
            call.resolve(underlayIdentityJson());
        } catch (Exception e) {
            call.reject("Failed to read underlay identity: " + e.getMessage());
        }
    }

    /**
     * Case-insensitive order of two row indices by their labels.
     */
    private static int compareByLabel(ArrayList<String> labels, Integer a, Integer b) {
        return labels.get(a).compareToIgnoreCase(labels.get(b));
    }

    /**
     * Lists installed apps other than this one, optionally including system apps, as package name,
     * label and system flag, sorted by label ignoring case. A label lookup failure falls back to
     * the package name.
     */
    private void runListInstalledApps(boolean includeSystem, PluginCall call) {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();

            // Flag 0 asks for basic info only; which packages appear is subject to the platform's
            // package visibility rules.
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            String selfPackage = context.getPackageName();

            ArrayList<JSObject> rows = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (ApplicationInfo app : apps) {
                if (app == null) continue;
                String pkg = app.packageName;
                if (pkg == null) continue;
                if (pkg.equals(selfPackage)) continue;

                boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!includeSystem && isSystem) continue;

                String label;
                try {
                    label = String.valueOf(pm.getApplicationLabel(app));
                } catch (Exception ignored) {
                    label = app.packageName;
                }

                JSObject o = new JSObject();
                o.put("packageName", app.packageName);
                o.put("name", label);
                o.put("system", isSystem);
                rows.add(o);
                labels.add(label);
            }

            // Sort row indices by label so rows and labels stay paired.
            int size = rows.size();
            Integer[] order = new Integer[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            // Sorting indices keeps each row paired with its label, and Arrays.sort on objects is
            // stable, so equal labels keep the system's order.
            Arrays.sort(order, (a, b) -> compareByLabel(labels, a, b));

            JSArray out = new JSArray();
            for (int i = 0; i < size; i++) {
                out.put(rows.get(order[i]));
            }

            JSObject res = new JSObject();
            res.put("success", true);
            res.put("supported", true);
            res.put("apps", out);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to list installed apps: " + e.getMessage());
        }
    }

    private void runListLocalSessions(PluginCall call, int limit) {
        listLocalSessionsBlocking(call, limit);
    }

    /**
     * Orders session folders by the later of updatedAt and startedAt in their summaries, newest
     * first, with folder modification time deciding ties. A folder without a summary counts as
     * time 0 and sorts last. Example: A updated at 500 and B started at 700 puts B first.
     */
    private static int compareSessionsNewestFirst(
            HashMap<String, JSONObject> summaryBySessionDir,
            File a,
            File b
    ) {
        JSONObject sa = summaryBySessionDir.get(a.getAbsolutePath());
        JSONObject sb = summaryBySessionDir.get(b.getAbsolutePath());

        long aTs = sa == null ? 0 : Math.max(sa.optLong("updatedAt", 0), sa.optLong("startedAt", 0));
        long bTs = sb == null ? 0 : Math.max(sb.optLong("updatedAt", 0), sb.optLong("startedAt", 0));

        if (aTs == bTs) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
        return Long.compare(bTs, aTs);
    }

    /**
     * Direct variant of the egress race: no proxy, with per-target outcome tracking.
     */
    private HttpProbeResult probeDirectEgress(List<URI> targets, int maxBytes, int connectTimeoutMs, int readTimeoutMs, ProbeTargetOutcomes outcomes) {
        return probeEgress(null, targets, maxBytes, connectTimeoutMs, readTimeoutMs, outcomes);
    }

    /**
     * Outcome of one HTTP probe. ok means the exchange finished without an exception, whatever the
     * status; timings are -1 when that step was not reached, and exceptionClass and failurePhase
     * are set only on failure.
     */
    static final class HttpProbeResult {
        boolean ok;
        int httpStatus;
        int bytesRead;
        long connectMs;
        long ttfbMs;
        long elapsedMs;
        String error;
        String exceptionClass;
        String failurePhase;
        String egressIp;
        String urlUsed;
        String redirectLocation;

        private HttpProbeResult() {}
    }

    /**
     * Verifies the tunnel's data plane for one exact owner (session, generation, resource epoch
     * and optional candidate attempt) within a deadline. It waits briefly for the VPN network,
     * adopts a late TUN name when needed, resolves a name over the VPN network, runs an uncached
     * DNS exchange, then races egress targets through the SOCKS proxy while a direct comparison
     * runs on the DNS pool. TUN counters against the stored baseline, the exchange and the HTTP
     * result combine into dataPlaneEvidence, and an ownership change at any checkpoint replaces
     * the answer with STALE_PROBE.
     */
    private void handleProbeCall(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            String expectedSessionId = call.getString("expectedSessionId", "");
            long expectedGeneration = readCallEpochMillis(call, "expectedGeneration");
            long expectedResourceEpoch = readCallEpochMillis(call, "expectedResourceEpoch");
            String expectedCandidateAttemptId = call.getString("expectedCandidateAttemptId", "");
            long callDeadlineUnix = readCallEpochMillis(call, "deadlineAt");
            long remainingTimeoutMs = readCallEpochMillis(call, "timeoutMs");
            // Remaining time: timeoutMs when given, else the time left until deadlineAt.
            if (remainingTimeoutMs <= 0) remainingTimeoutMs = callDeadlineUnix - System.currentTimeMillis();
            if (expectedSessionId.isEmpty() || expectedGeneration <= 0 || expectedResourceEpoch <= 0) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_BINDING_REQUIRED");
                ret.put("error", "Exact VPN probe ownership and deadline are required");
                call.resolve(ret);
                return;
            }
            if (remainingTimeoutMs <= 0) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_BINDING_REQUIRED");
                ret.put("error", "Exact VPN probe ownership and deadline are required");
                call.resolve(ret);
                return;
            }
            // Later budgets derive from this elapsed-realtime deadline, which wall-clock changes
            // cannot move.
            final long probeDeadlineElapsed = SystemClock.elapsedRealtime() + remainingTimeoutMs;
            if (!isCurrentVpnProbeOwner(expectedSessionId, expectedGeneration,
                    expectedCandidateAttemptId, expectedResourceEpoch)) {
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "VPN probe owner changed");
                call.resolve(ret);
                return;
            }
            SharedPreferences prefs = prefs();
            String expectedTunName = prefs.getString("tunInterfaceName", "");
            expectedTunName = expectedTunName == null ? "" : expectedTunName.trim();
            long expectedTunResourceEpoch = Math.max(0, prefs.getLong("tunResourceEpoch", 0));
            long baselineRx = prefs.getLong("tunResourceBaselineRx", -1);
            long baselineTx = prefs.getLong("tunResourceBaselineTx", -1);
            long baselineElapsedMs = prefs.getLong("tunResourceBaselineElapsedMs", 0);
            String baselineProvider = prefs.getString("tunResourceBaselineProvider", "");
            // The network wait is capped at 2.5 s and leaves 3 s of the deadline for later work.
            // Example: 4 s left gives a 1 s wait, while 2 s left gives just one lookup.
            VpnNetworkMatch networkMatch = awaitVpnNetworkByInterface(
                    expectedTunName,
                    Math.max(0, Math.min(VPN_NETWORK_PUBLISH_WAIT_MS,
                            probeDeadlineElapsed - SystemClock.elapsedRealtime() - PROBE_WORK_MIN_RESERVE_MS)));
            Network vpnNetwork = networkMatch.network;
            // Late binding runs only when a VPN network was found, the service still holds the
            // stored resource, and either the TUN name or a counter baseline is missing.
            if (vpnNetwork != null && NexusVpnService.holdsTunResource(expectedTunResourceEpoch)
                    && (expectedTunName.isEmpty() || baselineRx < 0 || baselineTx < 0)) {
                // With no stored name the identity comes from scanning the process's TUN names
                // together with the observed network name; otherwise the stored identity is
                // restored.
                TunIdentity observedIdentity = expectedTunName.isEmpty()
                    ? TunIdentity.forLateBinding(
                        TunIdentity.scanProcessTunInterfaceNames(), networkMatch.observedName)
                    : TunIdentity.restored(
                        expectedTunName,
                        prefs.getString("tunIdentityStatus", ""),
                        prefs.getString("tunIdentitySource", ""),
                        prefs.getString("tunIdentityReason", ""));
                NexusVpnService.TunTrafficSnapshot observedCounters =
                    NexusVpnService.readTunTrafficSnapshotFor(observedIdentity.name);
                long observedElapsedMs = SystemClock.elapsedRealtime();
                // When the service accepts the late identity, the counters just read become this
                // probe's baseline, and the network lookup is repeated with the new name if it had
                // not matched.
                if (NexusVpnService.adoptLateTunInterfaceName(prefs,
                        expectedTunResourceEpoch, observedIdentity, observedCounters,
                        observedElapsedMs)) {
                    expectedTunName = observedIdentity.name;
                    baselineRx = observedCounters.rx;
                    baselineTx = observedCounters.tx;
                    baselineElapsedMs = observedElapsedMs;
                    baselineProvider = observedCounters.provider;
                    if (!networkMatch.matched()) {
                        VpnNetworkMatch lateMatch = findVpnNetworkByInterface(expectedTunName);
                        if (lateMatch.matched()) {
                            networkMatch = lateMatch;
                            vpnNetwork = lateMatch.network;
                        }
                    }

                    try {
                        JSONObject meta = new JSONObject();
                        meta.put("resourceEpoch", expectedTunResourceEpoch);
                        meta.put("tunInterfaceName", expectedTunName);
                        meta.put("identityStatus", observedIdentity.status);
                        meta.put("identitySource", observedIdentity.source);
                        meta.put("candidateAttemptId", expectedCandidateAttemptId);
                        logInternal("info", "vpn.tun.binding_completed",
                                "TUN resource binding completed with the published interface name",
                                meta, "session", expectedSessionId);
                    } catch (Exception ignored) {}
                }
            }
            String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(
                prefs.getString("ipFamilyPolicy", "SYSTEM"));

            int aCount = 0;
            int aaaaCount = 0;
            boolean dnsOk = false;
            try {
                if (vpnNetwork == null) {
                    throw new SocketException("Exact VPN network is unavailable");
                }
                // Looks up a fixed name over the VPN network only, with at most 1.5 s or the time
                // left, and at least 1 ms.
                InetAddress[] addrs = EndpointAddressSelector.lookup("example.com", ipFamilyPolicy,
                    Math.min(1500, Math.max(1,
                        probeDeadlineElapsed - SystemClock.elapsedRealtime())),
                    vpnNetwork);
                if (addrs == null) {
                    addrs = new InetAddress[0];
                }
                for (int i = 0; i < addrs.length; i++) {
                    if (addrs[i] instanceof Inet4Address) aCount++;
                    if (addrs[i] instanceof Inet6Address) aaaaCount++;
                }
                // Under IPV4_ONLY, DNS passes only with A records and no AAAA; otherwise any
                // address passes. Example: one A and one AAAA passes for SYSTEM but fails for
                // IPV4_ONLY.
                dnsOk = "IPV4_ONLY".equals(ipFamilyPolicy)
                    ? aCount > 0 && aaaaCount == 0
                    : aCount + aaaaCount > 0;
            } catch (Exception ignored) {}

            // The exchange uses whatever time TunExchange.waitMs allows from the remaining
            // deadline.
            String tunExchange = runTunExchange(vpnNetwork,
                    TunExchange.waitMs(probeDeadlineElapsed - SystemClock.elapsedRealtime()));

            // Checked again after the DNS work, so a probe whose tunnel was replaced stops before
            // the HTTP race.
            if (!isCurrentVpnProbeOwner(expectedSessionId, expectedGeneration,
                    expectedCandidateAttemptId, expectedResourceEpoch)) {
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "VPN probe owner changed");
                call.resolve(ret);
                return;
            }

            String urlStr = call.getString("url");
            // A blank url falls back to a fixed trace URL that reports the egress address.
            if (urlStr == null || urlStr.trim().isEmpty()) {
                urlStr = "https://www.cloudflare.com/cdn-cgi/trace";
            }
            urlStr = urlStr.trim();
            URI requestedUri = URI.create(urlStr);
            String scheme = requestedUri.getScheme() == null ? "" : requestedUri.getScheme().toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new RuntimeException("Unsupported URL scheme: " + scheme);
            }

            Integer timeoutArg = call.getInt("timeoutMs");
            // Example: 6 s left with timeoutMs 8000 gives connect 6000 and read 6000; no timeoutMs
            // gives 4000 and 6000.
            long timeoutBudget = Math.max(250,
                probeDeadlineElapsed - SystemClock.elapsedRealtime());
            int httpTimeoutMs = (int) Math.max(250, Math.min(timeoutBudget,
                Math.min(10000,
                (timeoutArg == null) ? 4000 : timeoutArg)));
            int httpReadTimeoutMs = (int) Math.max(250,
                Math.min(timeoutBudget, httpTimeoutMs + 2000L));
            Integer bytesArg = call.getInt("bytes");
            // The read cap is 64 KiB by default and clamped to 1 KiB..512 KiB.
            int readLimit = Math.max(1024,
                Math.min(524288, (bytesArg == null) ? 65536 : bytesArg));
            if (probeDeadlineElapsed <= SystemClock.elapsedRealtime()) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_DEADLINE_EXCEEDED");
                ret.put("error", "VPN probe deadline exceeded");
                call.resolve(ret);
                return;
            }

            // Throws when no SOCKS port is published; the outer catch resolves with success false.
            Proxy activeProxy = activeSocksProxy();
            List<String> gatewayUrlsForProbe = readStringList(call, "appGatewayUrls");
            final List<URI> egressProbeTargets = egressProbeCandidates(requestedUri,
                    gatewayUrlsForProbe);
            // Per-target tracking is on unless detailedTargets is false, and both trackers share
            // the same public target ids.
            boolean detailedTargets = call.getBoolean("detailedTargets", true);
            List<EgressProbeTargets.TargetRef> targetRefs =
                EgressProbeTargets.refs(egressProbeTargets, requestedUri, gatewayUrlsForProbe);
            List<String> publicTargetIds =
                EgressProbeTargets.ids(egressProbeTargets, requestedUri, gatewayUrlsForProbe);
            ProbeTargetOutcomes socksTargetOutcomes = detailedTargets
                ? new ProbeTargetOutcomes(publicTargetIds, "socks") : null;
            ProbeTargetOutcomes directTargetOutcomes = detailedTargets
                ? new ProbeTargetOutcomes(publicTargetIds, "direct") : null;
            if (socksTargetOutcomes != null) {
                socksTargetOutcomes.applyRefs(targetRefs);
            }
            if (directTargetOutcomes != null) {
                directTargetOutcomes.applyRefs(targetRefs);
            }
            Future<HttpProbeResult> directProbeJob = null;

            try {
                // The direct comparison runs on the shared DNS pool while the SOCKS race runs on
                // this thread.
                directProbeJob = dnsProbeExecutor.submit(() -> probeEgress(null,
                    egressProbeTargets, readLimit, httpTimeoutMs, httpReadTimeoutMs,
                    directTargetOutcomes));
            } catch (RejectedExecutionException ignored) {
                // No free slot: the direct comparison is reported as skipped.
            }
            final HttpProbeResult vpnResult = probeEgress(activeProxy, egressProbeTargets,
                readLimit, httpTimeoutMs, httpReadTimeoutMs, socksTargetOutcomes);
            HttpProbeResult directResult;
            try {
                if (directProbeJob == null) {
                    throw new TimeoutException("Direct comparison capacity is currently in use");
                }
                // The direct result gets 2 s more after the SOCKS race; if it is not ready, or
                // there was no capacity, it is cancelled, its tracker closed with CALLER_CANCELLED
                // or CAPACITY, and an empty failed result used instead.
                directResult = directProbeJob.get(2000L, TimeUnit.MILLISECONDS);
            } catch (Exception directSkip) {
                if (directProbeJob != null) directProbeJob.cancel(true);
                if (directTargetOutcomes != null) {
                    directTargetOutcomes.close(directProbeJob == null
                        ? "CAPACITY"
                        : "CALLER_CANCELLED");
                }
                directResult = new HttpProbeResult();
                directResult.error = "Direct probe did not finish in time";
            }

            // Checked again after the HTTP race, before any counters are compared.
            if (!isCurrentVpnProbeOwner(expectedSessionId, expectedGeneration,
                    expectedCandidateAttemptId, expectedResourceEpoch)) {
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "VPN probe owner changed");
                call.resolve(ret);
                return;
            }

            boolean egressIpConfirmed =
                vpnResult != null && vpnResult.egressIp != null
                    && !vpnResult.egressIp.isEmpty();
            boolean directEgressIpConfirmed =
                directResult != null && directResult.egressIp != null
                    && !directResult.egressIp.isEmpty();
            boolean vpnReachable =
                vpnResult != null && vpnResult.ok
                    && vpnResult.httpStatus >= 200 && vpnResult.httpStatus < 400;

            String currentTunName = prefs.getString("tunInterfaceName", "");
            currentTunName = currentTunName == null ? "" : currentTunName.trim();
            long currentTunResourceEpoch = Math.max(0, prefs.getLong("tunResourceEpoch", 0));
            NexusVpnService.TunTrafficSnapshot counters = readTunTrafficSnapshot();
            boolean currentResourceHeld =
                NexusVpnService.holdsTunResource(expectedTunResourceEpoch);
            // Counters are only comparable against the baseline of the same bound TUN resource.
            boolean canReadExactTunCounters = currentResourceHeld
                && counters.interfacePresent
                && baselineRx >= 0 && baselineTx >= 0 && !expectedTunName.isEmpty()
                && expectedTunName.equals(currentTunName)
                && expectedTunResourceEpoch > 0
                && expectedTunResourceEpoch == currentTunResourceEpoch;
            // A counter provider different from the baseline's voids both deltas.
            boolean counterProviderChanged = canReadExactTunCounters
                && !NexusVpnService.sameCounterProvider(baselineProvider, counters);
            // Deltas are clamped at 0. Example: baseline rx 10,000 and current 14,096 gives 4,096;
            // a current 9,000 gives 0 and flags a reset.
            long dataRxDelta = canReadExactTunCounters && !counterProviderChanged
                ? Math.max(0, counters.rx - baselineRx) : 0;
            long dataTxDelta = canReadExactTunCounters && !counterProviderChanged
                ? Math.max(0, counters.tx - baselineTx) : 0;
            boolean counterReset = canReadExactTunCounters && !counterProviderChanged
                && (counters.rx < baselineRx || counters.tx < baselineTx);
            long counterIntervalMs = canReadExactTunCounters && baselineElapsedMs > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - baselineElapsedMs)
                : -1;
            // Reason priority: provider change, then reset, then TunIdentity's classification of
            // names, epochs and baseline.
            String counterAvailabilityReason =
                counterProviderChanged ? "COUNTER_PROVIDER_CHANGED"
                : counterReset ? "COUNTER_RESET"
                : TunIdentity.counterAvailabilityReason(
                    expectedTunName,
                    currentTunName,
                    expectedTunResourceEpoch,
                    currentTunResourceEpoch,
                    baselineRx,
                    baselineTx,
                    counters.interfacePresent,
                    currentResourceHeld,
                    prefs.getString("tunIdentityReason", ""));
            // Core egress counts as confirmed on a 2xx or 3xx through the proxy, or on a finished
            // exchange that revealed an egress address.
            boolean coreEgressConfirmed = vpnReachable
                || (vpnResult != null && vpnResult.ok && egressIpConfirmed);
            boolean tunPipelineConfirmed = TunExchange.pipelineConfirmed(
                canReadExactTunCounters, counterReset,
                dataRxDelta, dataTxDelta, tunExchange, networkMatch.status);
            // DNS through the TUN is claimed only with exact counters, a VPN network and a passing
            // lookup.
            boolean dnsThroughTunConfirmed =
                canReadExactTunCounters && vpnNetwork != null && dnsOk;
            String protocolForEvidence =
                prefs.getString("protocol", "");
            String dnsModeForEvidence = prefs.getString("dnsMode", "UNDERLAY_DIRECT");
            if (dnsModeForEvidence == null || dnsModeForEvidence.isEmpty()) {
                dnsModeForEvidence = "UNDERLAY_DIRECT";
            }
            // Same protocol-to-core mapping as the status snapshot, with the same default.
            String coreIdForEvidence = "XRAY";
            if ("NAIVE_HTTPS".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "NAIVE";
            } else if ("MIERU".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "MIERU";
            } else if ("HYSTERIA2".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "HYSTERIA2";
            }

            // success follows core egress alone; TUN and DNS confirmations are reported as
            // separate evidence.
            ret.put("success", coreEgressConfirmed);
            ret.put("sessionId", expectedSessionId);
            ret.put("nativeGeneration", expectedGeneration);
            ret.put("resourceEpoch", expectedTunResourceEpoch);
            ret.put("underlayEpoch", currentUnderlayEpoch());
            if (!expectedCandidateAttemptId.isEmpty()) {
                ret.put("candidateAttemptId", expectedCandidateAttemptId);
            }
            ret.put("egressConfirmed", egressIpConfirmed);
            ret.put("vpnAnswered", vpnReachable);
            ret.put("timestamp", System.currentTimeMillis());
            ret.put("dnsOk", dnsOk);
            ret.put("dnsMode", dnsModeForEvidence);
            ret.put("dnsA", aCount);
            ret.put("dnsAAAA", aaaaCount);
            ret.put("url", urlStr);
            // vpnResult cannot be null here, because every path of probeEgress returns a result or
            // throws.
            ret.put("connectMs", vpnResult.connectMs);
            ret.put("ttfbMs", vpnResult.ttfbMs);
            ret.put("elapsedMs", vpnResult.elapsedMs);
            ret.put("httpStatus", vpnResult.httpStatus);
            ret.put("bytesRead", vpnResult.bytesRead);
            if (vpnResult.egressIp != null && !vpnResult.egressIp.isEmpty()) {
                ret.put("egressIp", vpnResult.egressIp);
            }
            if (vpnResult.urlUsed != null && !vpnResult.urlUsed.isEmpty()) {
                ret.put("vpnUrl", vpnResult.urlUsed);
            }
            ret.put("via", "socks");
            JSObject dataPlaneEvidence = new JSObject();
            dataPlaneEvidence.put("sessionId", expectedSessionId);
            dataPlaneEvidence.put("candidateAttemptId", expectedCandidateAttemptId);
            dataPlaneEvidence.put("nativeGeneration", expectedGeneration);
            dataPlaneEvidence.put("resourceEpoch", expectedTunResourceEpoch);
            dataPlaneEvidence.put("tunInterfaceName", expectedTunName);
            dataPlaneEvidence.put("coreId", coreIdForEvidence);
            dataPlaneEvidence.put("coreEgressConfirmed", coreEgressConfirmed);
            dataPlaneEvidence.put("tunPipelineConfirmed", tunPipelineConfirmed);
            dataPlaneEvidence.put("dnsThroughTunConfirmed", dnsThroughTunConfirmed);
            dataPlaneEvidence.put("dnsMode", dnsModeForEvidence);
            dataPlaneEvidence.put("tunRxDelta", dataRxDelta);
            dataPlaneEvidence.put("tunTxDelta", dataTxDelta);
            dataPlaneEvidence.put("tunExchange", tunExchange);
            // Basis is NONE without confirmation, TUN_EXCHANGE when only the DNS exchange
            // confirmed it, and TUN_COUNTERS when the counters moved.
            dataPlaneEvidence.put("tunPipelineBasis",
                    !tunPipelineConfirmed ? "NONE"
                            : TunExchange.confirmedByExchangeOnly(
                                    tunPipelineConfirmed, dataRxDelta, dataTxDelta)
                                    ? "TUN_EXCHANGE" : "TUN_COUNTERS");
            dataPlaneEvidence.put("counterSource",
                    canReadExactTunCounters ? "exact_tun" : "unavailable");
            if (canReadExactTunCounters) {
                dataPlaneEvidence.put("counterBaseline", "RESOURCE_BINDING");
                dataPlaneEvidence.put("counterReset", counterReset);
                if (counterIntervalMs >= 0) {
                    dataPlaneEvidence.put("counterIntervalMs", counterIntervalMs);
                    dataPlaneEvidence.put("counterClock", "ELAPSED_REALTIME");
                }
            }
            if (!counterAvailabilityReason.isEmpty()) {
                dataPlaneEvidence.put("counterAvailabilityReason", counterAvailabilityReason);
            }
            dataPlaneEvidence.put("tunResourceHeld", currentResourceHeld);
            dataPlaneEvidence.put("expectedTunName", expectedTunName);
            dataPlaneEvidence.put("observedTunName", networkMatch.observedName);
            dataPlaneEvidence.put("interfaceMatchStatus", networkMatch.status);
            dataPlaneEvidence.put("tunIdentityStatus", prefs.getString(
                    "tunIdentityStatus",
                    "UNKNOWN"));
            dataPlaneEvidence.put("tunIdentitySource", prefs.getString(
                    "tunIdentitySource", "none"));
            dataPlaneEvidence.put("measuredAt", System.currentTimeMillis());
            ret.put("dataPlaneEvidence", dataPlaneEvidence);
            ret.put("directOk", directResult.ok);
            ret.put("directHttpStatus", directResult.httpStatus);
            ret.put("directElapsedMs", directResult.elapsedMs);
            if (directEgressIpConfirmed) {
                ret.put("directEgressIp", directResult.egressIp);
            }
            if (directResult.urlUsed != null && !directResult.urlUsed.isEmpty()) {
                ret.put("directUrl", directResult.urlUsed);
            }

            ret.put("vpnConnectMs", vpnResult.connectMs);
            ret.put("vpnTtfbMs", vpnResult.ttfbMs);
            ret.put("vpnElapsedMs", vpnResult.elapsedMs);
            ret.put("vpnHttpStatus", vpnResult.httpStatus);
            ret.put("vpnNetworkAvailable", vpnNetwork != null);
            ret.put("vpnNetworkInterfaceMatched", networkMatch.matched());
            ret.put("interfaceMatchStatus", networkMatch.status);
            // Validation and internet flags are read live for the network used, and left out if
            // the read fails.
            if (vpnNetwork != null) {
                try {
                    ConnectivityManager vpnCm = (ConnectivityManager)
                        getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkCapabilities caps =
                        vpnCm == null ? null : vpnCm.getNetworkCapabilities(vpnNetwork);
                    if (caps != null) {
                        ret.put("vpnNetworkValidated",
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                        ret.put("vpnNetworkHasInternet",
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                    }
                } catch (Exception ignored) {}
            }
            // Per-target outcomes of the SOCKS and direct probes.
            if (socksTargetOutcomes != null) try {
                JSONArray target = new JSONArray();
                JSONArray socksTarget = socksTargetOutcomes.toJson();
                for (int i = 0; i < socksTarget.length(); i++) target.put(socksTarget.get(i));
                if (directTargetOutcomes != null) {
                    JSONArray directTarget = directTargetOutcomes.toJson();
                    for (int i = 0; i < directTarget.length(); i++) target.put(directTarget.get(i));
                }
                ret.put("probeTargets", target);
                JSObject targetSummary = new JSObject();
                targetSummary.put("socks", socksTargetOutcomes.summaryJson());
                if (directTargetOutcomes != null) {
                    targetSummary.put("direct", directTargetOutcomes.summaryJson());
                }
                ret.put("probeTargetSummary", targetSummary);
                // Late observations from both trackers are merged and reported only when there are
                // any.
                JSONArray lateTargetObservations = socksTargetOutcomes.lateObservationsJson();
                if (directTargetOutcomes != null) {
                    JSONArray directLateObservations = directTargetOutcomes.lateObservationsJson();
                    for (int i = 0; i < directLateObservations.length(); i++) {
                        lateTargetObservations.put(directLateObservations.get(i));
                    }
                }
                if (lateTargetObservations.length() > 0) {
                    ret.put("probeTargetLateObservations", lateTargetObservations);
                }
            } catch (Exception ignored) {}
            try {
                JSONObject meta = new JSONObject();
                meta.put("url", urlStr);
                meta.put("vpnUrl", vpnResult.urlUsed);
                meta.put("directUrl", directResult.urlUsed);
                meta.put("directIp", directResult.egressIp);
                meta.put("vpnIp", vpnResult.egressIp);
                meta.put("directOk", directResult.ok);
                meta.put("vpnOk", vpnResult.ok);
                meta.put("directStatus", directResult.httpStatus);
                meta.put("vpnStatus", vpnResult.httpStatus);
                meta.put("directConnectMs", directResult.connectMs);
                meta.put("vpnConnectMs", vpnResult.connectMs);
                meta.put("directElapsedMs", directResult.elapsedMs);
                meta.put("vpnElapsedMs", vpnResult.elapsedMs);
                if (directResult.error != null && !directResult.error.isEmpty()) {
                    meta.put("directErr", directResult.error);
                }
                if (vpnResult.error != null && !vpnResult.error.isEmpty()) {
                    meta.put("vpnErr", vpnResult.error);
                }
                logInternal("info", "probe", null, meta, "app", null);
            } catch (Exception ignored) {}
            // Error text is the probe's own error when the exchange failed, or a missing-egress
            // message when it finished with neither an address nor a 2xx or 3xx status.
            if (!vpnResult.ok) {
                ret.put("error", vpnResult.error == null ? "Probe failed" : vpnResult.error);
            } else if (!egressIpConfirmed && !vpnReachable) {
                ret.put("error", "VPN egress IP not found");
            }
            // The final check replaces the whole answer, not just success, so no evidence from a
            // replaced tunnel is returned.
            if (!isCurrentVpnProbeOwner(expectedSessionId, expectedGeneration,
                    expectedCandidateAttemptId, expectedResourceEpoch)) {
                ret = new JSObject();
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "VPN probe owner changed");
            }
            call.resolve(ret);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

  /**
   * Ownership matches only when the expected holder is fully set: a non-empty session id, a
   * positive generation and a positive proxy port. An unset holder ("", 0, 0) never matches, even
   * when the current values are the same empty ones.
   */
  static boolean matchesControlPlaneOwnership(String expectedSessionId, long expectedGeneration, int expectedProxyPort, String currentSessionId, long currentGeneration, int currentProxyPort) {
    return expectedSessionId != null && !expectedSessionId.isEmpty()
      && expectedGeneration > 0L
      && expectedProxyPort > 0
      && expectedSessionId.equals(currentSessionId)
      && expectedGeneration == currentGeneration
      && expectedProxyPort == currentProxyPort;
  }

  /**
   * Same rule as control-plane ownership. The expected session, attempt and candidate attempt ids
   * must all be non-empty and the generation positive before any comparison counts.
   */
  static boolean matchesReachabilityOwnership(String expectedSessionId, String expectedAttemptId, String expectedCandidateAttemptId, long expectedGeneration, String currentSessionId, String currentAttemptId, String currentCandidateAttemptId, long currentGeneration) {
    return expectedSessionId != null && !expectedSessionId.isEmpty()
      && expectedAttemptId != null && !expectedAttemptId.isEmpty()
      && expectedCandidateAttemptId != null && !expectedCandidateAttemptId.isEmpty()
      && expectedGeneration > 0L
      && expectedSessionId.equals(currentSessionId)
      && expectedAttemptId.equals(currentAttemptId)
      && expectedCandidateAttemptId.equals(currentCandidateAttemptId)
      && expectedGeneration == currentGeneration;
  }

  static boolean matchesVpnProbeOwnership(String expectedSessionId, long expectedGeneration, String expectedCandidateAttemptId, String currentSessionId, long currentGeneration, String currentCandidateAttemptId) {
    // A null or empty expected candidate attempt id accepts any current one. Session id and
    // generation must still match.
    boolean candidateAttemptMatches = expectedCandidateAttemptId == null || expectedCandidateAttemptId.isEmpty() || expectedCandidateAttemptId.equals(currentCandidateAttemptId);
    return expectedSessionId != null && !expectedSessionId.isEmpty()
      && expectedGeneration > 0L
      && expectedSessionId.equals(currentSessionId)
      && expectedGeneration == currentGeneration
      && candidateAttemptMatches;
  }

  /**
   * Reads the process's merged output and closes the reader once scanned.
   */
  private static String readCoreVersionBanner(Process process) throws IOException {
    return scanCoreVersionBanner(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
  }

  /**
   * Fetches one target and, when tracking is on, marks it started before and records status,
   * timings, bytes, whether an egress address was seen and failure details after. Tracker errors
   * are ignored so they never change the probe result.
   */
  private HttpProbeResult probeAndRecordTarget(ProbeTargetOutcomes outcomes, int index, Proxy proxy, URI origin, int maxBytes, int connectTimeoutMs, int readTimeoutMs) {
    if (outcomes != null) {
      try {
        outcomes.started(index);
      } catch (Exception ignored) {
      }
    }
    HttpProbeResult result = httpProbe(proxy, origin, maxBytes, connectTimeoutMs, readTimeoutMs);
    if (outcomes != null && result != null) {
      boolean egressObserved = result.egressIp != null && !result.egressIp.isEmpty();
      try {
        outcomes.record(
          index,
          result.ok,
          result.httpStatus,
          result.connectMs,
          result.ttfbMs,
          result.elapsedMs,
          result.bytesRead,
          egressObserved,
          result.error,
          result.exceptionClass,
          result.failurePhase
        );
      } catch (Exception ignored) {
      }
    }
    return result;
  }

  /**
   * Resolves with whatever result code the system returned; success true only means the request
   * was answered, not that the tile was added.
   */
  private void resolveAddTileRequest(PluginCall call, Integer resultCode) {
    try {
      JSObject result = new JSObject();
      result.put("success", true);
      result.put("supported", true);
      result.put("resultCode", resultCode);
      logInternal("info", "qs_tile.add_requested", null, null, "app", null);
      call.resolve(result);
    } catch (Exception ignored) {
    }
  }

  /**
   * Shows the system notification permission dialog; the outcome is read later through
   * checkSelfPermission in status snapshots.
   */
  private static void showNotificationPermissionPrompt(Activity activity) {
    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43001);
  }

  /**
   * Plain system resolution; called only from the DNS pool with a timeout around it.
   */
  private static InetAddress resolveHostBlocking(String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  /**
   * Executor body for the DNS callback: runs the task on the thread that delivers it.
   */
  private static void runInline(Runnable task) {
    task.run();
  }

  private void runSetDomainRoutingRules(PluginCall call) {
    setDomainRoutingRulesBlocking(call);
  }

  private void runSetSplitTunnelRules(PluginCall call) {
    setSplitTunnelRulesBlocking(call);
  }

  /**
   * Writes JavaScript-supplied text to a file in the cache share folder and opens a chooser that
   * also reports the picked app. Files older than a day are removed first. The canonical path must
   * stay inside the share folder, so a name that resolves elsewhere is refused.
   */
  private void writeAndShareDiagnosticFile(PluginCall call, String fileName, String content, String mimeType, String subject, String text, String chooserTitle) {
    try {
      Context ctx = getContext();
      File shareDir = new File(ctx.getCacheDir(), "diagnostic-share");
      if (!shareDir.exists() && !shareDir.mkdirs()) {
        call.reject("Failed to prepare the share folder");
        return;
      }
      // Drop shared copies older than one day.
      File[] existing = shareDir.listFiles();
      if (existing != null) {
        // 86,400,000 ms is 24 hours.
        long cutoff = System.currentTimeMillis() - 86400000L;
        for (File old : existing) {
          if (old.isFile() && old.lastModified() < cutoff) old.delete();
        }
      }
      File file = new File(shareDir, fileName);
      String basePath = shareDir.getCanonicalPath() + File.separator;
      // The base path ends with a separator, so a sibling folder whose name merely starts with the
      // same text does not pass.
      if (!file.getCanonicalPath().startsWith(basePath)) {
        call.reject("Invalid diagnostic file name");
        return;
      }
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(content.getBytes(StandardCharsets.UTF_8));
      }
      Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType(mimeType);
      send.putExtra(Intent.EXTRA_STREAM, uri);
      // Empty subject and text are left off the intent.
      if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = createDiagnosticShareChooser(ctx, send, chooserTitle, fileName);
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(chooser);
      JSObject result = new JSObject();
      result.put("success", true);
      result.put("shared", true);
      result.put("path", file.getAbsolutePath());
      result.put("size", file.length());
      call.resolve(result);
    } catch (Exception ex) {
      call.reject("Failed to share the diagnostic file: " + ex.getMessage());
    }
  }

  /**
   * Newest first by modification time.
   */
  private static int compareNewestFirst(File left, File right) {
    return Long.compare(right.lastModified(), left.lastModified());
  }

  /**
   * Any failure while building the snapshot rejects rather than resolving partial data.
   */
  private void resolveStatus(PluginCall call) {
    try {
      call.resolve(buildStatusSnapshot());
    } catch (Exception ex) {
      call.reject("Failed to read status: " + ex.getMessage());
    }
  }

  /**
   * A null lease is shown as the NONE lease, and empty search and attempt ids are left out.
   */
  private JSObject leaseJson(ConnectionControlLease lease) {
    JSObject result = new JSObject();
    ConnectionControlLease value = lease == null ? ConnectionControlLease.NONE : lease;
    result.put("owner", value.owner);
    result.put("generation", value.generation);
    result.put("expiresAt", value.expiresAt);
    if (!value.searchId.isEmpty()) result.put("searchId", value.searchId);
    if (!value.attemptId.isEmpty()) result.put("attemptId", value.attemptId);
    return result;
  }

  /**
   * Reads every session summary once, sorts folders newest first and returns up to limit entries.
   * A missing or unreadable summary becomes an empty object, so the entry falls back to the folder
   * name as session id and to default values. Negative byte counts are clamped to 0.
   */
  private void listLocalSessionsBlocking(PluginCall call, int limit) {
    try {
      File root = ensureDir(sessionsDir(getContext()));
      File[] allDirs = root == null ? null : root.listFiles(File::isDirectory);
      JSONArray sessions = new JSArray();
      if (allDirs != null && allDirs.length > 0) {
        HashMap<String, JSONObject> summaryBySessionPath = new HashMap<>();
        for (File dir : allDirs) {
          summaryBySessionPath.put(dir.getAbsolutePath(), readJsonObject(new File(dir, "summary.json")));
        }
        Arrays.sort(allDirs, (a, b) -> compareSessionsNewestFirst(summaryBySessionPath, a, b));
        int max = Math.min(limit, allDirs.length);
        for (int i = 0; i < max; i++) {
          File dir = allDirs[i];
          File summaryFile = new File(dir, "summary.json");
          JSONObject s = summaryBySessionPath.get(dir.getAbsolutePath());
          if (s == null) s = readJsonObject(summaryFile);
          JSObject entry = new JSObject();
          entry.put("sessionId", s.optString("sessionId", dir.getName()));
          entry.put("serverId", s.optString("serverId", ""));
          entry.put("serverName", s.optString("serverName", ""));
          entry.put("serverCountry", s.optString("serverCountry", ""));
          entry.put("serverCountryCode", s.optString("serverCountryCode", ""));
          entry.put("protocol", s.optString("protocol", ""));
          if (s.has("startedAt")) entry.put("startedAt", s.optLong("startedAt", 0));
          if (s.has("endedAt")) entry.put("endedAt", s.optLong("endedAt", 0));
          if (s.has("updatedAt")) entry.put("updatedAt", s.optLong("updatedAt", 0));
          entry.put("durationSeconds", s.optLong("durationSeconds", 0));
          entry.put("bytesSent", Math.max(0, s.optLong("bytesSent", 0)));
          entry.put("bytesReceived", Math.max(0, s.optLong("bytesReceived", 0)));
          entry.put("totalBytes", Math.max(0, s.optLong("totalBytes", 0)));
          entry.put("status", s.optString("status", "disconnected"));
          entry.put("endReasonCode", s.optString("endReasonCode", ""));
          entry.put("endReasonMessage", s.optString("endReasonMessage", ""));
          entry.put("lastRestartReason", s.optString("lastRestartReason", ""));
          if (s.has("lastRestartAt")) entry.put("lastRestartAt", s.optLong("lastRestartAt", 0));
          sessions.put(entry);
        }
      }
      JSObject result = new JSObject();
      result.put("success", true);
      result.put("sessions", sessions);
      call.resolve(result);
    } catch (Exception ex) {
      call.reject("Failed to list local sessions: " + ex.getMessage());
    }
  }

  /**
   * Writes one event line. Every event is mirrored through DiagLogMirror, while debug-level events
   * reach the files only in debuggable builds. Session-scoped events with a known session id,
   * given or stored, go to that session's events.jsonl and all others to this run's. Any failure
   * is swallowed.
   */
  private void logInternal(String level, String event, String message, JSONObject data, String scope, String sessionId) {
    try {
      Context ctx = getContext();
      if (ctx == null) return;

      String lvl = (level == null || level.isEmpty()) ? "info" : level.trim();
      String normalizedLevel = lvl.toLowerCase(Locale.ROOT);
      boolean debugEnabled = isDebugBuild(ctx);
      boolean writeToFile = debugEnabled || !"debug".equals(normalizedLevel);

      String normalizedScope = (scope == null) ? "" : scope.trim().toLowerCase(Locale.ROOT);
      boolean isSession = "session".equals(normalizedScope);
      String sid = sessionId == null ? "" : sessionId.trim();
      // A blank session id falls back to the stored current session.
      if (sid.isEmpty()) sid = prefs().getString("sessionId", "");
      String serverId = prefs().getString("serverId", "");

      JSONObject obj = new JSONObject();
      obj.put("ts", System.currentTimeMillis());
      obj.put("level", normalizedLevel);
      obj.put("source", "ui");
      obj.put("event", event != null ? event : "");
      if (message != null && !message.isEmpty()) obj.put("message", message);
      obj.put("runId", ensureRunId());
      if (sid != null && !sid.isEmpty()) obj.put("sessionId", sid);
      if (serverId != null && !serverId.isEmpty()) obj.put("serverId", serverId);
      if (data != null) obj.put("data", data);
      DiagLogMirror.mirror(ctx, obj);
      // The mirror call above runs first, so debug events are mirrored even when they are not
      // written to a file.
      if (!writeToFile) return;

      File target;
      if (isSession && sid != null && !sid.isEmpty()) {
        File dir = ensureDir(sessionDir(ctx, sid));
        target = new File(dir, "events.jsonl");
      } else {
        File dir = ensureDir(runDir(ctx));
        target = new File(dir, "events.jsonl");
      }

      appendJsonLine(target, obj);
      File parent = target.getParentFile();
      // The folder's modification time is bumped so retention and exports treat the folder as
      // newest.
      if (parent != null) parent.setLastModified(System.currentTimeMillis());
    } catch (Exception ignored) {}
  }

  /**
   * All diagnostic logs live under files/logs in app-private storage.
   */
  private File logsRoot(Context ctx) {
    return new File(ctx.getFilesDir(), "logs");
  }

  private JSObject matchDomainRoutingRule(String host, JSONArray rules) {
    JSObject result = new JSObject();
    String target = normalizeProbeHost(host);
    result.put("route", "proxy");
    result.put("matched", false);
    if (target.isEmpty()) return result;

    if (rules == null) return result;
    for (int i = 0; i < rules.length(); i++) {
      try {
        JSONObject rule = rules.optJSONObject(i);
        if (rule == null) continue;

        // A rule without a type is treated as domain_suffix, and one without an action as direct.
        String ruleType = rule.optString("type", rule.optString("rule_type", "domain_suffix")).trim().toLowerCase(Locale.ROOT);
        String ruleValue = rule.optString("value", rule.optString("rule_value", "")).trim().toLowerCase(Locale.ROOT);
        String ruleAction = rule.optString("action", rule.optString("rule_action", "direct")).trim().toLowerCase(Locale.ROOT);
        if (ruleValue.isEmpty()) continue;

        // Type-specific prefixes are stripped from the value, such as domain: on a suffix rule or
        // full: on a domain rule.
        if ("domain".equals(ruleType) && ruleValue.startsWith("full:")) ruleValue = ruleValue.substring(5);
        else if ("domain_suffix".equals(ruleType) && ruleValue.startsWith("domain:")) ruleValue = ruleValue.substring(7);
        else if ("domain_keyword".equals(ruleType) && ruleValue.startsWith("keyword:")) ruleValue = ruleValue.substring(8);
        else if ("domain_regex".equals(ruleType) && ruleValue.startsWith("regexp:")) ruleValue = ruleValue.substring(7);

        boolean matches = false;
        if ("domain".equals(ruleType)) {
          matches = target.equals(normalizeProbeHost(ruleValue));
        } else if ("domain_suffix".equals(ruleType)) {
          // Example: suffix example.org matches example.org and cdn.example.org but not
          // badexample.org.
          String suffix = normalizeProbeHost(ruleValue);
          matches = target.equals(suffix) || target.endsWith("." + suffix);
        } else if ("domain_keyword".equals(ruleType)) {
          matches = target.contains(ruleValue);
        } else if ("domain_regex".equals(ruleType)) {
          // An invalid regex throws, and the catch turns that into skipping this rule.
          matches = target.matches(ruleValue);
        } else if ("geosite".equals(ruleType)) {
          // geosite values are compared like suffixes, without normalizing the value.
          matches = target.equals(ruleValue) || target.endsWith("." + ruleValue);
        }
        if (!matches) continue;

        String route = "proxy";
        if ("block".equals(ruleAction)) route = "block";
        else if ("direct".equals(ruleAction)) route = "direct";

        result.put("route", route);
        result.put("matched", true);
        result.put("ruleType", ruleType);
        result.put("ruleValue", ruleValue);
        result.put("category", rule.optString("category", rule.optString("rule_category", "")));
        result.put("serviceName", rule.optString("serviceName", rule.optString("service_name", "")));
        return result;
      } catch (Exception ignored) {
      }
    }
    return result;
  }
  /**
   * Keeps the caller's command id when the service accepts it as valid, else generates
   * <prefix>-<uuid>.
   */
  private String nativeCommandId(String value, String prefix) {
    return NexusVpnService.isValidNativeCommandId(value) ? value
      : (prefix == null ? "command" : prefix) + "-" + UUID.randomUUID().toString();
  }

  private String normalizeProbeHost(String value) {
    if (value == null) return "";
    String normalized = value.trim().toLowerCase(Locale.ROOT);
    if (normalized.startsWith("www.")) normalized = normalized.substring(4);
    return normalized;
  }

  /**
   * Wraps the observation under an observation key for use as rejection data.
   */
  private static JSObject observationData(
    ControlPlaneObservation observation
  ) {
    JSObject data = new JSObject();
    data.put("observation", observationJs(observation));
    return data;
  }

  /**
   * Converts the observation's map to Capacitor JSON, recursing into lists and maps.
   */
  static JSObject observationJs(
    ControlPlaneObservation observation
  ) {
    JSObject value = new JSObject();
    for (Map.Entry<String, Object> item : observation.toMap().entrySet()) {
      value.put(item.getKey(), observationValue(item.getValue()));
    }
    return value;
  }

  /**
   * Null becomes JSONObject.NULL so the key stays present; map keys are turned into strings.
   */
  @SuppressWarnings("unchecked")
  private static Object observationValue(Object value) {
    if (value == null) return JSONObject.NULL;
    if (value instanceof List) {
      JSONArray result = new JSArray();
      for (Object item : (List<Object>) value) {
        result.put(observationValue(item));
      }
      return result;
    }
    if (value instanceof Map) {
      JSObject result = new JSObject();
      for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
        result.put(String.valueOf(entry.getKey()), observationValue(entry.getValue()));
      }
      return result;
    }
    return value;
  }

  /**
   * Reads the number between the first space and the next space, CR or LF of text that starts with
   * HTTP/. Example: "HTTP/1.1 204 No Content" gives 204, "HTTP/1.1 200\r\n" gives 200, and
   * anything else gives 0.
   */
  private static int parseStatusCode(String statusLine) {
    if (statusLine == null || !statusLine.startsWith("HTTP/")) return 0;
    int first = statusLine.indexOf(' ');
    if (first <= 0) return 0;
    int second = statusLine.indexOf(' ', first + 1);
    if (second <= first) second = statusLine.indexOf('\r', first + 1);
    if (second <= first) second = statusLine.indexOf('\n', first + 1);
    if (second <= first) return 0;
    try {
      return Integer.parseInt(statusLine.substring(first + 1, second).trim());
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Creates the shared tracker once under the class lock, with a mirror that keeps its record in
   * secure preferences through the application context so it outlives the activity.
   */
  private VpnPermissionPending permissionPending() {
    synchronized (VPNPlugin.class) {
      if (permissionPending == null) {
        Context appContext = getContext().getApplicationContext();
        permissionPending = new VpnPermissionPending(
          VpnPermissionPending.PROCESS_EPOCH,
          new VpnPermissionPending.Mirror() {
            @Override
            public VpnPermissionPending.Record read() {
              SharedPreferences store = SecurePrefs.get(appContext);
              return new VpnPermissionPending.Record(
                store.getString("permissionRequestId", ""),
                store.getString("permissionAttemptId", ""),
                store.getLong("permissionGeneration", 0L),
                store.getString("permissionProcessEpoch", ""),
                store.getLong("permissionIssuedElapsed", 0L),
                store.getLong("permissionValidMs", 0L),
                store.getLong("permissionExpiresAt", 0L)
              );
            }

            @Override
            public void write(
              VpnPermissionPending.Record value
            ) {
              SecurePrefs.get(appContext).edit()
                .putString("permissionRequestId", value.requestId)
                .putString("permissionAttemptId", value.attemptId)
                .putLong("permissionGeneration", value.generation)
                .putString("permissionProcessEpoch", value.processEpoch)
                .putLong("permissionExpiresAt", value.expiresAtWall)
                .putLong("permissionIssuedElapsed", value.issuedElapsed)
                .putLong("permissionValidMs", value.validMs)
                .apply();
            }

            @Override
            public void clear() {
              clearPendingPermission(SecurePrefs.get(appContext).edit()).apply();
            }
          }
        );
      }
      return permissionPending;
    }
  }

  /**
   * Overwrites the snapshot file with a log-safe export so the latest health report is included in
   * log exports; failures are ignored.
   */
  private void persistHealthSnapshot(Context ctx, JSObject snapshot) {
    if (ctx == null || snapshot == null) return;
    try {
      JSONObject export = AndroidSystemHealth.snapshotForLogs(snapshot);
      byte[] bytes = export.toString(2).getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream output = new FileOutputStream(healthSnapshotFile(ctx), false)) {
        output.write(bytes);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Every preference read and write in this class goes through SecurePrefs.
   */
  private SharedPreferences prefs() {
    return SecurePrefs.get(getContext());
  }

  /**
   * Clears any leftover ack for the id with a synchronous commit before the command is sent, so
   * the poller only sees an ack written afterwards. Returns false for an invalid id or a failed
   * commit, and callers then reject without sending.
   */
  private boolean prepareNativeCommandAck(String commandId) {
    String key = NexusVpnService.nativeCommandAckKey(commandId);
    return !key.isEmpty() && prefs().edit().remove(key).commit();
  }

    /**
     * Runs a core binary from the native library folder with version arguments, merging stderr
     * into stdout, and returns the banner read within 4 s, or an empty string for a missing
     * binary, a timeout or any error. The reader is cancelled and the process destroyed on every
     * path.
     */
    private String probeCoreVersion(String binaryName, String... args) {
        Future<String> future = null;
        Process process = null;
        try {
            String nativeLibraryDir =
                    getContext().getApplicationInfo().nativeLibraryDir;
            if (nativeLibraryDir == null || nativeLibraryDir.trim().isEmpty())
                return "";
            File binary = new File(nativeLibraryDir, binaryName);
            if (!binary.exists() || !binary.isFile()) return "";
            List<String> command = new ArrayList<>();
            command.add(binary.getAbsolutePath());
            Collections.addAll(command, args);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            process = builder.start();
            Process readerProcess = process;
            future = processReadExecutor.submit(() -> readCoreVersionBanner(readerProcess));
            String result = future.get(4, TimeUnit.SECONDS);
            return result == null ? "" : result;
        } catch (Exception e) {
            return "";
        } finally {
            if (future != null) future.cancel(true);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private HttpProbeResult probeEgress(Proxy proxy, List<URI> targets, int maxBytes,
            int connectTimeoutMs, int readTimeoutMs) {
        return probeEgress(proxy, targets, maxBytes, connectTimeoutMs, readTimeoutMs, null);
    }

    /**
     * Static hook so other classes can probe and record one target through this plugin.
     */
    public static HttpProbeResult probeEgressTarget(
            final VPNPlugin owner, final ProbeTargetOutcomes targetOutcomes, final int targetIndex,
            final Proxy proxy, final URI target, final int maxBytes,
            final int connectTimeoutMs, final int readTimeoutMs) {
        return owner.probeAndRecordTarget(targetOutcomes, targetIndex, proxy, target,
                maxBytes, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Adds the profile's entry host, port and family when its config URI parses, plus its
     * definition revision when non-empty.
     */
    private static void putEntry(JSObject object, PublicReserveCatalog.Profile profile) {
        PublicReserveCatalog.Entry entry = PublicReserveCatalog.entryOf(profile.configUri);
        if (entry == null) return;
        object.put("entryHost", entry.host);
        object.put("entryPort", entry.port);
        object.put("entryFamily", entry.family);
        String definitionRevision = profile.definitionRevision;
        if (definitionRevision != null && !definitionRevision.isEmpty()) {
            object.put("definitionRevision", profile.definitionRevision);
        }
    }

    /**
     * Reads the always-on VPN package and lockdown flag from secure settings and compares the
     * package with this app. Lockdown is attributed to this app only when it owns always-on,
     * otherwise to another VPN. A read error sets alwaysOnStatusReadable false with the
     * exception's class name.
     */
    private JSObject readAlwaysOnState() {
        JSObject state = new JSObject();
        Context context = getContext();
        if (context == null) {
            state.put("alwaysOnStatusReadable", false);
            return state;
        }
        // The other-VPN check runs before the settings read, so it is reported even when settings
        // are unreadable.
        state.put("anotherVpnNetworkActive", anotherVpnNetworkActive(context));
        try {
            String alwaysOnPackage =
                    Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
            boolean configured = alwaysOnPackage != null && !alwaysOnPackage.trim().isEmpty();
            boolean ours = configured && alwaysOnPackage.equals(context.getPackageName());
            boolean lockdown = configured
                    && Settings.Secure.getInt(context.getContentResolver(), "always_on_vpn_lockdown", 0) != 0;
            state.put("alwaysOnStatusReadable", true);
            state.put("alwaysOnVpnConfigured", configured);
            state.put("alwaysOnVpnEnabled", ours);
            state.put("anotherAlwaysOnVpnConfigured", configured && !ours);
            state.put("lockdownVpnEnabled", ours && lockdown);
            state.put("lockdownForAnotherVpn", configured && !ours && lockdown);
            if (configured) state.put("alwaysOnVpnPackage", alwaysOnPackage.trim());
            return state;
        } catch (Exception e) {
            state.put("alwaysOnStatusReadable", false);
            state.put("alwaysOnReadError", e.getClass().getSimpleName());
            return state;
        }
    }

    /**
     * Reads the bundled core version manifest on each call and returns the string stored for key,
     * or an empty string on a missing key or any failure.
     */
    private String readCoreVersionManifest(String key) {
        try {
            InputStream stream = getContext().getAssets().open("core-versions.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (true) {
                int read = stream.read(chunk);
                if (read <= 0) break;
                buffer.write(chunk, 0, read);
            }
            stream.close();
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).optString(key, "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads exactly length bytes, looping over short reads; end of stream first throws.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception {
        while (length > 0) {
            int read = stream.read(buffer, offset, length);
            if (read < 0) throw new Exception("Unexpected EOF");
            offset += read;
            length -= read;
        }
    }

    // Returns at most maxBytes from the end of the file.
    private static byte[] readTailBytes(File file, int maxBytes) throws IOException {
        if (file == null || !file.exists() || !file.isFile()) return new byte[0];
        long length = file.length();
        if (length <= 0L) return new byte[0];
        // Example: a 700 KiB file with a 512 KiB cap skips the first 188 KiB; a short read returns
        // only the bytes actually read.
        int tailLength = (int) Math.min(maxBytes, length);
        byte[] tail = new byte[tailLength];
        try (FileInputStream stream = new FileInputStream(file)) {
            long toSkip = length - tailLength;
            while (toSkip > 0L) {
                long skipped = stream.skip(toSkip);
                if (skipped <= 0L) break;
                toSkip -= skipped;
            }
            int filled = 0;
            while (filled < tailLength) {
                int read = stream.read(tail, filled, tailLength - filled);
                if (read <= 0) break;
                filled += read;
            }
            if (filled == tailLength) return tail;
            byte[] partial = new byte[filled];
            System.arraycopy(tail, 0, partial, 0, filled);
            return partial;
        }
    }

    /**
     * Counters for the stored TUN name from the system interface table; any failure gives an
     * absent interface with zero counters.
     */
    private NexusVpnService.TunTrafficSnapshot readTunTrafficSnapshot() {
        try {
            return NexusVpnService.readTunCounters(prefs().getString("tunInterfaceName", ""),
                    NexusVpnService.readProcNetDev());
        } catch (Exception ignored) {
            return new NexusVpnService.TunTrafficSnapshot(false, 0L, 0L);
        }
    }

    /**
     * Reads one unsigned byte; end of stream throws.
     */
    private static int readU8(InputStream stream) throws Exception {
        int read = stream.read();
        if (read < 0) throw new Exception("Unexpected EOF");
        return read & 0xff;
    }

    /**
     * As called here, the text passed third becomes the rejection message, and the code passed
     * fourth becomes both the rejection code and the observation's REJECTED_PREFLIGHT detail.
     */
    private static void rejectPreflight(PluginCall call, ControlPlaneObservation observation,
            String code, String message) {
        observation.rejected("REJECTED_PREFLIGHT", message);
        call.reject(code, message, observationData(observation));
    }

    /**
     * Folder for this run's events, named after the sanitized run id.
     */
    private File runDir(Context context) {
        return new File(ensureDir(runsDir(context)), safePathComponent(ensureRunId()));
    }

    /**
     * Returns an empty object for a missing, blank or invalid file, so callers can read fields
     * without null checks.
     */
    private JSONObject readJsonObject(File file) {
        if (file == null || !file.exists() || !file.isFile()) return new JSONObject();
        try (FileInputStream stream = new FileInputStream(file);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] buffered = new byte[8192];
            while (true) {
                int read = stream.read(buffered);
                if (read <= 0) break;
                buffer.write(buffered, 0, read);
            }
            String text = buffer.toString(StandardCharsets.UTF_8.name()).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Stores this launch's wall-clock start and build so the next launch can attribute an exit to
     * it.
     */
    private void rememberThisRun() {
        SharedPreferences preferences = prefs();
        preferences.edit()
                .putLong("lastRunStartedAt", System.currentTimeMillis())
                .putLong("lastRunBuild", getAppVersionCode())
                .apply();
    }

    /**
     * Asks the running service to reapply routing only when connected, no restart is in progress,
     * the session, attempt and generation are known, and a positive revision with a hash is given.
     * Otherwise nothing is sent and the stored rules apply on the next connect.
     */
    private void requestRoutingApplyIfActive(String reason, long routingRevision, String effectiveRulesSha) {
        SharedPreferences preferences = prefs();
        String status = preferences.getString("status", "disconnected");
        if (!"connected".equals(status)) return;
        if (preferences.getBoolean("restartInProgress", false)) return;

        String sessionId = preferences.getString("sessionId", "");
        String attemptId = preferences.getString("attemptId", "");
        long nativeGeneration = preferences.getLong("nativeGeneration", 0L);
        if (sessionId.trim().isEmpty() || attemptId.trim().isEmpty() || nativeGeneration <= 0) {
            return;
        }
        if (routingRevision <= 0 || effectiveRulesSha == null || effectiveRulesSha.isEmpty()) {
            return;
        }

        Intent intent = new Intent(getContext(), NexusVpnService.class);
        intent.setAction("com.lannora.vpn.ACTION_APPLY_ROUTING");
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("attemptId", attemptId);
        intent.putExtra("nativeGeneration", nativeGeneration);
        intent.putExtra("reason", reason == null ? "" : reason);
        intent.putExtra("routingRevision", routingRevision);
        intent.putExtra("effectiveRulesSha", effectiveRulesSha);
        // startForegroundService is used from API 26, startService before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    /**
     * Length-prefixes a value; null is treated as empty and gives 0:.
     */
    private String routingHashPart(String value) {
        if (value == null) value = "";
        return value.length() + ":" + value;
    }

    /**
     * Reads a numeric argument as milliseconds. A present non-null raw value is coerced by
     * NativeCallNumbers; otherwise double, long and int readers are tried in turn, and a missing
     * key gives 0. Callers use 0 or less to mean not supplied.
     */
    private static long readCallEpochMillis(PluginCall call, String key) {
        if (call == null || key == null || key.isEmpty()) return 0L;
        JSONObject data = call.getData();
        if (data != null && data.has(key) && !data.isNull(key)) {
            return NativeCallNumbers.coerceEpochMillis(data.opt(key));
        }
        Double number = call.getDouble(key);
        if (number != null && Double.isFinite(number)) return NativeCallNumbers.coerceEpochMillis(number);
        Long signed = call.getLong(key);
        if (signed != null) return signed;
        Integer integer = call.getInt(key);
        if (integer != null) return integer;
        return 0L;
    }

    /**
     * Returns non-blank entries, trimmed; non-string entries are converted by optString.
     */
    private static List<String> readStringList(PluginCall call, String key) {
        List<String> out = new ArrayList<>();
        if (call == null || key == null || key.isEmpty()) return out;
        JSONArray arr = call.getArray(key);
        if (arr == null) return out;
        for (int index = 0; index < arr.length(); index++) {
            String value = arr.optString(index, "");
            if (value != null && !value.trim().isEmpty()) out.add(value.trim());
        }
        return out;
    }

    private String readEgressSmokeTargets(PluginCall call) {
        // Comma-joined list of at most two targets; entries containing commas are skipped.
        final int maximumTargets = 2;
        try {
            JSONArray values = call.getArray("egressSmokeTargets");
            if (values == null) return "";
            StringBuilder output = new StringBuilder();
            int count = 0;
            // Example: ["a", "b,c", " ", "d", "e"] gives a,d.
            for (int index = 0; index < values.length() && count < maximumTargets; index++) {
                String value = String.valueOf(values.getString(index)).trim();
                if (!value.isEmpty() && !value.contains(",")) {
                    if (output.length() > 0) output.append(',');
                    output.append(value);
                    count++;
                }
            }
            return output.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Subtracts process uptime from the current wall time, clamping a negative uptime to 0.
     * Example: now 1,000,000, clock 50,000 and start 45,000 give 995,000.
     */
    static long processStartedAtWallMs(long nowWallMs, long elapsedRealtimeMs,
            long processStartElapsedRealtimeMs) {
        long uptimeMs = Math.max(0L, elapsedRealtimeMs - processStartElapsedRealtimeMs);
        return nowWallMs - uptimeMs;
    }

    /**
     * Resolves on the DNS pool and waits at most timeoutMs; a timeout becomes
     * SocketTimeoutException, so httpProbeOnce reports it as a DNS-phase failure. The future is
     * cancelled on every path, and a full pool rejects the submit with RejectedExecutionException.
     */
    private static InetAddress resolveHostBounded(final String host, long timeoutMs) throws SocketTimeoutException,
            ExecutionException, InterruptedException {
        Future<InetAddress> future = dnsProbeExecutor.submit(() -> resolveHostBlocking(host));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            throw new SocketTimeoutException("DNS resolution timed out for " + host);
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Classifies a probe: 401, 403 and 429 mean the origin answered but restricts access; a
     * finished 2xx or 3xx is expected unless it is a redirect; everything else, including null, is
     * unreachable. Example: 302 gives UNEXPECTED_REDIRECT, 500 gives NETWORK_UNREACHABLE.
     */
    private static String reachabilityPageClass(HttpProbeResult probe) {
        if (probe == null) return "NETWORK_UNREACHABLE";
        int status = probe.httpStatus;
        if (status == 401 || status == 403 || status == 429) {
            return "ORIGIN_REACHABLE_RESTRICTED";
        }
        if (probe.ok && status >= 200 && status < 400) {
            return isRedirectStatus(status)
                    ? "UNEXPECTED_REDIRECT"
                    : "ORIGIN_REACHABLE_EXPECTED";
        }
        return "NETWORK_UNREACHABLE";
    }

    /**
     * Fetches the URL through the proxy with a 64 KiB cap and reports the route the stored rules
     * would pick for its host.
     */
    private JSObject routeProbeResult(
            String name,
            String targetUrl,
            String expectedRoute,
            JSONArray routingRules,
            Proxy proxy,
            int connectTimeoutMs,
            int readTimeoutMs
    ) {
        JSObject item = new JSObject();
        item.put("name", name);
        item.put("url", targetUrl);
        item.put("expectedRoute", expectedRoute);
        try {
            URI uri = URI.create(targetUrl);
            String host = uri.getHost() == null ? "" : uri.getHost();
            JSObject policy = matchDomainRoutingRule(host, routingRules);
            String matchedRoute = policy.getString("route");
            item.put("host", host);
            item.put("matchedRoute", matchedRoute == null ? "proxy" : matchedRoute);
            item.put("matched", policy.optBoolean("matched", false));
            if (policy.has("ruleType")) item.put("ruleType", policy.getString("ruleType"));
            if (policy.has("ruleValue")) item.put("ruleValue", policy.getString("ruleValue"));
            if (policy.has("category")) item.put("category", policy.getString("category"));
            if (policy.has("serviceName")) item.put("serviceName", policy.getString("serviceName"));

            HttpProbeResult probe = httpProbe(proxy, uri, 64 * 1024, connectTimeoutMs, readTimeoutMs);
            item.put("ok", probe != null && probe.ok);
            item.put("httpStatus", probe == null ? 0 : probe.httpStatus);
            item.put("elapsedMs", probe == null ? -1L : probe.elapsedMs);
            item.put("connectMs", probe == null ? -1L : probe.connectMs);
            item.put("bytesRead", probe == null ? 0 : probe.bytesRead);
            if (probe != null && probe.egressIp != null && !probe.egressIp.isEmpty()) {
                item.put("egressIp", probe.egressIp);
            }
            if (probe != null && probe.urlUsed != null && !probe.urlUsed.isEmpty()) {
                item.put("urlUsed", probe.urlUsed);
            }
            if (probe != null && probe.error != null && !probe.error.isEmpty()) {
                item.put("error", probe.error);
            }
            // routeOk compares the simulated route with the expected one; it does not look at
            // where the traffic actually went.
            item.put("routeOk", expectedRoute.equals(matchedRoute));
        } catch (Exception error) {
            item.put("ok", false);
            item.put("routeOk", false);
            item.put("error", error.getMessage());
        }
        return item;
    }

    /**
     * Runs one service probe against its primary address and then each fallback in order,
     * returning the first ok or skipped result with usedFallback set to its index, or else the
     * first failure with the number of addresses tried.
     */
    private JSObject runServiceProbe(
            JSONObject service,
            Proxy proxy,
            int socksPort,
            int connectTimeoutMs,
            int totalTimeoutMs
    ) {
        String id = service.optString("id", "");
        String kind = service.optString("kind", "http").trim().toLowerCase(Locale.ROOT);
        String serviceSni = service.optString("sni", "");
        // Per-attempt time is the service's timeoutMs (default 5000), capped by the caller's total
        // and at least 1500. Example: 5000 with a total of 8000 stays 5000.
        int attemptTimeoutMs = Math.max(1500, Math.min(totalTimeoutMs, service.optInt("timeoutMs", 5000)));
        // The primary address is tried first, then any fallback addresses in order.
        List<JSONObject> attempts = new ArrayList<>();
        attempts.add(service);
        JSONArray fallbacks = service.optJSONArray("fallbacks");
        for (int i = 0; fallbacks != null && i < fallbacks.length(); i++) {
            JSONObject fallback = fallbacks.optJSONObject(i);
            if (fallback != null) attempts.add(fallback);
        }
        // Overall budget: one full attempt plus a second full attempt when fallbacks exist,
        // otherwise plus the minimum attempt time.
        final int minimumAttemptMs = 1500;
        // Example: 5000 ms per attempt with fallbacks gives a 10,000 ms budget; without fallbacks,
        // 6,500 ms.
        long extraBudgetMs = attempts.size() > 1 ? attemptTimeoutMs : minimumAttemptMs;
        long deadline = SystemClock.elapsedRealtime() + attemptTimeoutMs + extraBudgetMs;
        JSObject best = null;
        for (int index = 0; index < attempts.size(); index++) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Fallbacks start only with at least 1.5 s left, and each attempt gets at most the
            // remaining budget but never less than 1.5 s.
            if (index > 0 && remaining < minimumAttemptMs) break;
            JSONObject attempt = attempts.get(index);
            // A fallback inherits host and port from the service when it omits them, but not the
            // URL.
            String attemptHost = attempt.optString("host", service.optString("host", ""));
            String attemptUrl = attempt.optString("url", index == 0 ? service.optString("url", "") : "");
            int attemptBudget = (int) Math.max(minimumAttemptMs, Math.min(attemptTimeoutMs, remaining));
            JSObject result = runServiceProbeAt(kind, attemptHost,
                    attempt.optInt("port", service.optInt("port", 0)), attemptUrl,
                    serviceSni.isEmpty() ? attemptHost : serviceSni,
                    proxy, socksPort, connectTimeoutMs, attemptBudget);
            result.put("id", id);
            // A skipped result ends the loop like a success, so fallbacks are not tried after a
            // skip.
            if (result.optBoolean("ok", false) || result.optBoolean("skipped", false)) {
                if (index > 0) result.put("usedFallback", index);
                return result;
            }
            if (best == null) best = result;
        }
        if (best == null) {
            best = new JSObject();
            best.put("id", id);
            best.put("kind", kind);
            best.put("ok", false);
            best.put("error", "no address to probe");
        }
        best.put("triedAddresses", attempts.size());
        return best;
    }

    /**
     * Preference keys shared by the domain-routing and split-tunnel setters; both bump the same
     * routing revision.
     */
    private static final String PREF_DOMAIN_ROUTING_ENABLED = "domainRoutingEnabled";
    private static final String PREF_DOMAIN_ROUTING_RULES = "domainRoutingRules";
    private static final String PREF_DOMAIN_ROUTING_DATASET_CODE = "domainRoutingDatasetCode";
    private static final String PREF_DOMAIN_ROUTING_DATASET_VERSION = "domainRoutingDatasetVersion";
    private static final String PREF_DOMAIN_ROUTING_RULES_SHA = "domainRoutingRulesSha256";
    private static final String PREF_ROUTING_EFFECTIVE_RULES_SHA = "routingEffectiveRulesSha256";
    private static final String PREF_ROUTING_SELECTION_HASH = "routingSelectionHash";
    private static final String PREF_ROUTING_REVISION = "routingRevision";

    /**
     * Runs one probe attempt by kind: http goes through httpProbe with a 32 KiB cap and ok for 2xx
     * or 3xx; tls, mtproto, wanoise and quic go through ServiceProbes on the local SOCKS port; an
     * unknown kind fails without any I/O. Exceptions become ok false with the message.
     */
    private JSObject runServiceProbeAt(
        String kind,
        String host,
        int port,
        String url,
        String sni,
        Proxy proxy,
        int socksPort,
        int connectTimeoutMs,
        int timeoutMs
    ) {
        JSObject res = new JSObject();
        res.put("kind", kind);
        res.put("target", url.isEmpty() ? host + (port > 0 ? ":" + port : "") : url);
        try {
            if ("http".equals(kind)) {
                HttpProbeResult probe = httpProbe(proxy, URI.create(url), 32768, Math.min(connectTimeoutMs, timeoutMs), timeoutMs);
                int status = probe == null ? 0 : probe.httpStatus;
                res.put("ok", probe != null && probe.ok && status >= 200 && status < 400);
                res.put("httpStatus", status);
                res.put("elapsedMs", probe == null ? 0L : probe.elapsedMs);
                res.put("detail", "http " + status);
                if (probe != null && probe.error != null && !probe.error.isEmpty()) {
                    res.put("error", probe.error);
                }
                return res;
            }
            // Socket-level probes default to port 443 when none is given.
            int targetPort = port > 0 ? port : 443;
            ServiceProbes.Result result;
            if ("tls".equals(kind)) {
                result = ServiceProbes.tls(socksPort, host, targetPort, sni, timeoutMs);
            } else if ("mtproto".equals(kind)) {
                result = ServiceProbes.mtproto(socksPort, host, targetPort, timeoutMs);
            } else if ("wanoise".equals(kind)) {
                result = ServiceProbes.whatsappNoise(socksPort, host, targetPort, timeoutMs);
            } else if ("quic".equals(kind)) {
                result = ServiceProbes.quic(socksPort, host, targetPort, timeoutMs);
            } else {
                res.put("ok", false);
                res.put("error", "unknown probe kind: " + kind);
                return res;
            }
            res.put("ok", result.ok);
            res.put("skipped", result.skipped);
            res.put("elapsedMs", result.elapsedMs);
            if (result.detail != null && !result.detail.isEmpty()) {
                res.put("detail", result.detail);
            }
            if (result.error != null && !result.error.isEmpty()) {
                res.put("error", result.error);
            }
            return res;
        } catch (Exception e) {
            res.put("ok", false);
            res.put("error", e.getMessage());
            return res;
        }
    }

    /**
     * Checks DNS over the VPN network without cache help. With no network or no time left it
     * reports NOT_RUN. Below TunExchange.MIN_SDK_UNCACHED it still looks up a name from
     * TunExchange.uniqueName over the network but reports UNSUPPORTED whatever the lookup
     * returned.
     */
    private static String runTunExchange(Network network, long timeoutMs) {
        if (network == null || timeoutMs <= 0L) {
            return "NOT_RUN";
        }
        if (Build.VERSION.SDK_INT < TunExchange.MIN_SDK_UNCACHED) {
            try {
                EndpointAddressSelector.lookup(TunExchange.uniqueName(new SecureRandom().nextLong()), "SYSTEM", timeoutMs, network);
            } catch (Exception ignored) {}
            return "UNSUPPORTED";
        }
        return runUncachedTunExchange(network, timeoutMs);
    }

    /**
     * Sends one raw query over the given network and waits up to timeoutMs. Any non-empty answer
     * counts, whatever its response code, while errors, timeouts and interrupts report unanswered.
     * The cancellation signal fires in finally so a query still in flight is abandoned.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(29)
    private static String runUncachedTunExchange(Network network, long timeoutMs) {
        CancellationSignal cancel = new CancellationSignal();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean(false);
        try {
            // Class IN, type A; flags 6 bypass both cache lookup and cache store.
            DnsResolver.getInstance().rawQuery(
                network,
                "example.com",
                1,
                1,
                6,
                runnable -> runInline(runnable),
                cancel,
                new DnsResolver.Callback<byte[]>() {
                    @Override
                    public void onAnswer(byte[] answer, int rcode) {
                        answered.set(answer != null && answer.length > 0);
                        done.countDown();
                    }

                    @Override
                    public void onError(DnsResolver.DnsException error) {
                        done.countDown();
                    }
                }
            );
            // The await result is ignored; the answered flag alone decides.
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        } finally {
            cancel.cancel();
        }
        return answered.get() ? "DNS_UNCACHED_ANSWERED" : "DNS_UNCACHED_UNANSWERED";
    }

    /**
     * Returns the first of the first 40 lines that carries a semver, otherwise the first
     * non-empty line. The reader is always closed.
     */
    static String scanCoreVersionBanner(BufferedReader reader) throws IOException {
        String firstLine = "";
        try {
            for (int scanned = 0; scanned < CORE_VERSION_MAX_LINES; scanned++) {
                String line = reader.readLine();
                if (line == null) break;
                String trimmed = line.trim();
                // Blank lines are skipped but still use up the 40-line budget.
                if (trimmed.isEmpty()) continue;
                if (!extractSemver(trimmed).isEmpty()) return trimmed;
                if (firstLine.isEmpty()) firstLine = trimmed;
            }
        } finally {
            reader.close();
        }
        return firstLine;
    }

    /**
     * Folder name is the given id, else the stored session id, else session-<millis>, always
     * sanitized; the sessions root is created on the way.
     */
    private File sessionDir(Context ctx, String sessionId) {
        String normalized = sessionId == null ? "" : sessionId.trim();
        if (normalized.isEmpty()) {
            normalized = prefs().getString("sessionId", "");
        }
        if (normalized == null || normalized.trim().isEmpty()) {
            normalized = "session-" + System.currentTimeMillis();
        }
        return new File(ensureDir(sessionsDir(ctx)), safePathComponent(normalized));
    }

    private File sessionsDir(Context ctx) {
        return new File(logsRoot(ctx), "sessions");
    }

    private File runsDir(Context ctx) {
        return new File(logsRoot(ctx), "runs");
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with _.
     * Example: abc/../x becomes abc_.._x, which stays a single path component.
     */
    private static String safePathComponent(String value) {
        if (value == null) return "";
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Stores new domain routing rules with their dataset code, version and hash, bumps the routing
     * revision and recomputes the selection and effective hashes in one synchronous commit. Only
     * after that commit succeeds is the running service asked to reapply. Missing enabled and
     * lanBypass flags default to true, and missing rules are stored as [].
     */
    private void setDomainRoutingRulesBlocking(PluginCall call) {
        try {
            Boolean enabledParam = call.getBoolean("enabled");
            boolean enabled = enabledParam == null ? true : enabledParam;
            Boolean lanBypassParam = call.getBoolean("lanBypass");
            boolean lanBypass = lanBypassParam == null ? true : lanBypassParam;

            String datasetCode = call.getString("datasetCode");
            String datasetVersion = call.getString("datasetVersion");
            String rulesSha256 = call.getString("rulesSha256");
            JSONArray rules = call.getArray("rules");

            String rulesJsonText = rules == null ? "[]" : rules.toString();
            int count = rules == null ? 0 : rules.length();
            String normalizedCode = datasetCode == null ? "" : datasetCode.trim();
            String normalizedVersion = datasetVersion == null ? "" : datasetVersion.trim();
            String normalizedSha = rulesSha256 == null ? "" : rulesSha256.trim();
            SharedPreferences p = prefs();
            String mode = p.getString("splitTunnelMode", "exclude");
            String appsJson = p.getString("splitTunnelApps", "[]");
            // Example: stored revision 7 becomes 8; a missing or negative stored revision becomes
            // 1.
            long newRevision = Math.max(0L, p.getLong(PREF_ROUTING_REVISION, 0L)) + 1L;
            // The selection hash covers split-tunnel mode, app list and LAN bypass, each
            // length-prefixed.
            String selectionHash = sha256Text(routingHashPart(mode) + "|" + routingHashPart(appsJson) + "|" + lanBypass);
            // The effective hash folds the split-tunnel selection and the new domain-routing data
            // together, so a change to either gives a new value.
            String effectiveRulesSha = effectiveRoutingSha(
                mode,
                appsJson,
                lanBypass,
                enabled,
                rulesJsonText,
                normalizedCode,
                normalizedVersion,
                normalizedSha
            );
            // commit rather than apply, so a failed write reaches JavaScript as a rejection
            // instead of being lost.
            boolean persisted = p.edit()
                .putBoolean(PREF_DOMAIN_ROUTING_ENABLED, enabled)
                .putString(PREF_DOMAIN_ROUTING_RULES, rulesJsonText)
                .putString(PREF_DOMAIN_ROUTING_DATASET_CODE, normalizedCode)
                .putString(PREF_DOMAIN_ROUTING_DATASET_VERSION, normalizedVersion)
                .putString(PREF_DOMAIN_ROUTING_RULES_SHA, normalizedSha)
                .putBoolean("splitTunnelLanBypass", lanBypass)
                .putString(PREF_ROUTING_SELECTION_HASH, selectionHash)
                .putString(PREF_ROUTING_EFFECTIVE_RULES_SHA, effectiveRulesSha)
                .putLong(PREF_ROUTING_REVISION, newRevision)
                .commit();
            if (!persisted) {
                throw new IllegalStateException("Could not persist domain-routing revision");
            }
            try {
                JSONObject meta = new JSONObject();
                meta.put("enabled", enabled);
                meta.put("lanBypass", lanBypass);
                meta.put("datasetCode", datasetCode == null ? "" : datasetCode);
                meta.put("datasetVersion", datasetVersion == null ? "" : datasetVersion);
                meta.put("rulesCount", count);
                meta.put("selectionHash", selectionHash);
                meta.put("effectiveRulesSha", effectiveRulesSha);
                meta.put("routingRevision", newRevision);
                logInternal("info", "domain_routing.set", null, meta, "app", null);
            } catch (Exception ignored) {}

            requestRoutingApplyIfActive("domain_routing_rules_changed", newRevision, effectiveRulesSha);

            JSObject res = new JSObject();
            res.put("success", true);
            res.put("rulesCount", count);
            res.put("routingRevision", newRevision);
            res.put("effectiveRulesSha", effectiveRulesSha);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to set domain routing rules: " + e.getMessage());
        }
    }

    /**
     * Set split-tunnel (per-app VPN) rules.
     *
     * The mode/apps are persisted and a routing re-apply is requested if the tunnel is active.
     */
    private void setSplitTunnelRulesBlocking(PluginCall call) {
        try {
            String mode = call.getString("mode");
            if (mode == null) mode = "";
            mode = mode.trim().toLowerCase(java.util.Locale.ROOT);

            // Any mode other than include or exclude, including none, becomes exclude.
            if (!("include".equals(mode) || "exclude".equals(mode))) {
                mode = "exclude";
            }

            Boolean lanBypassParam = call.getBoolean("lanBypass");
            boolean lanBypass = lanBypassParam == null ? true : lanBypassParam;

            JSONArray apps = call.getArray("apps");
            boolean appPickerSupported = isSplitTunnelAppPickerSupported();
            // The app list is kept only when the picker is supported; otherwise [] is stored.
            String appsJson = appPickerSupported && apps != null ? apps.toString() : "[]";
            int count = appPickerSupported && apps != null ? apps.length() : 0;
            SharedPreferences p = prefs();
            long newRevision = Math.max(0L, p.getLong(PREF_ROUTING_REVISION, 0L)) + 1L;
            String selectionHash = sha256Text(routingHashPart(mode) + "|" + routingHashPart(appsJson) + "|" + lanBypass);
            // The effective hash combines the new selection with the stored domain-routing values.
            String effectiveRulesSha = effectiveRoutingSha(
                mode,
                appsJson,
                lanBypass,
                p.getBoolean(PREF_DOMAIN_ROUTING_ENABLED, false),
                p.getString(PREF_DOMAIN_ROUTING_RULES, "[]"),
                p.getString(PREF_DOMAIN_ROUTING_DATASET_CODE, ""),
                p.getString(PREF_DOMAIN_ROUTING_DATASET_VERSION, ""),
                p.getString(PREF_DOMAIN_ROUTING_RULES_SHA, "")
            );

            // Written with commit so the revision and hashes land together before the reapply
            // request.
            boolean persisted = p.edit()
                .putString("splitTunnelMode", mode)
                .putString("splitTunnelApps", appsJson)
                .putBoolean("splitTunnelLanBypass", lanBypass)
                .putString(PREF_ROUTING_SELECTION_HASH, selectionHash)
                .putString(PREF_ROUTING_EFFECTIVE_RULES_SHA, effectiveRulesSha)
                .putLong(PREF_ROUTING_REVISION, newRevision)
                .commit();
            if (!persisted) {
                throw new IllegalStateException("Could not persist split-tunnel routing revision");
            }

            try {
                JSONObject meta = new JSONObject();
                meta.put("mode", mode);
                meta.put("lanBypass", lanBypass);
                meta.put("appsCount", count);
                meta.put("appPickerSupported", appPickerSupported);
                meta.put("selectionHash", selectionHash);
                meta.put("effectiveRulesSha", effectiveRulesSha);
                meta.put("routingRevision", newRevision);
                logInternal("info", "split_tunnel.set", null, meta, "app", null);
            } catch (Exception ignored) {}

            requestRoutingApplyIfActive("split_tunnel_rules_changed", newRevision, effectiveRulesSha);

            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to set split-tunnel rules: " + e.getMessage());
        }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text, with null hashed like the empty string; a missing
     * algorithm throws IllegalStateException rather than returning any value.
     */
    private String sha256Text(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(out.length * 2);
            for (byte b : out) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Could not hash effective routing rules", e);
        }

    }

    /**
     * Runs the SOCKS5 no-auth CONNECT exchange on an already connected socket and leaves the
     * stream at the start of the tunneled bytes. The target is sent as an IPv4 address, an IPv6
     * address or a domain name, so names are resolved on the proxy side; any refusal, bad version
     * or truncated reply throws.
     */
    private static void socks5Connect(Socket sock, String targetHost, int targetPort) throws Exception {
        if (sock == null) throw new Exception("SOCKS socket is null");
        if (targetHost == null || targetHost.trim().isEmpty()) throw new Exception("SOCKS host is empty");
        if (targetPort <= 0 || targetPort > 65535) throw new Exception("SOCKS port is invalid: " + targetPort);

        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();

        // Greeting: VER=5, NMETHODS=1, METHOD=0 (no auth)
        out.write(new byte[] { 0x05, 0x01, 0x00 });
        out.flush();

        byte[] sel = new byte[2];
        readFully(in, sel, 0, sel.length);
        int ver = sel[0] & 0xFF;
        int method = sel[1] & 0xFF;
        if (ver != 5) throw new Exception("SOCKS bad version: " + ver);
        if (method != 0) throw new Exception("SOCKS auth method not accepted: " + method);

        // Request: VER=5, CMD=1 (CONNECT), RSV=0, ATYP=...
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(0x05);
        req.write(0x01);
        req.write(0x00);

        String host = targetHost.trim();
        boolean isIpv4 = isIpv4Literal(host);
        // Any colon marks an IPv6 literal here.
        boolean isIpv6Literal = host.contains(":");
        if (isIpv4) {
            req.write(0x01);
            String[] parts = host.split("\\.");
            if (parts.length != 4) throw new Exception("Invalid IPv4: " + host);
            for (String part : parts) {
                int v = Integer.parseInt(part);
                if (v < 0 || v > 255) throw new Exception("Invalid IPv4: " + host);
                req.write(v & 0xFF);
            }
        } else if (isIpv6Literal) {
            // SOCKS ATYP=4 means IPv6.
            byte[] addr = InetAddress.getByName(host).getAddress();
            if (addr == null || addr.length != 16) throw new Exception("Invalid IPv6: " + host);
            req.write(0x04);
            req.write(addr);
        } else {
            byte[] domain = host.getBytes(StandardCharsets.UTF_8);
            // The domain length must fit in one byte, so a 300-byte name is refused.
            if (domain.length <= 0 || domain.length > 255) throw new Exception("Invalid domain length: " + domain.length);
            req.write(0x03);
            req.write(domain.length & 0xFF);
            req.write(domain);
        }

        // Port in network byte order: 443 is sent as 0x01 0xBB.
        req.write((targetPort >> 8) & 0xFF);
        req.write(targetPort & 0xFF);
        out.write(req.toByteArray());
        out.flush();

        byte[] head = new byte[4];
        readFully(in, head, 0, head.length);
        int repVer = head[0] & 0xFF;
        int rep = head[1] & 0xFF;
        int atyp = head[3] & 0xFF;
        if (repVer != 5) throw new Exception("SOCKS reply bad version: " + repVer);
        // Any non-zero reply code is a failure, and the code is put in the message.
        if (rep != 0) throw new Exception("SOCKS connect failed (rep=" + rep + ")");

        // Consume BND.ADDR + BND.PORT so the stream is positioned at the tunneled payload start.
        if (atyp == 0x01) {
            byte[] addr4 = new byte[4];
            readFully(in, addr4, 0, addr4.length);
        } else if (atyp == 0x03) {
            int len = readU8(in);
            if (len > 0) {
                byte[] dom = new byte[len];
                readFully(in, dom, 0, dom.length);
            }
        } else if (atyp == 0x04) {
            byte[] addr6 = new byte[16];
            readFully(in, addr6, 0, addr6.length);
        } else {
            throw new Exception("SOCKS reply bad ATYP: " + atyp);
        }

        byte[] port2 = new byte[2];
        readFully(in, port2, 0, port2.length);
    }

    /**
     * Sorts in place by modification time, newest first.
     */
    private static void sortNewestFirst(File[] files) {
        Arrays.sort(files, (a, b) -> compareNewestFirst(a, b));
    }

    // =========================================================================
    // VPN Control Methods
    // =========================================================================

    private void startVpnService(
        PluginCall call,
        String uri,
        String sessionId,
        String serverId,
        String serverName,
        String serverCountry,
        String serverCountryCode,
        String protocol,
        String ipFamilyPolicy,
        int recommendedMtu,
        String mtuPolicyVersion,
        String attemptId,
        String candidateAttemptId,
        long nativeGeneration,
        String commandId
    ) {
        // Sends the connect action with the route, server labels, network policy and owner ids to
        // the service, then leaves the call to the acknowledgement poller. Null text fields go as
        // empty strings and a missing MTU policy version as fixed-observe-v1. Failures are logged
        // to the session and rejected.
        try {
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.ACTION_CONNECT");
            intent.putExtra("uri", uri);
            intent.putExtra("sessionId", sessionId == null ? "" : sessionId);
            intent.putExtra("serverId", serverId == null ? "" : serverId);
            intent.putExtra("serverName", serverName == null ? "" : serverName);
            intent.putExtra("serverCountry", serverCountry == null ? "" : serverCountry);
            intent.putExtra("serverCountryCode", serverCountryCode == null ? "" : serverCountryCode);
            intent.putExtra("protocol", protocol == null ? "" : protocol);
            intent.putExtra("ipFamilyPolicy", ipFamilyPolicy);
            intent.putExtra("recommendedMtu", recommendedMtu);
            intent.putExtra("mtuPolicyVersion", mtuPolicyVersion == null ? "fixed-observe-v1" : mtuPolicyVersion);
            intent.putExtra("attemptId", attemptId == null ? "" : attemptId);
            intent.putExtra("candidateAttemptId", candidateAttemptId == null ? "" : candidateAttemptId);
            intent.putExtra("nativeGeneration", nativeGeneration);
            intent.putExtra("commandId", commandId);
            // The current underlay epoch travels with the command.
            intent.putExtra("underlayEpoch", currentUnderlayEpoch());
            intent.putExtra("egressSmokeTargets", readEgressSmokeTargets(call));
            // Both flags default to true; only an explicit false turns them off.
            intent.putExtra("vpnEndpointCodes", !Boolean.FALSE.equals(call.getBoolean("vpnEndpointCodes", true)));
            intent.putExtra("quicDatagramSplit", !Boolean.FALSE.equals(call.getBoolean("quicDatagramSplit", true)));
            // The ack slot is cleared before the service starts, so the poller only sees an ack
            // written for this command.
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }

            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            try {
                JSONObject meta = new JSONObject();
                meta.put("error", e.getMessage());
                logInternal("error", "connect_failed", null, meta, "session", sessionId);
            } catch (Exception ignored) {}
            call.reject("Failed to start VPN: " + e.getMessage());
        }
    }

	/**
	 * Submits a probe task or, when the pool refuses it, returns an already completed future that
	 * holds the fallback, filling ok, errorCode and error only where the fallback lacks them.
	 * Callers can then wait on every future the same way.
	 */
	private static Future<JSObject> submitBoundedTask(ExecutorService executor, Callable<JSObject> task, JSObject fallback) {
		try {
			return executor.submit(task);
		} catch (RejectedExecutionException capacity) {
			if (!fallback.has("ok")) fallback.put("ok", false);
			if (!fallback.has("errorCode")) fallback.put("errorCode", "PROBE_CAPACITY");
			if (!fallback.has("error")) fallback.put("error", "Probe executor capacity is currently in use");
			FutureTask<JSObject> completed = new FutureTask<>(() -> returnUnchanged(fallback));
			completed.run();
			return completed;
		}
	}

    /**
     * Static hook for direct egress probes with target tracking.
     */
    public static HttpProbeResult probeDirectEgress(VPNPlugin plugin, List targets, int maxBytes, int connectTimeoutMs, int timeoutMs, ProbeTargetOutcomes outcomes) {
        return plugin.probeDirectEgress(targets, maxBytes, connectTimeoutMs, timeoutMs, outcomes);
    }

    /**
     * TelephonyManager from the plugin context, or null when unavailable.
     */
    private TelephonyManager telephony() {
        try {
            Context context = getContext();
            if (context == null) return null;
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Movement needs an active tunnel, a present interface, a previous sample time and a rise in
     * either direction. Example: previous rx 1,000 and tx 500 with current rx 1,000 and tx 800
     * gives true, while a drop alone gives false.
     */
    static boolean trafficMovedSinceSample(
        boolean tunnelActive,
        NexusVpnService.TunTrafficSnapshot snapshot,
        long previousSampleAt,
        long previousRx,
        long previousTx
    ) {
        return tunnelActive
            && snapshot != null
            && snapshot.interfacePresent
            && previousSampleAt > 0
            && (snapshot.rx > previousRx || snapshot.tx > previousTx);
    }

    /**
     * Refreshes the physical network selector and reports the tracker's current snapshot: epoch,
     * transport (unknown when empty), IP family, validation, captive portal, roaming, optional
     * fingerprint and a positive MTU. Any failure gives a fixed unknown answer with epoch 0
     * instead of an error.
     */
    private JSObject underlayIdentityJson() {
        JSObject payload = new JSObject();
        try {
            PhysicalNetworkSelector.refresh(getContext(), connectivity(), telephony());
            UnderlaySnapshot entry = PhysicalNetworkSelector.tracker(getContext()).current();
            payload.put("epoch", entry.epoch);
            payload.put("transport", entry.transport.isEmpty() ? "unknown" : entry.transport);
            payload.put("ipFamily", entry.ipFamily());
            payload.put("validated", entry.validated);
            payload.put("captivePortal", entry.captivePortal);
            payload.put("roaming", entry.roaming);
            String fingerprint = entry.fingerprint();
            if (!fingerprint.isEmpty()) payload.put("fingerprint", fingerprint);
            if (entry.mtu > 0) payload.put("mtu", entry.mtu);
        } catch (Exception ignored) {
            payload.put("epoch", 0);
            payload.put("transport", "unknown");
            payload.put("ipFamily", "unknown");
            payload.put("validated", false);
            payload.put("captivePortal", false);
        }
        return payload;
    }

    /**
     * Activity result for a permission dialog tied to a connect: if the attempt and generation are
     * still current and the user agreed, the connect goes out with the saved call's arguments; a
     * stale or denied result rejects. synchronized with connect and the other dialog handlers on
     * this instance.
     */
    @ActivityCallback
    private synchronized void vpnPermissionResult(PluginCall call, ActivityResult result) {
        String attemptId = call.getString("attemptId");
        long expectedGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        SharedPreferences prefs = prefs();
        // NativeGenerationGate compares the call's attempt and generation with the stored ones.
        if (!NativeGenerationGate.isCurrentAttempt(
                attemptId,
                expectedGeneration,
                prefs.getString("attemptId", ""),
                Math.max(0L, prefs.getLong("nativeGeneration", 0L))
        )) {
            call.reject("Stale VPN permission result");
            return;
        }

        if (result.getResultCode() == Activity.RESULT_OK) {
            String uri = call.getString("uri");
            String sessionId = call.getString("sessionId");
            String serverId = call.getString("serverId");
            String serverName = call.getString("serverName");
            String serverCountry = call.getString("serverCountry");
            String serverCountryCode = call.getString("serverCountryCode");
            String protocol = call.getString("protocol");
            String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(call.getString("ipFamilyPolicy"));
            Integer mtuValue = call.getInt("recommendedMtu");
            int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(mtuValue == null ? NexusVpnService.DEFAULT_MTU : mtuValue);
            String mtuPolicyVersion = call.getString("mtuPolicyVersion", "fixed-observe-v1");
            String candidateAttemptId = call.getString("candidateAttemptId");
            String commandId = nativeCommandId(call.getString("commandId"), "connect");
            startVpnService(
                call,
                uri,
                sessionId,
                serverId,
                serverName,
                serverCountry,
                serverCountryCode,
                protocol,
                ipFamilyPolicy,
                recommendedMtu,
                mtuPolicyVersion,
                attemptId,
                candidateAttemptId,
                expectedGeneration,
                commandId
            );
        } else {
            call.reject("VPN permission denied");
        }
    }

    /**
     * Result of the dialog opened by ensureVpnPrerequisites. The shared tracker decides whether
     * this request is current: ALREADY_RESOLVED leaves the call untouched, any other non-current
     * outcome rejects as stale, a cancelled dialog rejects with outcome DENIED, and agreement
     * resolves granted. Rejections carry the request id and outcome as data.
     */
    @ActivityCallback
    private synchronized void vpnPrerequisiteResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        String permissionRequestId = call.getString("permissionRequestId");
        String attemptId = call.getString("attemptId");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        VpnPermissionPending.Outcome outcome = permissionPending().resolve(
            permissionRequestId,
            attemptId,
            nativeGeneration,
            SystemClock.elapsedRealtime()
        );
        if (outcome == VpnPermissionPending.Outcome.ALREADY_RESOLVED) {
            return;
        }
        JSObject base = new JSObject();
        base.put("permissionRequestId", permissionRequestId);
        base.put("permissionOutcome", outcome.name());
        if (outcome != VpnPermissionPending.Outcome.CURRENT) {
            call.reject("Stale VPN permission result", null, null, base);
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            base.put("permissionOutcome", "DENIED");
            call.reject("VPN permission denied", null, null, base);
            return;
        }
        JSObject response = new JSObject();
        response.put("granted", true);
        response.put("permissionRequestId", permissionRequestId);
        call.resolve(response);
    }

    /**
     * Adds one entry; null data becomes an empty entry so the archive layout stays fixed.
     */
    private static void zipAdd(ZipOutputStream zip, String name, byte[] data) throws IOException {
        byte[] payload = data == null ? new byte[0] : data;
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        zip.write(payload);
        zip.closeEntry();
    }

    /**
     * Asks the lease store for control of connection decisions for one owner, with its search id,
     * attempt id, generation and time to live. It responds with the resulting lease, whether it
     * was granted and, when refused, the owner that blocked it. An owner that normalizes to NONE
     * is rejected before the store is touched.
     */
    @PluginMethod
    public void acquireConnectionControlLease(PluginCall call) {
        try {
            String owner = ConnectionControlLease.normalizeOwner(call.getString("owner"));
            if ("NONE".equals(owner)) {
                call.reject("Connection control lease requires an owner", "LEASE_OWNER_REQUIRED");
                return;
            }
            String searchId = call.getString("searchId", "");
            String attemptId = call.getString("attemptId", "");
            long generation = Math.max(0L, readCallEpochMillis(call, "generation"));
            long ttlMs = Math.max(0L, readCallEpochMillis(call, "ttlMs"));
            long now = System.currentTimeMillis();
            ConnectionControlLeaseStore.AcquireResult result = ConnectionControlLeaseStore.acquire(
                getContext(),
                owner,
                searchId,
                attemptId,
                generation,
                ttlMs,
                now
            );
            JSObject response = leaseJson(result.lease);
            response.put("granted", result.granted);
            if (!result.granted) {
                ConnectionControlLease blockedBy = result.blockedBy;
                if (blockedBy != null) {
                    response.put("blockedByOwner", blockedBy.owner);
                }
            }
            try {
                JSONObject details = new JSONObject();
                details.put("owner", owner);
                details.put("granted", result.granted);
                details.put("attemptId", attemptId);
                details.put("generation", generation);
                logInternal("info", "controller_lease", null, details, "app", "");
            } catch (Exception ignored) {}
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to acquire connection control lease: " + e.getMessage());
        }
    }

    /**
     * Runs the package lookups and hashing on a new thread.
     */
    @PluginMethod
    public void appAttestation(PluginCall call) {
        new Thread(() -> runAppAttestation(call)).start();
    }

    /**
     * Saves the currently ready route as a short-lived rollback target for the exact owner. It
     * needs matching ids, a connected status with both engines alive, a route id, a protocol, an
     * expiry within three minutes and a resolvable transport core. The snapshot must then pass its
     * own eligibility check against current values before RollbackRouteStore keeps it with the
     * route URI and network settings.
     */
    @PluginMethod
    public void captureRollbackRouteSnapshot(PluginCall call) {
        try {
            SharedPreferences prefs = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String expectedAttemptId = call.getString("expectedAttemptId");
            String expectedCandidateAttemptId = call.getString("expectedCandidateAttemptId");
            long expectedGeneration = Math.max(0L, readCallEpochMillis(call, "expectedGeneration"));
            String routeId = call.getString("routeId");
            String protocol = call.getString("protocol");
            long now = System.currentTimeMillis();
            long validUntil = Math.max(0L, readCallEpochMillis(call, "validUntil"));
            // Only the currently connected route with both native cores alive may be snapshotted.
            if (!matchesReachabilityOwnership(
                    expectedSessionId,
                    expectedAttemptId,
                    expectedCandidateAttemptId,
                    expectedGeneration,
                    prefs.getString("sessionId", ""),
                    prefs.getString("attemptId", ""),
                    prefs.getString("candidateAttemptId", ""),
                    Math.max(0L, prefs.getLong("nativeGeneration", 0L)))
                    || !"connected".equals(prefs.getString("status", "disconnected"))
                    || !prefs.getBoolean("xrayAlive", false)
                    || !prefs.getBoolean("tun2socksAlive", false)) {
                call.reject("Rollback snapshot owner is not the ready native route", "ROLLBACK_OWNER_MISMATCH");
                return;
            }
            // The snapshot must expire in the future, at most three minutes from now.
            if (routeId == null || routeId.trim().isEmpty() || protocol == null || protocol.trim().isEmpty()
                    || validUntil <= now || validUntil - now > 180000L) {
                // Example: validUntil 120,000 ms ahead passes; 200,000 ms ahead or a past time is
                // refused here.
                call.reject("Rollback snapshot metadata is incomplete", "ROLLBACK_RECORD_INVALID");
                return;
            }
            String uri = prefs.getString("uri", "");
            // The core is resolved from the stored route URI, not from the caller's protocol.
            TransportCore core = TransportCoreRegistry.resolve(uri);
            if (core == null) {
                call.reject("Rollback transport core is unavailable", "ROLLBACK_CORE_UNAVAILABLE");
                return;
            }
            RollbackRouteSnapshot snapshot = RollbackRouteSnapshot.create(
                prefs.getString("recoveryActiveUserHashV1", ""),
                prefs.getString("recoveryActiveCapabilityHashV1", ""),
                expectedSessionId,
                routeId,
                prefs.getString("serverId", ""),
                prefs.getString("serverName", ""),
                prefs.getString("serverCountry", ""),
                prefs.getString("serverCountryCode", ""),
                protocol,
                core.id(),
                expectedGeneration,
                Math.max(0L, prefs.getLong("routingRevision", 0L)),
                now,
                validUntil,
                BuildConfig.VERSION_CODE
            );
            String eligibilityCode = snapshot.eligibilityCode(
                now,
                BuildConfig.VERSION_CODE,
                prefs.getString("recoveryActiveUserHashV1", ""),
                prefs.getString("recoveryActiveCapabilityHashV1", ""),
                expectedSessionId,
                Math.max(0L, prefs.getLong("routingRevision", 0L)),
                uri
            );
            // An eligibility code is used as the rejection code; a store failure without one
            // becomes ROLLBACK_STORE_UNAVAILABLE.
            if (!eligibilityCode.isEmpty() || !RollbackRouteStore.store(
                    prefs,
                    snapshot,
                    uri,
                    prefs.getString("ipFamilyPolicy", "SYSTEM"),
                    prefs.getInt("recommendedMtu", NexusVpnService.DEFAULT_MTU),
                    prefs.getString("mtuPolicyVersion", "fixed-observe-v1"))) {
                call.reject(
                    "Rollback snapshot could not be persisted",
                    eligibilityCode.isEmpty() ? "ROLLBACK_STORE_UNAVAILABLE" : eligibilityCode
                );
                return;
            }
            JSObject response = new JSObject();
            response.put("captured", true);
            response.put("backendSessionId", snapshot.backendSessionId);
            response.put("validUntil", snapshot.validUntil);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Rollback snapshot could not be captured", "ROLLBACK_STORE_UNAVAILABLE", e);
        }
    }

    /**
     * Routing checks block on network I/O, so each runs on its own thread.
     */
    @PluginMethod
    public void checkDomainRouting(PluginCall call) {
        new Thread(() -> runDomainRoutingCheck(call)).start();
    }

    /**
     * The batch runs on its own thread, which waits for the batch's pooled tasks.
     */
    @PluginMethod
    public void checkReachability(PluginCall call) {
        new Thread(() -> runReachabilityCheck(call)).start();
    }

    /**
     * Removes the account's token with a synchronous commit; a blank account id is rejected before
     * storage is touched.
     */
    @PluginMethod
    public void clearAuthRefreshToken(PluginCall call) {
        String key = authRefreshTokenKey(call.getString("accountUserId"));
        if (key.isEmpty()) {
            call.reject("Auth account identity is required", "AUTH_ACCOUNT_REQUIRED");
            return;
        }
        if (!prefs().edit().remove(key).commit()) {
            call.reject("Auth refresh token could not be cleared", "AUTH_REFRESH_TOKEN_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    /**
     * Resolves only when the store confirms the snapshot was invalidated.
     */
    @PluginMethod
    public void clearRollbackRouteSnapshot(PluginCall call) {
        if (!RollbackRouteStore.invalidate(prefs())) {
            call.reject("Rollback snapshot could not be cleared", "ROLLBACK_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    /**
     * Starts a tunnel when VPN permission is already held. The route comes from uri or, when that
     * is blank, from a public reserve profile. It rejects when the physical network changed since
     * the caller read its epoch, when no IP family policy is given, or when VpnService.prepare
     * still needs a dialog; otherwise the session folder is created, retention queued and
     * startVpnService sends the command. synchronized with the dialog handlers on this instance.
     */
    @PluginMethod
    public synchronized void connect(PluginCall call) {
        String uri = call.getString("uri");
        String sessionId = call.getString("sessionId");
        String serverId = call.getString("serverId");
        String serverName = call.getString("serverName");
        String serverCountry = call.getString("serverCountry");
        String serverCountryCode = call.getString("serverCountryCode");
        String protocol = call.getString("protocol");
        String ipFamilyPolicy = NexusVpnService.normalizeIpFamilyPolicy(call.getString("ipFamilyPolicy"));
        Integer mtuValue = call.getInt("recommendedMtu");
        int recommendedMtu = NexusVpnService.normalizeRecommendedMtu(mtuValue == null ? NexusVpnService.DEFAULT_MTU : mtuValue);
        String mtuPolicyVersion = call.getString("mtuPolicyVersion", "fixed-observe-v1");
        String attemptId = call.getString("attemptId");
        String candidateAttemptId = call.getString("candidateAttemptId");
        String commandId = nativeCommandId(call.getString("commandId"), "connect");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        long requestedUnderlayEpoch = Math.max(0L, readCallEpochMillis(call, "underlayEpoch"));
        String reserveProfileId = call.getString("reserveProfileId", "");
        // Without an explicit URI, a public reserve profile may supply the route.
        if ((uri == null || uri.trim().isEmpty()) && reserveProfileId != null && !reserveProfileId.isEmpty()) {
            // The profile is looked up in the stored catalog for the given user at the current
            // time.
            PublicReserveCatalog.Profile profile = PublicReserveCatalog.find(
                PublicReserveStore.load(getContext(), call.getString("reserveUserId", ""), System.currentTimeMillis()),
                reserveProfileId,
                System.currentTimeMillis()
            );
            if (profile == null) {
                call.reject("Public reserve profile is no longer in the catalog", "PUBLIC_RESERVE_PROFILE_UNAVAILABLE");
                return;
            }
            uri = profile.configUri;
        }
        if (uri == null || uri.trim().isEmpty()) {
            call.reject("Explicit VPN connect command requires a route URI", "MISSING_URI");
            return;
        }
        long currentUnderlayEpoch = currentUnderlayEpoch();
        // A mismatch is only detected when both epochs are known; 0 on either side skips the
        // check.
        if (requestedUnderlayEpoch > 0L && currentUnderlayEpoch > 0L && requestedUnderlayEpoch != currentUnderlayEpoch) {
            try {
                JSONObject details = new JSONObject();
                details.put("requestedUnderlayEpoch", requestedUnderlayEpoch);
                details.put("currentUnderlayEpoch", currentUnderlayEpoch);
                details.put("attemptId", attemptId == null ? "" : attemptId);
                logInternal("info", "connect_underlay_changed", null, details, "session", sessionId);
            } catch (Exception ignored) {}
            // UNDERLAY_CHANGED is the code callers match on for this case.
            call.reject(
                "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0441\u0435\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0434\u043e \u0441\u0442\u0430\u0440\u0442\u0430 \u0442\u0443\u043d\u043d\u0435\u043b\u044f",
                "UNDERLAY_CHANGED"
            );
            return;
        }
        if (ipFamilyPolicy.isEmpty()) {
            call.reject("Explicit VPN connect command requires an IP family policy", "IP_FAMILY_POLICY_REQUIRED");
            return;
        }
        String trimmedUri = uri.trim();
        try {
            Context context = getContext();
            if (context != null) {
                ensureDir(sessionDir(context, sessionId));
                enforceRetentionAsync();
            }
        } catch (Exception ignored) {}
        logInternal("info", "connect_requested", null, null, "session", sessionId);
        // A non-null intent means permission has not been granted, and the caller must run
        // ensureVpnPrerequisites first.
        if (VpnService.prepare(getContext()) != null) {
            call.reject("VPN prerequisite required", "VPN_PREREQUISITE_REQUIRED");
            return;
        }
        startVpnService(
            call,
            trimmedUri,
            sessionId,
            serverId,
            serverName,
            serverCountry,
            serverCountryCode,
            protocol,
            ipFamilyPolicy,
            recommendedMtu,
            mtuPolicyVersion,
            attemptId,
            candidateAttemptId,
            nativeGeneration,
            commandId
        );
    }

    /**
     * Returns the stored abnormal-exit report once and then removes it, so each exit is delivered
     * a single time. Stored text that is not valid JSON rejects and stays stored.
     */
    @PluginMethod
    public void consumeLastProcessExitInfo(PluginCall call) {
        try {
            String exitInfo = prefs().getString("lastProcessExitInfo", "");
            JSObject response = new JSObject();
            response.put("success", true);
            if (exitInfo != null && !exitInfo.trim().isEmpty()) {
                response.put("exitInfo", JSObject.fromJSONObject(new JSONObject(exitInfo)));
                prefs().edit().remove("lastProcessExitInfo").apply();
            }
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to read last process exit info: " + e.getMessage());
        }
    }

    /**
     * Dispatches to the bounded control-plane pool: connect_ip_https goes to the direct client,
     * any other transport id to the SOCKS path, which accepts only native_socks_https. The
     * observation is created here, so even a capacity refusal carries it.
     */
    @PluginMethod
    public void controlPlaneRequest(PluginCall call) {
        String transportId = call.getString("transportId", "");
        boolean connectIpHttps = "connect_ip_https".equals(transportId);
        ControlPlaneObservation observation = ControlPlaneObservation.submitted(
            call.getString("dispatchId", ""),
            transportId
        );
        try {
            Runnable task;
            if (connectIpHttps) {
                task = () -> runConnectIpRequest(call, observation);
            } else {
                task = () -> runControlPlaneRequest(call, observation);
            }
            controlPlaneExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            observation.rejected("REJECTED_CAPACITY", "CONTROL_PLANE_CAPACITY_REACHED");
            call.reject(
                "Native control-plane capacity is currently in use",
                "CONTROL_PLANE_CAPACITY_REACHED",
                observationData(observation)
            );
        }
    }

    /**
     * Version probing starts processes, so it runs on its own thread.
     */
    @PluginMethod
    public void coreVersions(PluginCall call) {
        new Thread(() -> runCoreVersions(call)).start();
    }

    /**
     * Sends the disconnect action for the caller's session, attempt and generation, taking the
     * stored value for any the caller leaves blank or non-positive, and waits for the service ack.
     * invalidateRecovery is true only when passed as true.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            SharedPreferences prefs = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String sessionId = expectedSessionId != null && !expectedSessionId.trim().isEmpty()
                ? expectedSessionId.trim()
                : prefs.getString("sessionId", "");
            String requestedAttemptId = call.getString("attemptId");
            String attemptId = requestedAttemptId == null || requestedAttemptId.trim().isEmpty()
                ? prefs.getString("attemptId", "")
                : requestedAttemptId;
            long requestedGeneration = readCallEpochMillis(call, "nativeGeneration");
            long nativeGeneration = requestedGeneration <= 0L
                ? prefs.getLong("nativeGeneration", 0L)
                : requestedGeneration;
            boolean invalidateRecovery = Boolean.TRUE.equals(call.getBoolean("invalidateRecovery"));
            String commandId = nativeCommandId(call.getString("commandId"), "disconnect");
            logInternal("info", "disconnect_requested", null, null, "session", sessionId);
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.ACTION_DISCONNECT");
            intent.putExtra("commandId", commandId);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("attemptId", attemptId == null ? "" : attemptId);
            intent.putExtra("nativeGeneration", nativeGeneration);
            intent.putExtra("invalidateRecovery", invalidateRecovery);
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            // Sent with startService on every API level.
            getContext().startService(intent);
            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            try {
                JSONObject details = new JSONObject();
                details.put("error", e.getMessage());
                logInternal("error", "disconnect_failed", null, details, "session", prefs().getString("sessionId", ""));
            } catch (Exception ignored) {}
            call.reject("Failed to stop VPN: " + e.getMessage());
        }
    }

    /**
     * Makes sure VPN permission is granted for one permission request. With permission already
     * held it records a grant without a dialog and resolves at once; otherwise it registers the
     * request in the shared tracker with its deadline, saves the call and opens the system dialog,
     * which ends in vpnPrerequisiteResult.
     */
    @PluginMethod
    public synchronized void ensureVpnPrerequisites(PluginCall call) {
        String permissionRequestId = call.getString("permissionRequestId");
        String attemptId = call.getString("attemptId");
        long nativeGeneration = Math.max(0L, readCallEpochMillis(call, "nativeGeneration"));
        long now = System.currentTimeMillis();
        long requestedExpiresAt = readCallEpochMillis(call, "expiresAt");
        // Permission requests expire after at most two minutes.
        long expiresAt = requestedExpiresAt <= 0L ? now + 120000L : Math.max(now, requestedExpiresAt);
        // Example: no expiresAt gives expiry in 120 s and a 120 s timeout; expiresAt ten minutes
        // ahead keeps that expiry but caps the timeout at 120 s; a past expiresAt gives a timeout
        // of 0.
        long timeoutMs = Math.min(120000L, expiresAt - now);
        if (permissionRequestId == null || permissionRequestId.trim().isEmpty()
                || attemptId == null || attemptId.trim().isEmpty() || nativeGeneration <= 0L) {
            call.reject("Missing VPN permission request identity");
            return;
        }
        Intent intent = VpnService.prepare(getContext());
        if (intent == null) {
            permissionPending().grantedWithoutDialog(permissionRequestId, attemptId, nativeGeneration);
            JSObject response = new JSObject();
            response.put("granted", true);
            response.put("permissionRequestId", permissionRequestId);
            call.resolve(response);
            return;
        }
        permissionPending().begin(
            permissionRequestId,
            attemptId,
            nativeGeneration,
            SystemClock.elapsedRealtime(),
            timeoutMs,
            expiresAt
        );
        // saveCall keeps the call alive until the activity result arrives.
        saveCall(call);
        startActivityForResult(call, intent, "vpnPrerequisiteResult");
    }

    /**
     * Zipping and file reads run on their own thread.
     */
    @PluginMethod
    public void exportLogs(PluginCall call) {
        new Thread(() -> runExportLogs(call)).start();
    }

    /**
     * Asks for notification permission on API 33 and later, at most once unless force is set. The
     * request id, the requested latch and the time are committed before the dialog shows, and the
     * call resolves right away with requested true; the outcome appears later in status as pending
     * and then granted. Older releases need no runtime permission and resolve granted.
     */
    @PluginMethod
    public synchronized void requestNotificationPermission(PluginCall call) {
        final String requestId = call.getString("permissionRequestId", "");
        final Boolean forceValue = call.getBoolean("force");
        final boolean force = forceValue != null && forceValue;
        if (requestId.trim().isEmpty()) {
            call.reject(
                    "Notification permission request identity is required",
                    "NOTIFICATION_PERMISSION_ID_REQUIRED"
            );
            return;
        }
        JSObject result = new JSObject();
        result.put("permissionRequestId", requestId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.put("granted", true);
            result.put("requested", false);
            call.resolve(result);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            call.reject(
                    "Notification permission requires an active Activity",
                    "NOTIFICATION_PERMISSION_ACTIVITY_UNAVAILABLE"
            );
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Preserve the set-once latch even when the permission is already
            // available.
            prefs()
                    .edit()
                    .remove("notificationPermissionRequestId")
                    .putBoolean("notificationPermissionRequested", true)
                    .apply();
            result.put("granted", true);
            result.put("requested", false);
            call.resolve(result);
            return;
        }

        // The latch stays set after a denial, so later calls answer alreadyRequested without
        // prompting.
        boolean alreadyRequested = prefs().getBoolean("notificationPermissionRequested", false);
        if (!force && alreadyRequested) {
            result.put("granted", false);
            result.put("requested", false);
            result.put("alreadyRequested", true);
            call.resolve(result);
            return;
        }

        if (!prefs()
                .edit()
                .putString("notificationPermissionRequestId", requestId)
                .putBoolean("notificationPermissionRequested", true)
                .putLong("notificationPermissionRequestedAt", System.currentTimeMillis())
                .commit()) {
            call.reject(
                    "Notification permission request identity could not be persisted",
                    "NOTIFICATION_PERMISSION_STATE_UNAVAILABLE"
            );
            return;
        }
        // requestPermissions must run on the UI thread.
        activity.runOnUiThread(() -> showNotificationPermissionPrompt(activity));

        result.put("granted", false);
        result.put("requested", true);
        call.resolve(result);
    }

    /**
     * On API 33 and later asks the system to offer adding the VPN tile; the call resolves from the
     * system's callback on the main executor with its result code. Older releases and a missing
     * status bar service resolve supported false.
     */
    @PluginMethod
    public void requestAddQuickSettingsTile(PluginCall call) {
        JSObject result = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.put("success", false);
            result.put("supported", false);
            result.put("reason", "unsupported-api-level");
            call.resolve(result);
            return;
        }

        try {
            Context context = getContext();
            StatusBarManager statusBarManager = context.getSystemService(StatusBarManager.class);
            if (statusBarManager == null) {
                result.put("success", false);
                result.put("supported", false);
                result.put("reason", "status-bar-manager-unavailable");
                call.resolve(result);
                return;
            }

            ComponentName tile = new ComponentName(context, VpnQuickTileService.class);
            statusBarManager.requestAddTileService(
                    tile,
                    context.getString(R.string.qs_tile_label),
                    Icon.createWithResource(context, R.drawable.ic_qs_tile_shield),
                    context.getMainExecutor(),
                    responseCode -> resolveAddTileRequest(call, responseCode)
            );
        } catch (Exception e) {
            result.put("success", false);
            result.put("supported", true);
            result.put("error", String.valueOf(e.getMessage()));
            call.resolve(result);
        }
    }

    /**
     * Opens the system VPN settings screen as a new task.
     */
    @PluginMethod
    public void openVpnSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException ignored) {
            call.reject("VPN settings screen not found");
        } catch (Exception e) {
            call.reject("Failed to open VPN settings: " + e.getMessage());
        }
    }

    /**
     * Opens the URL in an external app, or a fixed default address when blank; the resolve only
     * means the activity was started.
     */
    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        try {
            String url = call.getString("url");
            Uri uri = Uri.parse((url == null || url.trim().isEmpty() ? "https://api.ipify.org/" : url).trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open URL: " + e.getMessage());
        }
    }

    /**
     * Answers unsupported when the picker is off; otherwise lists apps on a new thread, including
     * system apps only when includeSystem is true.
     */
    @PluginMethod
    public void listInstalledApps(PluginCall call) {
        if (!isSplitTunnelAppPickerSupported()) {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("supported", false);
            result.put("reason", "app-picker-disabled");
            result.put("apps", new JSArray());
            call.resolve(result);
            return;
        }

        Boolean includeSystemFlag = call.getBoolean("includeSystem");
        final boolean includeSystem = includeSystemFlag != null && includeSystemFlag;

        new Thread(() -> runListInstalledApps(includeSystem, call)).start();
    }

    @PluginMethod
    public void listLocalSessions(PluginCall call) {
        // limit defaults to 20 and is at least 1.
        int limit = Math.max(1, call.getInt("limit", 20).intValue());
        new Thread(() -> runListLocalSessions(call, limit)).start();
    }

    /**
     * On plugin load the previous process's exit reason is captured and this run recorded.
     */
    @Override
    public void load() {
        super.load();
        captureRecentProcessExitInfo();
    }

    /**
     * Writes a JavaScript event through logInternal; data must be a JSON object string and is
     * dropped when it does not parse. Retention then runs in the background.
     */
    @PluginMethod
    public void logEvent(PluginCall call) {
        try {
            String level = call.getString("level");
            String event = call.getString("event");
            String message = call.getString("message");
            String scope = call.getString("scope");
            String sessionId = call.getString("sessionId");

            JSONObject data = null;
            try {
                String dataStr = call.getString("data");
                if (dataStr != null && !dataStr.trim().isEmpty()) {
                    data = new JSONObject(dataStr);
                }
            } catch (Exception ignored) {}

            logInternal(level, event, message, data, scope, sessionId);
            enforceRetentionAsync();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to write log event: " + e.getMessage());
        }
    }

    /**
     * Collects a health report including the always-on state, saves its log-safe snapshot for
     * exports and resolves with the full report.
     */
    @PluginMethod
    public void getAndroidSystemHealth(PluginCall call) {
        try {
            Context context = getContext();
            JSObject report = AndroidSystemHealth.collect(context, readAlwaysOnState());
            persistHealthSnapshot(context, report);
            call.resolve(report);
        } catch (Exception e) {
            call.reject("Failed to read Android system health: " + e.getMessage());
        }
    }

    /**
     * Reads the lease in force at the current time.
     */
    @PluginMethod
    public void getConnectionControlLease(PluginCall call) {
        try {
            call.resolve(leaseJson(
                    ConnectionControlLeaseStore.current(getContext(), System.currentTimeMillis())
            ));
        } catch (Exception e) {
            call.reject("Failed to read connection control lease: " + e.getMessage());
        }
    }

    /**
     * Asks the store to release the lease for this owner, attempt and generation, then responds
     * with the lease now in force and whether anything was released.
     */
    @PluginMethod
    public void releaseConnectionControlLease(PluginCall call) {
        try {
            String owner = call.getString("owner", "");
            String attemptId = call.getString("attemptId", "");
            long generation = Math.max(0L, readCallEpochMillis(call, "generation"));
            boolean released = ConnectionControlLeaseStore.release(
                    getContext(),
                    owner,
                    attemptId,
                    generation,
                    System.currentTimeMillis()
            );
            JSObject result = leaseJson(
                    ConnectionControlLeaseStore.current(getContext(), System.currentTimeMillis())
            );
            result.put("released", released);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to release connection control lease: " + e.getMessage());
        }
    }

    /**
     * Builds the owner filter from the call with negative numbers clamped to 0 and reads on a
     * named thread; defaults are 80 events and 48 KiB.
     */
    @PluginMethod
    public void getDiagnosticTail(PluginCall call) {
        NativeDiagnosticTail.Owner owner = new NativeDiagnosticTail.Owner();
        owner.sessionId = NativeDiagnosticTail.trimmed(call.getString("sessionId", ""));
        owner.attemptId = NativeDiagnosticTail.trimmed(call.getString("attemptId", ""));
        owner.candidateAttemptId =
                NativeDiagnosticTail.trimmed(call.getString("candidateAttemptId", ""));
        owner.nativeGeneration = Math.max(0L, call.getLong("nativeGeneration", 0L));
        owner.resourceEpoch = Math.max(0L, call.getLong("resourceEpoch", 0L));
        owner.sinceMs = Math.max(0L, call.getLong("sinceMs", 0L));
        owner.untilMs = Math.max(0L, call.getLong("untilMs", 0L));
        int maxEvents = call.getInt("maxEvents", 80);
        int maxBytes = call.getInt("maxBytes", 49152);
        new Thread(
                () -> runGetDiagnosticTail(owner, maxEvents, maxBytes, call),
                "brametec-diagnostic-tail"
        ).start();
    }

    @PluginMethod
    public void getUnderlayIdentity(PluginCall call) {
        // Runs on the shared status executor so status reads stay serialized
        statusExecutor.execute(() -> runGetUnderlayIdentity(call));
    }

    /**
     * Invalidates the stored recovery record, passing whether this is an explicit disconnect. With
     * an expected session id and no stored record the call resolves without change.
     */
    @PluginMethod
    public void invalidateValidatedRecoveryRecord(PluginCall call) {
        Boolean explicitDisconnect = call.getBoolean("explicitDisconnect");
        String expectedSessionId = call.getString("expectedSessionId");
        ValidatedRecoveryRecord record = ValidatedRecoveryStore.load(prefs());
        // A record owned by another session is left untouched
        if (expectedSessionId != null && !expectedSessionId.trim().isEmpty()
                && (record == null || !expectedSessionId.trim().equals(record.backendSessionId))) {
            call.resolve();
            return;
        }
        if (!ValidatedRecoveryStore.invalidate(prefs(), Boolean.TRUE.equals(explicitDisconnect))) {
            call.reject("Validated recovery record could not be invalidated", "RECOVERY_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    /**
     * Returns the stored token for the account when present, with available false otherwise.
     */
    @PluginMethod
    public void readAuthRefreshToken(PluginCall call) {
        String key = authRefreshTokenKey(call.getString("accountUserId"));
        if (key.isEmpty()) {
            call.reject("Auth account identity is required", "AUTH_ACCOUNT_REQUIRED");
            return;
        }
        String refreshToken = prefs().getString(key, "");
        JSObject result = new JSObject();
        result.put("available", refreshToken != null && !refreshToken.isEmpty());
        if (refreshToken != null && !refreshToken.isEmpty()) {
            result.put("refreshToken", refreshToken);
        }
        call.resolve(result);
    }

    /**
     * Starts the service's validated-recovery path after checking that the stored record is
     * eligible now for this build and that VPN permission is held. Only the command id travels
     * with the intent.
     */
    @PluginMethod
    public void recoverLastConnection(PluginCall call) {
        if (!ValidatedRecoveryStore.eligibilityCode(prefs(), System.currentTimeMillis(), BuildConfig.VERSION_CODE).isEmpty()) {
            call.reject("Validated VPN recovery is not eligible", "RECOVERY_NOT_ELIGIBLE");
            return;
        }
        if (VpnService.prepare(getContext()) != null) {
            call.reject("VPN permission is required before recovery", "VPN_PERMISSION_REQUIRED");
            return;
        }
        String commandId = nativeCommandId(call.getString("commandId"), "recover");
        if (!prepareNativeCommandAck(commandId)) {
            call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
            return;
        }
        Intent intent = new Intent(getContext(), NexusVpnService.class);
        intent.setAction("com.lannora.vpn.ACTION_RECOVER_VALIDATED");
        intent.putExtra("commandId", commandId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        awaitNativeCommandAck(call, commandId);
    }

    /**
     * Asks the service to restart the current validated session after matchesRestartOwner confirms
     * the caller's session, attempt and generation still match the stored ones.
     */
    @PluginMethod
    public void restartTunnel(PluginCall call) {
        String sessionId = call.getString("sessionId", "");
        String attemptId = call.getString("attemptId", "");
        long nativeGeneration = readCallEpochMillis(call, "nativeGeneration");
        String reason = call.getString("reason", "");
        String commandId = nativeCommandId(call.getString("commandId"), "restart");
        SharedPreferences preferences = prefs();
        if (!NexusVpnService.matchesRestartOwner(sessionId, attemptId, nativeGeneration,
                preferences.getString("sessionId", ""), preferences.getString("attemptId", ""),
                preferences.getLong("nativeGeneration", 0L))) {
            call.reject("Native tunnel owner changed before restart", "RESTART_OWNER_MISMATCH");
            return;
        }
        logInternal("info", "restart_tunnel_requested", null, null, "session", sessionId);
        try {
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.RESTART_CURRENT_VALIDATED_SESSION");
            intent.putExtra("commandId", commandId);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("attemptId", attemptId);
            intent.putExtra("nativeGeneration", nativeGeneration);
            intent.putExtra("reason", reason);
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            call.reject("Failed to restart VPN tunnel: " + e.getMessage());
        }
    }

    /**
     * Asks the service to fall back to the rollback route after a failed switch. All four
     * identities must be present, and the ack wait is 15 s instead of the default 5 s.
     */
    @PluginMethod
    public void restoreRollbackRouteSnapshot(PluginCall call) {
        String failedSessionId = call.getString("expectedFailedSessionId");
        String failedCandidateAttemptId = call.getString("expectedFailedCandidateAttemptId");
        long failedGeneration = Math.max(0L, readCallEpochMillis(call, "expectedFailedGeneration"));
        String previousSessionId = call.getString("expectedPreviousSessionId");
        if (failedSessionId != null && !failedSessionId.trim().isEmpty()
                && failedCandidateAttemptId != null && !failedCandidateAttemptId.trim().isEmpty()
                && failedGeneration > 0L
                && previousSessionId != null && !previousSessionId.trim().isEmpty()) {
            String commandId = nativeCommandId(call.getString("commandId"), "rollback");
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }
            try {
                Intent intent = new Intent(getContext(), NexusVpnService.class);
                intent.setAction("com.lannora.vpn.ACTION_RESTORE_ROLLBACK_ROUTE");
                intent.putExtra("commandId", commandId);
                intent.putExtra("expectedFailedSessionId", failedSessionId);
                intent.putExtra("expectedFailedCandidateAttemptId", failedCandidateAttemptId);
                intent.putExtra("expectedFailedGeneration", failedGeneration);
                intent.putExtra("expectedPreviousSessionId", previousSessionId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
                awaitNativeCommandAck(call, commandId, 15000L);
            } catch (Exception e) {
                call.reject("Rollback restore could not be started", "ROLLBACK_START_FAILED", e);
            }
            return;
        }
        call.reject("Rollback restore identity is incomplete", "ROLLBACK_OWNER_MISMATCH");
    }

    /**
     * Runs on its own thread because the commit and hashing block.
     */
    @PluginMethod
    public void setDomainRoutingRules(PluginCall call) {
        new Thread(() -> runSetDomainRoutingRules(call)).start();
    }

    /**
     * Stores the admin flag, which decides retention and whether a full export is allowed, then
     * prunes in the background; turning admin off prunes straight away.
     */
    @PluginMethod
    public void setLogPolicy(PluginCall call) {
        try {
            Boolean isAdminFlag = call.getBoolean("isAdmin");
            boolean isAdmin = isAdminFlag != null && isAdminFlag;
            prefs().edit().putBoolean("isAdmin", isAdmin).apply();
            enforceRetentionAsync();
            JSObject response = new JSObject();
            response.put("success", true);
            response.put("isAdmin", isAdmin);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Failed to set log policy: " + e.getMessage());
        }
    }

    /**
     * Delegates to AndroidSystemHealth and rejects with its error when it reports no success.
     */
    @PluginMethod
    public void openAndroidSystemSetting(PluginCall call) {
        try {
            String setting = call.getString("setting");
            JSObject result = AndroidSystemHealth.openSetting(getContext(), setting);
            if (!result.optBoolean("success", false)) {
                call.reject(result.optString("error", "Failed to open settings screen"));
                return;
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to open settings screen: " + e.getMessage());
        }
    }

    /**
     * The probe blocks on network I/O for up to its deadline, so it runs on its own thread.
     */
    @PluginMethod
    public void probe(PluginCall call) {
        new Thread(() -> handleProbeCall(call)).start();
    }

    /**
     * Hands a catalog envelope for the user to PublicReserveStore and reports its revision,
     * lifetime, enabled flag and counts. A refusal carries its own code, and other failures use
     * PUBLIC_RESERVE_STORE_FAILED.
     */
    @PluginMethod
    public void publicReserveStoreCatalog(PluginCall call) {
        try {
            PublicReserveCatalog.Verified catalog = PublicReserveStore.accept(
                    getContext(),
                    call.getString("envelope", ""),
                    call.getString("userId", ""),
                    System.currentTimeMillis()
            );
            JSObject result = new JSObject();
            result.put("revision", catalog.revision);
            result.put("issuedAt", catalog.issuedAt);
            result.put("expiresAt", catalog.expiresAt);
            result.put("globalEnabled", catalog.globalEnabled);
            result.put("sourceCount", catalog.sourceCount);
            result.put("profileCount", catalog.profiles.size());
            result.put("unsupportedCount", catalog.unsupported);
            call.resolve(result);
        } catch (PublicReserveCatalog.Refusal e) {
            call.reject("Public reserve catalog refused", e.code);
        } catch (Exception e) {
            call.reject("Public reserve catalog could not be stored", "PUBLIC_RESERVE_STORE_FAILED");
        }
    }

    /**
     * Picks up to max reserve profiles from the stored catalog, passing the first 400 exclude
     * entries and a fresh Random. max defaults to 3 and is clamped to 1..50. available mirrors the
     * catalog's global flag, and candidates are listed even when it is off.
     */
    @PluginMethod
    public void publicReserveCandidates(PluginCall call) {
        long now = System.currentTimeMillis();
        PublicReserveCatalog.Verified catalog = PublicReserveStore.load(
                getContext(),
                call.getString("userId", ""),
                now
        );
        JSObject result = new JSObject();
        if (catalog == null) {
            result.put("available", false);
            result.put("reason", "CATALOG_MISSING");
            call.resolve(result);
            return;
        }
        java.util.Set<String> excluded = new java.util.HashSet<>();
        try {
            JSONArray excludeArray = call.getArray("exclude");
            for (int i = 0; excludeArray != null && i < excludeArray.length() && i < 400; i++) {
                excluded.add(excludeArray.getString(i));
            }
        } catch (Exception ignored) {}
        Integer requestedMax = call.getInt("max");
        int max = Math.max(1, Math.min(50, requestedMax == null ? 3 : requestedMax));
        JSONArray profiles = new JSArray();
        for (PublicReserveCatalog.Profile profile : PublicReserveCatalog.candidates(
                catalog, now, excluded, max, new java.util.Random())) {
            JSObject object = new JSObject();
            object.put("profileId", profile.profileId);
            object.put("sourceId", profile.sourceId);
            object.put("sourceName", profile.sourceName);
            object.put("protocol", profile.protocol);
            object.put("transport", profile.transport);
            putEntry(object, profile);
            profiles.put(object);
        }
        result.put("available", catalog.globalEnabled);
        if (!catalog.globalEnabled) result.put("reason", "GLOBAL_DISABLED");
        result.put("revision", catalog.revision);
        result.put("expiresAt", catalog.expiresAt);
        result.put("candidates", profiles);
        call.resolve(result);
    }

    /**
     * Lists up to 500 usable profiles from the stored catalog with display names; a missing
     * catalog resolves available false with CATALOG_MISSING.
     */
    @PluginMethod
    public void publicReserveList(PluginCall call) {
        long now = System.currentTimeMillis();
        PublicReserveCatalog.Verified catalog = PublicReserveStore.load(
                getContext(),
                call.getString("userId", ""),
                now
        );
        JSObject result = new JSObject();
        if (catalog == null) {
            result.put("available", false);
            result.put("reason", "CATALOG_MISSING");
            call.resolve(result);
            return;
        }
        JSONArray profiles = new JSArray();
        for (PublicReserveCatalog.Profile profile : PublicReserveCatalog.usable(catalog, now, 500)) {
            JSObject object = new JSObject();
            object.put("profileId", profile.profileId);
            object.put("sourceId", profile.sourceId);
            object.put("sourceName", profile.sourceName);
            object.put("displayName", profile.displayName);
            object.put("protocol", profile.protocol);
            object.put("transport", profile.transport);
            putEntry(object, profile);
            profiles.put(object);
        }
        result.put("available", catalog.globalEnabled);
        if (!catalog.globalEnabled) result.put("reason", "GLOBAL_DISABLED");
        result.put("revision", catalog.revision);
        result.put("expiresAt", catalog.expiresAt);
        result.put("profiles", profiles);
        call.resolve(result);
    }

    /**
     * Clears the stored catalog and resolves.
     */
    @PluginMethod
    public void publicReserveClear(PluginCall call) {
        PublicReserveStore.clear(getContext());
        call.resolve();
    }

    /**
     * Any stored rollback snapshot is invalidated first, whatever happens to the context update,
     * and then the active account and capability hash are stored for recovery checks.
     */
    @PluginMethod
    public void setRecoveryContext(PluginCall call) {
        String accountUserId = call.getString("userId");
        String manifestHash = call.getString("capabilityManifestHash");
        RollbackRouteStore.invalidate(prefs());
        if (!ValidatedRecoveryStore.updateActiveContext(
                prefs(), accountUserId, manifestHash
        )) {
            call.reject("Recovery context could not be persisted",
                    "RECOVERY_CONTEXT_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    /**
     * Runs on its own thread because the commit and hashing block.
     */
    @PluginMethod
    public void setSplitTunnelRules(PluginCall call) {
        new Thread(() -> runSetSplitTunnelRules(call)).start();
    }

    /**
     * Checks name and contents, sanitizes the name, and writes and shares on a new thread.
     * Example: "diag report.json" becomes diag_report.json. Defaults are a JSON MIME type and a
     * fixed chooser title.
     */
    @PluginMethod
    public void shareDiagnosticFile(PluginCall call) {
        String requestedFileName = call.getString("fileName");
        String payload = call.getString("contents");
        if (requestedFileName == null || requestedFileName.trim().isEmpty()
                || payload == null) {
            call.reject("fileName and contents are required");
            return;
        }
        String fileName = requestedFileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String mimeType = call.getString("mimeType", "application/json");
        String dialogTitle = call.getString("title", "Share diagnostics");
        String shareSubject = call.getString("subject", "");
        String shareText = call.getString("text", "");

        new Thread(() -> writeAndShareDiagnosticFile(
                call, fileName, payload, mimeType, shareSubject, shareText, dialogTitle
        )).start();
    }

    @PluginMethod
    public void stableDeviceId(PluginCall call) {
        // Return the Android device ID, or an empty string when it is unavailable.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        if (deviceId == null) deviceId = "";
        deviceId = deviceId.trim();

        JSObject ret = new JSObject();
        // success is false when the id is unavailable, so callers can tell an empty id from a real
        // one.
        ret.put("success", !deviceId.isEmpty());
        ret.put("deviceId", deviceId);
        call.resolve(ret);
    }

    /**
     * Snapshots are built on the single status thread, one at a time.
     */
    @PluginMethod
    public void status(PluginCall call) { statusExecutor.execute(() -> resolveStatus(call)); }

    /**
     * Stores a refresh token under the hashed account key with a synchronous commit; tokens
     * shorter than 20 or longer than 16,384 characters are refused.
     */
    @PluginMethod
    public void storeAuthRefreshToken(PluginCall call) {
        String accountUserId = call.getString("accountUserId");
        String refreshToken = call.getString("refreshToken");
        String key = authRefreshTokenKey(accountUserId);
        if (key.isEmpty() || refreshToken == null
                || refreshToken.length() < 20 || refreshToken.length() > 16_384) {
            call.reject("Auth refresh token metadata is invalid",
                    "AUTH_REFRESH_TOKEN_INVALID");
            return;
        }
        if (!prefs().edit().putString(key, refreshToken).commit()) {
            call.reject("Auth refresh token could not be persisted",
                    "AUTH_REFRESH_TOKEN_STORE_UNAVAILABLE");
            return;
        }
        call.resolve();
    }

    /**
     * Records the current connection as a validated recovery target. The caller must confirm TUN,
     * service and backend validation and own the exact session, attempt, candidate attempt and
     * generation, and the engine must be connected with both processes alive. The metadata must
     * match the stored session and server and this app build and expire within 24 hours. The
     * active context is updated before the record is created and stored.
     */
    @PluginMethod
    public void storeValidatedRecoveryRecord(PluginCall call) {
        try {
            SharedPreferences p = prefs();
            String expectedSessionId = call.getString("expectedSessionId");
            String expectedAttemptId = call.getString("expectedAttemptId");
            String expectedCandidateAttemptId =
                    call.getString("expectedCandidateAttemptId");
            long expectedGeneration = Math.max(
                    0L,
                    readCallEpochMillis(call, "expectedGeneration")
            );
            boolean ownerAccepted =
                    Boolean.TRUE.equals(call.getBoolean("exactTunValidated"))
                            && Boolean.TRUE.equals(
                                    call.getBoolean("requiredServicesValidated")
                            )
                            && Boolean.TRUE.equals(
                                    call.getBoolean("backendCommitted")
                            );
            if (!ownerAccepted) {
                call.reject("Recovery requires full native, service and backend validation",
                        "RECOVERY_VALIDATION_REQUIRED");
                return;
            }
            if (!matchesReachabilityOwnership(
                    expectedSessionId,
                    expectedAttemptId,
                    expectedCandidateAttemptId,
                    expectedGeneration,
                    p.getString("sessionId", ""),
                    p.getString("attemptId", ""),
                    p.getString("candidateAttemptId", ""),
                    Math.max(0L, p.getLong("nativeGeneration", 0L))
            )) {
                call.reject("Recovery owner changed before the record was stored",
                        "RECOVERY_OWNER_MISMATCH");
                return;
            }
            if (!"connected".equals(p.getString("status", "disconnected"))
                || !p.getBoolean("xrayAlive", false)
                || !p.getBoolean("tun2socksAlive", false)) {
                call.reject("Recovery requires a ready native engine",
                        "RECOVERY_ENGINE_NOT_READY");
                return;
            }

            String uri = p.getString("uri", "");
            String sessionId = call.getString("backendSessionId");
            String serverId = call.getString("serverId");
            String routeId = call.getString("routeId");
            String protocol = call.getString("protocol");
            String accountUserId = call.getString("userId");
            String manifestHash = call.getString("capabilityManifestHash");
            String probePolicyVersion = call.getString("probePolicyVersion");
            Integer appBuild = call.getInt("appBuild");
            long now = System.currentTimeMillis();
            long validUntil = Math.max(
                    0L,
                    readCallEpochMillis(call, "recoveryValidUntil")
            );
            // Example: a recoveryValidUntil 23 hours ahead passes, 25 hours ahead fails.
            if (uri == null || uri.trim().isEmpty()
                    || sessionId == null || !sessionId.equals(
                            p.getString("sessionId", "")
                    )
                    || serverId == null || !serverId.equals(
                            p.getString("serverId", "")
                    )
                    || routeId == null || routeId.trim().isEmpty()
                    || protocol == null || protocol.trim().isEmpty()
                    || appBuild == null || appBuild.intValue() != BuildConfig.VERSION_CODE
                    || manifestHash == null || manifestHash.trim().isEmpty()
                    || validUntil <= now
                    || validUntil - now > 24L * 60L * 60L * 1000L) {
                call.reject("Recovery metadata is incomplete or incompatible",
                        "RECOVERY_RECORD_INVALID");
                return;
            }
            TransportCore core = TransportCoreRegistry.resolve(uri);
            String accountUserIdHash = ValidatedRecoveryRecord.hashUserId(accountUserId);
            if (core == null || accountUserIdHash.isEmpty()) {
                call.reject("Recovery account or transport core is unavailable",
                        "RECOVERY_RECORD_INVALID");
                return;
            }
            ValidatedRecoveryRecord record;
            if (!ValidatedRecoveryStore.updateActiveContext(
                    p, accountUserId, manifestHash
            )) {
                call.reject("Recovery context could not be persisted",
                        "RECOVERY_CONTEXT_UNAVAILABLE");
                return;
            }
            record = ValidatedRecoveryRecord.create(
                    accountUserIdHash, sessionId, serverId, routeId,
                    protocol, core.id(), now, validUntil,
                    appBuild.intValue(), manifestHash,
                    Math.max(0L, p.getLong("routingRevision", 0L)),
                    probePolicyVersion
            );
            if (!ValidatedRecoveryStore.store(
                    p, record, uri,
                    p.getString("ipFamilyPolicy", "SYSTEM"),
                    p.getInt("recommendedMtu", NexusVpnService.DEFAULT_MTU),
                    p.getString(
                            "mtuPolicyVersion",
                            "fixed-observe-v1"
                    )
            )) {
                call.reject("Validated recovery record could not be persisted",
                        "RECOVERY_STORE_UNAVAILABLE");
                return;
            }
            JSObject result = new JSObject();
            result.put("stored", true);
            result.put("recoveryValidUntil", validUntil);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Validated recovery record could not be stored",
                    "RECOVERY_STORE_UNAVAILABLE", error);
        }
    }

    /**
     * Checks that the id gives an ack key and starts the poller thread, which settles the
     * JavaScript call.
     */
    private void awaitNativeCommandAck(PluginCall call, String commandId, long timeoutMs) {
        String ackKey = NexusVpnService.nativeCommandAckKey(commandId);
        if (ackKey.isEmpty()) {
            call.reject("Invalid native command identity", "NATIVE_COMMAND_ID_INVALID");
            return;
        }
        new Thread(() -> pollNativeCommandAck(timeoutMs, ackKey, call, commandId),
                "vpn-command-ack").start();
    }

    /**
     * Allows only known API paths. The raw path must start with /, contain no .. or backslash, and
     * its lower-case form no encoded dot, slash or backslash and no CR or LF. With the second flag
     * set, certain auth paths are also allowed; then an optional public-functions prefix is
     * removed and the rest must equal a backend prefix or continue it with / or ?.
     */
    static boolean isAllowedControlPlanePath(String path, boolean supabase) {
        if (path == null
                || !path.startsWith("/")
                || path.contains("..")
                || path.contains("\\")) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.contains("%2e")
                || normalized.contains("%2f")
                || normalized.contains("%5c")
                || normalized.contains("\r")
                || normalized.contains("\n")) {
            return false;
        }
        if (supabase) {
            String[] authPrefixes = {
                "/auth/v1/token", "/auth/v1/user",
                "/auth/v1/signup", "/auth/v1/recover",
                "/auth/v1/logout", "/auth/v1/resend"
            };
            for (String prefix : authPrefixes) {
                if (normalized.equals(prefix)
                        || normalized.startsWith(prefix + "/")
                        || normalized.startsWith(prefix + "?")) {
                    return true;
                }
            }
        }
        // Backend prefixes compare case-sensitively against the original path, unlike the auth
        // prefixes.
        String backendPath = path;
        if (path.equals("/functions/v1/api-public")
                || path.startsWith("/functions/v1/api-public/")
                || path.startsWith("/functions/v1/api-public?")) {
            // Example: /functions/v1/api-public/servers?page=2 is checked as /servers?page=2 and
            // allowed.
            backendPath = path.substring("/functions/v1/api-public".length());
        }
        if (backendPath.isEmpty()) {
            backendPath = "/";
        }
        String[] backendPrefixes = {
            "/health/live", "/health/request-path",
            "/app-endpoints", "/connect",
            "/auto-route-candidates", "/connection-strategy",
            "/servers", "/profile",
            "/events", "/connections/usage",
            "/disconnect", "/auth/refresh", "/auth/logout", "/sessions/",
            "/public-reserve/", "/connection-preferences",
            "/reachability-checks"
        };
        for (String prefix : backendPrefixes) {
            // Prefixes ending in / only allow deeper paths: /sessions/42 passes, /sessions does
            // not.
            if (prefix.endsWith("/")) {
                if (backendPath.startsWith(prefix)) return true;
            } else if (backendPath.equals(prefix)
                    || backendPath.startsWith(prefix + "/")
                    || backendPath.startsWith(prefix + "?")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Races the candidate URLs on a private pool and returns the first result that reveals an
     * egress address. Without one it returns the first 2xx or 3xx result, else the first result of
     * any kind, else a timed-out failure. The race waits until totalBudgetMs plus 4 s, and
     * totalBudgetMs also serves as each fetch's read timeout. The pool is shut down with
     * interrupts on every exit, so losing fetches are abandoned.
     */
    private HttpProbeResult probeEgress(Proxy proxy, List<URI> urls, int maxBytes, int connectTimeoutMs, int totalBudgetMs, ProbeTargetOutcomes outcomes) {
        HttpProbeResult lastFailure = new HttpProbeResult();
        lastFailure.error = "No egress probe candidates";
        if (urls == null || urls.isEmpty()) return lastFailure;
        String terminalReason = "NORMAL";
        ExecutorService localExecutor = boundedExecutor(
                "vpn-egress-probe", 2, 4, 8
        );
        try {
            CompletionService<HttpProbeResult> executor =
                    new ExecutorCompletionService<>(
                            localExecutor
                    );
            if (outcomes != null) {
                // The race deadline given to the tracker matches the one used below.
                outcomes.raceStarted(totalBudgetMs + 4000L);
            }
            int submitted = 0;
            int urlIndex = 0;
            while (urlIndex < urls.size()) {
                URI endpoint = urls.get(urlIndex);
                if (outcomes != null) {
                    outcomes.queued(urlIndex);
                }
                final int probeIndex = urlIndex;
                try {
                    executor.submit(() -> {
                    return probeAndRecordTarget(outcomes, probeIndex, proxy, endpoint, maxBytes,
                                    connectTimeoutMs, totalBudgetMs);
                });
                    submitted++;
                } catch (RejectedExecutionException capacity) {
                    if (outcomes != null) {
                        outcomes.notStarted(probeIndex, "CAPACITY");
                    }
                }
                urlIndex++;
            }
            HttpProbeResult firstResult = null;
            HttpProbeResult successResult = null;
            long raceDeadline = SystemClock.elapsedRealtime()
                    + totalBudgetMs + 4000L;
            for (int remaining = 0; remaining < submitted; remaining++) {
                Future<HttpProbeResult> pendingResult;
                try {
                    // poll returns null when nothing finished before the deadline, which ends the
                    // race with DEADLINE.
                    pendingResult = executor.poll(
                            Math.max(0L,
                                    raceDeadline - SystemClock.elapsedRealtime()),
                            TimeUnit.MILLISECONDS);
                    if (pendingResult == null) {
                        terminalReason = "DEADLINE";
                        break;
                    }
                    HttpProbeResult result =
                            pendingResult.get();
                    if (result == null) continue;
                    if (firstResult == null) {
                        firstResult = result;
                    }
                    // A winner must carry the egress IP. Keep the first
                    // status-only success as a fallback, but keep collecting
                    // while another target may still report the egress IP.
                    if (result.egressIp != null && !result.egressIp.isEmpty()) {
                        if (outcomes != null) {
                            try {
                                outcomes.close("WINNER_SELECTED");
                            } catch (Exception ignored) {}
                        }
                        return result;
                    }
                    if (successResult == null && result.ok && result.httpStatus >= 200
                            && result.httpStatus < 400) successResult = result;
                } catch (InterruptedException interrupted) {
                    terminalReason = "CALLER_CANCELLED";
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Ignore whichever probe failed and keep waiting
                    // for a sibling target.
                }
            }
            if (successResult != null) {
                if (outcomes != null) {
                    try {
                        outcomes.close(terminalReason);
                    } catch (Exception ignored) {}
                }
                return successResult;
            }
            if (firstResult != null) {
                if (outcomes != null) {
                    try {
                        outcomes.close(terminalReason);
                    } catch (Exception ignored) {}
                }
                return firstResult;
            }
            lastFailure.error = "Egress probe timed out";
            if (outcomes != null) {
                try {
                    outcomes.close(terminalReason);
                } catch (Exception ignored) {}
            }
            return lastFailure;
        } catch (Throwable error) {
            if (outcomes != null) {
                try {
                    outcomes.close(terminalReason);
                } catch (Exception ignored) {}
            }
            throw error;
        } finally {
            localExecutor.shutdownNow();
        }
    }

    /**
     * Finds the newest app exit that is newer than the last one seen, stores its time so it is not
     * considered again, and drops expected stops, routine reclaims and cached-process reclaims.
     * Remaining exits are stored as a JSON report for consumeLastProcessExitInfo and logged as a
     * warning. Exit history is only read on API 30 and later.
     */
    private void captureRecentProcessExitInfo(long previousRunStartedAt, long previousRunBuild) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
            Context context = getContext();
            if (context == null) return;
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return;
            long lastSeenExitAt = prefs().getLong("lastProcessExitAt", 0L);
            List<ApplicationExitInfo> exits =
                    activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
            if (exits == null || exits.isEmpty()) return;
            // First exit newer than the last one already recorded.
            ApplicationExitInfo latest = null;
            for (ApplicationExitInfo info : exits) {
                if (info == null) continue;
                long timestamp = info.getTimestamp();
                if (timestamp > 0L && timestamp > lastSeenExitAt) {
                    latest = info;
                    break;
                }
            }
            if (latest == null) return;
            String reason = mapExitReason(latest.getReason());
            String description = latest.getDescription();
            // The marker is saved before filtering, so a filtered exit is not revisited on the
            // next launch.
            prefs().edit().putLong("lastProcessExitAt", latest.getTimestamp()).apply();
            if (isExpectedProcessStop(reason)) return;
            if (isRoutineProcessReclaim(reason, description)) return;
            if (isCachedProcessReclaim(reason, latest.getImportance())) return;

            JSONObject details = new JSONObject();
            details.put("timestamp", latest.getTimestamp());
            details.put("reason", reason);
            details.put("reasonCode", latest.getReason());
            details.put("importance", latest.getImportance());
            details.put("pssKb", latest.getPss());
            details.put("rssKb", latest.getRss());
            String timing = processExitTiming(latest.getTimestamp(), previousRunStartedAt);
            String processName = latest.getProcessName();
            details.put("timing", timing);
            details.put("capturedAt", System.currentTimeMillis());
            details.put("processName", processName == null ? "" : processName);
            details.put("mainProcess", isMainProcessName(processName, context.getPackageName()));
            // The build is attached only when the exit came after the previous run started, so
            // that build is the one that exited.
            if ("previous_run".equals(timing) && previousRunBuild > 0L) {
                details.put("buildAtExit", previousRunBuild);
            }
            if (description != null && !description.trim().isEmpty()) {
                details.put("description", description.trim());
            }
            prefs().edit().putString("lastProcessExitInfo", details.toString())
                    .putLong("lastProcessExitAt", latest.getTimestamp()).apply();
            logInternal("warn", "process.exit.detected", null, details, "app", null);
        } catch (Exception ignored) {}
    }

    /**
     * True when a mark exists and now lies within windowMs after it, inclusive. Example: mark
     * 1,000 and window 500: now 1,400 is open, 1,600 and 900 are not.
     */
    static boolean isPermissionWindowOpen(long markedAt, long windowMs, long now) {
        return markedAt > 0L && windowMs > 0L
                && now - markedAt >= 0L
                && now - markedAt <= windowMs;
    }

    /**
     * Redirect codes followed by httpProbe; 300 and 304 are not included.
     */
    private static boolean isRedirectStatus(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * Always true here, so app lists are always stored and listed.
     */
    private boolean isSplitTunnelAppPickerSupported() {
        return true;
    }

    // Returns the given result unchanged.
    private static JSObject returnUnchanged(JSObject result) {
        return result;
    }

    /**
     * Translates ApplicationExitInfo reasons to the strings the exit filters test; reasons not
     * listed, such as a dependency dying or excessive resource use, become other.
     */
    private String mapExitReason(int reason) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "unknown";
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native-crash";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low-memory";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user-requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user-stopped";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "init-failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission-change";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit-self";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package-state-change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package-updated";
            default: return "other";
        }
    }

    /**
     * Example: previous run started at 5,000 and exit at 6,000 gives previous_run; an exit at
     * 4,000 or an unknown start gives historical.
     */
    static String processExitTiming(long exitTimestamp, long previousRunStartedAt) {
        return previousRunStartedAt > 0L && exitTimestamp > 0L && exitTimestamp >= previousRunStartedAt
                ? "previous_run" : "historical";
    }
    }
