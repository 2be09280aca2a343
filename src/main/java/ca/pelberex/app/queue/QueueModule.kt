/*
 * Runs the upload queue: ops the web queues are stored, and one background flush at a time walks
 * the pending rows through the uploader. Success removes a row, a transient failure counts the
 * attempt and leaves it for the next flush, a permanent one leaves it failed with its message.
 * Starting while a flush runs makes that flush go round once more, so nothing queued is missed.
 */
package ca.pelberex.app.queue

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object QueueModule {
    private const val TAG = "SDQueue"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The flush under way, if any, and whether it must go round once more. */
    private var running: Job? = null
    private var again = false

    /** Starts a flush, or asks the running one for another round; returns that flush. */
    @Synchronized
    fun start(context: Context): Job {
        running?.let {
            again = true
            return it
        }
        val app = context.applicationContext
        return scope.launch(start = CoroutineStart.LAZY) {
            val uploader = FirebaseUploader(app)
            while (true) {
                try {
                    flush(app, uploader)
                } catch (e: Exception) {
                    Log.w(TAG, "flush stopped; pending rows wait for the next one", e)
                }
                synchronized(this@QueueModule) {
                    if (!again) {
                        running = null
                        return@launch
                    }
                    again = false
                }
            }
        }.also {
            running = it
            it.start()
        }
    }

    /** Stores an op (once per idempotency key) and wakes the flush. */
    fun enqueue(context: Context, kind: String, idempotencyKey: String, payloadJson: String, fileUri: String?) {
        QueueDatabase.get(context).queueDao()
            .insert(kind, payloadJson, idempotencyKey, fileUri, System.currentTimeMillis())
        start(context)
    }

    private suspend fun flush(context: Context, uploader: OpUploader) {
        val dao = QueueDatabase.get(context).queueDao()
        val rows = dao.pending()
        if (rows.isEmpty()) return
        uploader.prepare()
        for (row in rows) {
            when (val outcome = uploader.upload(row)) {
                is UploadOutcome.Success -> dao.remove(row.id)
                is UploadOutcome.Transient -> dao.recordAttempt(
                    row.id, QueuedOpEntity.STATUS_PENDING, outcome.message, System.currentTimeMillis(),
                )
                is UploadOutcome.Permanent -> {
                    Log.e(TAG, "op ${row.id} (${row.kind}) failed: ${outcome.message}")
                    dao.recordAttempt(row.id, QueuedOpEntity.STATUS_FAILED, outcome.message, System.currentTimeMillis())
                }
            }
        }
    }
}
