/*
 * The one place the queue gets its Firebase services from, and signs in before uploading.
 */
package ca.pelberex.app.queue

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

object FirebaseGateway {
    fun firestore(context: Context): FirebaseFirestore = FirebaseFirestore.getInstance()

    fun storage(context: Context): FirebaseStorage = FirebaseStorage.getInstance()

    /** Signs in anonymously unless a user is signed in already. */
    suspend fun ensureSignedIn(context: Context) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) auth.signInAnonymously().awaitTask()
    }
}
