/*
 * The boot watchdog's state machine, free of Android: each input returns the effects BootWatchdog
 * carries out. A courier page start arms one timeout, tagged with a generation so a stale timer
 * cannot fire for a later boot; pause and resume cancel and re-arm it; markReady settles it, and
 * after a timeout also takes the overlay down.
 */
package ca.pelberex.app.boot

class BootWatchdogCore(
  /** How long a courier page may take to call markReady. */
  val timeoutMs: Long = TIMEOUT_MS,
) {
  enum class Phase { IDLE, WAITING, PAUSED, READY, TIMED_OUT }

  sealed class Effect {
    data class Schedule(val generation: Int, val delayMs: Long) : Effect()
    object CancelTimer : Effect()
    object ShowOverlay : Effect()
    object DismissOverlay : Effect()
    object ReportTimeout : Effect()
    object ReportLateReady : Effect()
  }

  var phase: Phase = Phase.IDLE
    private set
  var startedAtMs: Long = 0L
    private set
  var bootPath: String? = null
    private set
  var pageFinished: Boolean = false
    private set

  private var generation = 0

  /** A courier page arms the timer; any other page disarms it. */
  fun onPageStarted(url: String?, nowMs: Long): List<Effect> {
    if (!BootUrls.isCourierBoot(url)) {
      phase = Phase.IDLE
      return listOf(Effect.CancelTimer)
    }
    startedAtMs = nowMs
    bootPath = BootUrls.pathOf(url)
    pageFinished = false
    phase = Phase.WAITING
    return listOf(Effect.Schedule(++generation, timeoutMs))
  }

  fun onPageFinished() {
    pageFinished = true
  }

  fun onPause(): List<Effect> {
    if (phase != Phase.WAITING) return emptyList()
    phase = Phase.PAUSED
    return listOf(Effect.CancelTimer)
  }

  fun onResume(): List<Effect> {
    if (phase != Phase.PAUSED) return emptyList()
    phase = Phase.WAITING
    return listOf(Effect.Schedule(++generation, timeoutMs))
  }

  fun onRendererGone(): List<Effect> {
    if (phase != Phase.WAITING && phase != Phase.PAUSED) return emptyList()
    phase = Phase.IDLE
    return listOf(Effect.CancelTimer)
  }

  fun onReady(): List<Effect> {
    val timedOut = phase == Phase.TIMED_OUT
    phase = Phase.READY
    return if (timedOut) {
      listOf(Effect.CancelTimer, Effect.DismissOverlay, Effect.ReportLateReady)
    } else {
      listOf(Effect.CancelTimer)
    }
  }

  /** Only the current generation's timer, still waiting, times the boot out. */
  fun onTimeout(generation: Int): List<Effect> {
    if (generation != this.generation || phase != Phase.WAITING) return emptyList()
    phase = Phase.TIMED_OUT
    return listOf(Effect.ShowOverlay, Effect.ReportTimeout)
  }

  companion object {
    const val TIMEOUT_MS = 20_000L
  }
}
