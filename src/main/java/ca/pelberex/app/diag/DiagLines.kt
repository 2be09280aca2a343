/*
 * Works out which queued diagnostic lines remain after a sent batch is acknowledged.
 */
package ca.pelberex.app.diag

/**
 * Pure helpers for the diagnostic queue — dumb data transforms with no Android
 * dependencies.
 */
object DiagLines {
    /**
     * Remove, from the queued [current] lines, exactly the occurrences listed in
     * [sent] — matched by multiset (count), so a NEW identical line queued while
     * a batch was in flight is kept instead of being deleted. Immutable
     * [current]; blank lines are dropped.
     */
    fun withoutSent(current: List<String>, sent: List<String>): List<String> {
        val counts = HashMap<String, Int>()
        for (s in sent) counts[s] = (counts[s] ?: 0) + 1
        val out = ArrayList<String>(current.size)
        for (line in current) {
            if (line.isBlank()) continue
            val n = counts[line] ?: 0
            // Earliest occurrences are consumed first: for current [A, B, A, A] and sent [A, A],
            // counts start at A=2 and the output is [B, A].
            if (n > 0) counts[line] = n - 1 else out.add(line)
        }
        return out
    }
}
