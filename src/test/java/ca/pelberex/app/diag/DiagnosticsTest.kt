/*
 * Diary rows and their trip to the diagnostics receiver, from the app as its manifest starts it.
 */
package ca.pelberex.app.diag

import android.Manifest
import android.os.Looper
import ca.pelberex.app.Host
import ca.pelberex.app.boot.BundleProbe
import diagreceiver.DiagReceiver
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun kinds() = Diagnostics.log(app).events().map { it.kind }

  @Test
  fun aBootTimeoutReachesTheReceiverWithItsRoute() {
    val out = ByteArrayOutputStream()
    DiagReceiver(DiagReceiver.DEFAULT_PORT, PrintStream(out, true)).use {
      val activity = Host.start().get()
      Host.waitFor("the bundle probe") { BundleProbe.callsMarkReady() != null }
      Host.pageStarted(activity, Host.COURIER_URL)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
      Host.drainDiagnostics()
    }
    assertTrue(out.toString(), out.toString().contains("bootTimeout route=/courier/index.html"))
  }

  @Test
  fun withTheReceiverDownTheDiaryStaysWhole() {
    Diagnostics.record(app, "serviceRestored")
    val before = Diagnostics.log(app).lines()
    DiagUpload.shipDiaryAtStart(app)
    assertEquals(before, Diagnostics.log(app).lines())
  }

  @Test
  fun anExceptionOnAThreadLeavesAnUncaughtRow() {
    Thread({ throw IllegalStateException("courier 1234567 lost") }, "worker-x").apply { start(); join() }
    val row = Diagnostics.log(app).events().last()
    assertEquals("uncaught", row.kind)
    assertEquals("courier <n> lost", row.fields["message"])
  }

  @Test
  fun revokingLocationBetweenTwoResumesLeavesOnePermissionChangedRow() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val controller = Host.start()
    val before = kinds().count { it == "permissionChanged" }
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    controller.pause().resume()
    controller.pause().resume()
    assertEquals(before + 1, kinds().count { it == "permissionChanged" })
  }
}
