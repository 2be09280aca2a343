/*
 * A field value as the op shapes build it, free of Firebase types: FirebaseUploader turns each
 * into the Firestore value or transform it stands for.
 */
package ca.pelberex.app.queue

sealed class Fv {
    data class Plain(val value: Any?) : Fv()
    data class Time(val epochMs: Long) : Fv()
    data class ArrayUnion(val values: List<Any?>) : Fv()
    data class ArrayRemove(val values: List<Any?>) : Fv()
    data class Increment(val by: Long) : Fv()
}
