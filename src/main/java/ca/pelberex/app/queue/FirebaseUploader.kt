/*
 * Turns one queued row into Firebase writes and reports how it went as an UploadOutcome. upload
 * parses the row's JSON payload, picks a handler by the row's kind, and sends every thrown
 * exception through ErrorClassifier, which decides between retry and failure. Street completions
 * use Firestore transactions guarded by flags on the completion doc, so replaying a row never
 * counts twice. Proof photos go to Storage first, then the URL is saved on the queue row, and only
 * after that are the Firestore docs that point to it written. Shared state is the Firestore and
 * Storage instances from FirebaseGateway and the row's resultUrl in QueueDatabase.
 */
package ca.pelberex.app.queue

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.StorageException
import java.io.IOException
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * The real uploader. Executes a queue row against Firebase.
 *
 * Error handling lives here, not scattered: each upload is wrapped once, and
 * the outcome is derived from the thrown exception by [ErrorClassifier].
 */
class FirebaseUploader(
    private val context: Context,
    private val photoFiles: PhotoFiles = PhotoFiles(context)
) : OpUploader {

    /**
     * A getter, not a stored value: each use of db or storage calls FirebaseGateway again rather
     * than caching an instance in this object.
     */
    private val db get() = FirebaseGateway.firestore(context)
    private val storage get() = FirebaseGateway.storage(context)

    override suspend fun prepare() {
        // Meant to run before upload, so each row's writes are made under the signed-in session
        // this establishes.
        FirebaseGateway.ensureSignedIn(context)
    }

    /**
     * Exceptions never escape this method. Each failure becomes a FailureSignal, and
     * ErrorClassifier turns that signal into the outcome the queue acts on.
     */
    override suspend fun upload(op: QueuedOpEntity): UploadOutcome =
        try {
            // The JSONObject constructor throws JSONException on text that is not JSON, which the
            // second catch reports as MALFORMED_PAYLOAD.
            val payload = JSONObject(op.payloadJson)
            // The when is the try's value, so each branch must yield an UploadOutcome.
            when (OpKind.fromWire(op.kind)) {
                OpKind.STREET_COMPLETION ->
                    uploadStreetCompletion(op, OpShapes.parseStreetCompletion(payload))
                OpKind.HOUSE_DELIVERY ->
                    uploadHouseDelivery(OpShapes.parseHouseDelivery(payload))
                OpKind.LOCATION_PING ->
                    uploadLocationPing(OpShapes.parseLocationPing(payload))
                OpKind.PROOF_PHOTO ->
                    uploadProofPhoto(op, OpShapes.parseProofPhoto(payload))
            }
        } catch (e: MalformedOpException) {
            // The more specific catches must come before catch Exception; otherwise payload faults
            // would be reported as io signals.
            ErrorClassifier.toOutcome(
                FailureSignal("local", "MALFORMED_PAYLOAD", e.message ?: "malformed op")
            )
        } catch (e: JSONException) {
            ErrorClassifier.toOutcome(
                FailureSignal("local", "MALFORMED_PAYLOAD", "payload is not valid JSON: ${e.message}")
            )
        } catch (e: Exception) {
            // One try/catch around the whole upload; the classifier is the
            // single gate for retry-vs-fail.
            ErrorClassifier.toOutcome(signalOf(e))
        }

    // ── streetCompletion ────────────────────────────────────────────────

    private suspend fun uploadStreetCompletion(row: QueuedOpEntity, op: StreetCompletionOp): UploadOutcome {
        // One timestamp taken here is shared by the completion, street and courier fields, so all
        // three docs carry the same time.
        val now = System.currentTimeMillis()
        // With no completionId in the payload, the doc id comes from the row's idempotency key, so
        // every retry of this row targets the same doc.
        val completionRef = db.collection("streetCompletions")
            .document(op.completionId ?: IdempotentIds.docId(row.idempotencyKey))
        val courierRef = db.collection("couriers").document(op.courierId)
        // Null when the op has no streetId; every street read and write below is then skipped.
        val streetRef = op.streetId?.let { db.collection("streets").document(it) }

        // The field maps are built once, outside the transaction, because Firestore may run the
        // transaction function more than once.
        val completionFields = toFirestore(OpShapes.completionDoc(op, row.idempotencyKey, now))
        val streetFields = toFirestore(OpShapes.streetCompletionUpdate(op, now))
        val courierFields = toFirestore(OpShapes.courierCompletionUpdate(op, now))

        // The exists-check and the writes run inside one transaction. A replay
        // therefore reads `completionApplied: true` and returns without
        // touching a counter, which makes double-delivery harmless.
        db.runTransaction { tx ->
            val existing = tx.get(completionRef)
            // A doc that exists but lacks the flag is written again, so only a fully applied
            // completion counts as done.
            if (existing.exists() && existing.getBoolean("completionApplied") == true) {
                return@runTransaction false   // already applied; do not re-apply the counters
            }

            // Firestore transactions need every read before any write, so the street is read here,
            // before the first set.
            val streetSnap = streetRef?.let(tx::get)

            // Merge keeps fields already on the doc, such as campaignRollupApplied from an earlier
            // attempt.
            tx.set(completionRef, completionFields, SetOptions.merge())
            if (streetRef != null) {
                if (streetSnap != null && streetSnap.exists()) {
                    // update throws on a missing doc, which would fail the transaction. The exists
                    // check above prevents that.
                    tx.update(streetRef, streetFields)
                } else {
                    // A missing street is not a reason to lose the completion:
                    // the courier did the work. Record it without the street.
                    Log.w(TAG, "street ${op.streetId} does not exist; completion recorded without it")
                }
            }
            // Unlike the street, a missing courier doc aborts the whole transaction, and upload's
            // catch classifies the error.
            tx.update(courierRef, courierFields)
            true
        }.awaitTask()

        // Campaign counters and the session snapshot follow the completion.
        applyCampaignRollup(op, completionRef)
        // Runs after the rollup; a non-permission rollup error is rethrown and stops this method,
        // and the retry then finds completionApplied and skips the counters.
        patchSessionSnapshot(op)

        // No URL is attached; only proof photos return one.
        return UploadOutcome.Success()
    }

    /**
     * Rolls a street completion into its campaign's tracking counters.
     *
     * The tracking doc is read first: when it exists it is updated, when it
     * is absent it is created with `set(…, merge)`. `campaignRollupApplied`
     * on the completion doc is written in the same transaction, so a
     * re-flush skips cleanly instead of counting twice.
     *
     * Best-effort: a rollup denial (a non-admin cannot create a missing
     * tracking doc) is logged and marked on the completion doc, and never
     * sinks the completion.
     */
    private suspend fun applyCampaignRollup(op: StreetCompletionOp, completionRef: DocumentReference) {
        // A blank campaignId means there are no counters to roll up.
        if (op.campaignId.isBlank()) return
        val trackingRef = db.collection("campaignTracking").document(op.campaignId)
        val updateFields = toFirestore(OpShapes.campaignRollupUpdate(op))
        val createFields = toFirestore(OpShapes.campaignRollupCreate(op))

        // Only PERMISSION_DENIED is caught below; any other error reaches upload's catch even
        // though the completion is already stored.
        try {
            db.runTransaction { tx ->
                val completion = tx.get(completionRef)
                // A true flag means an earlier attempt already counted this completion, so the
                // transaction returns without writing.
                if (completion.getBoolean("campaignRollupApplied") == true) {
                    return@runTransaction false
                }

                // The tracking doc is read after the completion doc and before any write, as
                // Firestore transactions require.
                val tracking = tx.get(trackingRef)
                if (tracking.exists()) {
                    tx.update(trackingRef, updateFields)
                } else {
                    // Doc missing → create it.
                    tx.set(trackingRef, createFields, SetOptions.merge())
                }
                // Setting the flag in the same transaction as the counters means the two either
                // both land or neither does.
                tx.update(completionRef, mapOf("campaignRollupApplied" to true))
                true
            }.awaitTask()
        } catch (exc: FirebaseFirestoreException) {
            // Any code other than PERMISSION_DENIED is rethrown for the classifier; only a denial
            // is settled here.
            if (exc.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw exc

            Log.e(
                TAG,
                "campaignTracking/${op.campaignId} rollup DENIED (doc likely absent; non-admin cannot create it). " +
                    "Completion is recorded; client-facing counter is NOT incremented and needs admin repair."
            )
            // Mark the rollup as settled and record on the completion doc why
            // the counters were skipped.
            db.runTransaction { tx ->
                val completion = tx.get(completionRef)
                // Checked again because another attempt may have set the flag since the failed
                // transaction.
                if (completion.getBoolean("campaignRollupApplied") == true) {
                    return@runTransaction false
                }
                tx.update(
                    completionRef,
                    mapOf(
                        "campaignRollupApplied" to true,
                        "campaignRollupSkipped" to
                            "campaignTracking/${op.campaignId} missing and non-admin create is denied by firestore.rules; counters need admin repair"
                    )
                )
                true
            }.awaitTask()
        }
    }

    /**
     * Best effort only: in the session's `streetListSnapshot`, the entry
     * matching streetId has its status flipped to "completed". Any failure is
     * logged and swallowed: the completion is already final.
     */
    private suspend fun patchSessionSnapshot(op: StreetCompletionOp) {
        // The patch needs both ids; without either there is nothing to match, so it returns
        // quietly.
        val sessionId = op.sessionId ?: return
        val streetId = op.streetId ?: return
        try {
            val ref = db.collection("trackingSessions").document(sessionId)
            // A plain read, outside any transaction. The whole array is then rewritten, because
            // one list entry cannot be updated in place.
            val snap = ref.get().awaitTask()
            // trackingSessions entries are untyped maps.
            @Suppress("UNCHECKED_CAST")
            val snapshot = snap.get("streetListSnapshot") as? List<Map<String, Any?>> ?: return

            // Tracks whether any entry actually changed, so an unchanged list causes no write.
            var changed = false
            val patched = snapshot.map { entry ->
                if (entry["id"] == streetId && entry["status"] != "completed") {
                    changed = true
                    entry.toMutableMap().also { it["status"] = "completed" }
                } else entry
            }
            // When nothing changed there is no write, so a replay of the same completion is a
            // no-op here.
            if (changed) ref.update("streetListSnapshot", patched).awaitTask()
        } catch (e: Exception) {
            Log.w(TAG, "session snapshot patch failed for $sessionId/$streetId; completion still final", e)
        }
    }

    // ── houseDelivery ───────────────────────────────────────────────────

    private suspend fun uploadHouseDelivery(op: HouseDeliveryOp): UploadOutcome {
        val now = System.currentTimeMillis()
        val streetRef = db.collection("streets").document(op.streetId)
        // update throws NOT_FOUND for a missing street, and upload's catch classifies it; the
        // street is not skipped here the way it is for completions.
        streetRef.update(toFirestore(OpShapes.houseDeliveryUpdate(op, now))).awaitTask()
        return UploadOutcome.Success()
    }

    // ── locationPing ────────────────────────────────────────────────────

    private suspend fun uploadLocationPing(op: LocationPingOp): UploadOutcome {
        val now = System.currentTimeMillis()
        // A batch commits all its writes together or not at all, so the session and courier
        // updates cannot come apart.
        val batch = db.batch()

        // Without a sessionId only the courier doc is updated.
        op.sessionId?.let { sid ->
            val sessionRef = db.collection("trackingSessions").document(sid)
            batch.update(sessionRef, toFirestore(OpShapes.sessionPingUpdate(op, now)))
        }
        val courierRef = db.collection("couriers").document(op.courierId)
        batch.update(courierRef, toFirestore(OpShapes.courierPingUpdate(op)))

        // If either doc is missing, update fails the whole commit and neither doc changes.
        batch.commit().awaitTask()
        return UploadOutcome.Success()
    }

    // ── proofPhoto ──────────────────────────────────────────────────────

    /**
     * Uploads the photo bytes, then reconciles the references.
     *
     * Idempotency hinges on resultUrl:
     *  - it is the read-back URL of the object at the stored path, and its
     *    presence is the upload-completed signal;
     *  - it is persisted before the doc writes, so a retry after the blob
     *    landed resumes here without a re-upload;
     *  - the storage path is derived from the row's idempotency key, so a redo
     *    overwrites the same object rather than orphaning one.
     */
    private suspend fun uploadProofPhoto(row: QueuedOpEntity, op: ProofPhotoOp): UploadOutcome {
        // A photo row with no fileUri cannot be uploaded and is reported as MALFORMED_PAYLOAD,
        // with no exception thrown.
        val fileUri = row.fileUri
            ?: return ErrorClassifier.toOutcome(
                FailureSignal("local", "MALFORMED_PAYLOAD", "proofPhoto row has no fileUri")
            )
        val now = System.currentTimeMillis()
        // The path depends only on the op's fields and the idempotency key, so every attempt for
        // this row resolves to the same object.
        val photoRef = storage.reference.child(
            IdempotentIds.photoStoragePath(op.courierId, op.sessionId, op.filename, row.idempotencyKey)
        )

        // 1. Resolve the download URL. A resultUrl persisted by an earlier
        //    attempt is reused; otherwise the object may already exist
        //    remotely, so it is read back before the file is read.
        //    OBJECT_NOT_FOUND is the expected "never uploaded" answer and is
        //    not an error. Only when both miss are the bytes read from disk
        //    and uploaded.
        var resultUrl: String? = row.resultUrl
        // Skipped when an earlier attempt already saved the URL; no Storage call is then made for
        // it.
        if (resultUrl == null) {
            resultUrl = try {
                photoRef.downloadUrl.awaitTask().toString()
            } catch (e: StorageException) {
                // Any Storage error other than OBJECT_NOT_FOUND is rethrown to upload's catch.
                if (e.errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) throw e
                null
            }
        }
        if (resultUrl == null) {
            // Reached only when no URL was saved and the object is not in Storage, so the bytes
            // must come from disk.
            val bytes = photoFiles.readForUpload(fileUri)
                ?: return ErrorClassifier.toOutcome(
                    FailureSignal(
                        "local", "FILE_MISSING",
                        "proof photo bytes are gone from disk ($fileUri). " +
                            "The evidence for ${op.streetName} cannot be recovered."
                    )
                )
            // The URL is read back only after putBytes finishes, so a URL always points to an
            // object that has landed.
            photoRef.putBytes(bytes).awaitTask()
            resultUrl = photoRef.downloadUrl.awaitTask().toString()
        }

        // 2. Persist the URL before anything references it.
        if (row.resultUrl == null) {
            // Written only if the row did not already hold a URL, so a retry starts from step 1
            // with resultUrl set.
            QueueDatabase.get(context).queueDao().setResultUrl(row.id, resultUrl, now)
        }

        // 3. Index doc — keyed by idempotencyKey, so a redo overwrites the same doc.
        val indexRef = db.collection("delivery-photos")
            .document(IdempotentIds.docId(row.idempotencyKey))
        // set without merge replaces the whole index doc, so a redo leaves one doc with the latest
        // fields.
        indexRef.set(toFirestore(OpShapes.deliveryPhotoIndexDoc(op, resultUrl, row.idempotencyKey, now)))
            .awaitTask()

        // 4. Back-link the final remote URL onto the completion doc.
        //    NOT_FOUND here means the completion doc has not landed yet, so the
        //    row is retried instead of reported as a success. The wait is
        //    bounded so a completion that never arrives cannot wedge this
        //    photo row; the photo itself is already in Storage by step 1.
        op.completionId?.let { completionId ->
            val completionRef = db.collection("streetCompletions").document(completionId)
            try {
                completionRef.update(toFirestore(OpShapes.completionPhotoReconcile(resultUrl))).awaitTask()
            } catch (e: FirebaseFirestoreException) {
                if (e.code != FirebaseFirestoreException.Code.NOT_FOUND) throw e
                // Example: with attempts 18, 19 < 20 gives Transient; with attempts 19, 20 < 20 is
                // false, so the back-link is dropped and the steps below still run.
                if (row.attempts + 1 < MAX_COMPLETION_WAIT_ATTEMPTS) {
                    return UploadOutcome.Transient(
                        "waiting for completion $completionId to land before back-linking the photo"
                    )
                }
                // After logging, the method goes on to the street back-link, local delete and
                // Success; the completion never gets the URL.
                Log.e(
                    TAG,
                    "photo ${row.id}: completion $completionId never arrived; back-link abandoned"
                )
            }
        }

        // 5. Back-link the photo onto the street; a missing street is skipped.
        op.streetId?.let { streetId ->
            val streetRef = db.collection("streets").document(streetId)
            try {
                streetRef.update(toFirestore(OpShapes.streetPhotoReconcile(resultUrl, now))).awaitTask()
            } catch (e: FirebaseFirestoreException) {
                if (e.code != FirebaseFirestoreException.Code.NOT_FOUND) throw e
                // A missing street is only logged; the photo still counts as uploaded.
                Log.w(TAG, "photo ${row.id}: street ${op.streetId} missing; photoUrls back-link skipped")
            }
        }

        // The blob is off-device and indexed; the local file can go.
        photoFiles.deleteIfOwned(fileUri)

        // Returns the remote URL as the row's result.
        return UploadOutcome.Success(resultUrl)
    }

    // ── Value shapes → Firestore values ─────────────────────────────────

    private fun toFirestore(fields: Map<String, Fv>): Map<String, Any?> =
        fields.mapValues { (_, v) -> toValue(v) }

    /**
     * Nulls are dropped from array operations, so ArrayUnion of [x, null] becomes arrayUnion(x).
     */
    private fun toValue(v: Fv): Any? = when (v) {
        is Fv.Plain -> materialize(v.value)
        is Fv.Time -> Timestamp(Date(v.epochMs))
        is Fv.ArrayUnion -> FieldValue.arrayUnion(*v.values.mapNotNull(::materialize).toTypedArray())
        is Fv.ArrayRemove -> FieldValue.arrayRemove(*v.values.mapNotNull(::materialize).toTypedArray())
        is Fv.Increment -> FieldValue.increment(v.by)
    }

    /** FixTime nested inside a Plain value must still materialize. */
    private fun materialize(value: Any?): Any? = when (value) {
        is OpShapes.FixTime -> Timestamp(Date(value.epochMs))
        is Map<*, *> -> value.mapKeys { it.key.toString() }.mapValues { materialize(it.value) }
        is List<*> -> value.map(::materialize)
        else -> value
    }

    // ── Error → FailureSignal ───────────────────────────────────────────

    /** Maps a thrown exception to the source, code and message the classifier reads. */
    private fun signalOf(e: Throwable): FailureSignal = when (e) {
        is FirebaseFirestoreException -> FailureSignal(
            "firestore", e.code.name, e.message ?: e.code.name
        )
        is StorageException -> FailureSignal(
            "storage", storageCodeName(e.errorCode), e.message ?: "storage error"
        )
        is IOException -> FailureSignal(
            "io", null, e.message ?: e.javaClass.simpleName
        )
        else -> FailureSignal("io", null, "${e.javaClass.simpleName}: ${e.message}")
    }

    /**
     * Any code not listed here, including newer SDK codes, is reported as ERROR_UNKNOWN.
     */
    private fun storageCodeName(code: Int): String = when (code) {
        StorageException.ERROR_CANCELED -> "ERROR_CANCELED"
        StorageException.ERROR_INVALID_CHECKSUM -> "ERROR_INVALID_CHECKSUM"
        StorageException.ERROR_OBJECT_NOT_FOUND -> "ERROR_OBJECT_NOT_FOUND"
        StorageException.ERROR_RETRY_LIMIT_EXCEEDED -> "ERROR_RETRY_LIMIT_EXCEEDED"
        StorageException.ERROR_NOT_AUTHORIZED -> "ERROR_NOT_AUTHORIZED"
        StorageException.ERROR_NOT_AUTHENTICATED -> "ERROR_NOT_AUTHENTICATED"
        StorageException.ERROR_QUOTA_EXCEEDED -> "ERROR_QUOTA_EXCEEDED"
        StorageException.ERROR_BUCKET_NOT_FOUND -> "ERROR_BUCKET_NOT_FOUND"
        StorageException.ERROR_PROJECT_NOT_FOUND -> "ERROR_PROJECT_NOT_FOUND"
        else -> "ERROR_UNKNOWN"
    }

    /**
     * MAX_COMPLETION_WAIT_ATTEMPTS bounds how many attempts a photo waits for
     * its completion doc before the back-link is dropped.
     */
    private companion object {
        /**
         * Compared against row.attempts + 1, so the 20th attempt is the first that gives up on the
         * back-link.
         */
        const val MAX_COMPLETION_WAIT_ATTEMPTS = 20
        const val TAG = "SDQueue/Uploader"
    }
}
