/*
 * Records one house delivered to on a street.
 */
package ca.pelberex.app.queue

data class HouseDeliveryOp(
    val courierId: String,
    val streetId: String,
    val houseId: String,
    val at: Long,
)
