/*
 * The shell around the web app: the boot watchdog, renderer recovery and the web permission
 * prompts, each from MainActivity as the manifest starts it.
 */
package ca.pelberex.app

import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import ca.pelberex.app.boot.BundleProbe
import ca.pelberex.app.diag.Diagnostics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun diary() = Diagnostics.log(app).events()

  @Test
  fun stuckCourierBootGetsTheOverlayAndALateReadyTakesItDown() {
    val activity = Host.start().get()
    // Polls until BundleProbe has its answer about markReady before any page starts.
    Host.waitFor("the bundle probe") { BundleProbe.callsMarkReady() != null }

    // about:blank is not a courier route, so even a minute of idling brings up no overlay.
    Host.pageStarted(activity, "about:blank")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    assertNull(Host.overlay(activity))

    Host.pageStarted(activity, Host.COURIER_URL)
    // Twenty-one seconds on the courier page without markReady brings up the boot overlay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
    assertEquals(
      listOf("PelbeRex is taking too long to open.", "Try again", "Back to start"),
      Host.texts(Host.overlay(activity)),
    )
    // The route recorded is the URL's path, not the whole URL.
    assertEquals("/courier/index.html", diary().last { it.kind == "bootTimeout" }.fields["route"])

    // A markReady that comes after the timeout still takes the overlay down and is recorded as
    // late.
    Host.call(activity, "markReady", """{"page":"courier","screen":"home"}""")
    assertNull(Host.overlay(activity))
    assertTrue(diary().any { it.kind == "bootReadyLate" && it.fields["page"] == "courier" })
  }

  @Test
  fun tryAgainOnTheBootOverlayReloadsTheCourierPage() {
    val activity = Host.start().get()
    Host.waitFor("the bundle probe") { BundleProbe.callsMarkReady() != null }
    Host.pageStarted(activity, Host.COURIER_URL)
    // The WebView has moved to the root before the timeout, so the check below shows that Try
    // again loads the courier page, not whatever page is current.
    Host.bridge(activity).webView.loadUrl("http://localhost/")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))

    Host.press(activity, "Try again")
    assertNull(Host.overlay(activity))
    assertEquals(Host.COURIER_URL, Host.bridge(activity).webView.url)
  }

  @Test
  fun rendererDeathsRecreateThenStopAndTryAgainOpensTheCourierPage() {
    val controller = Host.start()
    val first = controller.get()
    // Simulates a renderer crash; true means the client handled it, and two idle seconds let a
    // delayed recreate run.
    fun die() {
      val webView = Host.bridge(controller.get()).webView
      assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, null))
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    die()
    assertNotSame(first, controller.get())
    // The first death recreates the activity with no delay.
    assertEquals(0L, (diary().last().fields["recreateDelayMs"] as Number).toLong())
    // Two more deaths close together reach the cap, so the last activity shows the stop overlay
    // instead of being recreated.
    die()
    die()
    val stopped = controller.get()
    assertEquals(listOf("PelbeRex had to stop.", "Try again", "Back to start"), Host.texts(Host.overlay(stopped)))
    assertEquals(true, diary().last().fields["capped"])

    // Try again after the cap recreates the activity and opens the courier page.
    Host.press(stopped, "Try again")
    val again = controller.get()
    assertNotSame(stopped, again)
    assertEquals(Host.COURIER_URL, Host.bridge(again).webView.url)
  }

  @Test
  fun webPermissionsAreGrantedToTheAppOriginOnlyAndTheRestIsForwarded() {
    val activity = Host.start().get()
    val client: WebChromeClient = Host.bridge(activity).webView.webChromeClient!!
    val answers = mutableListOf<Boolean>()
    val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
    client.onGeolocationPermissionsShowPrompt("http://localhost", callback)
    client.onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback)
    assertEquals(listOf(true, false), answers)

    val local = FakeRequest("http://localhost/courier/index.html")
    // Same host on another port is a different origin, so it is denied.
    val foreign = FakeRequest("http://localhost:8080/")
    client.onPermissionRequest(local)
    client.onPermissionRequest(foreign)
    // The app origin is granted exactly the resources it asked for.
    assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), local.granted)
    assertTrue(foreign.denied)

    // The bridge's own client sends console messages to logcat and says so.
    assertTrue(client.onConsoleMessage(android.webkit.ConsoleMessage("hi", "x.js", 1, android.webkit.ConsoleMessage.MessageLevel.LOG)))
  }

  /**
   * Records whether the client granted or denied, and what it granted.
   */
  private class FakeRequest(private val url: String) : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false

    override fun getOrigin(): Uri = Uri.parse(url)
    override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<out String>) {
      granted = resources.toList()
    }
    override fun deny() {
      denied = true
    }
  }
}
