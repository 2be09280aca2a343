package ca.pelberex.app.queue

/** A position in degrees. */
data class LatLng(val lat: Double, val lng: Double)
