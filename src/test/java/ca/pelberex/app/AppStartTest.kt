/*
 * Starts the app as its host would and prints what it shows and records. It is also the README's
 * start command: mvn -B test -Dtest=AppStartTest
 */
package ca.pelberex.app

import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.shift.ShiftLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsFromItsManifestAndTheCourierPageReportsReady() {
    val app = RuntimeEnvironment.getApplication()
    val controller = Host.start()
    val activity = controller.get()
    val webView = Host.bridge(activity).webView
    Host.drainDiagnostics()
    println("application: ${app.javaClass.name}, diagnostics installed: process start ${Diagnostics.processStarts(app)}")
    println("activity: ${activity.javaClass.simpleName} resumed=${ReflectionHelpers.callInstanceMethod<Boolean>(activity, "isResumed")}, WebView at ${webView.url}")

    assertTrue(app is PelbeRexApplication)
    assertEquals(1L, Diagnostics.processStarts(app))
    assertEquals("http://localhost/", webView.url)
    assertTrue(webView.settings.domStorageEnabled)
    assertTrue(webView.webChromeClient!!.javaClass.name.endsWith("PermissiveChromeClient"))

    // The host's part: the courier page starts and its script calls markReady.
    Host.pageStarted(activity, Host.COURIER_URL)
    val ready = Host.call(activity, "markReady", """{"page":"courier","screen":"home"}""")
    println("page ${webView.url}: markReady resolved=${ready.resolved != null}")
    assertTrue(ready.resolved != null)

    controller.pause()
    println("paused; shift service running: ${ShiftLocationService.instance != null}")
    Host.drainDiagnostics()
    println("diary: ${Diagnostics.log(app).events().map { it.kind }}")
  }
}
