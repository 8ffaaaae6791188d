package com.lannora.vpn;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {
    // Shared bounded pools for DNS probes and for reading core process output.
    private static final ExecutorService dnsProbeExecutor = boundedExecutor("vpn-dns-probe", 2, 4, 12);
    private static final ExecutorService processReadExecutor = boundedExecutor("vpn-process-read", 2, 4, 8);

    static final class HttpProbeResult {
        boolean ok;
        int httpStatus;
        long elapsedMs;
        long ttfbMs;
        long connectMs;
        int bytesRead;
        String redirectLocation;
        String urlUsed;
        String egressIp;
        String error;
        String failurePhase;
        String exceptionClass;

        private HttpProbeResult() {}
    }

    /**
     * Runs a bundled core binary and returns its output, or "" for any failure: no native dir, no
     * binary, start error, a wait over 4 s, or an interrupt.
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
            // Merges stderr into stdout so the output is captured whichever stream the binary
            // writes to.
            builder.redirectErrorStream(true);
            process = builder.start();
            // An effectively final copy is needed for capture in the lambda.
            Process readerProcess = process;
            future = processReadExecutor.submit(() -> _lambda$probeCoreVersion$14(readerProcess));
            String result = future.get(4, TimeUnit.SECONDS);
            return result == null ? "" : result;
        } catch (Exception e) {
            return "";
        } finally {
            // Cancelling the reader and destroying the process means a binary that hangs does not
            // keep a read-pool thread.
            if (future != null) future.cancel(true);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private HttpProbeResult probeEgress(Proxy proxy, List<URI> targets, int connectTimeoutMs,
            int readTimeoutMs, int maxBytes) {
        return probeEgress(proxy, targets, connectTimeoutMs, readTimeoutMs, maxBytes, null);
    }

    /**
     * Static entry point that probes one target through the owner instance and records its outcome
     * at targetIndex.
     */
    public static HttpProbeResult probeEgressTarget(
            final VPNPlugin owner, final ProbeTargetOutcomes targetOutcomes, final int targetIndex,
            final Proxy proxy, final URI target, final int connectTimeoutMs,
            final int readTimeoutMs, final int maxBytes) {
        return owner._lambda$probeEgress$20(targetOutcomes, targetIndex, proxy, target,
                connectTimeoutMs, readTimeoutMs, maxBytes);
    }

    private static void putEntry(JSObject object, PublicReserveCatalog.Profile profile) {
        PublicReserveCatalog.Entry entry = PublicReserveCatalog.entryOf(profile.configUri);
        // Adds no entry fields when the config URI gives no entry. The revision is added only if
        // it is non-empty.
        if (entry == null) return;
        object.put("entryHost", entry.host);
        object.put("entryPort", entry.port);
        object.put("entryFamily", entry.family);
        String definitionRevision = profile.definitionRevision;
        if (definitionRevision != null && !definitionRevision.isEmpty()) {
            object.put("definitionRevision", profile.definitionRevision);
        }
    }

    private JSObject readAlwaysOnState() {
        JSObject state = new JSObject();
        Context context = getContext();
        // Without a context only alwaysOnStatusReadable is reported, and no other flags.
        if (context == null) {
            state.put("alwaysOnStatusReadable", false);
            return state;
        }
        state.put("anotherVpnNetworkActive", anotherVpnNetworkActive(context));
        try {
            String alwaysOnPackage =
                    Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
            boolean configured = alwaysOnPackage != null && !alwaysOnPackage.trim().isEmpty();
            // "ours" requires an always-on package to be set, and lockdown is read only in that
            // case.
            boolean ours = configured && alwaysOnPackage.equals(context.getPackageName());
            boolean lockdown = configured
                    && Settings.Secure.getInt(context.getContentResolver(), "always_on_vpn_lockdown", 0) != 0;
            state.put("alwaysOnStatusReadable", true);
            state.put("alwaysOnVpnConfigured", configured);
            state.put("alwaysOnVpnEnabled", ours);
            state.put("anotherAlwaysOnVpnConfigured", configured && !ours);
            // Lockdown counts as ours only when this app is the always-on VPN. Otherwise it is
            // reported for another VPN.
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
     * Returns "" when the asset is missing or unreadable, when it is not valid JSON, or when the
     * key is absent.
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
     * Loops because a single read may return fewer bytes than asked. EOF before length bytes is an
     * error, not a short result.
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

    private NexusVpnService.TunTrafficSnapshot readTunTrafficSnapshot() {
        try {
            return NexusVpnService.readTunCounters(prefs().getString("tunInterfaceName", ""),
                    NexusVpnService.readProcNetDev());
        } catch (Exception ignored) {
            // On any read error, returns a snapshot with the flag false and both counters zero,
            // instead of throwing.
            return new NexusVpnService.TunTrafficSnapshot(false, 0L, 0L);
        }
    }

    private static int readU8(InputStream stream) throws Exception {
        int read = stream.read();
        // EOF is thrown rather than returned as -1, so callers never see a negative byte.
        if (read < 0) throw new Exception("Unexpected EOF");
        return read & 0xff;
    }

    private static void rejectPreflight(PluginCall call, ControlPlaneObservation observation,
            String code, String message) {
        // The observation is marked rejected before rejecting the call, so the attached data
        // reflects the rejection.
        observation.rejected("REJECTED_PREFLIGHT", message);
        call.reject(code, message, observationData(observation));
    }

    private File runDir(Context context) {
        return new File(ensureDir(runsDir(context)), safePathComponent(ensureRunId()));
    }

    private JSONObject readJsonObject(File file) {
        // A missing file, an empty or whitespace-only file, or malformed JSON all give an empty
        // object.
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

    private void rememberThisRun() {
        SharedPreferences preferences = prefs();
        preferences.edit()
                .putLong("lastRunStartedAt", System.currentTimeMillis())
                .putLong("lastRunBuild", getAppVersionCode())
                .apply();
    }

    /**
     * Sends nothing unless the tunnel is connected, no restart is in progress, session, attempt
     * and generation are all set, and a positive revision and a non-empty rules hash are given.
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
        // Since Android O a service started from the background must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    /**
     * The length prefix keeps joined parts unambiguous. "ab"+"c" gives "2:ab1:c" and "a"+"bc"
     * gives "1:a2:bc", so the two pairs cannot hash alike. Null is treated as "" and gives "0:".
     */
    private String routingHashPart(String value) {
        if (value == null) value = "";
        return value.length() + ":" + value;
    }

    /**
     * Lookup order: the raw JSON value first, then double, long and int accessors. NaN and
     * infinite doubles are skipped. The result is 0 when the key is missing, null or unusable.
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

    private static List<String> readStringList(PluginCall call, String key) {
        List<String> out = new ArrayList<>();
        if (call == null || key == null || key.isEmpty()) return out;
        JSONArray arr = call.getArray(key);
        if (arr == null) return out;
        for (int index = 0; index < arr.length(); index++) {
            // Entries are trimmed, and blank ones are dropped.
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
     * Example: now 1,000,000, elapsed 50,000 and process start 20,000 give an uptime of 30,000, so
     * the result is 970,000. If the start reading is later than the elapsed reading, uptime is
     * clamped to 0 and the result is just nowWallMs.
     */
    static long processStartedAtWallMs(long nowWallMs, long elapsedRealtimeMs,
            long processStartElapsedRealtimeMs) {
        long uptimeMs = Math.max(0L, elapsedRealtimeMs - processStartElapsedRealtimeMs);
        return nowWallMs - uptimeMs;
    }

    /**
     * Lookups run on the shared DNS pool so the caller waits at most timeoutMs. A timeout surfaces
     * as SocketTimeoutException, like other network timeouts.
     */
    private static InetAddress resolveHostBounded(final String host, long timeoutMs) throws SocketTimeoutException,
            ExecutionException, InterruptedException {
        Future<InetAddress> future = dnsProbeExecutor.submit(() -> _lambda$resolveHostBounded$2(host));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            throw new SocketTimeoutException("DNS resolution timed out for " + host);
        } finally {
            // Cancelling with interrupt lets a stuck lookup give up its pool thread.
            future.cancel(true);
        }
    }

    private static String reachabilityPageClass(HttpProbeResult probe) {
        if (probe == null) return "NETWORK_UNREACHABLE";
        int status = probe.httpStatus;
        // These statuses are checked before ok, so they count as restricted whatever ok says.
        if (status == 401 || status == 403 || status == 429) {
            return "ORIGIN_REACHABLE_RESTRICTED";
        }
        // Only ok probes with a 2xx or 3xx status count as reachable. Statuses isRedirectStatus
        // accepts are reported as a redirect. Everything else, including a null probe, is
        // unreachable.
        if (probe.ok && status >= 200 && status < 400) {
            return isRedirectStatus(status)
                    ? "UNEXPECTED_REDIRECT"
                    : "ORIGIN_REACHABLE_EXPECTED";
        }
        return "NETWORK_UNREACHABLE";
    }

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

            // The probe runs whether or not a rule matched. Its body read is capped at 64 KiB.
            HttpProbeResult probe = httpProbe(proxy, uri, 64 * 1024, connectTimeoutMs, readTimeoutMs);
            item.put("ok", probe != null && probe.ok);
            item.put("httpStatus", probe == null ? 0 : probe.httpStatus);
            // -1 marks timings of a null probe, apart from a zero duration.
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
            item.put("routeOk", expectedRoute.equals(matchedRoute));
        } catch (Exception error) {
            item.put("ok", false);
            item.put("routeOk", false);
            item.put("error", error.getMessage());
        }
        return item;
    }

    private JSObject runServiceProbe(
            JSONObject service,
            Proxy proxy,
            int connectTimeoutMs,
            int readTimeoutMs,
            int totalTimeoutMs
    ) {
        String id = service.optString("id", "");
        String kind = service.optString("kind", "http").trim().toLowerCase(Locale.ROOT);
        String serviceSni = service.optString("sni", "");
        // The service's own timeout is capped by the total, but the 1500 ms floor wins over both.
        // Example: total 4000 with timeoutMs 5000 gives 4000; a total of 1000 still gives 1500.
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
        // Example: with a 4000 ms attempt time the deadline is 8000 ms away when fallbacks exist,
        // and 5500 ms away when only the primary exists.
        long extraBudgetMs = attempts.size() > 1 ? attemptTimeoutMs : minimumAttemptMs;
        long deadline = SystemClock.elapsedRealtime() + attemptTimeoutMs + extraBudgetMs;
        JSObject best = null;
        for (int index = 0; index < attempts.size(); index++) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            // The primary is always tried. A fallback is skipped once less than 1500 ms remains
            // before the deadline.
            if (index > 0 && remaining < minimumAttemptMs) break;
            JSONObject attempt = attempts.get(index);
            // Fallbacks inherit host and port from the service when they omit them.
            String attemptHost = attempt.optString("host", service.optString("host", ""));
            // Only the primary inherits the service URL. A fallback without its own "url" gets an
            // empty one.
            String attemptUrl = attempt.optString("url", index == 0 ? service.optString("url", "") : "");
            // Each attempt gets at most attemptTimeoutMs and never less than 1500 ms, even when
            // less time than that is left.
            int attemptBudget = (int) Math.max(minimumAttemptMs, Math.min((long) attemptTimeoutMs, remaining));
            JSObject result = runServiceProbeAt(kind, attemptHost,
                    attempt.optInt("port", service.optInt("port", 0)), attemptUrl,
                    serviceSni.isEmpty() ? attemptHost : serviceSni,
                    proxy, connectTimeoutMs, readTimeoutMs, attemptBudget);
            result.put("id", id);
            // A skipped result ends the loop just as success does. usedFallback holds the index of
            // the fallback in the attempts list.
            if (result.optBoolean("ok", false) || result.optBoolean("skipped", false)) {
                if (index > 0) result.put("usedFallback", index);
                return result;
            }
            // The result kept is the first failure, i.e. the primary's, not the last one.
            if (best == null) best = result;
        }
        if (best == null) {
            best = new JSObject();
            best.put("id", id);
            best.put("kind", kind);
            best.put("ok", false);
            best.put("error", "no address to probe");
        }
        // Counts every candidate address, including those never reached because the deadline ran
        // out.
        best.put("triedAddresses", attempts.size());
        return best;
    }
}
