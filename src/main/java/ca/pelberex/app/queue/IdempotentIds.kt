/*
 * Derives remote names from an op's idempotency key, so every retry of an op writes the same doc
 * and the same Storage object.
 */
package ca.pelberex.app.queue

import java.security.MessageDigest

object IdempotentIds {
    private val SAFE_ID = Regex("[A-Za-z0-9_-]{1,100}")
    private val UNSAFE_NAME_CHARS = Regex("[^A-Za-z0-9._-]")

    /**
     * A Firestore-safe doc id: the key itself when it is short and plain, else a digest of it
     * (a slash, a dot or a reserved "__" prefix would not be a valid id).
     */
    fun docId(key: String): String =
        if (SAFE_ID.matches(key) && !key.startsWith("__")) key
        else "k_" + MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(40)

    fun photoStoragePath(courierId: String, sessionId: String?, filename: String, key: String): String =
        "proofPhotos/${docId(courierId)}/${sessionId?.let(::docId) ?: "no-session"}/" +
            "${docId(key)}_${filename.replace(UNSAFE_NAME_CHARS, "_")}"
}
