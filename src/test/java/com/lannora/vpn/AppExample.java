package com.lannora.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import standin.OutsideServers;

/**
 * The example start: builds MainActivity under Robolectric, does what Android and the web page
 * would do with each line of a calls file, and prints one JSON line for each thing that happens.
 * Run it with {@code mvn -q test -Dtest=AppExample -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private static final long DEFAULT_CALL_TIMEOUT_MS = 60_000L;

    private final PrintStream out;
    private MainActivity activity;
    private Bridge bridge;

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
        OutsideServers servers = OutsideServers.start(0, null);
        servers.standInForPublicAddresses();
        try {
            print(new JSObject().put("servers", new JSObject()
                    .put("host", "127.0.0.1")
                    .put("nodePort", servers.nodePort())
                    .put("spkiPin", servers.spkiPin())));
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            bridge = activity.getBridge();
            bridge.addEventListener((plugin, event, data) ->
                    print(new JSObject().put("event", event).put("data", data)));
            for (String raw : lines) {
                String line = raw.replace("${nodePort}", String.valueOf(servers.nodePort()))
                        .replace("${spkiPin}", servers.spkiPin()).trim();
                if (line.isEmpty()) continue;
                step(new JSONObject(line));
            }
            controller.pause().stop().destroy();
        } finally {
            servers.close();
        }
    }

    private void step(JSONObject line) throws Exception {
        if (line.has("call")) {
            call(line);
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
            settle(0L);
        } else if (line.has("sleepMs")) {
            settle(line.getLong("sleepMs"));
        } else {
            print(new JSObject().put("error", "unknown line").put("line", line));
        }
    }

    private void call(JSONObject line) throws Exception {
        String name = line.getString("call");
        int dot = name.indexOf('.');
        JSONObject options = line.optJSONObject("options");
        PluginCall call = bridge.call(name.substring(0, dot), name.substring(dot + 1),
                new JSObject(options == null ? "{}" : options.toString()));
        long deadline = System.currentTimeMillis() + line.optLong("timeoutMs", DEFAULT_CALL_TIMEOUT_MS);
        while (!call.await(20) && System.currentTimeMillis() < deadline) {
            pump();
        }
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
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print(new JSObject().put("activity", describe(intent)));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            print(new JSObject().put("service", describe(intent)));
        }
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

    private synchronized void print(JSONObject line) {
        out.println(line);
        out.flush();
    }
}
