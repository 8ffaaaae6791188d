package com.lannora.vpn;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {
    /**
     * Shared by all calls. Submissions can be rejected when it is busy, and the probe path treats
     * a rejection as a skipped direct comparison.
     */
    private static final ExecutorService dnsProbeExecutor =
        boundedExecutor("vpn-dns-probe", 2, 4, 12);
    /**
     * Result of looking up the VPN network by interface name. observedName is never null, and a
     * match needs both a network and the MATCHED status.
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

    /**
     * Mutable outcome of one egress probe. A fresh instance reads as not ok, status 0 and zero
     * timings, which the skipped direct probe relies on.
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
     * Always resolves the call, never rejects it. Ownership is checked again after each slow
     * phase, so a session replaced mid-probe gets STALE_PROBE instead of a result.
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
            // An explicit timeoutMs wins; otherwise the wall-clock deadlineAt is turned into a
            // remaining budget. For example, deadlineAt of now plus 8000 gives 8000 ms, and a
            // deadline already in the past gives zero or less, which is refused below.
            if (remainingTimeoutMs <= 0) remainingTimeoutMs = callDeadlineUnix - System.currentTimeMillis();
            // All three binding values are required; a candidate attempt id may be empty.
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
            // Converts the remaining budget to an elapsedRealtime deadline, so wall-clock changes
            // after this point cannot stretch or shrink the probe. Every later budget is measured
            // against this value.
            final long probeDeadlineElapsed = SystemClock.elapsedRealtime() + remainingTimeoutMs;
            // Checked before any network work, so a stale caller costs no lookups.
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
            // The interface wait keeps 3000 ms of the remaining budget in reserve for the later
            // steps and is capped at 2500 ms. For example, 8000 ms remaining waits 2500, 4000 ms
            // remaining waits 1000, and anything under 3000 ms waits 0.
            VpnNetworkMatch networkMatch = awaitVpnNetworkByInterface(
                    expectedTunName,
                    Math.max(0, Math.min(2500,
                            probeDeadlineElapsed - SystemClock.elapsedRealtime() - 3000)));
            Network vpnNetwork = networkMatch.network;
            // Late binding runs only while this TUN resource epoch is still held and either the
            // interface name or a counter baseline was never recorded. Otherwise the stored name
            // and baseline are used as they are.
            if (vpnNetwork != null && NexusVpnService.holdsTunResource(expectedTunResourceEpoch)
                    && (expectedTunName.isEmpty() || baselineRx < 0 || baselineTx < 0)) {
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
                // When adoption succeeds, the counters just read become the baseline. The deltas
                // reported later then cover only traffic from this point on, not traffic from
                // before the binding.
                if (NexusVpnService.adoptLateTunInterfaceName(prefs,
                        expectedTunResourceEpoch, observedIdentity, observedCounters,
                        observedElapsedMs)) {
                    expectedTunName = observedIdentity.name;
                    baselineRx = observedCounters.rx;
                    baselineTx = observedCounters.tx;
                    baselineElapsedMs = observedElapsedMs;
                    baselineProvider = observedCounters.provider;
                    // The network is looked up again by the adopted name only when the first
                    // lookup did not match. A match that already succeeded is never replaced.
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
            // Any DNS failure, including a missing VPN network, leaves dnsOk false with whatever
            // counts were reached. The probe carries on.
            try {
                if (vpnNetwork == null) {
                    throw new SocketException("Exact VPN network is unavailable");
                }
                // The lookup gets the remaining budget clamped to between 1 and 1500 ms.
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
                // Under IPV4_ONLY, a single AAAA answer makes DNS fail. Other policies need at
                // least one address of either family.
                dnsOk = "IPV4_ONLY".equals(ipFamilyPolicy)
                    ? aCount > 0 && aaaaCount == 0
                    : aCount + aaaaCount > 0;
            } catch (Exception ignored) {}

            // Runs even without a VPN network; how that case is reported is left to
            // runTunExchange.
            String tunExchange = runTunExchange(vpnNetwork,
                    TunExchange.waitMs(probeDeadlineElapsed - SystemClock.elapsedRealtime()));

            if (!isCurrentVpnProbeOwner(expectedSessionId, expectedGeneration,
                    expectedCandidateAttemptId, expectedResourceEpoch)) {
                ret.put("success", false);
                ret.put("errorCode", "STALE_PROBE");
                ret.put("error", "VPN probe owner changed");
                call.resolve(ret);
                return;
            }

            String urlStr = call.getString("url");
            if (urlStr == null || urlStr.trim().isEmpty()) {
                urlStr = "https://www.cloudflare.com/cdn-cgi/trace";
            }
            urlStr = urlStr.trim();
            // A malformed URL throws here and is reported through the outer catch with success
            // false.
            URI requestedUri = URI.create(urlStr);
            String scheme = requestedUri.getScheme() == null ? "" : requestedUri.getScheme().toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new RuntimeException("Unsupported URL scheme: " + scheme);
            }

            // The connect timeout defaults to 4000 ms and is capped at 10000 ms and at the
            // remaining budget, with a floor of 250. The read timeout allows 2000 ms more within
            // the same cap. For example, 6000 ms remaining with no timeoutMs gives 4000 and 6000.
            Integer timeoutArg = call.getInt("timeoutMs");
            long timeoutBudget = Math.max(250,
                probeDeadlineElapsed - SystemClock.elapsedRealtime());
            int httpTimeoutMs = (int) Math.max(250, Math.min(timeoutBudget,
                Math.min(10000,
                (timeoutArg == null) ? 4000 : timeoutArg)));
            int httpReadTimeoutMs = (int) Math.max(250,
                Math.min(timeoutBudget, httpTimeoutMs + 2000L));
            Integer bytesArg = call.getInt("bytes");
            // The read limit defaults to 65536 bytes and is clamped to between 1024 and 524288.
            int readLimit = Math.max(1024,
                Math.min(524288, (bytesArg == null) ? 65536 : bytesArg));
            // The 250 ms timeout floor can outlast the deadline, so the HTTP probes start only
            // while some budget remains.
            if (probeDeadlineElapsed <= SystemClock.elapsedRealtime()) {
                ret.put("success", false);
                ret.put("errorCode", "PROBE_DEADLINE_EXCEEDED");
                ret.put("error", "VPN probe deadline exceeded");
                call.resolve(ret);
                return;
            }

            Proxy activeProxy = activeSocksProxy();
            List<String> gatewayUrlsForProbe = readStringList(call, "appGatewayUrls");
            final List<URI> egressProbeTargets = egressProbeCandidates(requestedUri,
                    gatewayUrlsForProbe);
            boolean detailedTargets = call.getBoolean("detailedTargets", true);
            List<EgressProbeTargets.TargetRef> targetRefs =
                EgressProbeTargets.refs(egressProbeTargets, requestedUri, gatewayUrlsForProbe);
            List<String> publicTargetIds =
                EgressProbeTargets.ids(egressProbeTargets, requestedUri, gatewayUrlsForProbe);
            // Per-target outcomes exist only when detailedTargets is on, which is the default.
            // Every use below is null-guarded.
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

            // The direct probe runs on the shared executor while the SOCKS probe runs on this
            // thread, so both measure the same moment. A full executor only skips the direct
            // comparison.
            try {
                directProbeJob = dnsProbeExecutor.submit(() -> probeEgress(Proxy.NO_PROXY,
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
                // The direct probe gets at most 2000 ms more after the SOCKS probe has returned.
                // Rejection, timeout and failure all land in the catch below, and its outcomes are
                // closed as CAPACITY only when the job was never queued.
                directResult = directProbeJob.get(2000L, TimeUnit.MILLISECONDS);
            } catch (Exception directSkip) {
                if (directProbeJob != null) directProbeJob.cancel(true);
                if (directTargetOutcomes != null) {
                    directTargetOutcomes.close(directProbeJob == null
                        ? "CAPACITY"
                        : "CALLER_CANCELLED");
                }
                // The placeholder keeps ok false, status 0 and a null egress IP, so the direct
                // fields below still resolve without null checks.
                directResult = new HttpProbeResult();
                directResult.error = "Direct probe did not finish in time";
            }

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
            // Only 2xx and 3xx answers count as reachable.
            boolean vpnReachable =
                vpnResult != null && vpnResult.ok
                    && vpnResult.httpStatus >= 200 && vpnResult.httpStatus < 400;

            // Name and epoch are read again so they can be compared with the values captured
            // earlier. If the TUN resource was rebound during the probe, the exact counters are
            // withheld instead of being compared against a different baseline.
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
            boolean counterProviderChanged = canReadExactTunCounters
                && !NexusVpnService.sameCounterProvider(baselineProvider, counters);
            // Deltas are clamped at zero. A counter that went down is reported as counterReset
            // rather than as negative traffic. For example, a baseline rx of 1000 read back as 800
            // gives a delta of 0 with reset true.
            long dataRxDelta = canReadExactTunCounters && !counterProviderChanged
                ? Math.max(0, counters.rx - baselineRx) : 0;
            long dataTxDelta = canReadExactTunCounters && !counterProviderChanged
                ? Math.max(0, counters.tx - baselineTx) : 0;
            boolean counterReset = canReadExactTunCounters && !counterProviderChanged
                && (counters.rx < baselineRx || counters.tx < baselineTx);
            // -1 means no interval is known, either because there are no exact counters or because
            // no baseline time was recorded. 0 or more is milliseconds on the elapsedRealtime
            // clock.
            long counterIntervalMs = canReadExactTunCounters && baselineElapsedMs > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - baselineElapsedMs)
                : -1;
            // Precedence is provider change, then counter reset, then the identity-derived reason.
            // Only the first reason that applies is reported.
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
            // An egress IP counts as confirmation even when the HTTP status is outside 200 to 399,
            // as long as the probe itself reported ok.
            boolean coreEgressConfirmed = vpnReachable
                || (vpnResult != null && vpnResult.ok && egressIpConfirmed);
            boolean tunPipelineConfirmed = TunExchange.pipelineConfirmed(
                canReadExactTunCounters, counterReset,
                dataRxDelta, dataTxDelta, tunExchange, networkMatch.status);
            // DNS through the TUN is claimed only when exact counters are also available for this
            // resource.
            boolean dnsThroughTunConfirmed =
                canReadExactTunCounters && vpnNetwork != null && dnsOk;
            String protocolForEvidence =
                prefs.getString("protocol", "");
            String dnsModeForEvidence = prefs.getString("dnsMode", "UNDERLAY_DIRECT");
            if (dnsModeForEvidence == null || dnsModeForEvidence.isEmpty()) {
                dnsModeForEvidence = "UNDERLAY_DIRECT";
            }
            // Any protocol not named below, including an empty one, is reported as XRAY.
            String coreIdForEvidence = "XRAY";
            if ("NAIVE_HTTPS".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "NAIVE";
            } else if ("MIERU".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "MIERU";
            } else if ("HYSTERIA2".equalsIgnoreCase(protocolForEvidence)) {
                coreIdForEvidence = "HYSTERIA2";
            }

            // Only core egress decides success. DNS and TUN pipeline evidence are reported but
            // never change this flag.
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
            // TUN_EXCHANGE means the pipeline was confirmed without counter traffic; TUN_COUNTERS
            // means the counters moved.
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
                // SOCKS outcomes come first and direct outcomes follow, in one flat array.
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
            // If the probe failed, its own error is reported. The egress-IP message is used only
            // when the probe succeeded but neither confirmation held.
            if (!vpnResult.ok) {
                ret.put("error", vpnResult.error == null ? "Probe failed" : vpnResult.error);
            } else if (!egressIpConfirmed && !vpnReachable) {
                ret.put("error", "VPN egress IP not found");
            }
            // This final ownership check replaces the whole payload. A caller that is no longer
            // the owner gets only the stale error, never the evidence gathered for the previous
            // owner.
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

}
