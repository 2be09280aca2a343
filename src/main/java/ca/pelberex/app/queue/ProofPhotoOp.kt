/*
 * Records one queued proof photo: the courier, session, street, file name, optional location and
 * time.
 */
package ca.pelberex.app.queue

data class ProofPhotoOp(
    val courierId: String,
    val courierName: String,
    val sessionId: String?,
    val streetName: String,
    val filename: String,
    val location: LatLng?,
    val completionId: String?,
    val streetId: String?,
    val at: Long,
)
