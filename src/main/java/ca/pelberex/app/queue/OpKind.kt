package ca.pelberex.app.queue

/** The kinds of op the web queues, by the name it sends. */
enum class OpKind(val wire: String) {
    STREET_COMPLETION("streetCompletion"),
    HOUSE_DELIVERY("houseDelivery"),
    LOCATION_PING("locationPing"),
    PROOF_PHOTO("proofPhoto");

    companion object {
        fun fromWire(wire: String): OpKind =
            values().firstOrNull { it.wire == wire } ?: throw MalformedOpException("unknown op kind '$wire'")
    }
}

/** An op whose kind or payload cannot be uploaded as it stands; retrying will not help. */
class MalformedOpException(message: String) : Exception(message)
