/*
 * Builds a read-only JSObject snapshot of power, background, data saver, VPN, Private DNS, app
 * standby and underlying-network conditions, and opens matching system settings screens on
 * request. collect runs each check in turn and passes them one shared severities list. Each check
 * appends its ratings through track, and summary counts that list last. pickUnderlayNetwork runs
 * once inside collect, and its choice is shared by privateDns and underlay so both describe the
 * same network. snapshotForLogs flattens a finished snapshot into a smaller JSONObject, and
 * openSetting tries an ordered list of fallback intents built by settingIntents.
 */
package com.lannora.vpn;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Passive Android environment checks. Nothing in this class mutates device
 * settings or network stacks.
 */
public final class AndroidSystemHealth {
    /**
     * Written into every snapshot; snapshotForLogs also uses it as the default when a snapshot
     * lacks the key.
     */
    static final int SCHEMA_VERSION = 1;

    /**
     * Severity levels, ordered by severityRank as action_recommended 3, recommended 2, unknown 1
     * and ok 0; summary counts every level except ok.
     */
    static final String OK = "ok";
    static final String RECOMMENDED = "recommended";
    static final String ACTION_RECOMMENDED = "action_recommended";
    static final String UNKNOWN = "unknown";

    /**
     * Keys accepted by openSetting after trimming; settingIntents matches them exactly and
     * case-sensitively, so any other string yields an empty intent list.
     */
    static final String SETTING_BATTERY = "battery";
    static final String SETTING_BATTERY_SAVER = "battery_saver";
    static final String SETTING_BACKGROUND_DATA = "background_data";
    static final String SETTING_VPN = "vpn";
    static final String SETTING_PRIVATE_DNS = "private_dns";
    static final String SETTING_WIFI = "wifi";
    static final String SETTING_APP_DETAILS = "app_details";

    /**
     * Upper bounds checked in ascending order with <= in appStandby, so a value between two bounds
     * takes the higher name; for example 25 maps to frequent.
     */
    private static final int BUCKET_ACTIVE = 10;
    private static final int BUCKET_WORKING_SET = 20;
    private static final int BUCKET_FREQUENT = 30;
    private static final int BUCKET_RARE = 40;
    private static final int BUCKET_RESTRICTED = 45;
    private static final int BUCKET_NEVER = 50;
    /**
     * Used as the first private_dns intent; if no activity resolves it, openSetting moves on to
     * the wireless and general settings fallbacks.
     */
    private static final String ACTION_PRIVATE_DNS_SETTINGS =
            "android.settings.PRIVATE_DNS_SETTINGS";

    /**
     * Only static members; never instantiated.
     */
    private AndroidSystemHealth() {}

    /**
     * A null context yields only schemaVersion, checkedAt and supported=false, and no checks run.
     * vpnStatus may be null; vpn treats that as an unreadable status.
     */
    static JSObject collect(Context context, JSObject vpnStatus) {
        JSObject out = new JSObject();
        out.put("schemaVersion", SCHEMA_VERSION);
        out.put("checkedAt", System.currentTimeMillis());
        if (context == null) {
            out.put("supported", false);
            return out;
        }

        out.put("supported", true);
        out.put("sdkInt", Build.VERSION.SDK_INT);
        // safePut drops null or blank values, so manufacturer and model may be absent from the
        // snapshot.
        safePut(out, "manufacturer", Build.MANUFACTURER);
        safePut(out, "model", Build.MODEL);

        // Shared accumulator for all checks. A check that cannot reach its system service appends
        // nothing, vpn appends one to three entries, and underlay appends exactly three whenever a
        // ConnectivityManager is available.
        ArrayList<String> severities = new ArrayList<>();
        out.put("battery", battery(context, severities));
        out.put("background", background(context, severities));
        out.put("dataSaver", dataSaver(context, severities));
        out.put("vpn", vpn(vpnStatus, severities));
        // Null when there is no non-VPN network or the picker cannot settle on one; underlay then
        // tells those two cases apart.
        Network underlay = pickUnderlayNetwork(context);
        out.put("privateDns", privateDns(context, underlay, severities));
        out.put("appStandby", appStandby(context, severities));
        out.put("underlay", underlay(context, underlay, severities));
        out.put("summary", summary(severities));
        return out;
    }

