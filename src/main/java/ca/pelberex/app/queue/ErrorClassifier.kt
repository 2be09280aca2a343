/*
 * The single gate between retry and failure: network trouble, an unavailable or overloaded
 * service, a deadline, an aborted transaction and an exhausted retry budget are transient;
 * anything else (a malformed payload, a missing file, a denial, a missing doc) is permanent.
 */
package ca.pelberex.app.queue

/** Where a failure came from ("firestore", "storage", "io", "local"), its code and message. */
data class FailureSignal(val source: String, val code: String?, val message: String)

object ErrorClassifier {
    private val TRANSIENT_CODES = setOf(
        "UNAVAILABLE",
        "DEADLINE_EXCEEDED",
        "ABORTED",
        "ERROR_RETRY_LIMIT_EXCEEDED",
    )

    fun toOutcome(signal: FailureSignal): UploadOutcome {
        val text = "${signal.source}/${signal.code ?: "-"}: ${signal.message}"
        return if (signal.source == "io" || signal.code in TRANSIENT_CODES) {
            UploadOutcome.Transient(text)
        } else {
            UploadOutcome.Permanent(signal.code, text)
        }
    }
}
