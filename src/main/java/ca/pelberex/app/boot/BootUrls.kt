/*
 * Classifies WebView URLs for the boot watchdog. A URL counts only if it parses, uses http or
 * https, is served from localhost, and names a file under /courier/. pathOf yields a truncated raw
 * path for logging.
 */
package ca.pelberex.app.boot

import java.net.URI

/**
 * What counts as "the app has started", expressed as URLs.
 *
 * Kept apart from [BootWatchdog] so it can be tested without an Activity.
 */
object BootUrls {
  /** The host the Capacitor bridge serves the app from. */
  const val LOCAL_HOST = "localhost"
  const val COURIER_ENTRY = "/courier/index.html"

  /**
   * True only for an http(s) document inside PelbeRex's own courier bundle.
   *
   * A strict allow-list: anything else, such as `data:` or `about:` pages,
   * returns false and the watchdog stays out of the way.
   */
  fun isCourierBoot(url: String?): Boolean {
    val uri = parse(url) ?: return false
    // A relative URL has a null scheme, which is not in the set, so it is rejected.
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return false
    if (uri.host?.lowercase() != LOCAL_HOST) return false
    val path = uri.rawPath ?: return false
    // Inside /courier/ AND it is a file request, not the bare directory.
    return path.startsWith("/courier/") && path.substringAfterLast('/').contains('.')
  }

  /**
   * The raw path only, capped at 200 characters, so diagnostics never record
   * the whole URL.
   */
  fun pathOf(url: String?): String? = parse(url)?.rawPath?.take(200)

  private fun parse(url: String?): URI? {
    if (url.isNullOrBlank()) return null
    // The URI constructor throws on malformed input such as unescaped spaces; that becomes null
    // here.
    return runCatching { URI(url) }.getOrNull()
  }
}