    /**
     * True when VPN networks beyond our own remain. If our tunnel is running but
     * none of its networks were counted, one VPN network is assumed to be ours.
     */
    static boolean anotherVpnNetworkCounted(
            int vpnNetworkCount,
            int ownVpnNetworkCount,
            boolean ownVpnRunning) {
        // Negative own counts are clamped to 0. Example: vpnNetworkCount 2, ownVpnNetworkCount 0,
        // ownVpnRunning true gives 2 - 0 = 2, then one is assumed ours, leaving 1, so the result
        // is true; with vpnNetworkCount 1 the same inputs leave 0, so the result is false.
        int others = vpnNetworkCount - Math.max(0, ownVpnNetworkCount);
        if (ownVpnNetworkCount <= 0 && ownVpnRunning) others--;
        return others > 0;
    }

    /**
     * A null setting becomes the empty string, which matches no key and reports an unknown
     * setting. The result always echoes the trimmed setting, plus success and either error or
     * action with usedFallback.
     */
    static JSObject openSetting(Context context, String rawSetting) {
        String setting = rawSetting == null ? "" : rawSetting.trim();
        JSObject out = new JSObject();
        out.put("setting", setting);
        if (context == null) {
            out.put("success", false);
            out.put("error", "No context");
            return out;
        }

        List<Intent> intents = settingIntents(context, setting);
        if (intents.isEmpty()) {
            out.put("success", false);
            out.put("error", "Unknown setting: " + setting);
            return out;
        }

        // Intents are tried in order. An intent that resolves to no activity is skipped, except
        // for the last one, which is always attempted.
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ComponentName component = intent.resolveActivity(context.getPackageManager());
                // If resolveActivity throws, the exception is swallowed and the start is attempted
                // anyway.
                if (component == null && i < intents.size() - 1) continue;
            } catch (Exception ignored) {}
            try {
                context.startActivity(intent);
                out.put("success", true);
                out.put("action", String.valueOf(intent.getAction()));
                // usedFallback is true whenever the preferred first intent was not the one that
                // started.
                out.put("usedFallback", i > 0);
                return out;
            } catch (ActivityNotFoundException ignored) {
                // Try the next fallback for this setting.
            } catch (Exception e) {
                // Any failure other than a missing activity ends the loop at once, without trying
                // the remaining fallbacks.
                out.put("success", false);
                out.put("error", "Failed to open settings: " + e.getMessage());
                return out;
            }
        }
        // Reached only when every intent was skipped or threw ActivityNotFoundException.
        out.put("success", false);
        out.put("error", "No system screen available for: " + setting);
        return out;
    }

    /**
     * Works on any JSONObject, including a JSObject from collect, and renames nested keys into one
     * flat object. A null input gives an empty object. If any put throws, the fields copied so far
     * are still returned.
     */
    static JSONObject snapshotForLogs(JSONObject snapshot) {
        JSONObject log = new JSONObject();
        if (snapshot == null) return log;
        try {
            log.put("schemaVersion", snapshot.optInt("schemaVersion", SCHEMA_VERSION));
            log.put("supported", snapshot.optBoolean("supported", false));
            log.put("checkedAt", snapshot.optLong("checkedAt", 0L));
            log.put("sdkInt", snapshot.optInt("sdkInt", 0));
            log.put("manufacturer", snapshot.optString("manufacturer", ""));
            log.put("model", snapshot.optString("model", ""));
            JSONObject battery = snapshot.optJSONObject("battery");
            if (battery != null) {
                // JSONObject.NULL marks an absent reading, so logs can tell "not read" apart from
                // false.
                log.put("batteryOptimizationIgnored",
                        battery.has("ignoringBatteryOptimizations")
                                ? battery.optBoolean("ignoringBatteryOptimizations")
                                : JSONObject.NULL);
                log.put("powerSaveMode",
                        battery.has("powerSaveMode") ? battery.optBoolean("powerSaveMode")
                                : JSONObject.NULL);
            }
            JSONObject background = snapshot.optJSONObject("background");
            if (background != null) {
                log.put("backgroundRestricted",
                        background.has("restricted") ? background.optBoolean("restricted")
                                : JSONObject.NULL);
            }
            JSONObject dataSaver = snapshot.optJSONObject("dataSaver");
            // Only the status string is copied; an absent status logs as unknown.
            if (dataSaver != null) log.put("dataSaver", dataSaver.optString("status", UNKNOWN));
            JSONObject vpn = snapshot.optJSONObject("vpn");
            if (vpn != null) {
                // Missing VPN flags log as false, unlike the battery and underlay fields, which
                // log NULL when absent.
                log.put("alwaysOnVpn", vpn.optBoolean("alwaysOnVpnEnabled", false));
                log.put("lockdown", vpn.optBoolean("lockdownVpnEnabled", false));
                log.put("anotherAlwaysOnVpn", vpn.optBoolean("anotherAlwaysOnVpnConfigured", false));
                log.put("lockdownForAnotherVpn", vpn.optBoolean("lockdownForAnotherVpn", false));
                log.put("anotherVpnNetworkActive", vpn.optBoolean("anotherVpnNetworkActive", false));
                // The read error is copied only when the source carried one.
                if (vpn.has("alwaysOnReadError")) {
                    log.put("alwaysOnReadError", vpn.optString("alwaysOnReadError", ""));
                }
            }
            JSONObject privateDns = snapshot.optJSONObject("privateDns");
            if (privateDns != null) log.put("privateDns", privateDns.optString("state", UNKNOWN));
            JSONObject appStandby = snapshot.optJSONObject("appStandby");
            if (appStandby != null) log.put("appStandby", appStandby.optString("bucket", UNKNOWN));
            JSONObject underlay = snapshot.optJSONObject("underlay");
            if (underlay != null) {
                log.put("underlayAvailable", underlay.optBoolean("available", false));
                log.put("underlayAmbiguous", underlay.optBoolean("ambiguous", false));
                log.put("underlayTransport", underlay.optString("transport", UNKNOWN));
                // Like the battery fields, validated and captivePortal log NULL when underlay did
                // not report them, for example when the network or its capabilities were
                // unavailable.
                log.put("underlayValidated", underlay.has("validated")
                        ? underlay.optBoolean("validated") : JSONObject.NULL);
                log.put("captivePortal", underlay.has("captivePortal")
                        ? underlay.optBoolean("captivePortal") : JSONObject.NULL);
            }
            JSONObject summary = snapshot.optJSONObject("summary");
            if (summary != null) {
                log.put("actionableCount", summary.optInt("actionableCount", 0));
                log.put("recommendedCount", summary.optInt("recommendedCount", 0));
            }
        } catch (Exception ignored) {}
        return log;
    }

    /**
     * Appends two severities when PowerManager is available and none when it is not. When a call
     * throws, an unknown severity is still recorded but the matching value key is left out.
     */
    private static JSObject battery(Context context, List<String> severities) {
        JSObject out = new JSObject();
        PowerManager pm = null;
        try {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } catch (Exception ignored) {}
        if (pm == null) {
            out.put("supported", false);
            return out;
        }

        out.put("supported", true);
        try {
            boolean ignored = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            out.put("ignoringBatteryOptimizations", ignored);
            // Exemption from battery optimization rates ok; not being exempt rates recommended.
            out.put("batteryOptimizationSeverity",
                    track(severities, ignored ? OK : RECOMMENDED));
        } catch (Exception ignored) {
            out.put("batteryOptimizationSeverity", track(severities, UNKNOWN));
        }

        try {
            boolean saver = pm.isPowerSaveMode();
            out.put("powerSaveModeSupported", true);
            out.put("powerSaveMode", saver);
            // Power saver turned on rates recommended.
            out.put("powerSaveModeSeverity", track(severities, saver ? RECOMMENDED : OK));
        } catch (Exception ignored) {
            out.put("powerSaveModeSupported", false);
            out.put("powerSaveModeSeverity", track(severities, UNKNOWN));
        }
        return out;
    }

    private static JSObject background(Context context, List<String> severities) {
        JSObject out = new JSObject();
        // isBackgroundRestricted exists only from Android P, so older devices report unsupported
        // and add no severity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            out.put("supported", false);
            return out;
        }
        try {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                out.put("supported", false);
                return out;
            }
            boolean restricted = activityManager.isBackgroundRestricted();
            out.put("supported", true);
            out.put("restricted", restricted);
            // A user-applied background restriction is the one battery-side state rated
            // action_recommended.
            out.put("severity", track(severities, restricted ? ACTION_RECOMMENDED : OK));
        } catch (Exception ignored) {
            // A failure adds no severity, so summary does not count this check as unknown.
            out.put("supported", false);
        }
        return out;
    }

    private static JSObject dataSaver(Context context, List<String> severities) {
        JSObject out = new JSObject();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                out.put("supported", false);
                return out;
            }
            String status;
            String severity;
            // Maps the app's Data Saver status. Whitelisted means the app is exempt while Data
            // Saver is on, so it rates ok like disabled. Enabled rates action_recommended, and any
            // other value is unknown.
            switch (cm.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    status = "disabled";
                    severity = OK;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    status = "whitelisted";
                    severity = OK;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    status = "enabled";
                    severity = ACTION_RECOMMENDED;
                    break;
                default:
                    status = UNKNOWN;
                    severity = UNKNOWN;
                    break;
            }
            out.put("supported", true);
            out.put("status", status);
            out.put("severity", track(severities, severity));
        } catch (Exception ignored) {
            out.put("supported", false);
        }
        return out;
    }

    /**
     * Rates a runtime status map built outside this class. If that map is null or
     * alwaysOnStatusReadable is false, only unknown is recorded, plus recommended when another VPN
     * network is active, and the result is the stronger of the two.
     */
    static JSObject vpn(JSObject runtimeStatus, List<String> severities) {
        JSObject out = new JSObject();
        boolean readable = runtimeStatus != null && runtimeStatus.optBoolean(
                "alwaysOnStatusReadable", false);
        boolean anotherActive = runtimeStatus != null && runtimeStatus.optBoolean(
                "anotherVpnNetworkActive", false);
        out.put("alwaysOnStatusReadable", readable);
        out.put("anotherVpnNetworkActive", anotherActive);
        if (runtimeStatus != null && runtimeStatus.has("alwaysOnReadError")) {
            out.put("alwaysOnReadError", runtimeStatus.optString("alwaysOnReadError", ""));
        }

        if (!readable) {
            String severity = strongest(
                    track(severities, UNKNOWN),
                    anotherActive ? track(severities, RECOMMENDED) : null);
            out.put("severity", severity);
            return out;
        }

        // runtimeStatus is non-null here, because readable can only be true when it is non-null.
        boolean configured = runtimeStatus.optBoolean("alwaysOnVpnConfigured", false);
        boolean enabled = runtimeStatus.optBoolean("alwaysOnVpnEnabled", false);
        boolean anotherConfigured = runtimeStatus.optBoolean(
                "anotherAlwaysOnVpnConfigured", false);
        boolean lockdown = runtimeStatus.optBoolean("lockdownVpnEnabled", false);
        boolean lockdownForAnother = runtimeStatus.optBoolean("lockdownForAnotherVpn", false);
        out.put("alwaysOnVpnConfigured", configured);
        out.put("alwaysOnVpnEnabled", enabled);
        out.put("anotherAlwaysOnVpnConfigured", anotherConfigured);
        out.put("lockdownVpnEnabled", lockdown);
        out.put("lockdownForAnotherVpn", lockdownForAnother);

        // Our own always-on VPN being enabled rates ok; otherwise recommended.
        String baseline = track(severities, enabled ? OK : RECOMMENDED);
        // Recorded only when another app holds always-on. It escalates to action_recommended when
        // lockdown also applies to that app.
        String anotherSeverity = anotherConfigured
                ? track(severities, lockdownForAnother ? ACTION_RECOMMENDED : RECOMMENDED)
                : null;
        // Lockdown rates recommended. Example: enabled true, no other always-on app, lockdown true
        // gives ok, null and recommended, so the reported severity is recommended.
        String lockdownSeverity = track(severities, lockdown ? RECOMMENDED : OK);
        out.put("severity", strongest(baseline, anotherSeverity, lockdownSeverity));
        return out;
    }

    private static JSObject privateDns(
            Context context,
            Network underlay,
            List<String> severities) {
        JSObject out = new JSObject();
        // LinkProperties Private DNS getters exist only from Android P, so older devices report
        // unsupported with no severity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            out.put("supported", false);
            return out;
        }
        out.put("supported", true);
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the link of the network chosen by pickUnderlayNetwork. With no chosen network,
            // the state is unknown rather than guessed from another network.
            LinkProperties link = (cm != null && underlay != null)
                    ? cm.getLinkProperties(underlay) : null;
            if (link == null) {
                out.put("state", UNKNOWN);
                out.put("severity", track(severities, UNKNOWN));
                return out;
            }
            boolean active = link.isPrivateDnsActive();
            String serverName = link.getPrivateDnsServerName();
            // A hostname is reported only in strict mode, so a non-blank name means strict and
            // outranks the active flag. Strict mode rates recommended, while opportunistic or off
            // rates ok.
            boolean strict = serverName != null && !serverName.trim().isEmpty();
            out.put("active", active);
            if (strict) {
                out.put("state", "strict");
                out.put("severity", track(severities, RECOMMENDED));
            } else if (active) {
                out.put("state", "opportunistic");
                out.put("severity", track(severities, OK));
            } else {
                out.put("state", "inactive_or_unavailable");
                out.put("severity", track(severities, OK));
            }
        } catch (Exception ignored) {
            out.put("state", UNKNOWN);
            out.put("severity", track(severities, UNKNOWN));
        }
        return out;
    }

    /**
     * getAppStandbyBucket reports the calling app's own bucket and is read only from Android P.
     * The raw value is kept next to the mapped name.
     */
    private static JSObject appStandby(Context context, List<String> severities) {
        JSObject out = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            out.put("supported", false);
            return out;
        }
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager)
                    context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                out.put("supported", false);
                return out;
            }
            int bucket = usageStatsManager.getAppStandbyBucket();
            out.put("supported", true);
            out.put("rawBucket", bucket);
            String name;
            String severity;
            // Worked mapping: 10 gives active, 40 gives rare (recommended), 45 gives restricted
            // (action_recommended), 50 gives never (unknown), and anything above 50 gives the name
            // unknown.
            if (bucket <= BUCKET_ACTIVE) {
                name = "active";
                severity = OK;
            } else if (bucket <= BUCKET_WORKING_SET) {
                name = "working_set";
                severity = OK;
            } else if (bucket <= BUCKET_FREQUENT) {
                name = "frequent";
                severity = OK;
            } else if (bucket <= BUCKET_RARE) {
                name = "rare";
                severity = RECOMMENDED;
            } else if (bucket <= BUCKET_RESTRICTED) {
                name = "restricted";
                severity = ACTION_RECOMMENDED;
            } else if (bucket <= BUCKET_NEVER) {
                name = "never";
                severity = UNKNOWN;
            } else {
                name = UNKNOWN;
                severity = UNKNOWN;
            }
            out.put("bucket", name);
            out.put("severity", track(severities, severity));
        } catch (Exception ignored) {
            out.put("supported", false);
        }
        return out;
    }

    /**
     * Describes the network chosen by pickUnderlayNetwork using three severity rows: internet
     * capability, captive portal and validation. Unless ConnectivityManager is missing, exactly
     * three entries are recorded on every path.
     */
    private static JSObject underlay(
            Context context,
            Network selected,
            List<String> severities) {
        JSObject out = new JSObject();
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ignored) {}
        if (cm == null) {
            out.put("supported", false);
            return out;
        }
        out.put("supported", true);
        NetworkCapabilities caps = null;
        try {
            if (selected != null) caps = cm.getNetworkCapabilities(selected);
        } catch (Exception ignored) {}

        // With no chosen network, the list of non-VPN networks is read again. If some exist, the
        // picker found several equal candidates, so the result is ambiguous with three unknown
        // rows. If none exist, the missing network rates action_recommended.
        if (selected == null) {
            boolean availableUnselected = !nonVpnNetworks(cm).isEmpty();
            out.put("available", availableUnselected);
            String severity = availableUnselected
                    ? trackUnderlayRows(severities, UNKNOWN, UNKNOWN, UNKNOWN)
                    : trackUnderlayRows(
                            severities,
                            ACTION_RECOMMENDED,
                            UNKNOWN,
                            UNKNOWN);
            if (!availableUnselected) {
                out.put("severity", severity);
            } else {
                out.put("ambiguous", true);
                out.put("transport", UNKNOWN);
                out.put("severity", severity);
            }
            return out;
        }
        // The network was chosen, but its capabilities could not be read, so it counts as
        // available with every row unknown.
        if (caps == null) {
            out.put("available", true);
            out.put("transport", UNKNOWN);
            out.put("severity", trackUnderlayRows(severities, UNKNOWN, UNKNOWN, UNKNOWN));
            return out;
        }

        out.put("available", true);
        out.put("transport", transportName(caps));
        boolean hasInternet = caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        out.put("hasInternetCapability", hasInternet);
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean captivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        out.put("validated", validated);
        out.put("captivePortal", captivePortal);
        // Metered and roaming are derived by inverting the NOT_METERED and NOT_ROAMING
        // capabilities.
        out.put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            out.put("roaming", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
        }
        // Example: Wi-Fi with internet, a captive portal and no validation gives ok,
        // action_recommended and recommended, so the reported severity is action_recommended.
        out.put("severity", trackUnderlayRows(
                severities,
                hasInternet ? OK : ACTION_RECOMMENDED,
                captivePortal ? ACTION_RECOMMENDED : OK,
                validated ? OK : RECOMMENDED));
        return out;
    }

    /**
     * Narrows the non-VPN networks step by step. A single candidate is returned even without
     * internet capability. Otherwise it picks the only internet-capable network, and failing that
     * the only validated one among them. Returns null on any exception.
     */
    private static Network pickUnderlayNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            List<Network> candidates = nonVpnNetworks(cm);
            if (candidates.isEmpty()) return null;
            if (candidates.size() == 1) return candidates.get(0);

            List<Network> internetCapable = new ArrayList<>();
            for (Network network : candidates) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    internetCapable.add(network);
                }
            }
            // Example: Wi-Fi and cellular both with internet and both validated returns null
            // (ambiguous); if only Wi-Fi is validated, Wi-Fi is returned.
            if (internetCapable.size() == 1) return internetCapable.get(0);
            if (internetCapable.isEmpty()) return null;

            List<Network> validated = new ArrayList<>();
            for (Network network : internetCapable) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    validated.add(network);
                }
            }
            return validated.size() == 1 ? validated.get(0) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Networks whose capabilities cannot be read are dropped. If a call throws partway through,
     * the networks collected before it are returned.
     */
    private static List<Network> nonVpnNetworks(ConnectivityManager cm) {
        ArrayList<Network> out = new ArrayList<>();
        try {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) return out;
            for (Network network : networks) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && !capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) {
                    out.add(network);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Checks run in a fixed order, so a network with several transports is named by the first
     * match, and Wi-Fi wins over cellular.
     */
    private static String transportName(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /**
     * Records each row on its own so summary counts all three, then returns the strongest row for
     * the section's severity.
     */
    private static String trackUnderlayRows(
            List<String> severities,
            String network,
            String captivePortal,
            String validation) {
        track(severities, network);
        track(severities, captivePortal);
        track(severities, validation);
        return strongest(network, captivePortal, validation);
    }

    /**
     * Example: entries ok, recommended, action_recommended and unknown give one of each count,
     * with hasActionableIssue and hasRecommendation both true. hasRecommendation also counts
     * actionable entries.
     */
    private static JSObject summary(List<String> severities) {
        int actionable = 0;
        int recommended = 0;
        int unknown = 0;
        for (String severity : severities) {
            if (ACTION_RECOMMENDED.equals(severity)) actionable++;
            else if (RECOMMENDED.equals(severity)) recommended++;
            else if (UNKNOWN.equals(severity)) unknown++;
        }
        JSObject out = new JSObject();
        out.put("actionableCount", actionable);
        out.put("recommendedCount", recommended);
        out.put("unknownCount", unknown);
        out.put("hasActionableIssue", actionable > 0);
        out.put("hasRecommendation", actionable + recommended > 0);
        return out;
    }

    /**
     * The first intent is the preferred screen and later ones are fallbacks tried by openSetting.
     * The details intent opens this app's own info page through a package URI.
     */
    private static List<Intent> settingIntents(Context context, String setting) {
        ArrayList<Intent> out = new ArrayList<>();
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        Intent details = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                packageUri);
        // Unmatched settings, including the empty string, fall through to an empty list, which
        // openSetting reports as unknown.
        switch (setting) {
            case SETTING_BATTERY:
                out.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                out.add(details);
                break;
            case SETTING_BATTERY_SAVER:
                out.add(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                out.add(details);
                break;
            case SETTING_BACKGROUND_DATA:
                out.add(new Intent(
                        Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                        packageUri));
                out.add(details);
                break;
            case SETTING_VPN:
                out.add(new Intent(Settings.ACTION_VPN_SETTINGS));
                out.add(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                break;
            case SETTING_PRIVATE_DNS:
                out.add(new Intent(ACTION_PRIVATE_DNS_SETTINGS));
                out.add(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                out.add(new Intent(Settings.ACTION_SETTINGS));
                break;
            case SETTING_WIFI:
                out.add(new Intent(Settings.ACTION_WIFI_SETTINGS));
                out.add(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                break;
            case SETTING_APP_DETAILS:
                out.add(details);
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * ok, null and any unlisted string all rank 0.
     */
    private static int severityRank(String severity) {
        if (ACTION_RECOMMENDED.equals(severity)) return 3;
        if (RECOMMENDED.equals(severity)) return 2;
        if (UNKNOWN.equals(severity)) return 1;
        return 0;
    }

    /**
     * Starts from ok and skips nulls. On a tie the earlier value is kept, so called with no values
     * or only nulls it returns ok.
     */
    private static String strongest(String... values) {
        String strongest = OK;
        for (String value : values) {
            if (value != null && severityRank(value) > severityRank(strongest)) {
                strongest = value;
            }
        }
        return strongest;
    }

    /**
     * Returns its input so callers can record a severity and store it in the same expression.
     */
    private static String track(List<String> severities, String severity) {
        severities.add(severity);
        return severity;
    }

    /**
     * Trims the value and skips it when null or blank, so the key is absent rather than empty.
     */
    private static void safePut(JSObject out, String key, String value) {
        if (value == null) return;
        String clean = value.trim();
        if (!clean.isEmpty()) out.put(key, clean);
    }
}
