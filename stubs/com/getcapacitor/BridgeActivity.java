/*
 * Stand-in for the Capacitor Android runtime's BridgeActivity (not served here): the activity that
 * hosts the web bundle. Plugins registered before onCreate are created and loaded by the Bridge,
 * the WebView becomes the content view and the bundle's start page is loaded.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, plugins);
        webView.loadUrl(bridge.getLocalUrl() + "/");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bridge.getWebView().destroy();
    }
}
