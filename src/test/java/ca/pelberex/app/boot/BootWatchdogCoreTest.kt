package ca.pelberex.app.boot

import ca.pelberex.app.boot.BootWatchdogCore.Effect
import org.junit.Assert.assertEquals
import org.junit.Test

class BootWatchdogCoreTest {
  private val courier = "http://localhost/courier/index.html"

  @Test
  fun onlyTheCurrentTimerOfAWaitingCourierBootTimesOut() {
    val core = BootWatchdogCore()
    assertEquals(listOf(Effect.Schedule(1, BootWatchdogCore.TIMEOUT_MS)), core.onPageStarted(courier, 0))
    assertEquals(listOf(Effect.CancelTimer), core.onPageStarted("http://localhost/", 5))
    assertEquals(emptyList<Effect>(), core.onTimeout(1))

    core.onPageStarted(courier, 10)
    assertEquals(emptyList<Effect>(), core.onTimeout(1))
    assertEquals(listOf(Effect.ShowOverlay, Effect.ReportTimeout), core.onTimeout(2))
    assertEquals("/courier/index.html", core.bootPath)
  }

  @Test
  fun pauseCancelsResumeRearmsAndARendererDeathSettles() {
    val core = BootWatchdogCore()
    core.onPageStarted(courier, 0)
    assertEquals(listOf(Effect.CancelTimer), core.onPause())
    assertEquals(emptyList<Effect>(), core.onTimeout(1))
    assertEquals(listOf(Effect.Schedule(2, BootWatchdogCore.TIMEOUT_MS)), core.onResume())
    assertEquals(listOf(Effect.CancelTimer), core.onRendererGone())
    assertEquals(emptyList<Effect>(), core.onTimeout(2))
    assertEquals(emptyList<Effect>(), core.onResume())
  }

  @Test
  fun readyTakesTheOverlayDownOnlyAfterATimeout() {
    val core = BootWatchdogCore()
    core.onPageStarted(courier, 0)
    assertEquals(listOf(Effect.CancelTimer), core.onReady())
    core.onPageStarted(courier, 1)
    core.onTimeout(2)
    assertEquals(listOf(Effect.CancelTimer, Effect.DismissOverlay, Effect.ReportLateReady), core.onReady())
  }
}
