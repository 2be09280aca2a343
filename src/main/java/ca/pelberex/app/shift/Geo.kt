/*
 * Computes great-circle distance in metres between two points with the haversine formula on a
 * sphere; the NativePosition overload only unpacks latitude and longitude.
 */
package ca.pelberex.app.shift

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distances on a spherical Earth. */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_008.8

    fun haversineM(a: NativePosition, b: NativePosition): Double = haversineM(a.lat, a.lng, b.lat, b.lng)

    fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // Rounding can push h just past 1 for nearly antipodal points, which would make asin
        // return NaN, so it is clamped first.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }
}
