package com.lannora.vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

// Last rules JSON seen by countJsonArrayItems() and its item count, to skip re-parsing.
private static String cachedRulesJson = null;
private static int cachedRulesCount = 0;

  /**
   * Коллектор активных environment-сигналов (root/frida/etc). Возвращает
   * пустой массив если ничего не нашли.
   */
  private JSArray collectEnvironmentSignals() {
    // Each signal name is added at most once. On an unexpected exception, the outer catch returns
    // whatever was collected so far.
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
      // Stops at the first match, so any number of su binaries gives a single signal.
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
        // Reports the class only if this plugin's class loader can resolve it.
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
   * Sends the request with the connectIp token through ConnectIpHttpClient.request. Unlike
   * controlPlaneRequestBlocking, it makes no transport, endpoint, proxy or session-ownership
   * checks.
   */
  private void connectIpRequestBlocking(PluginCall call, ControlPlaneObservation observation) {
    // Started before any validation, so every preflight rejection below still returns observation
    // data.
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
      // An explicit timeoutMs wins. Only when it is zero or negative is the budget derived from
      // deadlineAt, e.g. a deadline 12000 ms ahead gives 12000.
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
          // Headers that fail isAllowedControlPlaneHeader are dropped silently. LinkedHashMap
          // keeps the caller's order, and optString turns non-string values into text.
          if (isAllowedControlPlaneHeader(key)) headers.put(key, values.optString(key, ""));
        }
      }
      String body = call.getString("body");
      // The 1 MiB limit (1048576) is counted in UTF-8 bytes, not chars, so multi-byte text reaches
      // it sooner.
      if (body != null && body.getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
        rejectPreflight(call, observation, "Native control-plane request body is too large", "CONTROL_PLANE_BODY_TOO_LARGE");
        return;
      }
      // The timeout is clamped to 500..30000 ms: 200 becomes 500, 45000 becomes 30000, 12000 stays
      // 12000.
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
      call.reject(err.getMessage(), err.code, observationData(observation));
    } catch (Exception err) {
      Log.w("NexusVpnPlugin", "Connect-IP control-plane request failed: " + describeControlPlaneCall(call), err);
      observation.failed("CONNECT_IP_REQUEST_FAILED", err, null);
      call.reject("Connect-IP request failed: " + err.getMessage(), "CONNECT_IP_REQUEST_FAILED", observationData(observation));
    }
  }

  /**
   * Returns null when there is no context or the lookup throws, so callers must handle null.
   */
  private ConnectivityManager connectivity() {
    try {
      Context context = getContext();
      return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    } catch (Exception ignored) {
      return null;
    }
  }

  private void controlPlaneRequestBlocking(PluginCall call, ControlPlaneObservation observation) {
    observation.started();
    try {
      String transportId = call.getString("transportId", "");
      String baseUrl = call.getString("baseUrl", "");
      String path = call.getString("path", "");
      String method = call.getString("method", "GET").trim().toUpperCase(Locale.ROOT);
      String proxyHost = call.getString("proxyHost", "");
      Integer reportedProxyPort = call.getInt("proxyPort");
      // A missing port becomes 0, which the proxy range check below rejects.
      int proxyPort = reportedProxyPort == null ? 0 : reportedProxyPort;
      long deadlineAt = readCallEpochMillis(call, "deadlineAt");
      long timeoutMs = readCallEpochMillis(call, "timeoutMs");
      String expectedSessionId = call.getString("tunnelSessionId", "");
      long expectedGeneration = readCallEpochMillis(call, "nativeGeneration");

      // "native_socks_https" is the only transport accepted.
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
      // URI.create throws on a malformed baseUrl. That exception lands in the generic catch as
      // CONTROL_PLANE_REQUEST_FAILED, not as a preflight rejection.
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
      // The caller must bind the request to a session and a positive generation. An empty id or a
      // generation of zero or less is rejected before any comparison, so an unbound request cannot
      // match an empty stored session.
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
      // A port of zero or less means no SOCKS proxy is active. The caller's port must also equal
      // the active one, so a request can never reach a proxy that belongs to another session.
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
      // The tunnel can be torn down or replaced while the request is in flight, so session id,
      // generation and SOCKS port are read again afterwards and compared with the values captured
      // before the request. On any mismatch the response already built above is discarded and the
      // call is rejected as STALE_CONTROL_PLANE_REQUEST.
      if (!matchesControlPlaneOwnership(
          expectedSessionId,
          expectedGeneration,
          proxyPort,
          preferences.getString("sessionId", ""),
          preferences.getLong("nativeGeneration", 0L),
          activeSocksPort()
      )) {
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

  private boolean coreBinaryExists(String name) {
    try {
      String dir = getContext().getApplicationInfo().nativeLibraryDir;
      if (dir == null || dir.trim().isEmpty()) return false;
      java.io.File file = new java.io.File(dir, name);
      // A zero-length file counts as missing.
      return file.exists() && file.isFile() && file.length() > 0;
    } catch (Exception ignored) {
      return false;
    }
  }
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
        // read returns -1 at end of stream, which ends the loop. Any failure yields "", so callers
        // must treat "" as "no hash".
        while ((read = stream.read(buffer)) > 0) {
          digest.update(buffer, 0, read);
        }
      }

      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        // Masking with 0xff stops sign extension, so byte -1 prints "ff", not "ffffffff". The
        // result is 64 lowercase hex chars.
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private int countJsonArrayItems(String raw) {
    try {
      if (raw == null || raw.trim().isEmpty()) return 0;
      // The check and the update each hold the class lock, so cachedRulesJson and cachedRulesCount
      // are always seen as a pair. Parsing runs outside the lock, so two threads may parse the
      // same string. Blank input and invalid JSON return 0 and are never cached.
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

  private Intent createDiagnosticShareChooser(
      Context context,
      Intent sendIntent,
      String title,
      String fileName
  ) {
    try {
      // From Android S on, a PendingIntent must state its mutability. It is mutable so the chooser
      // can add EXTRA_CHOSEN_COMPONENT to the callback broadcast.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
          : PendingIntent.FLAG_UPDATE_CURRENT;
      final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
          try {
            // The receiver unregisters itself on its first delivery, so each chooser gets at most
            // one callback.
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
      // A non-exported receiver plus setPackage on the callback keeps the broadcast inside this
      // app.
      ContextCompat.registerReceiver(
          appContext,
          receiver,
          filter,
          ContextCompat.RECEIVER_NOT_EXPORTED
      );
      Intent callback = new Intent("com.lannora.vpn.DIAGNOSTIC_SHARE_CHOSEN")
          .setPackage(context.getPackageName());
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          appContext,
          (int) (System.currentTimeMillis() & Integer.MAX_VALUE),
          callback,
          flags
      );
      return Intent.createChooser(sendIntent, title, pendingIntent.getIntentSender());
    } catch (Exception err) {
      Log.w("NexusVpnPlugin", "Share chooser callback unavailable: " + err.getMessage());
      // Without a callback, diagnosticShareChosen is never sent for this share.
      return Intent.createChooser(sendIntent, title);
    }
  }

  private long currentUnderlayEpoch() {
    try {
      UnderlayEpochTracker.Change change = PhysicalNetworkSelector.refresh(getContext(), connectivity(), telephony());
      // Logs both real epoch changes and condition-only changes. Returns 0 when refresh gives null
      // or anything throws.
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

  private void deleteRecursively(File file) {
    // Children are deleted first because File.delete fails on a non-empty directory. listFiles
    // returns null on an I/O error, and failed deletes are ignored.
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
    // Only the host and the path without its query are logged, so query parameters and the full
    // base URL stay out of the log.
    return method + " " + baseUrl + (queryIndex >= 0 ? path.substring(0, queryIndex) : path);
  }

  private String distributionFlavor() {
    return "advanced".toLowerCase(Locale.ROOT);
  }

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
    // Fields are joined with "|" in a fixed order, and the booleans appear as "true" or "false".
    // Reordering or adding a field changes every resulting hash.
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

  private List<java.net.URI> egressProbeCandidates(java.net.URI original, List<String> ips) {
    return EgressProbeTargets.build(original, ips);
  }

  /** True when the data ends with the HTTP/1.1 chunked-encoding terminator "0\r\n\r\n". */
  private static boolean endsWithChunkTerminator(byte[] data) {
    // Fewer than 5 bytes cannot hold the terminator. For an ASCII tail, endsWith on the 5-char
    // string is an exact match.
    if (data == null || data.length < 5) return false;
    String tail = new String(data, data.length - 5, 5, StandardCharsets.UTF_8);
    return tail.endsWith("0\r\n\r\n");
  }

  private void enforceRetention(Context context) {
    if (context == null) return;
    // Admins skip retention entirely. For everyone else, each directory is created if needed and
    // then passed to cleanupOldDirs with a limit of 10.
    if (isAdmin()) return; // admins keep the full history

    File sessionsDir = sessionsDir(context);
    cleanupOldDirs(ensureDir(sessionsDir), 10);

    File runsDir = runsDir(context);
    cleanupOldDirs(ensureDir(runsDir), 10);
  }

}
