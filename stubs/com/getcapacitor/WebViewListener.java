/*
 * Stand-in for the Capacitor Android runtime's WebViewListener (not served here): what the Bridge
 * tells its listeners about the WebView. Each callback does nothing unless overridden.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {}

    public void onPageLoaded(WebView webView) {}

    /** True when this listener handled the renderer's death, so the activity is not killed. */
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        return false;
    }
}
