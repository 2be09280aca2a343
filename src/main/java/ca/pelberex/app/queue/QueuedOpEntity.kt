package ca.pelberex.app.queue

/** One row of the upload queue. */
data class QueuedOpEntity(
    val id: Long,
    val kind: String,
    val payloadJson: String,
    val idempotencyKey: String,
    val fileUri: String?,
    /** The uploaded photo's URL, saved before any doc points to it. */
    val resultUrl: String?,
    val attempts: Int,
    /** [STATUS_PENDING] until uploaded, or [STATUS_FAILED] for good. */
    val status: String,
    val lastError: String?,
    val createdAt: Long,
    val updatedAt: Long,
) {
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_FAILED = "failed"
    }
}
