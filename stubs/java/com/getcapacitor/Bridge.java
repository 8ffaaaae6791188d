// Stand-in for Capacitor's Bridge: holds the registered plugins, dispatches the page's calls by
// method name to their @PluginMethod methods on one plugin thread (as Capacitor does), hands
// activity results to the named @ActivityCallback method and delivers plugin events to listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bridge {
    /** Receives every event a plugin sends with notifyListeners. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    static final int ACTIVITY_REQUEST_CODE = 0x4341;

    private final Activity activity;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CapacitorPlugins");
        thread.setDaemon(true);
        return thread;
    });
    private volatile PendingResult pendingResult;

    private static final class PendingResult {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        PendingResult(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    Bridge(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    void registerPlugin(Class<? extends Plugin> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        String name = annotation != null && !annotation.name().isEmpty()
                ? annotation.name() : pluginClass.getSimpleName();
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugin.pluginName = name;
            plugins.put(name, plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register plugin " + name, e);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Calls pluginName.methodName(options) on the plugin thread; the returned call settles later. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(pluginName, methodName, options);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin.getClass(), methodName);
        if (method == null || method.getAnnotation(PluginMethod.class) == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android",
                    "UNIMPLEMENTED");
            return call;
        }
        pluginThread.execute(() -> invoke(method, plugin, call, call));
        return call;
    }

    void emit(String pluginName, String eventName, JSObject data) {
        for (EventListener listener : listeners) {
            listener.onEvent(pluginName, eventName, data);
        }
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        // Recorded once the activity is started, so a caller that sees the call waiting also
        // finds the activity.
        pendingResult = new PendingResult(plugin, call, callbackName);
    }

    /** Whether this call waits for the result of an activity its plugin started. */
    public boolean awaitsActivityResult(PluginCall call) {
        PendingResult pending = pendingResult;
        return pending != null && pending.call == call;
    }

    /** Hands an activity's result to the callback its plugin named when it started the activity. */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingResult pending = pendingResult;
        if (requestCode != ACTIVITY_REQUEST_CODE || pending == null) return;
        pendingResult = null;
        Method callback = findMethod(pending.plugin.getClass(), pending.callbackName);
        if (callback == null || callback.getAnnotation(ActivityCallback.class) == null) {
            pending.call.reject("no activity callback " + pending.callbackName);
            return;
        }
        ActivityResult result = new ActivityResult(resultCode, data);
        pluginThread.execute(() -> invoke(callback, pending.plugin, pending.call,
                pending.call, result));
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) return method;
            }
        }
        return null;
    }

    // A method that throws rejects its call, as an uncaught error would on the page.
    private static void invoke(Method method, Plugin plugin, PluginCall call, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            call.reject(String.valueOf(cause), "EXCEPTION",
                    cause instanceof Exception ? (Exception) cause : null);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e), "EXCEPTION", e);
        }
    }
}
