/*
 * Turns a stream of renderer-death timestamps into either a recreate delay or a give-up. Only
 * deaths within windowMs of the newest one are kept. For example, with the defaults, deaths at 0
 * s, 30 s and 60 s give Recreate(0), Recreate(1000) and GiveUp(3).
 */
package ca.pelberex.app

/**
 * Decides what to do about a WebView renderer death, based on how recently the
 * renderer has died. Pure logic with no Android in it.
 *
 * Only deaths inside the window count: a single death recovers quietly, while
 * reaching the cap inside the window gives up instead of recreating again.
 */
class RendererRecoveryPolicy(
  // How far back we remember a death.
  private val windowMs: Long = 5 * 60_000L,
  // Number of deaths inside the window at which we give up.
  private val cap: Int = 3
) {
  sealed class Decision {
    /** Recover after [delayMs]. Backs off so an immediate death cannot spin. */
    data class Recreate(val delayMs: Long) : Decision()
    /**
     * Stop, rather than another recreate. [deathsInWindow] still counts
     * the death we are reporting.
     */
    data class GiveUp(val deathsInWindow: Int) : Decision()
  }

  /**
   * Timestamps oldest first. Pruning from the front is correct only if onDeath receives
   * non-decreasing times.
   */
  private val deaths = ArrayDeque<Long>()

  /** Record one death and decide. Call from one thread; callers lock on us. */
  fun onDeath(nowElapsedMs: Long): Decision {
    // Forget anything outside the window.
    while (deaths.isNotEmpty() && nowElapsedMs - deaths.first() > windowMs) deaths.removeFirst()
    deaths.addLast(nowElapsedMs)
    // With the default cap of 3 the 5000 ms branch below is never reached; it applies only when
    // cap is above 3.
    if (deaths.size >= cap) return Decision.GiveUp(deaths.size)
    // The first death recovers at once, the second after a second, any later
    // one after five seconds.
    val delayMs = when (deaths.size) {
      1 -> 0L
      2 -> 1_000L
      else -> 5_000L
    }
    return Decision.Recreate(delayMs)
  }
}
