// Stand-in for Capacitor's Plugin base class: what a plugin reaches through its bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    protected Bridge bridge;
    String pluginName;

    /** Called once the bridge has registered the plugin. */
    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.emit(pluginName, eventName, data);
    }

    /** Keeps the call alive past its method; here every call stays open until it settles. */
    public void saveCall(PluginCall call) {
    }

    /** Starts the activity; its result goes to this plugin's @ActivityCallback callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
