package com.lannora.vpn;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

@CapacitorPlugin(name = "VPN")
public class VPNPlugin extends Plugin {

    /**
     * Result of one HTTP probe. The constructor is private, so only VPNPlugin creates instances.
     */
    static final class HttpProbeResult {
        boolean ok;
        int httpStatus;
        long connectMs;
        long ttfbMs;
        long elapsedMs;
        String egressIp;
        int bytesRead;
        String error;
        String failurePhase;
        String exceptionClass;
        String urlUsed;
        String redirectLocation;

        private HttpProbeResult() {}
    }

    private void _lambda$controlPlaneRequest$8(PluginCall call, ControlPlaneObservation observation) {
        controlPlaneRequestBlocking(call, observation);
    }

    private void _lambda$coreVersions$15(PluginCall call) {
        JSObject out = new JSObject();
        out.put("success", true);
        out.put("schemaVersion", 2);
        out.put("appBuild", getAppVersionCode());
        out.put("flavor", distributionFlavor());
        String[] abis = Build.SUPPORTED_ABIS;
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI. An empty string is
        // reported when the array is null or empty.
        out.put("abi", abis != null && abis.length > 0 ? abis[0] : "");
        // Format is "<package>:<versionCode>", for example "<package>:42".
        out.put("artifactId", getContext().getPackageName() + ":" + getAppVersionCode());

        try {
            for (TransportCore provider : TransportCoreRegistry.all()) {
                String logicalId = provider.id();
                String libraryName = provider.nativeLibraryName();
                String[] argsVariants = provider.versionArgs();
                String banner = probeCoreVersion(libraryName, argsVariants);
                String ver = extractSemver(banner);
                // Falls back to the stored version manifest when the running binary's banner holds
                // no semantic version.
                if (ver.isEmpty()) ver = extractSemver(readCoreVersionManifest(logicalId));

                boolean binaryPresent = coreBinaryExists(libraryName);
                boolean binaryRunnable = banner != null && !banner.trim().isEmpty();
                // A core counts as available only when its binary exists and also printed a
                // non-blank banner.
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
     * Retention is best-effort here, so any failure is silently dropped.
     */
    private void _lambda$enforceRetentionAsync$5(Context ctx) {
        try {
            enforceRetention(ctx);
        } catch (Exception ignored) {
        }
    }

    private void _lambda$exportLogs$29(PluginCall call) {
        try {
            Context context = getContext();

            File cacheDir = context.getCacheDir();
            File legacyFilesDir = context.getFilesDir();

            long tsMillis = System.currentTimeMillis();
            // The millisecond timestamp keeps export names distinct. Two exports in the same
            // millisecond would write to the same file.
            File output = new File(cacheDir, "nexus-vpn-logs-" + tsMillis + ".zip");

            String scope = call.getString("scope");
            // Full history is exported only when scope is "all" (trimmed, any case) and the caller
            // is admin. Otherwise only the 10 newest runs and sessions are included.
            boolean exportAll = scope != null && scope.trim().equalsIgnoreCase("all") && isAdmin();

            JSONObject meta = new JSONObject();
            meta.put("timestamp", tsMillis);
            meta.put("isAdmin", isAdmin());
            meta.put("exportScope", exportAll ? "all" : "recent");
            // Each metadata block has its own catch, so a missing field never aborts the export.
            try {
                String pkg = context.getPackageName();
                meta.put("package", pkg);
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo info = pm.getPackageInfo(pkg, 0);
                    meta.put("versionName", info.versionName);
                    // getLongVersionCode exists from API 28. Older releases only have the int
                    // versionCode.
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
                // The stored URI is passed through redactUri before it goes into the shared
                // archive.
                meta.put("uri", NexusVpnService.redactUri(prefs.getString("uri", "")));
                meta.put("serverId", prefs.getString("serverId", ""));
                meta.put("sessionId", prefs.getString("sessionId", ""));
                meta.put("runId", ensureRunId());
            } catch (Exception ignored) {
            }

            int runsIncluded = 0;
            int sessionsIncluded = 0;

            // The zip is closed by try-with-resources before sharing. This ensures the receiving
            // app and the size reported below see the finished archive.
            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(output))) {
                zipAdd(zipOut, "meta.json", meta.toString(2).getBytes(StandardCharsets.UTF_8));
                // Each file added to the archive has a byte limit. It is 64 KiB here, 512 KiB for
                // events and 256 KiB for core logs.
                zipAdd(zipOut, "android-system-health.json", readTailBytes(healthSnapshotFile(context), 64 * 1024));

                File runsDir = ensureDir(runsDir(context));
                // listFiles returns null when the directory is missing or unreadable. In that case
                // this section is skipped.
                File[] runDirs = runsDir == null ? null : runsDir.listFiles(File::isDirectory);
                if (runDirs != null) {
                    sortNewestFirst(runDirs);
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

                        for (TransportCore provider : TransportCoreRegistry.all()) {
                            File coreLog = new File(d, provider.id() + ".log");
                            // One log per registered transport core, named "<id>.log" inside the
                            // session directory.
                            zipAdd(zipOut, "sessions/" + sessionId + "/" + coreLog.getName(), readTailBytes(coreLog, 256 * 1024));
                        }

                        zipAdd(zipOut, "sessions/" + sessionId + "/tun2socks.log", readTailBytes(new File(d, "tun2socks.log"), 256 * 1024));

                        sessionsIncluded++;
                    }
                }

                // Older log locations in filesDir are still collected alongside the per-session
                // logs.
                File legacyXray = new File(legacyFilesDir, "xray.log");
                zipAdd(zipOut, "legacy/xray.log", readTailBytes(legacyXray, 256 * 1024));

                File legacyTun = new File(legacyFilesDir, "tun2socks.log");
                zipAdd(zipOut, "legacy/tun2socks.log", readTailBytes(legacyTun, 256 * 1024));
            }

            // The authority must match the FileProvider declared for "<package>.fileprovider". The
            // output lives in the cache dir, which that provider has to expose.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", output);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the app picked in the chooser cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Share VPN logs");
            // Required because the context may not be an Activity, and starting an activity from a
            // non-Activity context needs NEW_TASK.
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

    private void _lambda$getDiagnosticTail$30(NativeDiagnosticTail.Owner owner, int lines, int maxBytes, PluginCall call) {
        try {
            Context ctx = getContext();
            // An empty session id means there is no directory to read. A non-empty id goes through
            // safePathComponent before being used as a path.
            File sessionDir = owner.sessionId.isEmpty() ? null : new File(sessionsDir(ctx), safePathComponent(owner.sessionId));
            ArrayList<String> logFiles = new ArrayList<>();
            for (TransportCore provider : TransportCoreRegistry.all()) logFiles.add(provider.id() + ".log");
            logFiles.add("xray-routing.log");
            logFiles.add("tun2socks.log");
            JSONObject tail = NativeDiagnosticTail.readForOwner(sessionDir, logFiles, owner, lines, maxBytes);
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

    private void _lambda$getUnderlayIdentity$19(PluginCall call) {
        try {
            call.resolve(underlayIdentityJson());
        } catch (Exception e) {
            call.reject("Failed to read underlay identity: " + e.getMessage());
        }
    }

    private static int _lambda$listInstalledApps$11(ArrayList<String> labels, Integer a, Integer b) {
        // Labels are compared case-insensitively, so "app" and "App" sort together.
        return labels.get(a).compareToIgnoreCase(labels.get(b));
    }

    private void _lambda$listInstalledApps$12(boolean includeSystem, PluginCall call) {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();

            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            String selfPackage = context.getPackageName();

            ArrayList<JSObject> rows = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (ApplicationInfo app : apps) {
                if (app == null) continue;
                String pkg = app.packageName;
                if (pkg == null) continue;
                // This app's own package is never listed.
                if (pkg.equals(selfPackage)) continue;

                boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!includeSystem && isSystem) continue;

                String label;
                try {
                    label = String.valueOf(pm.getApplicationLabel(app));
                } catch (Exception ignored) {
                    // If the label cannot be loaded, the package name stands in so every row still
                    // has a name.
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
            // Arrays.sort on an object array is stable, so apps with equal labels keep the order
            // returned by the package manager.
            Arrays.sort(order, (a, b) -> _lambda$listInstalledApps$11(labels, a, b));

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

    private void _lambda$listLocalSessions$27(PluginCall call, int limit) {
        listLocalSessionsBlocking(call, limit);
    }

    private static int _lambda$listLocalSessionsBlocking$28(
            HashMap<String, JSONObject> summaryBySessionDir,
            File a,
            File b
    ) {
        JSONObject sa = summaryBySessionDir.get(a.getAbsolutePath());
        JSONObject sb = summaryBySessionDir.get(b.getAbsolutePath());

        // A session's time is the later of updatedAt and startedAt. For example, updatedAt 0 and
        // startedAt 500 gives 500. A missing summary counts as 0, so such sessions sort last.
        long aTs = sa == null ? 0 : Math.max(sa.optLong("updatedAt", 0), sa.optLong("startedAt", 0));
        long bTs = sb == null ? 0 : Math.max(sb.optLong("updatedAt", 0), sb.optLong("startedAt", 0));

        if (aTs == bTs) {
            // When times are equal, the directory modified more recently comes first.
            return Long.compare(b.lastModified(), a.lastModified());
        }
        return Long.compare(bTs, aTs);
    }

    private HttpProbeResult _lambda$probe$25(List<URI> targets, int connectTimeoutMs, int readTimeoutMs, int maxReadBytes, ProbeTargetOutcomes outcomes) {
        // The probe passes null as the first argument to probeEgress.
        return probeEgress(null, targets, connectTimeoutMs, readTimeoutMs, maxReadBytes, outcomes);
    }

}
