package ca.pelberex.app.queue

/** Sends queued rows to the backend. */
interface OpUploader {
    /** Runs once before a flush's uploads, e.g. to sign in. */
    suspend fun prepare()

    /** Uploads one row; never throws. */
    suspend fun upload(op: QueuedOpEntity): UploadOutcome
}
