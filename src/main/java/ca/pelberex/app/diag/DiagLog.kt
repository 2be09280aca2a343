/*
 * Keeps a bounded diary of diagnostic events as JSON lines in a LineStore; every method is
 * synchronized on the instance so appends, trims and removals never interleave. record appends and
 * trims, events parses, and lines with removeSent let a sender upload raw lines and later remove
 * exactly those.
 */
package ca.pelberex.app.diag

/**
 * Native incident diary backing store. Holds at most [cap] events, serialized
 * one-per-line via an injected [LineStore].
 */
class DiagLog(
    private val store: LineStore,
    private val cap: Int = MAX_EVENTS,
) {
    // Serialize once, append once, then trim the store's lines to the newest
    // [cap] without parsing them.
    @Synchronized
    fun record(e: DiagEvent) {
        store.append(e.toJson().toString())
        val all = store.readAll()
        // With cap 50 and 51 stored lines, subList(1, 51) keeps the newest 50; blank lines count
        // toward the cap here.
        if (all.size > cap) store.replaceAll(all.subList(all.size - cap, all.size))
    }

    @Synchronized
    fun events(): List<DiagEvent> = store.readAll().mapNotNull { DiagEvent.fromJson(it) }

    @Synchronized
    fun clear() = store.replaceAll(emptyList())

    // Raw persisted non-blank lines, NOT parsed through [DiagEvent.fromJson].
    // [events] stays the parsed view.
    @Synchronized
    fun lines(): List<String> = store.readAll().filter { it.isNotBlank() }

    /**
     * Remove, by multiset, only the exact [sent] lines from the store (see
     * [DiagLines.withoutSent]). A no-op when [sent] is empty; the store is only
     * rewritten when something was removed.
     */
    @Synchronized
    fun removeSent(sent: List<String>) {
        if (sent.isEmpty()) return
        val current = store.readAll()
        val remaining = DiagLines.withoutSent(current, sent)
        // withoutSent only ever drops lines, so an unchanged size means nothing matched and no
        // rewrite is needed.
        if (remaining.size != current.size) store.replaceAll(remaining)
    }

    companion object {
        // Default number of events kept.
        const val MAX_EVENTS = 50
    }
}
