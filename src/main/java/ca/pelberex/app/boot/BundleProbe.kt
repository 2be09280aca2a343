/*
 * Reads the web bundle under assets/public once, off the main thread, and remembers whether any
 * of its pages or scripts calls markReady. BootWatchdog only times a boot out when it does, since
 * a bundle without the call would otherwise always look stuck.
 */
package ca.pelberex.app.boot

import android.content.Context
import android.content.res.AssetManager

object BundleProbe {
  private const val ROOT = "public"

  /** Null until the probe has read the bundle. */
  @Volatile
  private var callsMarkReady: Boolean? = null

  @Volatile
  private var started = false

  fun callsMarkReady(): Boolean? = callsMarkReady

  fun probeAsync(context: Context) {
    synchronized(this) {
      if (started) return
      started = true
    }
    val assets = context.applicationContext.assets
    Thread({
      callsMarkReady = runCatching { scan(assets, ROOT) }.getOrDefault(false)
    }, "pelberex-bundle-probe").start()
  }

  /** True when a .html or .js file at or below [path] mentions markReady. */
  private fun scan(assets: AssetManager, path: String): Boolean {
    val children = assets.list(path).orEmpty()
    if (children.isNotEmpty()) return children.any { scan(assets, "$path/$it") }
    if (!path.endsWith(".html") && !path.endsWith(".js")) return false
    return assets.open(path).bufferedReader().use { it.readText() }.contains("markReady")
  }
}
