package com.lannora.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN service. The plugin and the tile start it with one command per intent and read
 * everything back from {@link SecurePrefs}: it acknowledges each command there, runs the
 * transport core, tun2socks and Smart DNS behind the TUN on its own thread and publishes the
 * session's state under the keys the plugin reads.
 */
public class NexusVpnService extends VpnService {

    /** Provider name of counters read from {@code /proc/net/dev}. */
    static final String COUNTER_PROVIDER_PROC_NET_DEV = "proc_net_dev";

    /** Used when no MTU is given, and the largest MTU handed to the TUN. */
    static final int DEFAULT_MTU = 1500;
    /** IPv6 requires every link to carry at least 1280 bytes, so the TUN never goes below it. */
    static final int MIN_MTU = 1280;

    private static final String NATIVE_COMMAND_ACK_PREFIX = "nativeCommandAck.";
    // Ids end up in a preferences key and in logs, so only a short plain token is accepted.
    // The longest id built in the app, "tile-disconnect-<generation>-<uuid>", stays under 80.
    private static final Pattern NATIVE_COMMAND_ID =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]{0,127}$");

    /**
     * Resource epoch of the TUN this process holds, 0 when none. Only the service lifecycle
     * writes it: set once the TUN is established, reset to 0 before the descriptor is closed.
     */
    private static volatile long heldTunResourceEpoch = 0L;

    /**
     * Serialises the adoption of a late interface name with changes to the held epoch, so a
     * name is never written under an epoch that was released in between.
     */
    private static final Object TUN_RESOURCE_LOCK = new Object();

    /**
     * Raw byte counters of one interface as read at one moment. When the interface is absent
     * both counters are 0 and mean nothing.
     */
    static final class TunTrafficSnapshot {
        final boolean interfacePresent;
        final long rx;
        final long tx;
        /**
         * Where the counters came from. Counters from different providers are not comparable,
         * so a baseline is only used against counters of its own provider. {@code ""} when
         * unknown.
         */
        final String provider;

        TunTrafficSnapshot(boolean interfacePresent, long rx, long tx) {
            this(interfacePresent, rx, tx, "");
        }

        TunTrafficSnapshot(boolean interfacePresent, long rx, long tx, String provider) {
            this.interfacePresent = interfacePresent;
            this.rx = rx;
            this.tx = tx;
            this.provider = provider == null ? "" : provider;
        }
    }

    /**
     * @return {@code SYSTEM}, {@code IPV4_PREFERRED} or {@code IPV4_ONLY} for a trimmed,
     *         case-insensitive match, otherwise {@code ""}. Callers pick their own fallback for
     *         {@code ""}; the stores refuse it.
     */
    static String normalizeIpFamilyPolicy(String policy) {
        if (policy == null) return "";
        String value = policy.trim().toUpperCase(Locale.ROOT);
        switch (value) {
            case "SYSTEM":
            case "IPV4_PREFERRED":
            case "IPV4_ONLY":
                return value;
            default:
                return "";
        }
    }

    /**
     * Makes any stored or requested MTU usable for the TUN: 0 or negative means none was given
     * and gives 1500; everything else is held to 1280..1500.
     */
    static int normalizeRecommendedMtu(int mtu) {
        if (mtu <= 0) return DEFAULT_MTU;
        return Math.max(MIN_MTU, Math.min(DEFAULT_MTU, mtu));
    }

    /** @return the text of {@code /proc/net/dev}, or {@code ""} when it cannot be read. */
    static String readProcNetDev() {
        try (InputStream in = new FileInputStream("/proc/net/dev")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Finds {@code ifName} in {@code /proc/net/dev} text. Each interface line reads
     * {@code "  tun0: <rx bytes> <rx packets> ... <tx bytes> ..."}; rx bytes are the first field
     * after the colon and tx bytes the ninth.
     *
     * @return the counters with provider {@link #COUNTER_PROVIDER_PROC_NET_DEV}, or a snapshot
     *         that is not present when the name is blank, the line is missing or it is malformed.
     */
    static TunTrafficSnapshot readTunCounters(String ifName, String procNetDev) {
        String name = ifName == null ? "" : ifName.trim();
        if (name.isEmpty() || procNetDev == null || procNetDev.isEmpty()) return absentCounters();
        for (String line : procNetDev.split("\n")) {
            int colon = line.indexOf(':');
            // The two header lines have no colon. Old kernels print no space after the colon
            // ("eth0:123"), so the fields are split from the colon rather than by whitespace.
            if (colon < 0 || !name.equals(line.substring(0, colon).trim())) continue;
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            if (fields.length < 9) return absentCounters();
            try {
                long rx = Long.parseLong(fields[0]);
                long tx = Long.parseLong(fields[8]);
                if (rx < 0 || tx < 0) return absentCounters();
                return new TunTrafficSnapshot(true, rx, tx, COUNTER_PROVIDER_PROC_NET_DEV);
            } catch (NumberFormatException e) {
                return absentCounters();
            }
        }
        return absentCounters();
    }

    /** Reads the counters of {@code ifName} now; never throws. */
    static TunTrafficSnapshot readTunTrafficSnapshotFor(String ifName) {
        try {
            // Without a name there is nothing to look up, so the file is not read.
            if (ifName == null || ifName.trim().isEmpty()) return absentCounters();
            return readTunCounters(ifName, readProcNetDev());
        } catch (Exception e) {
            return absentCounters();
        }
    }

    /**
     * @return whether {@code current} comes from the provider the baseline was recorded with.
     *         An unknown provider on either side never matches: counters of unknown origin
     *         cannot be subtracted from a baseline.
     */
    static boolean sameCounterProvider(String baselineProvider, TunTrafficSnapshot current) {
        if (current == null || current.provider.isEmpty()) return false;
        String baseline = baselineProvider == null ? "" : baselineProvider.trim();
        return current.provider.equals(baseline);
    }

    /** @return true only while this process holds the established TUN of resource {@code epoch}. */
    static boolean holdsTunResource(long epoch) {
        return epoch > 0L && epoch == heldTunResourceEpoch;
    }

    /**
     * Records the interface name of a TUN that was established before its name was known, and
     * takes the counters just read as the new baseline. Nothing is written unless the identity
     * is known, its counters were read, this process still holds {@code expectedEpoch} and the
     * stored {@code tunResourceEpoch} is that same epoch; a late result for a TUN that was
     * already replaced is thereby dropped.
     *
     * @return whether all keys were committed.
     */
    static boolean adoptLateTunInterfaceName(SharedPreferences prefs, long expectedEpoch,
                                             TunIdentity identity, TunTrafficSnapshot counters,
                                             long observedElapsedMs) {
        if (prefs == null || identity == null || !identity.isKnown()
                || counters == null || !counters.interfacePresent) {
            return false;
        }
        synchronized (TUN_RESOURCE_LOCK) {
            try {
                if (!holdsTunResource(expectedEpoch)
                        || prefs.getLong("tunResourceEpoch", 0L) != expectedEpoch) {
                    return false;
                }
                // One commit, so the name is never visible with the previous baseline, and the
                // caller can read the values back as soon as this returns.
                return prefs.edit()
                        .putString("tunInterfaceName", identity.name)
                        .putString("tunIdentityStatus", identity.status)
                        .putString("tunIdentitySource", identity.source)
                        .putString("tunIdentityReason", identity.reason)
                        .putLong("tunResourceBaselineRx", counters.rx)
                        .putLong("tunResourceBaselineTx", counters.tx)
                        .putLong("tunResourceBaselineElapsedMs", observedElapsedMs)
                        .putString("tunResourceBaselineProvider", counters.provider)
                        .commit();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * @return the preferences key the service writes the ack of {@code commandId} under, or
     *         {@code ""} for an invalid id, which callers treat as "cannot be acknowledged".
     */
    static String nativeCommandAckKey(String commandId) {
        return isValidNativeCommandId(commandId) ? NATIVE_COMMAND_ACK_PREFIX + commandId : "";
    }

    /**
     * Accepts the ids the plugin and the tile build, such as {@code connect-<uuid>} or
     * {@code tile-disconnect-<generation>-<uuid>}: 1 to 128 letters, digits, '-' or '_',
     * starting with a letter or digit. Anything else, including surrounding whitespace, is
     * refused rather than cleaned up, so an ack is only ever written under the exact id sent.
     */
    static boolean isValidNativeCommandId(String commandId) {
        return commandId != null && NATIVE_COMMAND_ID.matcher(commandId).matches();
    }

    /**
     * Same rule as the reachability and control-plane ownership checks: the current owner must
     * be fully set (non-empty session and attempt, positive generation) and equal the caller's.
     */
    static boolean matchesRestartOwner(String sessionId, String attemptId, long generation,
                                       String currentSessionId, String currentAttemptId,
                                       long currentGeneration) {
        return currentSessionId != null && !currentSessionId.isEmpty()
                && currentAttemptId != null && !currentAttemptId.isEmpty()
                && currentGeneration > 0L
                && currentSessionId.equals(sessionId)
                && currentAttemptId.equals(attemptId)
                && currentGeneration == generation;
    }

    /** Redacts a URI for logs and archives; see {@link TransportSecretRedactor#redactUri}. */
    static String redactUri(String uri) {
        return TransportSecretRedactor.redactUri(uri);
    }

    private static TunTrafficSnapshot absentCounters() {
        return new TunTrafficSnapshot(false, 0L, 0L);
    }

    // ---- The service lifecycle. ------------------------------------------------------------

    static final String ACTION_CONNECT = "com.lannora.vpn.ACTION_CONNECT";
    static final String ACTION_DISCONNECT = "com.lannora.vpn.ACTION_DISCONNECT";
    static final String ACTION_APPLY_ROUTING = "com.lannora.vpn.ACTION_APPLY_ROUTING";
    static final String ACTION_RECOVER_VALIDATED = "com.lannora.vpn.ACTION_RECOVER_VALIDATED";
    static final String ACTION_RESTART = "com.lannora.vpn.RESTART_CURRENT_VALIDATED_SESSION";
    static final String ACTION_RESTORE_ROLLBACK = "com.lannora.vpn.ACTION_RESTORE_ROLLBACK_ROUTE";

    private static final String CHANNEL_ID = "nexus_vpn";
    private static final int NOTIFICATION_ID = 1;
    /** Well inside the plugin's 20 s staleness limit. */
    private static final long HEARTBEAT_MS = 5_000L;
    private static final int APP_BUILD = BuildConfig.VERSION_CODE;
    private static final String TUN_ADDRESS = "172.19.0.1";
    private static final String TUN_ADDRESS6 = "fdfe:dcba:9876::1";
    /** The DNS server the TUN advertises without Smart DNS: tun2socks carries it over SOCKS UDP. */
    private static final String TUN_ADDRESS_DNS = "172.19.0.2";

    /** One route to connect: what the command (or a stored record) gave. */
    static final class Route {
        String uri = "";
        String sessionId = "";
        String serverId = "";
        String serverName = "";
        String serverCountry = "";
        String serverCountryCode = "";
        String protocol = "";
        String attemptId = "";
        String candidateAttemptId = "";
        String ipFamilyPolicy = "SYSTEM";
        int mtu = DEFAULT_MTU;
        String mtuPolicyVersion = "fixed-observe-v1";
        long generation;
        String[] egressTargets = new String[0];
        TransportFailureClassifier.Context failureContext = TransportFailureClassifier.Context.CURRENT;
    }

    /** What runs for the current route. */
    private static final class Engine {
        TransportCore core;
        Process coreProcess;
        Process routingProcess;
        Process tun2socks;
        ParcelFileDescriptor tun;
        File sessionDir;
        File workDir;
        int socksPort;
        String interfaceName = "";
        long epoch;
        long startedAt;
    }

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "nexus-vpn");
                thread.setDaemon(true);
                return thread;
            });
    final SmartDnsHost smartDns = new SmartDnsHost();
    /** Written on the worker; commands read them on the main thread. */
    private volatile Route route;
    private volatile Engine engine;
    private ScheduledFuture<?> heartbeat;
    private volatile int lastStartId;

    private SharedPreferences prefs() {
        return SecurePrefs.get(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        if (!ACTION_DISCONNECT.equals(action)) enterForeground();
        if (ACTION_CONNECT.equals(action)) {
            onConnect(intent);
        } else if (ACTION_DISCONNECT.equals(action)) {
            onDisconnect(intent, startId);
        } else if (ACTION_APPLY_ROUTING.equals(action)) {
            onApplyRouting(intent);
        } else if (ACTION_RECOVER_VALIDATED.equals(action)) {
            onRecover(intent);
        } else if (ACTION_RESTART.equals(action)) {
            onRestart(intent);
        } else if (ACTION_RESTORE_ROLLBACK.equals(action)) {
            onRestoreRollback(intent);
        } else if (action == null || SERVICE_INTERFACE.equals(action)) {
            // Always-on VPN starts the service with no command: recover the last validated route.
            onRecover(intent == null ? new Intent() : intent);
        }
        // A command that was refused, or whose tunnel failed to start, leaves nothing running.
        if (!ACTION_DISCONNECT.equals(action)) worker.execute(() -> stopWhenIdle(startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        worker.execute(() -> {
            publishFailure("VPN_REVOKED", "VPN permission was revoked", null);
            teardown(true);
            stopWhenIdle(lastStartId);
        });
    }

    /**
     * With no tunnel running, the service leaves the foreground and stops; a command that came
     * after {@code startId} keeps it.
     */
    private void stopWhenIdle(int startId) {
        if (engine != null || startId != lastStartId) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        worker.execute(() -> {
            if (engine != null) teardown(true);
            worker.shutdown();
        });
        super.onDestroy();
    }

    private void enterForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = NotificationBuilders.create(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_qs_tile_shield)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Writes the acknowledgement the plugin polls for. Tile commands are not awaited and get
     * none.
     */
    private void ack(Intent intent, boolean accepted, String rejectionCode, Route acked) {
        if ("tile".equals(intent.getStringExtra("commandSource"))) return;
        String key = nativeCommandAckKey(intent.getStringExtra("commandId"));
        if (key.isEmpty()) return;
        try {
            JSONObject ack = new JSONObject()
                    .put("accepted", accepted)
                    .put("rejectionCode", rejectionCode == null ? "" : rejectionCode)
                    .put("nativeGeneration", acked == null ? 0L : acked.generation)
                    .put("sessionId", acked == null ? "" : acked.sessionId)
                    .put("acceptedAt", System.currentTimeMillis());
            prefs().edit().putString(key, ack.toString()).commit();
        } catch (JSONException ignored) {
        }
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value.trim();
    }

    /** A generation above any the service has run, for a command that brings none. */
    private long nextGeneration(long requested) {
        long current = prefs().getLong("nativeGeneration", 0L);
        return requested > current ? requested : current + 1L;
    }

    /** The refusal code for a route, or "" when it may start. */
    private static String refusal(Route candidate) {
        if (candidate.uri.isEmpty()) return "URI_REQUIRED";
        TransportCore core = TransportCoreRegistry.resolve(candidate.uri);
        if (core == null) return TransportCore.PreTunRefusal.UNSUPPORTED;
        TransportCore.PreTunRefusal refused = core.validateBeforeTun(candidate.uri);
        return refused == null ? "" : refused.statusCode;
    }

    private void onConnect(Intent intent) {
        Route next = new Route();
        next.uri = extra(intent, "uri");
        next.sessionId = extra(intent, "sessionId");
        next.serverId = extra(intent, "serverId");
        next.serverName = extra(intent, "serverName");
        next.serverCountry = extra(intent, "serverCountry");
        next.serverCountryCode = extra(intent, "serverCountryCode");
        next.protocol = extra(intent, "protocol");
        next.attemptId = extra(intent, "attemptId");
        next.candidateAttemptId = extra(intent, "candidateAttemptId");
        next.ipFamilyPolicy = normalizeIpFamilyPolicy(intent.getStringExtra("ipFamilyPolicy"));
        next.mtu = normalizeRecommendedMtu(intent.getIntExtra("recommendedMtu", DEFAULT_MTU));
        String mtuPolicy = extra(intent, "mtuPolicyVersion");
        if (!mtuPolicy.isEmpty()) next.mtuPolicyVersion = mtuPolicy;
        next.generation = nextGeneration(intent.getLongExtra("nativeGeneration", 0L));
        String targets = extra(intent, "egressSmokeTargets");
        next.egressTargets = targets.isEmpty() ? new String[0] : targets.split(",");
        next.failureContext = new TransportFailureClassifier.Context(
                intent.getBooleanExtra("vpnEndpointCodes", true),
                intent.getBooleanExtra("quicDatagramSplit", true), null);
        String refused = next.ipFamilyPolicy.isEmpty() ? "IP_FAMILY_POLICY_REQUIRED" : refusal(next);
        if (!refused.isEmpty()) {
            ack(intent, false, refused, next);
            return;
        }
        accept(intent, next);
    }

    /** Publishes the new route as connecting, acknowledges it and starts it on the worker. */
    private void accept(Intent intent, Route next) {
        long now = System.currentTimeMillis();
        prefs().edit()
                .putString("uri", next.uri)
                .putString("sessionId", next.sessionId)
                .putString("attemptId", next.attemptId)
                .putString("candidateAttemptId", next.candidateAttemptId)
                .putLong("nativeGeneration", next.generation)
                .putString("serverId", next.serverId)
                .putString("serverName", next.serverName)
                .putString("serverCountry", next.serverCountry)
                .putString("serverCountryCode", next.serverCountryCode)
                .putString("protocol", next.protocol)
                .putString("ipFamilyPolicy", next.ipFamilyPolicy)
                .putInt("recommendedMtu", next.mtu)
                .putString("mtuPolicyVersion", next.mtuPolicyVersion)
                .putLong("underlayEpoch", intent.getLongExtra("underlayEpoch",
                        prefs().getLong("underlayEpoch", 0L)))
                .putString("status", "connecting")
                .putLong("timestamp", now)
                .putLong("engineHeartbeatAt", now)
                .putBoolean("restartInProgress", false)
                .remove("error").remove("errorCode").remove("errorAt")
                .remove("failureScope").remove("failureDisposition").remove("failureEvidence")
                .remove("failureStage").remove("failureReasonKind")
                .commit();
        ack(intent, true, "", next);
        worker.execute(() -> {
            if (engine != null) teardown(false);
            route = next;
            start();
        });
    }

    private void onDisconnect(Intent intent, int startId) {
        long requested = intent.getLongExtra("nativeGeneration", 0L);
        boolean invalidateRecovery = intent.getBooleanExtra("invalidateRecovery", false);
        ack(intent, true, "", route);
        prefs().edit().putString("status", "disconnecting")
                .putLong("timestamp", System.currentTimeMillis()).commit();
        worker.execute(() -> {
            teardown(true, requested);
            if (invalidateRecovery) ValidatedRecoveryStore.invalidate(prefs(), true);
            stopWhenIdle(startId);
        });
    }

    /** Routing changes apply only to the session and revision that asked for them. */
    private void onApplyRouting(Intent intent) {
        SharedPreferences p = prefs();
        boolean owner = route != null && engine != null
                && route.sessionId.equals(extra(intent, "sessionId"))
                && route.attemptId.equals(extra(intent, "attemptId"))
                && route.generation == intent.getLongExtra("nativeGeneration", -1L)
                && p.getLong("routingRevision", 0L) == intent.getLongExtra("routingRevision", -1L)
                && p.getString("routingEffectiveRulesSha256", "").equals(
                        extra(intent, "effectiveRulesSha"));
        if (!owner) return;
        worker.execute(this::restartDataPlane);
    }

    private void onRecover(Intent intent) {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        ValidatedRecoveryRecord record = ValidatedRecoveryStore.loadEligible(p, now, APP_BUILD);
        if (record == null) {
            ack(intent, false, ValidatedRecoveryStore.eligibilityCode(p, now, APP_BUILD), null);
            return;
        }
        Route next = new Route();
        next.uri = p.getString(ValidatedRecoveryRecord.KEY_SECURE_CONFIG, "");
        next.sessionId = record.backendSessionId;
        next.serverId = record.serverId;
        next.protocol = record.protocol;
        next.attemptId = "recover-" + UUID.randomUUID();
        next.ipFamilyPolicy = ValidatedRecoveryStore.loadIpFamilyPolicy(p);
        next.mtu = ValidatedRecoveryStore.loadRecommendedMtu(p);
        next.mtuPolicyVersion = ValidatedRecoveryStore.loadMtuPolicyVersion(p);
        next.generation = nextGeneration(0L);
        String refused = refusal(next);
        if (refused.isEmpty() && !ConnectionControlLeaseStore.acquire(this,
                ConnectionControlLease.OWNER_NATIVE_RECOVERY, next.sessionId, next.attemptId,
                next.generation, 0L, now).granted) {
            refused = "CONNECTION_CONTROL_LEASE_HELD";
        }
        if (!refused.isEmpty()) {
            ack(intent, false, refused, next);
            return;
        }
        accept(intent, next);
    }

    private void onRestart(Intent intent) {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        String refused = "";
        if (route == null || engine == null || !matchesRestartOwner(extra(intent, "sessionId"),
                extra(intent, "attemptId"), intent.getLongExtra("nativeGeneration", 0L),
                route.sessionId, route.attemptId, route.generation)) {
            refused = "RESTART_OWNER_MISMATCH";
        } else if (p.getLong("restartBlockUntilMs", 0L) > now) {
            refused = "RESTART_BLOCKED";
        }
        ack(intent, refused.isEmpty(), refused, route);
        if (!refused.isEmpty()) return;
        p.edit().putBoolean("restartInProgress", true)
                .putLong("lastRestartAt", now)
                .putString("lastRestartReason", extra(intent, "reason"))
                .putString("lastRestartMessage", "Restarting the current session")
                .putString("lastRestartSessionId", route.sessionId)
                .commit();
        worker.execute(this::restartDataPlane);
    }

    private void onRestoreRollback(Intent intent) {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        String refused = "";
        if (!p.getString("sessionId", "").equals(extra(intent, "expectedFailedSessionId"))
                || !p.getString("candidateAttemptId", "").equals(
                        extra(intent, "expectedFailedCandidateAttemptId"))
                || p.getLong("nativeGeneration", 0L)
                        != intent.getLongExtra("expectedFailedGeneration", -1L)) {
            refused = "ROLLBACK_OWNER_MISMATCH";
        } else {
            refused = RollbackRouteStore.eligibilityCode(p,
                    extra(intent, "expectedPreviousSessionId"), now, APP_BUILD);
        }
        RollbackRouteSnapshot snapshot = refused.isEmpty() ? RollbackRouteStore.load(p) : null;
        if (!refused.isEmpty() || snapshot == null) {
            ack(intent, false, refused.isEmpty() ? "ROLLBACK_NOT_ELIGIBLE" : refused, null);
            return;
        }
        Route next = new Route();
        next.uri = p.getString(RollbackRouteSnapshot.KEY_SECURE_CONFIG, "");
        next.sessionId = snapshot.backendSessionId;
        next.serverId = snapshot.serverId;
        next.serverName = snapshot.serverName;
        next.serverCountry = snapshot.serverCountry;
        next.serverCountryCode = snapshot.serverCountryCode;
        next.protocol = snapshot.protocol;
        next.attemptId = "rollback-" + UUID.randomUUID();
        next.ipFamilyPolicy = RollbackRouteStore.loadIpFamilyPolicy(p);
        next.mtu = RollbackRouteStore.loadRecommendedMtu(p);
        next.mtuPolicyVersion = RollbackRouteStore.loadMtuPolicyVersion(p);
        next.generation = nextGeneration(0L);
        refused = refusal(next);
        if (!refused.isEmpty()) {
            ack(intent, false, refused, next);
            return;
        }
        accept(intent, next);
    }

    // ---- On the worker thread. ---------------------------------------------------------------

    /** The whole start sequence; a failure at any stage is classified, published and torn down. */
    private void start() {
        Engine e = new Engine();
        engine = e;
        TransportFailure.Stage stage = TransportFailure.Stage.CONFIG;
        SharedPreferences p = prefs();
        try {
            e.core = TransportCoreRegistry.resolve(route.uri);
            e.startedAt = System.currentTimeMillis();
            e.sessionDir = new File(new File(new File(getFilesDir(), "logs"), "sessions"),
                    route.sessionId.isEmpty() ? "native-" + route.generation
                            : route.sessionId.replaceAll("[^a-zA-Z0-9._-]", "_"));
            e.workDir = new File(getNoBackupFilesDir(), "engine");
            if (!e.sessionDir.mkdirs() && !e.sessionDir.isDirectory()
                    || !e.workDir.mkdirs() && !e.workDir.isDirectory()) {
                throw new IOException("Engine directories cannot be created");
            }
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            UnderlayEpochTracker.Change underlay = PhysicalNetworkSelector.refresh(this, cm,
                    getSystemService(TelephonyManager.class));
            long underlayEpoch = underlay != null ? underlay.newEpoch : p.getLong("underlayEpoch", 0L);

            boolean lanBypass = p.getBoolean("splitTunnelLanBypass", true);
            boolean domainRouting = p.getBoolean("domainRoutingEnabled", true);
            JSONArray rules = parseArray(p.getString("domainRoutingRules", "[]"));
            boolean xray = e.core instanceof XrayTransportCore;
            boolean routingProxy = XrayTransportCore.routingProxyRequired(
                    e.core.id(), lanBypass, domainRouting);
            e.socksPort = TransportPortAllocator.allocate(0);
            int corePort = routingProxy ? TransportPortAllocator.allocate(0, e.socksPort) : e.socksPort;
            int auxPort = e.core.needsAuxPort()
                    ? TransportPortAllocator.allocate(0, e.socksPort, corePort) : 0;
            int dnsControlPort = TransportPortAllocator.allocate(0, e.socksPort, corePort, auxPort);
            TransportCore.Runtime runtime = new TransportCore.Runtime(corePort, auxPort, route.mtu,
                    lanBypass, domainRouting, rules, p.getBoolean("isAdmin", false),
                    route.ipFamilyPolicy);
            File config = new File(e.workDir, e.core.configFileName());
            e.core.writeConfig(config, route.uri, runtime);
            File routingConfig = new File(e.workDir, "xray-routing.json");
            if (routingProxy) {
                XrayTransportCore.writeRoutingProxyConfig(routingConfig, e.socksPort, corePort, runtime);
            }

            stage = TransportFailure.Stage.TUN;
            long epoch = Math.max(p.getLong("tunResourceEpoch", 0L), heldTunResourceEpoch) + 1L;
            Builder builder = tunBuilder(route, lanBypass, p);
            smartDns.prepareBeforeTun(SmartDnsFeature.isEnabled(p), new SmartDnsPrepareRequest(
                    getApplicationContext(), cm, builder, route.sessionId,
                    route.candidateAttemptId, e.core.id(), route.generation, underlayEpoch,
                    p.getLong("routingRevision", 0L), epoch, dnsControlPort, xray,
                    SmartDnsRoutingPlan.from(rules, domainRouting), lanBypass));
            smartDns.configureBuilder(builder, smartDns.isCaptureActive());
            if (!smartDns.isCaptureActive()) builder.addDnsServer(InetAddress.getByName(TUN_ADDRESS_DNS));
            Set<String> before = TunIdentity.scanProcessTunInterfaceNames();
            e.tun = builder.establish();
            if (e.tun == null) throw new IOException("VPN interface could not be established");
            TunIdentity identity = TunIdentity.decide(
                    TunIdentity.readFdinfoInterfaceName(e.tun.getFd()), before,
                    TunIdentity.scanProcessTunInterfaceNames(), null,
                    p.getString("tunInterfaceName", ""), true);
            e.interfaceName = identity.isKnown() ? identity.name : "";
            TunTrafficSnapshot baseline = readTunTrafficSnapshotFor(e.interfaceName);
            synchronized (TUN_RESOURCE_LOCK) {
                heldTunResourceEpoch = epoch;
                e.epoch = epoch;
                p.edit().putLong("tunResourceEpoch", epoch)
                        .putString("tunInterfaceName", e.interfaceName)
                        .putString("tunIdentityStatus", identity.status)
                        .putString("tunIdentitySource", identity.source)
                        .putString("tunIdentityReason", identity.reason)
                        .putLong("tunResourceBaselineRx", baseline.interfacePresent ? baseline.rx : -1L)
                        .putLong("tunResourceBaselineTx", baseline.interfacePresent ? baseline.tx : -1L)
                        .putLong("tunResourceBaselineElapsedMs", SystemClock.elapsedRealtime())
                        .putString("tunResourceBaselineProvider", baseline.provider)
                        .putString("actualEndpointFamily", runtime.actualEndpointFamily)
                        .putString("dnsMode", e.core.dnsMode())
                        .putInt("effectiveMtu", route.mtu)
                        .putLong("underlayEpoch", underlayEpoch)
                        .commit();
            }

            stage = TransportFailure.Stage.CORE_START;
            if (xray && smartDns.isCaptureActive()) {
                JSONObject withControl = smartDns.applyXrayControlInbound(
                        new JSONObject(readText(config)), dnsControlPort, "proxy", true);
                writeText(config, withControl.toString(2));
            }
            String nativeDir = getApplicationInfo().nativeLibraryDir;
            ProcessBuilder core = new ProcessBuilder(e.core.command(
                    nativeDir + "/" + e.core.nativeLibraryName(), config.getAbsolutePath()));
            core.environment().putAll(e.core.environment(nativeDir, e.workDir));
            smartDns.configureCaptureProcess(core, xray);
            e.coreProcess = launch(core, e, new File(e.sessionDir, e.core.id() + ".log"));
            if (routingProxy) {
                e.routingProcess = launch(new ProcessBuilder(nativeDir + "/libxray.so", "run", "-c",
                        routingConfig.getAbsolutePath()), e,
                        new File(e.sessionDir, "xray-routing.log"));
            }

            stage = TransportFailure.Stage.CORE_PROXY;
            awaitSocks(e, corePort, e.core.socksReadyTimeoutMs());
            if (routingProxy) awaitSocks(e, e.socksPort, e.core.socksReadyTimeoutMs());
            if (e.core.deleteConfigAfterStart() && !config.delete()) config.deleteOnExit();
            smartDns.coreReady(xray);
            p.edit().putBoolean("coreProxyReady", true).putInt("socksPort", e.socksPort).commit();

            stage = TransportFailure.Stage.EGRESS_SMOKE;
            String evidenceArgument = xray ? route.uri : runtime.actualEndpointFamily;
            if (e.core.handshakeEvidenceMode(evidenceArgument)
                    == HandshakeEvidenceMode.REQUIRES_EGRESS_SMOKE) {
                String smoke = ServiceProbes.coreEgressSmokeTest(e.socksPort,
                        e.core.handshakeProbeTimeoutMs(evidenceArgument), route.egressTargets);
                p.edit().putString("egressSmokeTest", smoke.isEmpty() ? "ok" : smoke).commit();
                if (!smoke.isEmpty()) throw new IOException("Egress smoke test failed: " + smoke);
            }
            p.edit().putBoolean("transportHandshakeConfirmed", true).commit();

            stage = TransportFailure.Stage.RUNTIME;
            String restApi = Tun2socksTrafficStats.beginProcess();
            List<String> tun2socks = new ArrayList<>(Arrays.asList(nativeDir + "/libtun2socks.so",
                    "-device", "fd://" + e.tun.getFd(),
                    "-proxy", "socks5://127.0.0.1:" + e.socksPort,
                    "-mtu", String.valueOf(route.mtu), "-loglevel", "warning"));
            if (!restApi.isEmpty()) tun2socks.addAll(Arrays.asList("-restapi", restApi));
            e.tun2socks = launch(new ProcessBuilder(tun2socks), e,
                    new File(e.sessionDir, "tun2socks.log"));

            long now = System.currentTimeMillis();
            p.edit().putString("status", "connected")
                    .putLong("timestamp", now)
                    .putLong("connectedAt", now)
                    .putBoolean("restartInProgress", false)
                    .commit();
            beat();
            heartbeat = worker.scheduleWithFixedDelay(this::beat, HEARTBEAT_MS, HEARTBEAT_MS,
                    TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            fail(t, stage);
        }
    }

    private Builder tunBuilder(Route r, boolean lanBypass, SharedPreferences p)
            throws IOException, PackageManager.NameNotFoundException {
        // The InetAddress forms: the String ones parse through a libcore-only call.
        Builder builder = new Builder()
                .setSession(r.serverName.isEmpty() ? getString(R.string.app_name) : r.serverName)
                .setMtu(r.mtu)
                .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0);
        if (!"IPV4_ONLY".equals(r.ipFamilyPolicy)) {
            builder.addAddress(InetAddress.getByName(TUN_ADDRESS6), 126)
                    .addRoute(InetAddress.getByName("::"), 0);
        }
        if (lanBypass && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (String prefix : new String[] {"10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
                    "169.254.0.0/16"}) {
                String[] parts = prefix.split("/");
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(parts[0]),
                        Integer.parseInt(parts[1])));
            }
        }
        JSONArray apps = parseArray(p.getString("splitTunnelApps", "[]"));
        boolean include = "include".equals(p.getString("splitTunnelMode", "exclude"));
        int allowed = 0;
        for (int i = 0; i < apps.length(); i++) {
            String app = apps.optString(i, "");
            // The cores are this app's children: the app itself always stays outside.
            if (app.isEmpty() || app.equals(getPackageName())) continue;
            try {
                if (include) {
                    builder.addAllowedApplication(app);
                    allowed++;
                } else {
                    builder.addDisallowedApplication(app);
                }
            } catch (PackageManager.NameNotFoundException uninstalled) {
                // An app removed since the list was saved is skipped.
            }
        }
        if (!include || allowed == 0) builder.addDisallowedApplication(getPackageName());
        return builder;
    }

    /**
     * Starts a program whose output is appended to the session's log, after a core_log_mark row in
     * the session's events.jsonl that tells getDiagnosticTail where this owner's output begins.
     */
    private Process launch(ProcessBuilder builder, Engine e, File log) throws IOException {
        Route r = route;
        try {
            JSONObject mark = new JSONObject()
                    .put("producer", NativeDiagnosticTail.PRODUCER_INSTANCE)
                    .put("seq", NativeDiagnosticTail.nextSequence())
                    .put("ts", System.currentTimeMillis())
                    .put("level", "info")
                    .put("event", NativeDiagnosticTail.CORE_LOG_MARK_EVENT)
                    .put("sessionId", r.sessionId)
                    .put("attemptId", r.attemptId)
                    .put("candidateAttemptId", r.candidateAttemptId)
                    .put("nativeGeneration", r.generation)
                    .put("resourceEpoch", e.epoch)
                    .put("data", new JSONObject().put("file", log.getName()).put("offset", log.length()));
            // The plugin's writer, under its lock, as the plugin appends to the same file.
            VPNPlugin.appendJsonLine(new File(e.sessionDir, "events.jsonl"), mark);
        } catch (JSONException ignored) {
        }
        builder.directory(e.workDir);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        return builder.start();
    }

    /** Waits until the SOCKS port accepts, or the process ends, or the timeout passes. */
    private static void awaitSocks(Engine e, int port, long timeoutMs) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 250);
                return;
            } catch (IOException notYet) {
                if (!e.coreProcess.isAlive()) {
                    throw new IOException("Core exited with status " + e.coreProcess.exitValue());
                }
                if (System.nanoTime() > deadline) {
                    throw new SocketTimeoutException("SOCKS port " + port + " not ready in time");
                }
            }
            // Timed as the deadline is, by the monotonic clock alone.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50L));
        }
    }

    /** The periodic heartbeat: liveness, traffic and the session summary. */
    private void beat() {
        Engine e = engine;
        if (e == null) return;
        SharedPreferences p = prefs();
        boolean coreAlive = e.coreProcess != null && e.coreProcess.isAlive()
                && (e.routingProcess == null || e.routingProcess.isAlive());
        boolean tunAlive = e.tun2socks != null && e.tun2socks.isAlive();
        long now = System.currentTimeMillis();
        TunTrafficSnapshot tun = readTunTrafficSnapshotFor(e.interfaceName);
        long[] totals = Tun2socksTrafficStats.totals();
        long rx = tun.interfacePresent ? tun.rx : totals != null ? totals[0] : 0L;
        long tx = tun.interfacePresent ? tun.tx : totals != null ? totals[1] : 0L;
        long lastAt = p.getLong("trafficLastSampleAt", 0L);
        long seconds = Math.max(1L, (now - lastAt) / 1000L);
        SharedPreferences.Editor edit = p.edit()
                .putLong("engineHeartbeatAt", now)
                .putBoolean("xrayAlive", coreAlive)
                .putBoolean("coreAlive", coreAlive)
                .putBoolean("tun2socksAlive", tunAlive)
                .putLong("bytesReceived", rx)
                .putLong("bytesSent", tx)
                .putString("counterSource", tun.interfacePresent ? "exact_tun" : "unavailable")
                .putLong("trafficLastSampleAt", now);
        if (tun.interfacePresent) {
            edit.putLong("downloadSpeedBps", lastAt > 0L
                            ? Math.max(0L, rx - p.getLong("trafficLastRxBytes", rx)) / seconds : 0L)
                    .putLong("uploadSpeedBps", lastAt > 0L
                            ? Math.max(0L, tx - p.getLong("trafficLastTxBytes", tx)) / seconds : 0L)
                    .putLong("trafficLastRxBytes", tun.rx)
                    .putLong("trafficLastTxBytes", tun.tx);
        }
        edit.commit();
        writeSummary(e, "connected", "", "");
        if (!coreAlive || !tunAlive) {
            fail(new IOException((coreAlive ? "tun2socks" : "Core") + " process exited"),
                    TransportFailure.Stage.RUNTIME);
            stopWhenIdle(lastStartId);
        }
    }

    /** Stops the data plane and starts it again for the same route, as one session. */
    private void restartDataPlane() {
        if (route == null) return;
        teardownEngine();
        start();
    }

    private void fail(Throwable t, TransportFailure.Stage stage) {
        Engine e = engine;
        TransportCore core = e != null && e.core != null ? e.core
                : TransportCoreRegistry.resolve(route == null ? "" : route.uri);
        String logTail = e == null || e.sessionDir == null || core == null ? ""
                : tail(new File(e.sessionDir, core.id() + ".log"));
        TransportFailure failure = null;
        if (core != null) {
            TransportFailureClassifier.Context context = route.failureContext;
            failure = core.classifyFailure(t, logTail, stage, context);
            if (TransportFailureClassifier.wantsControlProbe(failure, context)) {
                UdpControlProbe.Verdict verdict = UdpControlProbe.run(protector()).verdict();
                failure = core.classifyFailure(t, logTail, stage, context.withControlProbe(verdict));
            }
        }
        publishFailure(failure == null ? "ENGINE_START_FAILED" : failure.code,
                String.valueOf(t.getMessage()), failure);
        teardown(true);
    }

    private UdpControlProbe.Protector protector() {
        return new UdpControlProbe.Protector() {
            @Override public boolean protect(DatagramSocket socket) {
                return NexusVpnService.this.protect(socket);
            }

            @Override public boolean protect(Socket socket) {
                return NexusVpnService.this.protect(socket);
            }
        };
    }

    private void publishFailure(String code, String message, TransportFailure failure) {
        SharedPreferences.Editor edit = prefs().edit()
                .putString("error", TransportSecretRedactor.redactSensitiveParams(
                        TransportSecretRedactor.redactUserInfo(message)))
                .putString("errorCode", code)
                .putLong("errorAt", System.currentTimeMillis());
        if (failure != null) {
            edit.putString("failureScope", failure.scope)
                    .putString("failureDisposition", failure.disposition)
                    .putString("failureEvidence", failure.evidence)
                    .putString("failureStage", failure.stage.name())
                    .putString("failureReasonKind", failure.reason.name());
        } else {
            edit.remove("failureScope").remove("failureDisposition").remove("failureEvidence")
                    .remove("failureStage").remove("failureReasonKind");
        }
        edit.commit();
    }

    private void teardown(boolean endSession) {
        teardown(endSession, 0L);
    }

    /**
     * Stops the engine and, when the session ends, publishes it as disconnected, its teardown
     * completed for its generation (or the one a command named, if higher).
     */
    private void teardown(boolean endSession, long requestedGeneration) {
        Engine e = engine;
        // Summed up before the engine stops, while Smart DNS still holds the session's counters.
        if (e != null) writeSummary(e, "disconnected", prefs().getString("errorCode", ""),
                prefs().getString("error", ""));
        teardownEngine();
        if (!endSession) return;
        long now = System.currentTimeMillis();
        prefs().edit().putString("status", "disconnected")
                .putLong("timestamp", now)
                .putLong("teardownCompletedGeneration", Math.max(requestedGeneration,
                        prefs().getLong("nativeGeneration", 0L)))
                .putBoolean("xrayAlive", false)
                .putBoolean("coreAlive", false)
                .putBoolean("tun2socksAlive", false)
                .putBoolean("coreProxyReady", false)
                .putBoolean("transportHandshakeConfirmed", false)
                .putBoolean("restartInProgress", false)
                .putInt("socksPort", 0)
                .commit();
        route = null;
    }

    private void teardownEngine() {
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
        Engine e = engine;
        engine = null;
        if (e == null) return;
        for (Process process : new Process[] {e.tun2socks, e.routingProcess, e.coreProcess}) {
            if (process != null) process.destroy();
        }
        Tun2socksTrafficStats.endProcess();
        smartDns.stop();
        synchronized (TUN_RESOURCE_LOCK) {
            if (heldTunResourceEpoch == e.epoch) heldTunResourceEpoch = 0L;
        }
        try {
            if (e.tun != null) e.tun.close();
        } catch (IOException ignored) {
        }
        if (e.workDir != null && e.core != null) {
            new File(e.workDir, e.core.configFileName()).delete();
            new File(e.workDir, "xray-routing.json").delete();
        }
    }

    /** The per-session summary listLocalSessions reads, with Smart DNS's counters for export. */
    private void writeSummary(Engine e, String status, String endReasonCode, String endReasonMessage) {
        if (e.sessionDir == null || route == null) return;
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        long rx = p.getLong("bytesReceived", 0L);
        long tx = p.getLong("bytesSent", 0L);
        try {
            JSONObject summary = new JSONObject()
                    .put("sessionId", route.sessionId)
                    .put("serverId", route.serverId)
                    .put("serverName", route.serverName)
                    .put("serverCountry", route.serverCountry)
                    .put("serverCountryCode", route.serverCountryCode)
                    .put("protocol", route.protocol)
                    .put("startedAt", e.startedAt)
                    .put("endedAt", "connected".equals(status) ? 0L : now)
                    .put("updatedAt", now)
                    .put("durationSeconds", Math.max(0L, (now - e.startedAt) / 1000L))
                    .put("bytesSent", tx)
                    .put("bytesReceived", rx)
                    .put("totalBytes", rx + tx)
                    .put("status", status)
                    .put("endReasonCode", endReasonCode)
                    .put("endReasonMessage", endReasonMessage)
                    .put("lastRestartReason", p.getString("lastRestartReason", ""))
                    .put("lastRestartAt", p.getLong("lastRestartAt", 0L))
                    .put("smartDns", smartDns.snapshot());
            writeText(new File(e.sessionDir, "summary.json"), summary.toString());
        } catch (JSONException | IOException ignored) {
        }
    }

    private static JSONArray parseArray(String json) {
        try {
            return new JSONArray(json == null || json.isEmpty() ? "[]" : json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The last 8 KiB of a log, for the failure classifier. */
    private static String tail(File log) {
        try {
            byte[] bytes = Files.readAllBytes(log.toPath());
            int from = Math.max(0, bytes.length - 8192);
            return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
