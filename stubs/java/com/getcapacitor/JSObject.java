// Stand-in for Capacitor's JSObject: a JSONObject whose put calls chain and never throw checked
// exceptions, and whose getString gives null for a missing key.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject source) {
        try {
            return new JSObject(source.toString());
        } catch (JSONException e) {
            return new JSObject();
        }
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        return value == null || value == JSONObject.NULL ? defaultValue : String.valueOf(value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putQuietly(key, value);
    }

    // A value JSON cannot hold (NaN, a null key) is dropped, as the web side could not read it.
    private JSObject putQuietly(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
