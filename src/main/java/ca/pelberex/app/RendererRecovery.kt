/*
 * Keeps the Activity alive after the WebView renderer dies. Each death is timestamped into a
 * policy shared by the whole process, the boot watchdog's timer is settled, and the dead WebView
 * is detached and destroyed. Then either a delayed recreate() is posted on the main thread or,
 * once the cap is reached, a stopped overlay is shown.
 */
package ca.pelberex.app

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView

import ca.pelberex.app.boot.BootWatchdog
import ca.pelberex.app.boot.RecoveryOverlay
import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.shift.ShiftController
import ca.pelberex.app.shift.ShiftLocationService

import com.getcapacitor.WebViewListener

/**
 * Survives the WebView renderer process dying.
 *
 * We *return true* from [onRenderProcessGone] so the host Activity is NOT
 * killed - we then have to recover it ourselves or it is left holding a dead
 * WebView (black/white screen). Recovery: destroy the dead WebView, wait a
 * beat, and recreate the Activity. The death is recorded in [Diagnostics].
 * A crash loop is capped so one bad renderer cannot thrash us.
 */
class RendererRecovery @JvmOverloads constructor(
  private val activity: Activity,
  // Optional boot watchdog, told about the renderer death so its timer settles.
  private val watchdog: BootWatchdog? = null,
  // The crash-loop window state. Injectable for tests; one shared instance per
  // process by default so recreating the Activity cannot reset the counter.
  private val policy: RendererRecoveryPolicy = sharedPolicy
) : WebViewListener() {
  private val main = Handler(Looper.getMainLooper())

  override fun onRenderProcessGone(webView: WebView?, detail: RenderProcessGoneDetail?): Boolean {
    // didCrash() and rendererPriorityAtExit() exist only from API 26 (O), so on older devices both
    // are logged as null.
    val didCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() else null
    val priority = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.rendererPriorityAtExit() else null
    // The policy is locked because one instance is shared by every listener and its deque is not
    // synchronized; elapsedRealtime keeps counting through sleep and ignores wall-clock changes,
    // so window ages stay correct.
    val decision = synchronized(policy) { policy.onDeath(SystemClock.elapsedRealtime()) }

    // Settle any pending boot timer first so it cannot fire against a dying
    // renderer and double-report.
    runCatching { watchdog?.onRendererGone() }

    // Detach and destroy the dead WebView so it cannot be reused.
    if (webView != null) {
      runCatching { (webView.parent as? ViewGroup)?.removeView(webView) }
      runCatching { webView.destroy() }
    }

    when (decision) {
      is RendererRecoveryPolicy.Decision.Recreate -> {
        val delayMs = decision.delayMs
        Log.w(TAG, "WebView renderer gone (didCrash=$didCrash, priority=$priority); recreating in $delayMs ms")
        Diagnostics.recordRendererGone(activity, didCrash, priority, delayMs)
        // The Activity is checked again when the task runs because it may have finished during the
        // delay. For example, with a 5000 ms delay, a user who closes the app at 2 s gets no
        // recreate.
        main.postDelayed({
          if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
        }, delayMs)
      }
      is RendererRecoveryPolicy.Decision.GiveUp -> {
        // Too many deaths in the window: show the stopped overlay instead of
        // calling recreate().
        Log.w(TAG, "WebView renderer gone ${decision.deathsInWindow} times in the window; not recreating")
        Diagnostics.recordRendererGone(activity, didCrash, priority, recreateDelayMs = null, capped = true, deathsInWindow = decision.deathsInWindow)
        showStopped()
      }
    }
    // Returning true = we handled it; the Activity (and service) survive.
    return true
  }

  private fun showStopped() {
    // If either the service lookup or the shift-state read throws, this falls back to false and
    // the shorter message is shown.
    val shiftActive = runCatching {
      ShiftLocationService.instance != null && ShiftController.getShiftState(activity).active
    }.getOrDefault(false)
    RecoveryOverlay.show(activity,
      if (shiftActive) "PelbeRex had to stop. Your shift keeps running on this phone."
      else "PelbeRex had to stop.",
      object : RecoveryOverlay.Actions {
        override fun tryAgain() {
          // The flag is set before recreate() so the next Activity creation can consume it and
          // open the courier bundle; backToStart recreates without it.
          BootWatchdog.requestCourierOnNextCreate()
          if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
        }
        override fun backToStart() {
          if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
        }
      })
  }

  companion object {
    private const val TAG = "SDRenderer"

    // One window for the whole process. Per-instance state would reset every
    // time this listener is constructed, and it gets rebuilt on every
    // recreate(), which is exactly the loop the cap exists to catch.
    private val sharedPolicy = RendererRecoveryPolicy()
  }
}
