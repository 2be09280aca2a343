/*
 * Sets up the app's single Capacitor activity: it registers the shift plugin, starts the queue
 * module, attaches a boot watchdog and a renderer-recovery listener to the bridge, and configures
 * the WebView. The lifecycle callbacks tell ShiftLocationService whether the UI is visible and
 * pass resume, pause and teardown on to the watchdog. A nested chrome client replaces the bridge's
 * own client. It answers geolocation and permission requests by comparing the requesting origin
 * with the bridge's local URL, and forwards every other callback it overrides to the client it
 * replaced.
 */
package ca.pelberex.app;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ca.pelberex.app.boot.BootUrls;
import ca.pelberex.app.boot.BootWatchdog;
import ca.pelberex.app.diag.Diagnostics;
import ca.pelberex.app.plugin.PelbeRexShiftPlugin;
import ca.pelberex.app.queue.QueueModule;
import ca.pelberex.app.shift.ShiftLocationService;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Created in onCreate and used by the later lifecycle callbacks, which check it for null in
     * case onCreate never got that far.
     */
    private BootWatchdog bootWatchdog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate.
        registerPlugin(PelbeRexShiftPlugin.class);
        super.onCreate(savedInstanceState);
        QueueModule.INSTANCE.start(this);
        // The watchdog needs the bridge, so it can only be built once super.onCreate has set the
        // bridge up.
        bootWatchdog = new BootWatchdog(this, bridge);
        bridge.addWebViewListener(bootWatchdog);
        // Recover from a WebView renderer death.
        bridge.addWebViewListener(new RendererRecovery(this, bootWatchdog));
        WebView wv = bridge.getWebView();
        // Without a WebView, the courier check, settings and chrome client are all skipped.
        if (wv == null) return;
        // Load the courier page directly when the boot watchdog asked for it
        // on this launch.
        if (BootWatchdog.consumeCourierOnNextCreate()) {
            wv.loadUrl(bridge.getLocalUrl() + BootUrls.COURIER_ENTRY);
        }
        WebSettings s = wv.getSettings();
        // Explicit geolocation, DOM storage, autoplay without gesture.
        s.setGeolocationEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Wrap the installed WebChromeClient (readable from API 26) in one
        // that auto-grants geolocation and permission requests from the app's
        // own origin.
        WebChromeClient previous = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? wv.getWebChromeClient()
            : null;
        // The previous client can only be read from API 26. Below that the delegate is null, so
        // every forwarded callback falls back to the WebChromeClient defaults.
        wv.setWebChromeClient(new PermissiveChromeClient(previous, bridge.getLocalUrl()));
    }

    /**
     * UI visibility is set and the watchdog resumed only after the base activity has resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ShiftLocationService.setUiVisible(true);
        Diagnostics.INSTANCE.notePermissions(this);
        if (bootWatchdog != null) bootWatchdog.onResume();
    }

    /**
     * Visibility is cleared and the watchdog paused before the base class pauses, which is the
     * reverse of onResume.
     */
    @Override
    public void onPause() {
        ShiftLocationService.setUiVisible(false);
        if (bootWatchdog != null) bootWatchdog.onPause();
        super.onPause();
    }

    /**
     * The watchdog is disposed of before the base activity tears down the bridge it holds.
     */
    @Override
    public void onDestroy() {
        if (bootWatchdog != null) bootWatchdog.dispose();
        super.onDestroy();
    }

    /**
     * A WebChromeClient that wraps any delegate previously installed and
     * forwards to it, except for geolocation prompts and permission requests,
     * which are granted directly when they come from the app's own origin and
     * denied otherwise.
     */
    private static class PermissiveChromeClient extends WebChromeClient {
        /**
         * The client that was installed before this one, or null when it couldn't be read.
         */
        private final WebChromeClient delegate;
        /**
         * The normalized origin of the app's local URL. When it is null, no origin matches, so
         * every request is denied.
         */
        private final String appOrigin;

        PermissiveChromeClient(WebChromeClient delegate) {
            this(delegate, null);
        }

        PermissiveChromeClient(WebChromeClient delegate, String appUrl) {
            this.delegate = delegate;
            // The constructor that takes only a delegate passes a null URL, which leaves appOrigin
            // null.
            this.appOrigin = appUrl == null ? null : originOf(Uri.parse(appUrl));
        }

        private static String originOf(Uri uri) {
            if (uri == null || uri.getScheme() == null || uri.getHost() == null) return null;
            String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getHost().toLowerCase(Locale.ROOT);
            return uri.getPort() != -1 ? origin + ":" + uri.getPort() : origin;
        }

        private boolean isAppOrigin(Uri uri) {
            String origin = originOf(uri);
            return appOrigin != null && appOrigin.equals(origin);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
            String origin,
            GeolocationPermissions.Callback callback
        ) {
            if (callback == null) return;
            boolean allowed = origin != null && isAppOrigin(Uri.parse(origin));
            // The final false tells WebView not to keep the decision, so the same check runs on
            // every prompt.
            callback.invoke(origin, allowed, false);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // A null request gets neither a grant nor a denial.
            if (request == null) return;
            // Grant every requested resource to the app's own origin.
            if (isAppOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // Only the show prompt is answered locally, so hide goes to the delegate as usual.
            if (delegate != null) delegate.onGeolocationPermissionsHidePrompt();
            else super.onGeolocationPermissionsHidePrompt();
        }

        // Forward everything else to the delegate so file chooser / alerts /
        // prompts keep working.
        @Override
        public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
        ) {
            // The delegate's return value is passed back unchanged. This matters because returning
            // true commits the client to calling filePathCallback.
            if (delegate != null) return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public boolean onJsAlert(
            WebView view,
            String url,
            String message,
            JsResult result
        ) {
            if (delegate != null) return delegate.onJsAlert(view, url, message, result);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(
            WebView view,
            String url,
            String message,
            JsResult result
        ) {
            if (delegate != null) return delegate.onJsConfirm(view, url, message, result);
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(
            WebView view,
            String url,
            String message,
            String defaultValue,
            JsPromptResult result
        ) {
            if (delegate != null) return delegate.onJsPrompt(view, url, message, defaultValue, result);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (delegate != null) delegate.onProgressChanged(view, newProgress);
            else super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (delegate != null) return delegate.onConsoleMessage(consoleMessage);
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Requests that are cancelled still go to the delegate, even though this client
            // granted or denied them itself.
            if (delegate != null) delegate.onPermissionRequestCanceled(request);
            else super.onPermissionRequestCanceled(request);
        }
    }
}
