/*
 * Persists one shift as a flat JSON object and rebuilds it, so a stored record round-trips through
 * toJson and fromJson. Anomalies are kept as a single comma-joined string of enum names rather
 * than a list, and fromJson splits and parses that string back. Decoding is lenient: only shiftId
 * and startedAtEpochMs are required, while other absent values fall back to zero, false, an empty
 * courierId or null.
 */
package ca.pelberex.app.shift

/**
 * ShiftRecord — the serialized entry persisted for a shift: the raw counters
 * (accruedMs, breakAccumMs, ckElapsedMs, ckEpochMs, …) plus the optional
 * boot-count anchor, encoded to and decoded from JSON.
 */
data class ShiftRecord(
    val shiftId: String,
    val courierId: String,
    val campaignId: String?,
    val active: Boolean,
    val startedAtEpochMs: Long,
    val accruedMs: Long,
    val breakAccumMs: Long,
    val onManualBreak: Boolean,
    val ckElapsedMs: Long,
    val ckEpochMs: Long,
    val endedAtEpochMs: Long?,
    val anomalies: List<ShiftAnomaly>,
    val ckBootCount: Int? = null,
) {
    /**
     * A linked map keeps the encoded keys in declaration order, and nullable fields such as
     * campaignId, endedAtEpochMs and ckBootCount are passed in as null values rather than left
     * out; for example, two anomalies X and Y encode as the single value "X,Y".
     */
    fun toJson(): String = MiniJson.encode(
        linkedMapOf(
            "shiftId" to shiftId,
            "courierId" to courierId,
            "campaignId" to campaignId,
            "active" to active,
            "startedAtEpochMs" to startedAtEpochMs,
            "accruedMs" to accruedMs,
            "breakAccumMs" to breakAccumMs,
            "onManualBreak" to onManualBreak,
            "ckElapsedMs" to ckElapsedMs,
            "ckEpochMs" to ckEpochMs,
            "endedAtEpochMs" to endedAtEpochMs,
            "anomalies" to anomalies.joinToString(",") { it.name },
            "ckBootCount" to ckBootCount,
        ),
    )

    companion object {
        /** Returns null on malformed JSON or when shiftId/startedAtEpochMs are missing. */
        fun fromJson(s: String): ShiftRecord? {
            // Any exception thrown while decoding, not only a parse error, turns into a null
            // result instead of propagating to the caller.
            val m = try {
                MiniJson.decode(s)
            } catch (_: Exception) {
                return null
            }

            // The elvis `return null` inside the argument list leaves fromJson before the
            // constructor runs; blank segments are filtered so an empty anomalies value gives an
            // empty list, and a record with no ckBootCount decodes with a null anchor.
            return ShiftRecord(
                shiftId = str(m, "shiftId") ?: return null,
                courierId = str(m, "courierId") ?: "",
                campaignId = str(m, "campaignId"),
                active = bool(m, "active"),
                startedAtEpochMs = lng(m, "startedAtEpochMs") ?: return null,
                accruedMs = lng(m, "accruedMs") ?: 0L,
                breakAccumMs = lng(m, "breakAccumMs") ?: 0L,
                onManualBreak = bool(m, "onManualBreak"),
                ckElapsedMs = lng(m, "ckElapsedMs") ?: 0L,
                ckEpochMs = lng(m, "ckEpochMs") ?: 0L,
                endedAtEpochMs = lng(m, "endedAtEpochMs"),
                // Unknown anomaly names are dropped.
                anomalies = (str(m, "anomalies") ?: "")
                    .split(",").filter { it.isNotBlank() }
                    .mapNotNull { runCatching { ShiftAnomaly.valueOf(it) }.getOrNull() },
                ckBootCount = lng(m, "ckBootCount")?.toInt(),
            )
        }

        private fun str(m: Map<String, Any?>, key: String): String? = m[key] as? String

        private fun bool(m: Map<String, Any?>, key: String): Boolean = m[key] as? Boolean ?: false

        private fun lng(m: Map<String, Any?>, key: String): Long? = (m[key] as? Number)?.toLong()
    }
}
