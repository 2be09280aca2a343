/*
 * Turns the system's records of how earlier processes ended into diary rows, each once: only
 * records newer than the stored watermark are taken, oldest first.
 */
package ca.pelberex.app.diag

import android.app.ApplicationExitInfo

/** The fields of one ApplicationExitInfo that the diary keeps. */
data class ExitRecord(
    val timestamp: Long,
    val reason: Int,
    val status: Int,
    val importance: Int,
    val pss: Long,
    val rss: Long,
    val description: String?,
)

object ExitReasons {
    /** Records newer than [lastSeen], oldest first; the last one is the next watermark. */
    fun unseen(records: List<ExitRecord>, lastSeen: Long): List<ExitRecord> =
        records.filter { it.timestamp > lastSeen }.sortedBy { it.timestamp }

    fun toEvent(record: ExitRecord): DiagEvent = DiagEvent(
        DiagEvent.EXIT,
        record.timestamp,
        linkedMapOf(
            "reason" to reasonName(record.reason),
            "status" to record.status,
            "importance" to record.importance,
            "pss" to record.pss,
            "rss" to record.rss,
            "description" to Scrub.text(record.description),
        ),
    )

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "UNKNOWN_$reason"
    }
}
