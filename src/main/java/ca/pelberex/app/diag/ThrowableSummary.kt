/*
 * Builds an ordered field map describing a throwable, its deepest cause and its top frames, with
 * all message text scrubbed.
 */
package ca.pelberex.app.diag

/**
 * Compact, JSON-safe summary of a throwable for crash rows. The caller passes
 * the thread name in.
 */
object ThrowableSummary {
    /** Up to this many leading frames are kept. */
    const val MAX_FRAMES = 8

    fun fields(thread: String, t: Throwable): Map<String, Any?> {
        // Follows cause links to the last one. A cause that is the throwable itself ends the
        // chain.
        val root = generateSequence(t) { it.cause?.takeIf { c -> c !== it } }.last()
        // Frames come from the outer throwable and are written as short class names, for example
        // Foo.bar:12 < Baz.run:40.
        val frames = t.stackTrace.take(MAX_FRAMES)
            .joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        return linkedMapOf(
            "thread" to Scrub.text(thread, 40),
            "type" to t.javaClass.name,
            "message" to Scrub.text(t.message),
            "rootType" to if (root !== t) root.javaClass.name else null,
            "rootMessage" to if (root !== t) Scrub.text(root.message) else null,
            "frames" to frames,
        )
    }
}
