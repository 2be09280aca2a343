/*
 * The host's part under Robolectric: what the WebView and the page in it would do for the app.
 */
package ca.pelberex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ca.pelberex.app.diag.Diagnostics
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

object Host {
  const val COURIER_URL = "http://localhost/courier/index.html"

  fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

  fun bridge(activity: Activity): Bridge = ReflectionHelpers.getField(activity, "bridge")

  /** The WebView starts loading [url] and reports it to the bridge. */
  fun pageStarted(activity: Activity, url: String) {
    val webView = bridge(activity).webView
    webView.loadUrl(url)
    shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
    idle()
  }

  /** The page calls the shift plugin's [method] with [options]. */
  fun call(activity: Activity, method: String, options: String = "{}"): PluginCall =
    bridge(activity).callPluginMethod("PelbeRexShift", method, JSObject(options)).also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Waits until the diagnostics worker has run everything handed to it so far. */
  fun drainDiagnostics() {
    val done = CountDownLatch(1)
    Diagnostics.runInBackground { done.countDown() }
    check(done.await(30, TimeUnit.SECONDS)) { "diagnostics worker stuck" }
  }

  fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  /** The recovery overlay, when it is on screen. */
  fun overlay(activity: Activity): View? = activity.window.decorView.findViewWithTag("pelberex-recovery-overlay")

  /** Every text shown in [view] and below it, buttons included. */
  fun texts(view: View?): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  fun press(activity: Activity, label: String) {
    fun find(v: View): View? = when {
      v is TextView && v.text.toString() == label -> v
      v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
      else -> null
    }
    checkNotNull(overlay(activity)?.let(::find)) { "no $label button" }.performClick()
    idle()
  }
}
