/*
 * Stand-in for the Capacitor Android runtime's Bridge (not served here): it owns the WebView,
 * whose pages live under getLocalUrl() (where Capacitor serves assets/public; this stand-in
 * fetches nothing, the host reports the page events), hands the WebView's page and renderer
 * events to every WebViewListener, and is the page's way into native code: callPluginMethod runs
 * a plugin's @PluginMethod with the page's options.
 */
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {
    private static final String LOCAL_URL = "http://localhost";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> listeners = new CopyOnWriteArrayList<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient());
        webView.setWebChromeClient(new BridgeChromeClient());
        for (Class<? extends Plugin> cls : pluginClasses) {
            CapacitorPlugin annotation = cls.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null ? annotation.name() : cls.getSimpleName();
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugin.load();
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getLocalUrl() {
        return LOCAL_URL;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    /** Runs plugin [pluginName]'s @PluginMethod [methodName] with [options], as the page's call does. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {
                // Reported below as not implemented.
            }
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e));
        }
        return call;
    }

    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            for (WebViewListener listener : listeners) listener.onPageStarted(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            for (WebViewListener listener : listeners) listener.onPageLoaded(view);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            boolean handled = false;
            for (WebViewListener listener : listeners) {
                handled |= listener.onRenderProcessGone(view, detail);
            }
            return handled;
        }
    }

    /** The bridge's own chrome client: it sends the page's console to logcat. */
    private static class BridgeChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            Log.i("Capacitor/Console", message.sourceId() + ":" + message.lineNumber() + " " + message.message());
            return true;
        }
    }
}
