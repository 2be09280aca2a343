/*
 * Starts, breaks and ends the courier's shift and reads its state. The one ShiftRecord lives as
 * JSON in private preferences, so it outlives the process; the movement detector's figures are
 * kept beside it. The shift clock is checkpointed at each change: accrued work and break time are
 * folded in and the anchor moves to now. Time since the anchor is read on the elapsed clock when
 * the anchor is from this boot, else on the epoch clock, and that is noted on the record.
 */
package ca.pelberex.app.shift

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ca.pelberex.app.diag.DiagEvent
import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.diag.GpsStats

object ShiftController {
    private const val PREFS = "pelberex_shift"
    private const val KEY_RECORD = "record"
    private const val KEY_MOVEMENT = "movement"

    @Synchronized
    fun startShift(context: Context, shiftId: String, courierId: String, campaignId: String?): ShiftState {
        val app = context.applicationContext
        val current = load(app)?.let(::checkpoint)
        if (current != null && current.active) {
            if (current.shiftId == shiftId) {
                startService(app)
                return stateOf(app, current)
            }
            // The running shift ends as superseded; its end is told by the diary row.
            val ended = end(current)
            Diagnostics.record(
                app, DiagEvent.SHIFT_SUPERSEDED,
                linkedMapOf(
                    "shiftId" to ended.shiftId,
                    "byShiftId" to shiftId,
                    "wallClockMs" to ended.accruedMs,
                    "endedAt" to ended.endedAtEpochMs,
                ),
            )
        }
        val now = AndroidClockSource.epochMs()
        val record = ShiftRecord(
            shiftId = shiftId, courierId = courierId, campaignId = campaignId, active = true,
            startedAtEpochMs = now, accruedMs = 0L, breakAccumMs = 0L, onManualBreak = false,
            ckElapsedMs = AndroidClockSource.elapsedMs(), ckEpochMs = now, endedAtEpochMs = null,
            anomalies = emptyList(), ckBootCount = AndroidClockSource.bootCount(),
        )
        prefs(app).edit().putString(KEY_RECORD, record.toJson()).remove(KEY_MOVEMENT).apply()
        GpsStats.beginShift(shiftId, Diagnostics.loadGpsStats(app))
        startService(app)
        return stateOf(app, record)
    }

    /** Starts or ends a manual break, which stops the shift clock. */
    @Synchronized
    fun setManualBreak(context: Context, onBreak: Boolean): ShiftState {
        val app = context.applicationContext
        val stored = load(app) ?: return ShiftState.IDLE
        if (!stored.active || stored.onManualBreak == onBreak) return getShiftState(app)
        return save(app, checkpoint(stored).copy(onManualBreak = onBreak))
    }

    @Synchronized
    fun endShift(context: Context): ShiftState {
        val app = context.applicationContext
        val stored = load(app) ?: return ShiftState.IDLE
        if (!stored.active) return getShiftState(app)
        val state = save(app, end(checkpoint(stored)))
        app.stopService(Intent(app, ShiftLocationService::class.java))
        return state
    }

    @Synchronized
    fun getShiftState(context: Context): ShiftState {
        val app = context.applicationContext
        val stored = load(app) ?: return ShiftState.IDLE
        val record = checkpoint(stored)
        // A change of boot is noted on the record, which is then anchored on this boot.
        if (record.anomalies != stored.anomalies) return save(app, record)
        return stateOf(app, record)
    }

    /** The movement detector's figures for [shiftId], kept so they outlive the process. */
    fun saveMovement(context: Context, shiftId: String, distanceM: Double, movingMs: Long, lastMovementAt: Long?) {
        prefs(context.applicationContext).edit().putString(
            KEY_MOVEMENT,
            MiniJson.encode(
                linkedMapOf(
                    "shiftId" to shiftId,
                    "distanceM" to distanceM,
                    "movingMs" to movingMs,
                    "lastMovementAt" to lastMovementAt,
                ),
            ),
        ).apply()
    }

    private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(app: Context): ShiftRecord? =
        prefs(app).getString(KEY_RECORD, null)?.let(ShiftRecord::fromJson)

    private fun save(app: Context, record: ShiftRecord): ShiftState {
        prefs(app).edit().putString(KEY_RECORD, record.toJson()).apply()
        return stateOf(app, record)
    }

    private fun end(record: ShiftRecord) =
        record.copy(active = false, onManualBreak = false, endedAtEpochMs = AndroidClockSource.epochMs())

    /** [record] with the time since its anchor folded in and the anchor moved to now. */
    private fun checkpoint(record: ShiftRecord): ShiftRecord {
        if (!record.active) return record
        val bootCount = AndroidClockSource.bootCount()
        val elapsed = AndroidClockSource.elapsedMs()
        val epoch = AndroidClockSource.epochMs()
        val sameBoot = record.ckBootCount == bootCount && elapsed >= record.ckElapsedMs
        val since = if (sameBoot) elapsed - record.ckElapsedMs else (epoch - record.ckEpochMs).coerceAtLeast(0L)
        val anomalies = if (sameBoot || ShiftAnomaly.EPOCH_CLOCK_AFTER_REBOOT in record.anomalies) {
            record.anomalies
        } else {
            record.anomalies + ShiftAnomaly.EPOCH_CLOCK_AFTER_REBOOT
        }
        return record.copy(
            accruedMs = record.accruedMs + if (record.onManualBreak) 0L else since,
            breakAccumMs = record.breakAccumMs + if (record.onManualBreak) since else 0L,
            ckElapsedMs = elapsed,
            ckEpochMs = epoch,
            ckBootCount = bootCount,
            anomalies = anomalies,
        )
    }

    /** The outward view of a checkpointed [record]. */
    private fun stateOf(app: Context, record: ShiftRecord): ShiftState {
        val movement = prefs(app).getString(KEY_MOVEMENT, null)
            ?.let { runCatching { MiniJson.decode(it) }.getOrNull() }
            ?.takeIf { it["shiftId"] == record.shiftId }
            .orEmpty()
        return ShiftState(
            active = record.active,
            paused = record.active && record.onManualBreak,
            startedAt = record.startedAtEpochMs,
            wallClockMs = record.accruedMs,
            movingMs = (movement["movingMs"] as? Number)?.toLong() ?: 0L,
            lastMovementAt = (movement["lastMovementAt"] as? Number)?.toLong(),
            distanceM = (movement["distanceM"] as? Number)?.toDouble() ?: 0.0,
            onManualBreak = record.onManualBreak,
            shiftId = record.shiftId,
            courierId = record.courierId,
            endedAt = record.endedAtEpochMs,
            anomalies = record.anomalies.map { it.name },
        )
    }

    private fun startService(app: Context) {
        ContextCompat.startForegroundService(app, Intent(app, ShiftLocationService::class.java))
    }
}
