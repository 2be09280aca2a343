/*
 * Records one position of the courier, for the courier doc and the tracking session.
 */
package ca.pelberex.app.queue

data class LocationPingOp(
    val courierId: String,
    val sessionId: String?,
    val location: LatLng,
    val accuracyM: Double?,
    val at: Long,
)
