/*
 * Keeps one process-wide set of GPS health counters for the current shift. beginShift adopts a
 * shift and either zeroes the counters or restores them from a toPersisted snapshot of the same
 * shift. onFix, onUnavailable and onProfile then update the counters, and toJson reads them for
 * reporting. Every writer holds the object's lock, and the @Volatile fields let unlocked readers
 * see the latest values.
 */
package ca.pelberex.app.diag

import android.os.SystemClock
import org.json.JSONObject

/**
 * Per-shift GPS health counters: fix cadence, accuracy, coverage gaps, and how
 * often the sampling profile changed.
 *
 *  - **Per shift**: counters reset when a new shiftId is adopted, so a session's
 *    numbers describe *that* shift, not the device's whole history.
 *  - **Cheap**: onFix does counter math only.
 *
 * Wall-clock (epoch) timestamps ride along so counters can be carried across
 * process death via [toPersisted]/[beginShift]. elapsedRealtime is stored too,
 * but it restarts on reboot, which is why gaps are derived from epoch deltas,
 * never elapsed ones.
 */
object GpsStats {
    /** A fix with accuracy worse than this counts as a "poor" fix. */
    const val POOR_ACCURACY_M = 30.0

    @Volatile var fixes: Long = 0; private set
    @Volatile var poorFixes: Long = 0; private set
    @Volatile var unavailable: Long = 0; private set
    /**
     * Elapsed-realtime stamp of the last fix in this process. Zero means there has been none, and
     * toJson then reports a null age.
     */
    @Volatile var lastFixElapsedMs: Long = 0; private set
    @Volatile var lastFixAt: Long = 0; private set
    @Volatile var longestGapMs: Long = 0; private set
    @Volatile var profileSwitches: Long = 0; private set
    @Volatile var profile: String = "none"; private set

    @Volatile private var shiftId: String? = null

    /** True once a shiftId has been adopted this process. */
    fun hasShift(): Boolean = shiftId != null

    @Synchronized
    fun reset() {
        fixes = 0
        poorFixes = 0
        unavailable = 0
        lastFixElapsedMs = 0
        lastFixAt = 0
        longestGapMs = 0
        profileSwitches = 0
        shiftId = null
    }

    /**
     * Adopt [shiftId]: zero all counters unless [persisted] holds a snapshot for
     * the SAME shift (process death mid-shift — restore instead of zeroing).
     * No-op when the id is already adopted, so repeated calls can't clobber
     * live counters mid-shift.
     */
    @Synchronized
    fun beginShift(shiftId: String, persisted: String?) {
        if (this.shiftId == shiftId) return
        // reset also clears shiftId, so the new id has to be assigned after it.
        reset()
        this.shiftId = shiftId
        // A null or unparseable snapshot returns here, which leaves the shift adopted with all
        // counters at zero.
        val obj = persisted?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        // Only carry a snapshot that belongs to this shift; anything else starts clean.
        if (obj.optString("shiftId", "") != shiftId) return
        // Missing keys fall back to zero, so a partial snapshot restores whatever it holds.
        fixes = obj.optLong("fixes", 0)
        poorFixes = obj.optLong("poorFixes", 0)
        unavailable = obj.optLong("unavailable", 0)
        lastFixAt = obj.optLong("lastFixAt", 0)
        longestGapMs = obj.optLong("longestGapMs", 0)
        profileSwitches = obj.optLong("profileSwitches", 0)
        // lastFixElapsedMs can't be compared across a process death, so it is not restored.
    }

    /** One accepted fix. */
    @Synchronized
    fun onFix(accuracyM: Double, elapsedMs: Long, atEpochMs: Long) {
        fixes += 1
        // The test is strictly greater, so a 30.0 m fix is not poor and a 30.1 m fix is.
        if (accuracyM > POOR_ACCURACY_M) poorFixes += 1
        lastFixElapsedMs = elapsedMs
        // A gap needs a previous fix and an epoch stamp that moved forward. For example, lastFixAt
        // 10000 and a fix at 25000 make a 15000 ms gap candidate. A first fix or an out-of-order
        // stamp adds no gap.
        if (lastFixAt > 0 && atEpochMs > lastFixAt) {
            longestGapMs = maxOf(longestGapMs, atEpochMs - lastFixAt)
        }
        // Only a newer epoch stamp advances lastFixAt, so a late-arriving older fix cannot move
        // the reference point backwards.
        if (atEpochMs > lastFixAt) lastFixAt = atEpochMs
    }

    /** A no-fix tick: bumps the unavailable count. */
    @Synchronized
    fun onUnavailable() {
        unavailable += 1
    }

    /** A profile change. Initialisation (none→tier) isn't a "switch"; only
     * tier↔tier counts. */
    @Synchronized
    fun onProfile(name: String) {
        if (name == profile) return
        // With tiers a and b: none→a adds 0, a→b adds 1, and b→none adds 0. The name is stored in
        // every case.
        if (profile != "none" && name != "none") profileSwitches += 1
        profile = name
    }

    /** Snapshot for process-death restoration, or null when no shift is live. */
    @Synchronized
    fun toPersisted(): String? {
        // With no adopted shift this returns null, so a later beginShift starts clean.
        val id = shiftId ?: return null
        return JSONObject()
            .put("shiftId", id)
            .put("fixes", fixes)
            .put("poorFixes", poorFixes)
            .put("unavailable", unavailable)
            .put("lastFixAt", lastFixAt)
            .put("longestGapMs", longestGapMs)
            .put("profileSwitches", profileSwitches)
            .toString()
    }

    /** Point-in-time snapshot; null ages when no fix yet. */
    fun toJson(nowElapsedMs: Long = SystemClock.elapsedRealtime()): JSONObject {
        // Reads each @Volatile field separately without the lock. lastFixAgeMs uses the elapsed
        // clock, so after a restore it stays null until this process's first fix, even though
        // lastFixAt may already be set.
        return JSONObject()
            .put("fixes", fixes)
            .put("poorFixes", poorFixes)
            .put("unavailable", unavailable)
            .put("lastFixAgeMs",
                if (lastFixElapsedMs == 0L) JSONObject.NULL
                else nowElapsedMs - lastFixElapsedMs)
            .put("lastFixAt", if (lastFixAt == 0L) JSONObject.NULL else lastFixAt)
            .put("longestGapMs", longestGapMs)
            .put("profileSwitches", profileSwitches)
            .put("profile", profile)
    }
}
