package com.lannora.vpn;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    /**
     * Raw outcome of one HTTP probe. The private constructor means instances come only from code
     * inside VPNPlugin.
     */
    static final class HttpProbeResult {
        boolean ok;
        int httpStatus;
        long connectMs;
        long ttfbMs;
        long elapsedMs;
        int bytesRead;
        String failurePhase;
        String exceptionClass;
        String redirectLocation;
        String egressIp;
        String error;
        String urlUsed;

        private HttpProbeResult() {}
    }

    /**
     * Probes each test URL against the stored domain routing rules. It then checks that the
     * proxy's egress IP differs from the direct one and always resolves the call.
     */
    private void runDomainRoutingCheck(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            String status = prefs().getString("status", "disconnected");
            boolean connected = prefs().getBoolean("xrayAlive", false)
                    && prefs().getBoolean("tun2socksAlive", false);
            boolean routingEnabled = prefs().getBoolean("domainRoutingEnabled", true);
            String rawRules = prefs().getString("domainRoutingRules", "[]");
            // A null or blank stored rule list is treated as an empty array.
            JSONArray rules = new JSONArray(rawRules == null || rawRules.trim().isEmpty() ? "[]" : rawRules);

            JSONArray tests = call.getArray("tests");
            // An absent or empty tests array falls back to the built-in probe tests.
            if (tests == null || tests.length() == 0) tests = defaultRoutingProbeTests();
            Integer reqTimeout = call.getInt("timeoutMs");
            // Clamped to 1500..15000 ms, default 5000. A timeoutMs of 500 gives 1500, and 30000
            // gives 15000.
            int connectTimeout = Math.max(1500, Math.min(15000, reqTimeout == null ? 5000 : reqTimeout));
            // Read timeout is timeoutMs plus 2000, clamped to 2500..20000, default 7000. A
            // timeoutMs of 500 gives 2500, and 19000 gives 20000.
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
                // Any route other than direct, proxy or block is treated as proxy.
                String expectedRoute = test.optString("expectedRoute", "proxy").trim().toLowerCase(Locale.ROOT);
                if (!"direct".equals(expectedRoute) && !"proxy".equals(expectedRoute) && !"block".equals(expectedRoute)) {
                    expectedRoute = "proxy";
                }
                JSONObject item = routeProbeResult(name, url, expectedRoute, rules, proxy, connectTimeout, readTimeout);
                if (item.optBoolean("ok", false)) ok++;
                if (item.optBoolean("routeOk", false)) routeOk++;
                results.put(item);
            }

            // The same trace URL is fetched once without a proxy and once through the SOCKS proxy,
            // so the two egress IPs can be compared.
            HttpProbeResult direct = httpProbe(null, URI.create("https://www.cloudflare.com/cdn-cgi/trace"), 65536, connectTimeout, readTimeout);
            HttpProbeResult vpn = httpProbe(proxy, URI.create("https://www.cloudflare.com/cdn-cgi/trace"), 65536, connectTimeout, readTimeout);
            String directIp = direct == null ? "" : direct.egressIp;
            String vpnIp = vpn == null ? "" : vpn.egressIp;
            // Both egress IPs must be non-empty and different. A failed probe on either side
            // leaves this false.
            boolean proxyIpChanged = directIp != null && !directIp.isEmpty()
                    && vpnIp != null && !vpnIp.isEmpty()
                    && !directIp.equals(vpnIp);

            // Every test must pass both ok and routeOk. Non-object test entries are skipped, so
            // they do not count against the totals.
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
            // Only the first failing precondition is reported. Failed tests alone set no error
            // field.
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
                // Round-trips through a string so the log copy can be edited without touching ret.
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
     * Probes a single target through the proxy. It returns a JSObject even on failure, with
     * STALE_PROBE when the owning session, attempt or generation changes.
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
        // A probe whose owner has already changed is answered without any network work.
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
            // Success needs a 2xx or 3xx status. A redirect counts as reachable.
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
        // Ownership is checked again after the network work. A result finished under a changed
        // owner is forced to STALE_PROBE but keeps any measured fields.
        if (!isCurrentReachabilityOwner(expectedSessionId, expectedAttemptId,
                expectedCandidateAttemptId, expectedGeneration)) {
            item.put("ok", false);
            item.put("errorCode", "STALE_PROBE");
            item.put("error", "Reachability probe owner changed");
        }
        return item;
    }

    /**
     * Runs target and service probes in parallel within one batch deadline. Results are bound to
     * the caller's session, attempt and generation, and the call is always resolved, never
     * rejected.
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
            // All ownership fields are required, plus at least one of deadlineAt or timeoutMs
            // being positive.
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
            // Batch timeout precedence is batchTimeoutMs, then timeoutMs, then deadlineAt minus
            // the current wall-clock time. For example, deadlineAt 10 s ahead with no other signal
            // gives 10000 ms.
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
            // The batch timeout is moved onto the monotonic elapsedRealtime clock, so a wall-clock
            // change during the batch neither extends nor cuts the deadline.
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
            // Snapshot taken before probing and compared with the value after probing, to detect a
            // resource change during the batch.
            long probeResourceEpoch = Math.max(0L,
                    prefs().getLong("tunResourceEpoch", 0L));

            Integer reqTimeout = call.getInt("timeoutMs");
            // Floors the remaining time at 250 ms so a nearly spent batch still gives each probe a
            // usable timeout.
            long boundedBatchTimeout = Math.max(250L,
                    batchDeadline - SystemClock.elapsedRealtime());
            // connectTimeout is timeoutMs (default 6000) capped at 15000 and at the remaining
            // batch time, with a floor of 250. With the default and 30 s left, connect is 6000 and
            // read is 8000. With 3 s left, both are 3000.
            int connectTimeout = (int) Math.max(250L, Math.min(boundedBatchTimeout,
                    Math.min(15000, reqTimeout == null ? 6000 : reqTimeout)));
            int readTimeout = (int) Math.max(250L, Math.min(boundedBatchTimeout,
                    connectTimeout + 2000L));

            int activePort = activeSocksPort();
            // Throwing here lands in the outer catch, which resolves with success=false.
            if (activePort <= 0) throw new IllegalStateException("VPN proxy is not active");
            Proxy proxy = new Proxy(
                    Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", activePort));
            // Counts one task per target plus one per probe entry, including null entries that are
            // later skipped.
            int taskCount = 0;
            for (int targetIdx = 0; targetIdx < targets.length(); targetIdx++) {
                JSONObject target = targets.optJSONObject(targetIdx);
                JSONArray probes = target == null ? null : target.optJSONArray("probes");
                taskCount += 1 + (probes == null ? 0 : probes.length());
            }
            // Thread count is clamped to 4..16. For example, 3 targets with 2 probes each give 9
            // tasks and 9 threads.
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
                // Prebuilt PROBE_CAPACITY result handed to submitBoundedTask. It carries the
                // target's id, label and url so the caller can still match it.
                JSObject fallback = new JSObject();
                fallback.put("id", id);
                fallback.put("label", targetLabel);
                fallback.put("url", url);
                fallback.put("ok", false);
                fallback.put("errorCode", "PROBE_CAPACITY");
                fallback.put("error", "Probe executor capacity is currently in use");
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
                    // Each service probe brackets its work with owner checks, in the same way as
                    // probeReachabilityTarget.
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
            // Results are collected in target order. Each wait is bounded by the remaining batch
            // time, so slow early targets shorten the waits for later ones.
            for (int i = 0; i < futures.size(); i++) {
                Future<JSObject> future = futures.get(i);
                JSObject item;
                try {
                    long waitMs = batchDeadline - SystemClock.elapsedRealtime();
                    if (waitMs <= 0L) {
                        throw new TimeoutException("batch deadline exceeded");
                    }
                    item = future.get(Math.min(readTimeout + 4000L, waitMs),
                            TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // Any failure from get, not only a timeout, is cancelled and reported as
                    // PROBE_DEADLINE_EXCEEDED.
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
                // okCount counts targets only. Service probe outcomes do not affect it.
                if (item.optBoolean("ok", false)) okCount++;
                JSONArray probeResults = new JSArray();
                JSONObject target = targets.optJSONObject(i);
                JSONArray probes = target == null ? null : target.optJSONArray("probes");
                List<Future<JSObject>> probeFutures = probeFuturesByTarget.get(i);
                for (int probeIdx = 0; probeIdx < probeFutures.size(); probeIdx++) {
                    JSONObject probeSpec = probes == null ? null : probes.optJSONObject(probeIdx);
                    JSObject probeResult;
                    try {
                        long waitMs = batchDeadline - SystemClock.elapsedRealtime();
                        if (waitMs <= 0L) {
                            throw new TimeoutException("batch deadline exceeded");
                        }
                        // Service probes are allowed twice the read timeout plus 4000 ms, still
                        // capped by the batch deadline.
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
            // All futures have been resolved or cancelled at this point. shutdownNow interrupts
            // anything still running.
            executor.shutdownNow();

            // If ownership moved while probing, every collected result is discarded and only
            // STALE_PROBE is returned.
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
            // The check succeeds when at least one target is reachable.
            ret.put("success", okCount > 0);
            ret.put("requestId", requestId);
            ret.put("total", results.length());
            ret.put("okCount", okCount);
            ret.put("results", results);
            ret.put("underlayEpoch", currentUnderlayEpoch());
            long currentResourceEpoch = Math.max(0L,
                    prefs().getLong("tunResourceEpoch", 0L));
            // resourceEpoch is reported only when it is positive and unchanged since probing
            // began. A changed epoch sets resourceEpochChanged instead. When both are 0, neither
            // key is written.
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

    private void runControlPlaneRequest(PluginCall call, ControlPlaneObservation observation) {
        connectIpRequestBlocking(call, observation);
    }

}
