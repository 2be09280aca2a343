/*
 * Holds the outward view of a shift and flattens it into a string-keyed map for callers that need
 * a key-value shape. Unlike ShiftRecord, anomalies here are plain strings, and toMap passes them
 * through as a list instead of joining them. The class only carries values and computes nothing
 * from them.
 */
package ca.pelberex.app.shift

// ---------------------------------------------------------------------------
// ShiftState — the public, serialisable projection of a shift.
// ---------------------------------------------------------------------------
data class ShiftState(
    val active: Boolean,
    val paused: Boolean,
    val startedAt: Long?,
    val wallClockMs: Long,
    val movingMs: Long,
    val lastMovementAt: Long?,
    val distanceM: Double,
    val onManualBreak: Boolean,
    val shiftId: String? = null,
    val courierId: String? = null,
    val endedAt: Long? = null,
    val anomalies: List<String> = emptyList(),
) {
    /** The map shape of this state, keys in declaration order. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "active" to active,
        "paused" to paused,
        "startedAt" to startedAt,
        "wallClockMs" to wallClockMs,
        "movingMs" to movingMs,
        "lastMovementAt" to lastMovementAt,
        "distanceM" to distanceM,
        "onManualBreak" to onManualBreak,
        "shiftId" to shiftId,
        "courierId" to courierId,
        "endedAt" to endedAt,
        "anomalies" to anomalies,
    )

    /**
     * IDLE leaves shiftId, courierId and endedAt null and anomalies empty through the defaults;
     * because ShiftState is a data class, a state compares equal to IDLE only when every field,
     * including those defaults, matches.
     */
    companion object {
        /** The idle shape: no active shift, all counters zero. */
        val IDLE = ShiftState(
            active = false, paused = false, startedAt = null,
            wallClockMs = 0, movingMs = 0, lastMovementAt = null,
            distanceM = 0.0, onManualBreak = false,
        )
    }
}
