package com.lannora.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;
import android.telephony.TelephonyManager;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main Capacitor plugin class for VPN functionality.
 * Exposes VPN control methods to JavaScript.
 */
@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    private static final String PREF_DOMAIN_ROUTING_ENABLED = "domainRoutingEnabled";
    private static final String PREF_DOMAIN_ROUTING_RULES = "domainRoutingRules";
    private static final String PREF_DOMAIN_ROUTING_DATASET_CODE = "domainRoutingDatasetCode";
    private static final String PREF_DOMAIN_ROUTING_DATASET_VERSION = "domainRoutingDatasetVersion";
    private static final String PREF_DOMAIN_ROUTING_RULES_SHA = "domainRoutingRulesSha256";
    private static final String PREF_ROUTING_EFFECTIVE_RULES_SHA = "routingEffectiveRulesSha256";
    private static final String PREF_ROUTING_SELECTION_HASH = "routingSelectionHash";
    private static final String PREF_ROUTING_REVISION = "routingRevision";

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
        // The target is the URL when present. Otherwise it is the host, with :port only when port
        // > 0, e.g. "example.org:8443" or "example.org".
        res.put("target", url.isEmpty() ? host + (port > 0 ? ":" + port : "") : url);
        try {
            if ("http".equals(kind)) {
                // The body is read up to 32768 bytes, and the connect timeout never exceeds the
                // total timeout.
                HttpProbeResult probe = httpProbe(proxy, URI.create(url), 32768, Math.min(connectTimeoutMs, timeoutMs), timeoutMs);
                int status = probe == null ? 0 : probe.httpStatus;
                // Only 2xx and 3xx count as ok, e.g. 301 passes and 404 fails. A null result
                // reports status 0.
                res.put("ok", probe != null && probe.ok && status >= 200 && status < 400);
                res.put("httpStatus", status);
                res.put("elapsedMs", probe == null ? 0L : probe.elapsedMs);
                res.put("detail", "http " + status);
                if (probe != null && probe.error != null && !probe.error.isEmpty()) {
                    res.put("error", probe.error);
                }
                return res;
            }
            // Non-HTTP probes use port 443 when none is given.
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
            // Any exception, including a malformed URL from URI.create, becomes ok=false with its
            // message as the error; that message may be null.
            res.put("ok", false);
            res.put("error", e.getMessage());
            return res;
        }
    }

    private static String runTunExchange(Network network, long timeoutMs) {
        // A null network or a non-positive timeout sends nothing.
        if (network == null || timeoutMs <= 0L) {
            return "NOT_RUN";
        }
        // rawQuery needs API 29. Below that, a lookup of a freshly randomised name still goes out
        // on the network, but its outcome is discarded and the status is always UNSUPPORTED.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                EndpointAddressSelector.lookup(TunExchange.uniqueName(new SecureRandom().nextLong()), "SYSTEM", timeoutMs, network);
            } catch (Exception ignored) {}
            return "UNSUPPORTED";
        }
        return runUncachedTunExchange(network, timeoutMs);
    }

    @SuppressLint("WrongConstant")
    @TargetApi(29)
    private static String runUncachedTunExchange(Network network, long timeoutMs) {
        CancellationSignal cancel = new CancellationSignal();
        CountDownLatch done = new CountDownLatch(1);
        // Stays false unless a non-empty reply arrives before the wait ends. An error, a timeout
        // or an empty answer all report UNANSWERED, and any rcode counts once bytes came back.
        AtomicBoolean answered = new AtomicBoolean(false);
        try {
            // Class IN, type A; flags 6 bypass both cache lookup and cache store.
            DnsResolver.getInstance().rawQuery(
                network,
                "example.com",
                1,
                1,
                6,
                runnable -> _lambda$runUncachedTunExchange$6(runnable),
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
            // Waits at most timeoutMs. The result does not tell a timeout apart from onError.
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        } finally {
            // Cancelling in finally ends the query on every path, so it is not left running after
            // the wait ends.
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
            // Blank lines also count toward the 40.
            for (int scanned = 0; scanned < 40; scanned++) {
                String line = reader.readLine();
                if (line == null) break;
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                if (!extractSemver(trimmed).isEmpty()) return trimmed;
                if (firstLine.isEmpty()) firstLine = trimmed;
            }
        } finally {
            reader.close();
        }
        return firstLine;
    }

    private File sessionDir(Context ctx, String sessionId) {
        // The id falls back from the argument to the stored sessionId, then to a timestamp name.
        // The timestamp is not stored, so repeated calls without an id get different directories.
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

    private static String safePathComponent(String value) {
        if (value == null) return "";
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "a/b c"
        // becomes "a_b_c". Null gives "".
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private void setDomainRoutingRulesBlocking(PluginCall call) {
        try {
            Boolean enabledParam = call.getBoolean("enabled");
            // A missing enabled or lanBypass defaults to true.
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
            // Split-tunnel settings are read back from storage so the effective hash covers the
            // whole routing state, not only the domain rules.
            String mode = p.getString("splitTunnelMode", "exclude");
            String appsJson = p.getString("splitTunnelApps", "[]");
            // Both setters share this counter, so every routing change of either kind gets the
            // next number. A negative stored value is treated as 0, so the first revision is at
            // least 1.
            long newRevision = Math.max(0L, p.getLong(PREF_ROUTING_REVISION, 0L)) + 1L;
            // Must be built the same way as in setSplitTunnelRulesBlocking (mode | apps |
            // lanBypass), or the two setters would hash the same selection differently.
            String selectionHash = sha256Text(routingHashPart(mode) + "|" + routingHashPart(appsJson) + "|" + lanBypass);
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
            // commit() writes synchronously and reports failure, so rules, hashes and revision are
            // stored together before any re-apply is requested.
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
            // A failed write rejects the call before requestRoutingApplyIfActive runs, so an
            // unstored revision is never requested.
            if (!persisted) {
                throw new IllegalStateException("Could not persist domain-routing revision");
            }
            // Logging failures are ignored so they cannot fail a change that is already stored.
            try {
                JSONObject meta = new JSONObject();
                meta.put("enabled", enabled);
                meta.put("lanBypass", lanBypass);
                // The log records the dataset fields as given, untrimmed, while storage holds the
                // trimmed values.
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
            // Trimmed and lower-cased with the ROOT locale. Anything but include or exclude falls
            // back to exclude, e.g. " Include " becomes "include" and "all" becomes "exclude".
            mode = mode.trim().toLowerCase(java.util.Locale.ROOT);

            if (!("include".equals(mode) || "exclude".equals(mode))) {
                mode = "exclude";
            }

            Boolean lanBypassParam = call.getBoolean("lanBypass");
            boolean lanBypass = lanBypassParam == null ? true : lanBypassParam;

            JSONArray apps = call.getArray("apps");
            boolean appPickerSupported = isSplitTunnelAppPickerSupported();
            // Without app-picker support the app list is stored as "[]" and counted as 0, whatever
            // was sent.
            String appsJson = appPickerSupported && apps != null ? apps.toString() : "[]";
            int count = appPickerSupported && apps != null ? apps.length() : 0;
            SharedPreferences p = prefs();
            long newRevision = Math.max(0L, p.getLong(PREF_ROUTING_REVISION, 0L)) + 1L;
            String selectionHash = sha256Text(routingHashPart(mode) + "|" + routingHashPart(appsJson) + "|" + lanBypass);
            // Domain-routing inputs come from storage, and domain routing counts as disabled if it
            // was never set.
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

            // Resolves with no data, unlike the domain-routing setter.
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to set split-tunnel rules: " + e.getMessage());
        }
    }

    private String sha256Text(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null value hashes like "". The output is always 64 lower-case hex characters.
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
        // The server must pick method 0. This client offers no other, so a server that requires
        // authentication fails here.
        if (ver != 5) throw new Exception("SOCKS bad version: " + ver);
        if (method != 0) throw new Exception("SOCKS auth method not accepted: " + method);

        // Request: VER=5, CMD=1 (CONNECT), RSV=0, ATYP=...
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(0x05);
        req.write(0x01);
        req.write(0x00);

        String host = targetHost.trim();
        // IPv4 is tested first, so dotted literals use ATYP 1. Any other host containing a colon
        // is treated as IPv6, and the rest as a domain name.
        boolean isIpv4 = isIpv4Literal(host);
        boolean isIpv6Literal = host.contains(":");
        if (isIpv4) {
            req.write(0x01);
            String[] parts = host.split("\\.");
            if (parts.length != 4) throw new Exception("Invalid IPv4: " + host);
            for (String part : parts) {
                // A non-numeric part throws NumberFormatException, which leaves this method as the
                // thrown exception.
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
            // The length goes in a single byte, so the name must be 1..255 bytes of UTF-8, counted
            // in bytes rather than characters.
            if (domain.length <= 0 || domain.length > 255) throw new Exception("Invalid domain length: " + domain.length);
            req.write(0x03);
            req.write(domain.length & 0xFF);
            req.write(domain);
        }

        // The port is big-endian, e.g. 443 is sent as 0x01 0xBB.
        req.write((targetPort >> 8) & 0xFF);
        req.write(targetPort & 0xFF);
        out.write(req.toByteArray());
        out.flush();

        byte[] head = new byte[4];
        readFully(in, head, 0, head.length);
        int repVer = head[0] & 0xFF;
        int rep = head[1] & 0xFF;
        // head[2] is the reserved byte and is not checked.
        int atyp = head[3] & 0xFF;
        if (repVer != 5) throw new Exception("SOCKS reply bad version: " + repVer);
        if (rep != 0) throw new Exception("SOCKS connect failed (rep=" + rep + ")");

        // Consume BND.ADDR + BND.PORT so the stream is positioned at the tunneled payload start.
        if (atyp == 0x01) {
            byte[] addr4 = new byte[4];
            readFully(in, addr4, 0, addr4.length);
        } else if (atyp == 0x03) {
            // A zero-length domain reads nothing more before the port.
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

        // The bound port is read and discarded. On return, the next byte read is the first byte
        // from the target.
        byte[] port2 = new byte[2];
        readFully(in, port2, 0, port2.length);
    }

    private static void sortNewestFirst(File[] files) {
        Arrays.sort(files, (a, b) -> _lambda$sortNewestFirst$4(a, b));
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
        try {
            Intent intent = new Intent(getContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.ACTION_CONNECT");
            intent.putExtra("uri", uri);
            // Null strings are sent as "". ipFamilyPolicy and commandId pass through unchanged,
            // and mtuPolicyVersion defaults to fixed-observe-v1.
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
            intent.putExtra("underlayEpoch", currentUnderlayEpoch());
            intent.putExtra("egressSmokeTargets", readEgressSmokeTargets(call));
            // Only an explicit false turns these options off. A missing value means on.
            intent.putExtra("vpnEndpointCodes", !Boolean.FALSE.equals(call.getBoolean("vpnEndpointCodes", true)));
            intent.putExtra("quicDatagramSplit", !Boolean.FALSE.equals(call.getBoolean("quicDatagramSplit", true)));
            // The ack is prepared before the service is started, and if that fails nothing is
            // started.
            if (!prepareNativeCommandAck(commandId)) {
                call.reject("Native command acknowledgement could not be prepared", "NATIVE_COMMAND_ACK_UNAVAILABLE");
                return;
            }

            // From Android O a background app must use startForegroundService, and the service
            // must then enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }

            // The call is not resolved here; settling it is left to awaitNativeCommandAck.
            awaitNativeCommandAck(call, commandId);
        } catch (Exception e) {
            // Start failures are logged against the session before rejecting, and a logging error
            // does not stop the reject.
            try {
                JSONObject meta = new JSONObject();
                meta.put("error", e.getMessage());
                logInternal("error", "connect_failed", null, meta, "session", sessionId);
            } catch (Exception ignored) {}
            call.reject("Failed to start VPN: " + e.getMessage());
        }
    }

	private static Future<JSObject> submitBoundedTask(ExecutorService executor, Callable<JSObject> task, JSObject fallback) {
		try {
			return executor.submit(task);
		} catch (RejectedExecutionException capacity) {
			// Only keys the caller left unset are filled, so a caller-supplied ok, errorCode or
			// error survives. The fallback object itself is modified.
			if (!fallback.has("ok")) fallback.put("ok", false);
			if (!fallback.has("errorCode")) fallback.put("errorCode", "PROBE_CAPACITY");
			if (!fallback.has("error")) fallback.put("error", "Probe executor capacity is currently in use");
			FutureTask<JSObject> completed = new FutureTask<>(() -> _lambda$submitBoundedTask$1(fallback));
			// Running the task here completes it at once, so get() on the result returns the
			// fallback without blocking.
			completed.run();
			return completed;
		}
	}

    public static HttpProbeResult t(VPNPlugin plugin, List targets, int maxBytes, int connectTimeoutMs, int timeoutMs, ProbeTargetOutcomes outcomes) {
        return plugin._lambda$probe$25(targets, maxBytes, connectTimeoutMs, timeoutMs, outcomes);
    }

    private TelephonyManager telephony() {
        try {
            Context context = getContext();
            // Returns null when there is no context or the lookup fails, so callers must check.
            if (context == null) return null;
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    static final class HttpProbeResult {
        boolean ok;
        String urlUsed;
        int httpStatus;
        long elapsedMs;
		long connectMs;
		long ttfbMs;
		int bytesRead;
        String redirectLocation;
        String error;
        String failurePhase;
        String exceptionClass;
	String egressIp;

        private HttpProbeResult() {}
    }

}
