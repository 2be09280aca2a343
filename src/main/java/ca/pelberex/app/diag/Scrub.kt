/*
 * Replaces URIs, emails, coordinate-like decimals and long digit runs with placeholders, then
 * collapses whitespace and cuts the result to a length cap.
 */
package ca.pelberex.app.diag

/**
 * Redaction for free text that might carry a person, a coordinate, or a
 * number worth hiding: error messages, exception messages.
 */
object Scrub {
    /** Hard cap on scrubbed message text. */
    const val MAX_TEXT = 160

    private val URI = Regex("\\b[a-zA-Z][a-zA-Z0-9+.-]*://\\S+")
    private val EMAIL = Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")
    // 3+ decimals = coordinate-grade precision; lower-precision numbers (x.y,
    // x.yy) pass through. Signed so values like "-81.245612" are caught.
    private val COORD = Regex("-?\\d{1,3}\\.\\d{3,}")
    // Any run of six or more digits.
    private val DIGITS = Regex("\\d{6,}")

    fun text(s: String?, max: Int = MAX_TEXT): String? {
        if (s == null) return null
        // URIs are replaced first, so an email inside a URI disappears along with it. For example,
        // "-81.245612 and 1.25" becomes "<n> and 1.25".
        val cleaned = s
            .replace(URI, "<uri>")
            .replace(EMAIL, "<email>")
            .replace(COORD, "<n>")
            .replace(DIGITS, "<n>")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Truncation happens after replacement, so placeholders count toward max.
        return if (cleaned.length > max) cleaned.substring(0, max) else cleaned
    }
}
