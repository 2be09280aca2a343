package ca.pelberex.app.shift

/** One location fix: degrees, accuracy in metres, epoch-ms time and the reported speed, if any. */
data class NativePosition(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val at: Long,
    val speedMps: Double? = null,
)
