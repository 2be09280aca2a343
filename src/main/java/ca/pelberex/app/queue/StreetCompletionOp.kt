/*
 * Records one street the courier finished: the optional completion id the web chose, the courier,
 * session, street and campaign (blank when none), and the time.
 */
package ca.pelberex.app.queue

data class StreetCompletionOp(
    val completionId: String?,
    val courierId: String,
    val sessionId: String?,
    val streetId: String?,
    val streetName: String,
    val campaignId: String,
    val at: Long,
)
