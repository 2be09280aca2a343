/*
 * Android side of the boot watchdog. WebView and lifecycle callbacks are forwarded to
 * BootWatchdogCore, which returns a list of effects, and apply() carries them out: it schedules or
 * cancels the single main-thread timeout, shows or dismisses the overlay, and reports. Readiness
 * arrives on an arbitrary thread through the static onMarkReady and is posted to the main thread,
 * so core is touched only there.
 */
package ca.pelberex.app.boot

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView

import ca.pelberex.app.diag.DiagEvent
import ca.pelberex.app.diag.DiagUpload
import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.diag.Scrub
import ca.pelberex.app.shift.ShiftLocationService

import com.getcapacitor.Bridge
import com.getcapacitor.WebViewListener

import java.lang.ref.WeakReference

import kotlin.jvm.JvmStatic

/**
 * Detects a boot that never finished and turns it into a retry instead of a
 * blank screen.
 *
 * The web app reports readiness through `markReady`, which reaches
 * [onMarkReady]. A boot that has not called it before the timer fires is
 * treated as stuck and the recovery overlay is shown.
 *
 * The state machine lives in [BootWatchdogCore]. This file is the Android
 * glue: it schedules, navigates and overlays.
 */
class BootWatchdog(
  private val activity: Activity,
  private val bridge: Bridge
) : WebViewListener() {
  private val main = Handler(Looper.getMainLooper())
  private val core = BootWatchdogCore()

  // The currently scheduled timeout callback, if any.
  private var pending: Runnable? = null

  companion object {
    /**
     * Set by recovery to ask the next Activity creation to open the courier
     * bundle; read once via [consumeCourierOnNextCreate].
     */
    @Volatile
    private var courierOnNextCreate = false

    /**
     * Weak so the static entry point can reach the most recently built watchdog without keeping
     * its Activity alive.
     */
    @Volatile
    private var current: WeakReference<BootWatchdog>? = null

    @JvmStatic
    fun requestCourierOnNextCreate() {
      courierOnNextCreate = true
    }

    @JvmStatic
    fun consumeCourierOnNextCreate(): Boolean {
      // Read and clear, so one request affects only one Activity creation.
      val value = courierOnNextCreate
      courierOnNextCreate = false
      return value
    }

    /**
     * Reached from the `markReady` bridge method. Posts to the main thread,
     * where the watchdog's state is handled.
     */
    @JvmStatic
    fun onMarkReady(page: String, screen: String) {
      // If no watchdog is registered or it has been collected, the ready signal is dropped.
      current?.get()?.let { watchdog ->
        watchdog.main.post { watchdog.markReady(page, screen) }
      }
    }
  }

  init {
    // Each new instance replaces the previous one as the target of onMarkReady.
    current = WeakReference(this)
    // Probe the web bundle in the background; the timeout consults the result.
    BundleProbe.probeAsync(activity)
  }

  override fun onPageStarted(webView: WebView?) {
    val url = runCatching { webView?.url }.getOrNull()
    apply(core.onPageStarted(url, SystemClock.elapsedRealtime()))
  }

  override fun onPageLoaded(webView: WebView?) {
    // Only records that the document loaded; readiness comes from markReady().
    core.onPageFinished()
  }

  fun onResume() {
    apply(core.onResume())
  }

  fun onPause() {
    apply(core.onPause())
  }

  /**
   * The renderer died. Settle the timer so one failure produces one recovery
   * decision; [RendererRecovery] owns the crash-loop policy.
   */
  fun onRendererGone() {
    apply(core.onRendererGone())
  }

  fun dispose() {
    pending?.let { main.removeCallbacks(it) }
    pending = null
    // The reference is cleared only if it still points here, so disposing an old watchdog after a
    // newer one exists keeps the newer one registered.
    if (current?.get() === this) current = null
  }

  /** Loads the courier entry page. */
  fun loadCourier() {
    // Load failures are swallowed; a null webView does nothing.
    runCatching { bridge.webView?.loadUrl("${bridge.localUrl}${BootUrls.COURIER_ENTRY}") }
  }

  /** Loads the launcher at the app root. */
  fun loadLauncher() {
    runCatching { bridge.webView?.loadUrl("${bridge.localUrl}/") }
  }

  private fun markReady(page: String, screen: String) {
    // The phase is read before onReady() so the check sees the state that existed when readiness
    // arrived.
    val alreadyTimedOut = core.phase == BootWatchdogCore.Phase.TIMED_OUT
    val sinceMs = SystemClock.elapsedRealtime() - core.startedAtMs
    apply(core.onReady())
    if (alreadyTimedOut) {
      // Ready arrived after the timeout: record how late it was.
      Diagnostics.record(
        activity,
        DiagEvent.BOOT_READY_LATE,
        mapOf(
          "page" to Scrub.text(page, 40),
          "screen" to Scrub.text(screen, 40),
          "sinceStartMs" to sinceMs
        )
      )
    }
  }

  private fun apply(effects: List<BootWatchdogCore.Effect>) {
    for (effect in effects) {
      when (effect) {
        is BootWatchdogCore.Effect.Schedule -> {
          // Only one timeout is ever pending, and a new Schedule replaces the old one.
          pending?.let { main.removeCallbacks(it) }
          // The generation is captured in the runnable and handed back to core.onTimeout, which
          // then decides what effects the firing produces.
          val generation = effect.generation
          val runnable = Runnable {
            // Only time out when the bundle is known to call markReady();
            // otherwise a missing call does not mean the boot is stuck.
            if (BundleProbe.callsMarkReady() == true) {
              apply(core.onTimeout(generation))
            }
          }
          pending = runnable
          main.postDelayed(runnable, effect.delayMs)
        }
        BootWatchdogCore.Effect.CancelTimer -> {
          pending?.let { main.removeCallbacks(it) }
          pending = null
        }
        BootWatchdogCore.Effect.ShowOverlay -> {
          // Retry reloads the courier entry page in place, and back-to-start loads the root URL;
          // neither recreates the Activity.
          RecoveryOverlay.show(activity, "PelbeRex is taking too long to open.",
            object : RecoveryOverlay.Actions {
            override fun tryAgain() = loadCourier()
            override fun backToStart() = loadLauncher()
          })
        }
        BootWatchdogCore.Effect.DismissOverlay -> RecoveryOverlay.dismiss(activity)
        BootWatchdogCore.Effect.ReportTimeout -> reportTimeout()
        // markReady() records late readiness itself, so nothing to do here.
        BootWatchdogCore.Effect.ReportLateReady -> {}
      }
    }
  }

  private fun reportTimeout() {
    val fields = mapOf(
      "route" to core.bootPath,
      "timeoutMs" to core.timeoutMs,
      "sinceStartMs" to SystemClock.elapsedRealtime() - core.startedAtMs,
      "pageFinished" to core.pageFinished,
      // Whether the shift location service is running.
      "shiftServiceUp" to (ShiftLocationService.instance != null)
    )
    Diagnostics.record(activity, DiagEvent.BOOT_TIMEOUT, fields)
    // The route key is removed from the map because the upload takes bootPath as its own argument.
    DiagUpload.reportBootTimeout(activity, core.bootPath, fields - "route")
  }
}
