package com.lannora.vpn;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {
  private static VpnPermissionPending permissionPending;

  /**
   * Ownership matches only when the current holder is fully set: a non-empty owner, a positive
   * generation and a positive epoch. An unset holder ("", 0, 0) never matches, even when the
   * caller passes the same empty values.
   */
  static boolean matchesControlPlaneOwnership(String currentOwner, long currentGeneration, int currentEpoch, String owner, long generation, int epoch) {
    return currentOwner != null && !currentOwner.isEmpty()
      && currentGeneration > 0L
      && currentEpoch > 0
      && currentOwner.equals(owner)
      && currentGeneration == generation
      && currentEpoch == epoch;
  }

  /**
   * Same rule as control-plane ownership. The current owner, search and attempt ids must all be
   * non-empty and the generation positive before any comparison counts.
   */
  static boolean matchesReachabilityOwnership(String currentOwner, String currentSearchId, String currentAttemptId, long currentGeneration, String owner, String searchId, String attemptId, long generation) {
    return currentOwner != null && !currentOwner.isEmpty()
      && currentSearchId != null && !currentSearchId.isEmpty()
      && currentAttemptId != null && !currentAttemptId.isEmpty()
      && currentGeneration > 0L
      && currentOwner.equals(owner)
      && currentSearchId.equals(searchId)
      && currentAttemptId.equals(attemptId)
      && currentGeneration == generation;
  }

  static boolean matchesVpnProbeOwnership(String currentOwner, long currentGeneration, String currentProbeId, String owner, long generation, String probeId) {
    // A null or empty current probe id accepts any probe id. Owner and generation must still
    // match.
    boolean probeCurrent = currentProbeId == null || currentProbeId.isEmpty() || currentProbeId.equals(probeId);
    return currentOwner != null && !currentOwner.isEmpty()
      && currentGeneration > 0L
      && currentOwner.equals(owner)
      && currentGeneration == generation
      && probeCurrent;
  }

  private static String _lambda$probeCoreVersion$14(Process process) throws IOException {
    return scanCoreVersionBanner(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
  }

  /**
   * Callback failures on outcomes are swallowed, so reporting can never change or abort the probe
   * result. A record is made only when httpProbe returned a result.
   */
  private HttpProbeResult _lambda$probeEgress$20(ProbeTargetOutcomes outcomes, int index, Proxy proxy, URI origin, int connectTimeoutMs, int readTimeoutMs, int maxBytes) {
    if (outcomes != null) {
      try {
        outcomes.started(index);
      } catch (Exception ignored) {
      }
    }
    HttpProbeResult result = httpProbe(proxy, origin, connectTimeoutMs, readTimeoutMs, maxBytes);
    if (outcomes != null && result != null) {
      long bytesRead = result.bytesRead;
      // Egress counts as observed only when an egress IP string is non-empty.
      boolean egressObserved = result.egressIp != null && !result.egressIp.isEmpty();
      try {
        outcomes.record(
          index,
          result.ok,
          result.httpStatus,
          result.connectMs,
          result.ttfbMs,
          result.elapsedMs,
          bytesRead,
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
   * Any failure while resolving is swallowed, so this callback never throws back to its caller.
   */
  private void _lambda$requestAddQuickSettingsTile$17(PluginCall call, Integer resultCode) {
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

  private static void _lambda$requestNotificationPermission$16(Activity activity) {
    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43001);
  }

  private static InetAddress _lambda$resolveHostBounded$2(String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  private static void _lambda$runUncachedTunExchange$6(Runnable task) {
    task.run();
  }

  private void _lambda$setDomainRoutingRules$10(PluginCall call) {
    setDomainRoutingRulesBlocking(call);
  }

  private void _lambda$setSplitTunnelRules$9(PluginCall call) {
    setSplitTunnelRulesBlocking(call);
  }

  /**
   * Subject and text must be non-null because isEmpty is called on them. Any exception here
   * rejects the call instead of propagating.
   */
  private void _lambda$shareDiagnosticFile$31(PluginCall call, String fileName, String content, String mimeType, String subject, String text, String chooserTitle) {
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
        long cutoff = System.currentTimeMillis() - 86400000L;
        for (File old : existing) {
          // Only plain files are pruned. A failed delete is ignored and retried on the next share.
          if (old.isFile() && old.lastModified() < cutoff) old.delete();
        }
      }
      File file = new File(shareDir, fileName);
      // The trailing separator stops a sibling such as "diagnostic-share2/x" from passing the
      // prefix test. Canonical paths resolve "..", so a name like "../x" is rejected.
      String basePath = shareDir.getCanonicalPath() + File.separator;
      if (!file.getCanonicalPath().startsWith(basePath)) {
        call.reject("Invalid diagnostic file name");
        return;
      }
      // A file with the same name is overwritten, not appended to.
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(content.getBytes(StandardCharsets.UTF_8));
      }
      // The authority must equal the one declared for the FileProvider. Otherwise getUriForFile
      // throws, and the catch below rejects the call.
      Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType(mimeType);
      send.putExtra(Intent.EXTRA_STREAM, uri);
      if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
      // Without this grant the receiving app cannot open the content URI.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = createDiagnosticShareChooser(ctx, send, chooserTitle, fileName);
      // Needed because the chooser is started from a Context that may not be an Activity.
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

  private static int _lambda$sortNewestFirst$4(File left, File right) {
    // Arguments are reversed for descending order. Files with equal times keep their relative
    // order, because object sorting is stable.
    return Long.compare(right.lastModified(), left.lastModified());
  }

  static final class HttpProbeResult {
    boolean ok;
    int httpStatus;
    long connectMs;
    long ttfbMs;
    long elapsedMs;
    int bytesRead;
    String error;
    String exceptionClass;
    String failurePhase;
    String egressIp;
    String urlUsed;
    String redirectLocation;

    private HttpProbeResult() {}
  }

  private void _lambda$status$18(PluginCall call) {
    try {
      call.resolve(buildStatusSnapshot());
    } catch (Exception ex) {
      call.reject("Failed to read status: " + ex.getMessage());
    }
  }

  private JSObject leaseJson(ConnectionControlLease lease) {
    JSObject result = new JSObject();
    // A null lease is reported as NONE. searchId and attemptId are omitted when empty.
    ConnectionControlLease value = lease == null ? ConnectionControlLease.NONE : lease;
    result.put("owner", value.owner);
    result.put("generation", value.generation);
    result.put("expiresAt", value.expiresAt);
    if (!value.searchId.isEmpty()) result.put("searchId", value.searchId);
    if (!value.attemptId.isEmpty()) result.put("attemptId", value.attemptId);
    return result;
  }

  private void listLocalSessionsBlocking(PluginCall call, int limit) {
    try {
      File root = ensureDir(sessionsDir(getContext()));
      File[] allDirs = root == null ? null : root.listFiles(File::isDirectory);
      JSONArray sessions = new JSArray();
      if (allDirs != null && allDirs.length > 0) {
        // Each summary is read once, keyed by path, so the comparator does not reread files on
        // every comparison.
        HashMap<String, JSONObject> summaryBySessionPath = new HashMap<>();
        for (File dir : allDirs) {
          summaryBySessionPath.put(dir.getAbsolutePath(), readJsonObject(new File(dir, "summary.json")));
        }
        Arrays.sort(allDirs, (a, b) -> _lambda$listLocalSessionsBlocking$28(summaryBySessionPath, a, b));
        // A limit of zero or less yields an empty list.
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
          // Timestamps are added only when present, so a missing value stays distinct from 0.
          if (s.has("startedAt")) entry.put("startedAt", s.optLong("startedAt", 0));
          if (s.has("endedAt")) entry.put("endedAt", s.optLong("endedAt", 0));
          if (s.has("updatedAt")) entry.put("updatedAt", s.optLong("updatedAt", 0));
          entry.put("durationSeconds", s.optLong("durationSeconds", 0));
          // Negative byte counts are clamped to 0. durationSeconds is passed through unclamped.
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
   * Logging never throws; every failure is dropped. A null or empty level becomes "info".
   */
  private void logInternal(String level, String event, String message, JSONObject data, String scope, String sessionId) {
    try {
      Context ctx = getContext();
      if (ctx == null) return;

      String lvl = (level == null || level.isEmpty()) ? "info" : level.trim();
      String normalizedLevel = lvl.toLowerCase(Locale.ROOT);
      boolean debugEnabled = isDebugBuild(ctx);
      // Debug-level lines reach the file only in debug builds. All other levels are always
      // written.
      boolean writeToFile = debugEnabled || !"debug".equals(normalizedLevel);

      String normalizedScope = (scope == null) ? "" : scope.trim().toLowerCase(Locale.ROOT);
      boolean isSession = "session".equals(normalizedScope);
      String sid = sessionId == null ? "" : sessionId.trim();
      // An empty sessionId falls back to the stored session, so session-scoped lines still land in
      // that session's folder.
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
      // Mirroring happens before the debug filter, so it sees every line.
      DiagLogMirror.mirror(ctx, obj);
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
      // Appending to an existing file does not change its directory's time. Touching it keeps the
      // directory's modification time at the latest event.
      if (parent != null) parent.setLastModified(System.currentTimeMillis());
    } catch (Exception ignored) {}
  }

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

        // Missing fields default to type domain_suffix and action direct. Snake_case keys are read
        // as fallbacks.
        String ruleType = rule.optString("type", rule.optString("rule_type", "domain_suffix")).trim().toLowerCase(Locale.ROOT);
        String ruleValue = rule.optString("value", rule.optString("rule_value", "")).trim().toLowerCase(Locale.ROOT);
        String ruleAction = rule.optString("action", rule.optString("rule_action", "direct")).trim().toLowerCase(Locale.ROOT);
        if (ruleValue.isEmpty()) continue;

        // A prefix is removed only when it pairs with its type. For example, "domain:example.com"
        // under domain_suffix becomes "example.com".
        if ("domain".equals(ruleType) && ruleValue.startsWith("full:")) ruleValue = ruleValue.substring(5);
        else if ("domain_suffix".equals(ruleType) && ruleValue.startsWith("domain:")) ruleValue = ruleValue.substring(7);
        else if ("domain_keyword".equals(ruleType) && ruleValue.startsWith("keyword:")) ruleValue = ruleValue.substring(8);
        else if ("domain_regex".equals(ruleType) && ruleValue.startsWith("regexp:")) ruleValue = ruleValue.substring(7);

        boolean matches = false;
        if ("domain".equals(ruleType)) {
          matches = target.equals(normalizeProbeHost(ruleValue));
        } else if ("domain_suffix".equals(ruleType)) {
          String suffix = normalizeProbeHost(ruleValue);
          // "example.com" matches "a.example.com" but not "badexample.com".
          matches = target.equals(suffix) || target.endsWith("." + suffix);
        } else if ("domain_keyword".equals(ruleType)) {
          matches = target.contains(ruleValue);
        } else if ("domain_regex".equals(ruleType)) {
          // The pattern must match the whole host. An invalid pattern throws, and the catch below
          // skips that rule.
          matches = target.matches(ruleValue);
        } else if ("geosite".equals(ruleType)) {
          matches = target.equals(ruleValue) || target.endsWith("." + ruleValue);
        }
        if (!matches) continue;

        String route = "proxy";
        // Any action other than block or direct routes through the proxy.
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
  private String nativeCommandId(String value, String prefix) {
    // A valid caller id is kept. Otherwise a fresh id is built from the prefix, for example
    // "connect-" followed by a random UUID, with "command" used when the prefix is null.
    return NexusVpnService.isValidNativeCommandId(value) ? value
      : (prefix == null ? "command" : prefix) + "-" + UUID.randomUUID().toString();
  }

  private String normalizeProbeHost(String value) {
    if (value == null) return "";
    String normalized = value.trim().toLowerCase(Locale.ROOT);
    if (normalized.startsWith("www.")) normalized = normalized.substring(4);
    return normalized;
  }

  private static JSObject observationData(
    ControlPlaneObservation observation
  ) {
    JSObject data = new JSObject();
    data.put("observation", observationJs(observation));
    return data;
  }

  static JSObject observationJs(
    ControlPlaneObservation observation
  ) {
    JSObject value = new JSObject();
    for (Map.Entry<String, Object> item : observation.toMap().entrySet()) {
      value.put(item.getKey(), observationValue(item.getValue()));
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static Object observationValue(Object value) {
    // Null becomes JSONObject.NULL because putting a Java null into a JSONObject removes the key
    // instead of storing null.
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
        // Map keys of any type are stringified, and nested lists and maps are converted
        // recursively.
        result.put(String.valueOf(entry.getKey()), observationValue(entry.getValue()));
      }
      return result;
    }
    return value;
  }

  /**
   * "HTTP/1.1 200 OK" gives 200. "HTTP/1.1 204\r\n" has no second space, so the code falls back to
   * the CR and gives 204. "HTTP/1.1 200" with no terminator gives 0, as does any non-numeric code.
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

  private VpnPermissionPending permissionPending() {
    // The holder is created once per process, under the class lock, and shared by all plugin
    // instances. It keeps the application context rather than an activity.
    synchronized (VPNPlugin.class) {
      if (permissionPending == null) {
        Context appContext = getContext().getApplicationContext();
        permissionPending = new VpnPermissionPending(
          VpnPermissionPending.PROCESS_EPOCH,
          new VpnPermissionPending.Mirror() {
            @Override
            public VpnPermissionPending.Record read() {
              SharedPreferences store = SecurePrefs.get(appContext);
              // Missing keys read as "" or 0. The argument order must follow the Record
              // constructor, which differs from the write order below.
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
              I(SecurePrefs.get(appContext).edit()).apply();
            }
          }
        );
      }
      return permissionPending;
    }
  }

  private void persistHealthSnapshot(Context ctx, JSObject snapshot) {
    if (ctx == null || snapshot == null) return;
    try {
      JSONObject export = AndroidSystemHealth.snapshotForLogs(snapshot);
      byte[] bytes = export.toString(2).getBytes(StandardCharsets.UTF_8);
      // false truncates, so each snapshot replaces the previous one. Any write failure is ignored.
      try (FileOutputStream output = new FileOutputStream(healthSnapshotFile(ctx), false)) {
        output.write(bytes);
      }
    } catch (Exception ignored) {
    }
  }

  private SharedPreferences prefs() {
    return SecurePrefs.get(getContext());
  }

  private boolean prepareNativeCommandAck(String commandId) {
    String key = NexusVpnService.nativeCommandAckKey(commandId);
    // Returns false for an empty key. commit writes synchronously and reports success, so false
    // also means a stale ack may still be stored.
    return !key.isEmpty() && prefs().edit().remove(key).commit();
  }

}
