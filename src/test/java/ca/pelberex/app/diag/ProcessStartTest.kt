/*
 * A process start after an earlier one: the host starts a plain Application so that the test can
 * lay out what the earlier process left, then creates PelbeRexApplication as the system would.
 */
package ca.pelberex.app.diag

import android.app.Application
import android.content.Context
import android.os.Environment
import ca.pelberex.app.Host
import ca.pelberex.app.PelbeRexApplication
import diagreceiver.DiagReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProcessStartTest {
  @Test
  fun aProcessStartCountsItselfSweepsOldCapturesAndShipsTheDiaryLeftBefore() {
    val context = RuntimeEnvironment.getApplication()
    val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    val old = File(pictures, "JPEG_old.jpg").apply {
      writeBytes(ByteArray(64))
      setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
    }
    val fresh = File(pictures, "JPEG_new.jpg").apply { writeBytes(ByteArray(64)) }
    Diagnostics.record(context, "serviceDisconnected", mapOf("earlier" to true))

    val out = ByteArrayOutputStream()
    DiagReceiver(DiagReceiver.DEFAULT_PORT, PrintStream(out, true)).use {
      val app = PelbeRexApplication()
      ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ClassParameter.from(Context::class.java, context))
      app.onCreate()
      Host.drainDiagnostics()
    }

    assertEquals(1L, Diagnostics.processStarts(context))
    assertFalse(old.exists())
    assertTrue(fresh.exists())
    assertTrue(out.toString(), out.toString().startsWith("nativeDiary route=- diary=[serviceDisconnected]"))
    assertTrue(Diagnostics.log(context).lines().isEmpty())
  }
}
