package com.lannora.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import standin.NativePrograms;
import standin.OutsideServers;
import standin.ShadowSystemUiTileRequest;
import standin.ShadowVpnServiceBuilder;

/**
 * The example start: builds MainActivity under Robolectric, does what Android and the web page
 * would do with each line of a calls file, and prints one JSON line for each thing that happens.
 * Run it with {@code mvn -q test -Dtest=AppExample -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private static final long DEFAULT_CALL_TIMEOUT_MS = 60_000L;

    private final PrintStream out;
    /** Everything printed so far, for tests to look through. */
    final List<JSONObject> printed = new CopyOnWriteArrayList<>();
    OutsideServers servers;
    private JSObject values;
    MainActivity activity;
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    ServiceController<NexusVpnService> vpnService;
    private int startId;
    private PluginCall awaitingResult;
    private PluginCall awaitingTile;
    /** The last TUN the service established, and the notification last shown. */
    private JSONObject tun;
    private String shownNotification = "null";
    private long lastPumpNanos = System.nanoTime();

    public AppExample() {
        this(System.out);
    }

    AppExample(PrintStream out) {
        this.out = out;
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "src/test/resources/example/calls.jsonl");
        run(Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8));
    }

    void run(List<String> lines) throws Exception {
        // The device's state that the file's first lines give is there before the app starts.
        List<JSONObject> device = new ArrayList<>();
        int first = 0;
        for (; first < lines.size(); first++) {
            String line = lines.get(first).trim();
            if (line.isEmpty()) continue;
            JSONObject parsed;
            try {
                parsed = new JSONObject(line);
            } catch (JSONException notYet) {
                break; // a line naming a value of the running app
            }
            if (!parsed.has("device")) break;
            device.add(parsed);
        }
        start(device);
        try {
            for (String raw : lines.subList(first, lines.size())) {
                String line = raw;
                if (line.contains("${socksPort}")) {
                    line = line.replace("${socksPort}", String.valueOf(socksPort()));
                }
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    line = line.replace("${" + key + "}", values.getString(key));
                }
                line = line.trim();
                if (line.isEmpty()) continue;
                step(new JSONObject(line));
            }
        } finally {
            stop();
        }
    }

    /** Starts the outside-server stand-in and the app, as a device would launch it. */
    void start() throws Exception {
        start(List.of());
    }

    private void start(List<JSONObject> device) throws Exception {
        // A new process: Robolectric keeps the app's statics from an earlier start, so the
        // process-wide holders (the secure store, the VPN permission request) are cleared.
        for (Field holder : new Field[] {SecurePrefs.class.getDeclaredField("cached"),
                VPNPlugin.class.getDeclaredField("permissionPending")}) {
            holder.setAccessible(true);
            holder.set(null, null);
        }
        // On 443, the port of the public pages the app fetches by name (the example's hosts file
        // points their names here).
        servers = OutsideServers.start(443, null);
        // What the servers line prints, a calls line may name as ${key}.
        values = new JSObject()
                .put("host", "127.0.0.1")
                .put("nodePort", servers.nodePort())
                .put("spkiPin", servers.spkiPin())
                .put("mtprotoPort", servers.mtprotoPort())
                .put("wanoisePort", servers.wanoisePort())
                .put("quicPort", servers.quicPort());
        print(new JSObject().put("servers", new JSObject(values.toString())));
        // The public addresses the app names are this machine's stand-ins (see README), and the
        // names the resolvers know point here too.
        servers.standInForPublicAddresses();
        OutsideServers.trustOnThisDevice();
        servers.dnsZone(Map.of("node.example", "127.0.0.1", "www.example.com", "127.0.0.1", "www.cloudflare.com", "127.0.0.1"));
        joinDeviceNetwork();
        ShadowVpnServiceBuilder.onEstablish = given -> print(new JSObject().put("tun", tun = given));
        ShadowSystemUiTileRequest.onRequest = request -> print(new JSObject().put("addTile", request));
        // The native programs the app runs are the stand-ins, as Android would unpack them.
        File nativeDir = Files.createTempDirectory("native-lib").toFile();
        NativePrograms.install(nativeDir);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                nativeDir.getAbsolutePath();
        for (JSONObject line : device) step(line);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        bridge.addEventListener((plugin, event, data) ->
                print(new JSObject().put("event", event).put("data", data)));
    }

    /** The device is on a validated Wi-Fi network whose resolver is the stand-in's. */
    private void joinDeviceNetwork() throws Exception {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    void stop() throws Exception {
        if (vpnService != null) {
            // The process ends: the service's teardown finishes before a later start, whose
            // cleared holders it would otherwise fill again with this app's stores.
            Field worker = NexusVpnService.class.getDeclaredField("worker");
            worker.setAccessible(true);
            ExecutorService pending = (ExecutorService) worker.get(vpnService.get());
            vpnService.destroy();
            for (int i = 0; i < 1500 && !pending.awaitTermination(20, TimeUnit.MILLISECONDS); i++) pump();
        }
        if (controller != null) controller.pause().stop().destroy();
        if (servers != null) servers.close();
    }

    /** Does what one line of a calls file says; gives a call's printed result, else null. */
    JSONObject step(JSONObject line) throws Exception {
        if (line.has("call")) {
            return call(line);
        } else if (line.has("vpnConsent")) {
            // VpnService.prepare gives null once the user has consented, else the consent intent.
            ShadowVpnService.setPrepareResult(line.getBoolean("vpnConsent")
                    ? null : new Intent("com.android.vpndialogs.ConfirmDialog"));
        } else if (line.has("activityResult")) {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started == null) {
                print(new JSObject().put("error", "no activity is waiting for a result"));
            } else {
                shadow.receiveResult(started.intent, line.getInt("activityResult"), null);
            }
            PluginCall waiting = awaitingResult;
            awaitingResult = null;
            return awaitAnswered(waiting);
        } else if (line.has("addTileResult")) {
            // The user's answer in the system UI's add-tile dialog.
            if (!ShadowSystemUiTileRequest.answer(line.getInt("addTileResult"))) {
                print(new JSObject().put("error", "no tile request is waiting for an answer"));
            }
            PluginCall waiting = awaitingTile;
            awaitingTile = null;
            return awaitAnswered(waiting);
        } else if (line.has("tile")) {
            tile(line.getString("tile"));
        } else if (line.has("sleepMs")) {
            settle(line.getLong("sleepMs"));
        } else if (line.has("android")) {
            android(line.getString("android"));
        } else if (line.has("device")) {
            device(line.getJSONObject("device"));
        } else if (line.has("dnsQuery")) {
            dnsQuery(line.getJSONObject("dnsQuery"));
        } else {
            print(new JSObject().put("error", "unknown line").put("line", line));
        }
        return null;
    }

    /** Waits for a call that waited for an answer, and prints its result. */
    private JSONObject awaitAnswered(PluginCall waiting) throws Exception {
        if (waiting == null) {
            settle(0L);
            return null;
        }
        for (long until = System.currentTimeMillis() + DEFAULT_CALL_TIMEOUT_MS;
                !waiting.await(20) && System.currentTimeMillis() < until; ) {
            pump();
        }
        return printResult(waiting.getPluginName() + "." + waiting.getMethodName(), waiting);
    }

    /** Android's own calls into the VPN service. */
    private void android(String event) throws Exception {
        if ("alwaysOn".equals(event)) {
            // The always-on VPN is started by the system with the service interface and no command.
            RuntimeEnvironment.getApplication().startService(new Intent(VpnService.SERVICE_INTERFACE)
                    .setClass(RuntimeEnvironment.getApplication(), NexusVpnService.class));
        } else if ("revoke".equals(event) && vpnService != null) {
            vpnService.get().onRevoke();
        } else {
            print(new JSObject().put("error", "revoke".equals(event)
                    ? "no VPN service is running" : "unknown android event").put("android", event));
        }
        settle(0L);
    }

    /** The device's state: installed apps, its Android id and the app's last process exit. */
    private void device(JSONObject device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray apps = device.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject given = apps.getJSONObject(i);
            PackageInfo info = new PackageInfo();
            info.packageName = given.getString("packageName");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = given.optString("label", info.packageName);
            if (given.optBoolean("system")) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        if (device.has("androidId")) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    device.getString("androidId"));
        }
        JSONObject exit = device.optJSONObject("lastExit");
        if (exit != null) {
            shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                    ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                            .setProcessName(app.getPackageName())
                            .setReason(exit.optInt("reason", ApplicationExitInfo.REASON_UNKNOWN))
                            .setStatus(exit.optInt("status"))
                            .setDescription(exit.optString("description", null))
                            .setTimestamp(exit.optLong("timeMs", System.currentTimeMillis()))
                            .build());
        }
    }

    /**
     * A device app's DNS query to the TUN's DNS server, carried over the core's SOCKS port as
     * tun2socks carries the app's packets: UDP through a UDP ASSOCIATE, TCP through a CONNECT.
     */
    private void dnsQuery(JSONObject query) throws Exception {
        String name = query.getString("name");
        String type = query.optString("type", "A");
        JSObject shown = new JSObject().put("name", name).put("type", type);
        int socksPort = socksPort();
        if (tun == null || tun.getJSONArray("dnsServers").length() == 0 || socksPort <= 0) {
            print(new JSObject().put("dns", shown.put("error", "no tunnel is running")));
            return;
        }
        String server = tun.getJSONArray("dnsServers").getString(0);
        byte[] wire = Message.newQuery(Record.newRecord(Name.fromString(name, Name.root),
                Type.value(type), DClass.IN)).toWire();
        try {
            Message reply = new Message(query.optBoolean("tcp")
                    ? dnsOverConnect(socksPort, server, wire) : dnsOverUdpAssociate(socksPort, server, wire));
            JSArray answers = new JSArray();
            for (Record answer : reply.getSection(Section.ANSWER)) answers.put(answer.rdataToString());
            shown.put("rcode", Rcode.string(reply.getRcode())).put("answers", answers);
        } catch (Exception e) {
            shown.put("error", String.valueOf(e.getMessage()));
        }
        print(new JSObject().put("dns", shown));
    }

    /** The running core's SOCKS port, as the service publishes it for status; 0 when none. */
    private int socksPort() {
        return SecurePrefs.get(activity).getInt("socksPort", 0);
    }

    /** DNS over TCP (RFC 1035 4.2.2): each message behind its 2-byte length. */
    private static byte[] dnsOverConnect(int socksPort, String server, byte[] wire)
            throws Exception {
        try (Socket socket = ServiceProbes.openThroughProxy(socksPort, server, 53, 10_000)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(wire.length);
            out.write(wire);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            return reply;
        }
    }

    /** One datagram each way through the SOCKS server's UDP relay. */
    private static byte[] dnsOverUdpAssociate(int socksPort, String server, byte[] wire)
            throws Exception {
        try (Socket control = new Socket(InetAddress.getLoopbackAddress(), socksPort);
             DatagramSocket udp = new DatagramSocket()) {
            control.setSoTimeout(10_000);
            udp.setSoTimeout(10_000);
            InetSocketAddress relay = ServiceProbes.socks5UdpAssociate(control);
            if (relay == null) throw new IOException("the SOCKS server carries no UDP");
            byte[] packet = ServiceProbes.wrapSocksUdp(server, 53, wire);
            udp.send(new DatagramPacket(packet, packet.length, relay));
            DatagramPacket reply = new DatagramPacket(new byte[65_535], 65_535);
            udp.receive(reply);
            byte[] answer = ServiceProbes.unwrapSocksUdp(reply.getData(), reply.getLength());
            if (answer == null) throw new IOException("malformed SOCKS UDP reply");
            return answer;
        }
    }

    /** Calls "Plugin.method" with options and waits for it, as one line of a calls file. */
    JSONObject call(String name, JSONObject options) throws Exception {
        return call(new JSObject().put("call", name).put("options", options));
    }

    private JSONObject call(JSONObject line) throws Exception {
        String name = line.getString("call");
        int dot = name.indexOf('.');
        JSONObject options = line.optJSONObject("options");
        PluginCall call = bridge.call(name.substring(0, dot), name.substring(dot + 1),
                new JSObject(options == null ? "{}" : options.toString()));
        long deadline = System.currentTimeMillis() + line.optLong("timeoutMs", DEFAULT_CALL_TIMEOUT_MS);
        while (!call.await(20) && System.currentTimeMillis() < deadline) {
            pump();
            // A call that started an activity for a result waits for the user's answer, which a
            // later activityResult line gives.
            if (bridge.awaitsActivityResult(call) && !call.isSettled()
                    && shadowOf(activity).peekNextStartedActivityForResult() != null) {
                awaitingResult = call;
                return print(new JSObject().put("call", name).put("waiting", "activityResult"));
            }
            // One that asked the system UI to add a tile waits for an addTileResult line.
            if (ShadowSystemUiTileRequest.isWaiting() && !call.isSettled()) {
                awaitingTile = call;
                return print(new JSObject().put("call", name).put("waiting", "addTileResult"));
            }
        }
        return printResult(name, call);
    }

    private JSONObject printResult(String name, PluginCall call) throws Exception {
        pump();
        JSONObject result = new JSObject().put("call", name);
        if (!call.isSettled()) {
            result.put("timedOut", true);
        } else if (call.getRejection() != null) {
            result.put("rejected", call.getRejection());
        } else {
            result.put("resolved", call.getResolved());
        }
        print(result);
        return result;
    }

    /** Lets time pass for the app, reporting what it starts meanwhile. */
    private void settle(long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        do {
            pump();
            Thread.sleep(Math.min(20, Math.max(0, until - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < until);
        pump();
    }

    /** Runs what is due on the main thread and prints the activities and services started. */
    private void pump() {
        // Robolectric's clock stands still unless moved: it follows the wall clock here, as a
        // device's would, running what falls due on the main thread.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastPumpNanos));
        lastPumpNanos = now;
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print(new JSObject().put("activity", describe(intent)));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            print(new JSObject().put("service", describe(intent)));
            runService(intent);
        }
        destroyStoppedService();
        // The service's foreground notification, as the status bar shows it.
        StatusBarNotification[] active =
                app.getSystemService(NotificationManager.class).getActiveNotifications();
        JSObject shown = active.length == 0 ? null : describe(active[0].getNotification(), active[0].getId());
        if (!String.valueOf(shown).equals(shownNotification)) {
            shownNotification = String.valueOf(shown);
            print(new JSObject().put("notification", shown == null ? JSONObject.NULL : shown));
        }
    }

    private static JSObject describe(Notification notification, int id) {
        return new JSObject().put("id", id)
                .put("channel", notification.getChannelId())
                .put("title", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TITLE), ""))
                .put("text", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), ""))
                .put("ongoing", (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /** A service that stopped itself is destroyed before Android hands any later intent on. */
    private void destroyStoppedService() {
        if (vpnService != null && shadowOf(vpnService.get()).isStoppedBySelf()) {
            vpnService.destroy();
            vpnService = null;
            print(new JSObject().put("serviceStopped", true));
        }
    }

    /** Android runs one instance of the VPN service and hands it each intent in turn. */
    private void runService(Intent intent) {
        if (intent.getComponent() == null
                || !NexusVpnService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        destroyStoppedService();
        if (vpnService == null) vpnService = Robolectric.buildService(NexusVpnService.class).create();
        vpnService.withIntent(intent).startCommand(0, ++startId);
    }

    /** Android's calls into the quick-settings tile; prints the tile as the system shows it. */
    private void tile(String event) throws Exception {
        ServiceController<VpnQuickTileService> controller =
                Robolectric.buildService(VpnQuickTileService.class).create();
        TileService service = controller.get();
        if ("click".equals(event)) service.onClick();
        service.onStartListening();
        settle(0L);
        Tile tile = service.getQsTile();
        print(new JSObject().put("tile", new JSObject()
                .put("event", event)
                .put("state", tile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive")
                .put("label", String.valueOf(tile.getLabel()))
                .put("subtitle", String.valueOf(tile.getSubtitle()))));
    }

    private static JSObject describe(Intent intent) {
        JSObject out = new JSObject();
        out.put("action", intent.getAction());
        out.put("data", intent.getDataString());
        if (intent.getComponent() != null) {
            out.put("component", intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            JSObject values = new JSObject();
            for (String key : extras.keySet()) {
                values.put(key, String.valueOf(extras.get(key)));
            }
            out.put("extras", values);
        }
        return out;
    }

    private synchronized JSONObject print(JSONObject line) {
        printed.add(line);
        out.println(line);
        out.flush();
        return line;
    }
}
