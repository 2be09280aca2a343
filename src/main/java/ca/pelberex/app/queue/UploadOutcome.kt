package ca.pelberex.app.queue

/** How one upload of a queued row went, which is what the queue acts on. */
sealed class UploadOutcome {
    /** Done; [url] is the remote object's URL for a photo. The row is removed. */
    data class Success(val url: String? = null) : UploadOutcome()

    /** Worth another try later; the attempt is counted. */
    data class Transient(val message: String) : UploadOutcome()

    /** Retrying cannot help; the row stays as failed with [message]. */
    data class Permanent(val code: String?, val message: String) : UploadOutcome()
}
