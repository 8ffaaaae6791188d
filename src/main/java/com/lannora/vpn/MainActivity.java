package com.lannora.vpn;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's launcher activity: the web page's host, with the native plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(VPNPlugin.class);
        registerPlugin(NetworkDiagnosticsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
