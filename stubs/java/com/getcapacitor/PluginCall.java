// Stand-in for Capacitor's PluginCall: one call from the page to a plugin method. It keeps the
// call's options and records how the plugin settled it, so the host can wait for and read it.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one plugin call's options and typed getters over them, and turns every resolve or reject
 * into a single stored outcome that await, isSettled, getResolved and getRejection read. In
 * Capacitor, resolve and reject send their result to the web view. In this stub they send nothing:
 * the first outcome is stored, any later one is ignored, and the latch is released so a waiting
 * host thread can read it.
 */
public class PluginCall {
    private final String pluginName;
    private final String methodName;
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject resolved;
    private volatile JSObject rejection;

    public PluginCall(String pluginName, String methodName, JSObject data) {
        this.pluginName = pluginName;
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name) {
        return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        return defaultValue;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        return value instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) value) : defaultValue;
    }

    public JSArray getArray(String name) {
        return getArray(name, null);
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return defaultValue;
        try {
            return new JSArray(value.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        settle(result == null ? new JSObject() : result, null);
    }

    public void reject(String message) {
        reject(message, null, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null, null);
    }

    public void reject(String message, String code, Exception exception) {
        reject(message, code, exception, null);
    }

    public void reject(String message, String code, JSObject data) {
        reject(message, code, null, data);
    }

    public void reject(String message, String code, Exception exception, JSObject data) {
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        error.put("data", data);
        if (exception != null) error.put("exception", String.valueOf(exception));
        settle(null, error);
    }

    // Only the first answer counts, as the page's promise settles once.
    private synchronized void settle(JSObject result, JSObject error) {
        if (settled.getCount() == 0) return;
        resolved = result;
        rejection = error;
        settled.countDown();
    }

    public boolean await(long timeoutMs) throws InterruptedException {
        return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    /** The resolved data, or null while unsettled or when rejected. */
    public JSObject getResolved() {
        return resolved;
    }

    /** {message, code, data} of a rejection, or null. */
    public JSObject getRejection() {
        return rejection;
    }
}
