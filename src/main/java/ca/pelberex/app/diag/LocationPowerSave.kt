/*
 * Maps PowerManager's location power-save mode integers to readable names for diary rows, keeping
 * any unlisted mode visible by its number.
 */
package ca.pelberex.app.diag

import android.os.PowerManager

/** Names PowerManager's location power-save modes for the diary. */
object LocationPowerSave {
    /**
     * A mode outside the five listed constants falls to the else branch rather than throwing; for
     * example, mode 9 yields UNKNOWN_9.
     */
    fun name(mode: Int): String = when (mode) {
        PowerManager.LOCATION_MODE_NO_CHANGE -> "NO_CHANGE"
        PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF -> "GPS_DISABLED_WHEN_SCREEN_OFF"
        PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF -> "ALL_DISABLED_WHEN_SCREEN_OFF"
        PowerManager.LOCATION_MODE_FOREGROUND_ONLY -> "FOREGROUND_ONLY"
        PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF -> "THROTTLE_REQUESTS_WHEN_SCREEN_OFF"
        else -> "UNKNOWN_$mode"
    }
}
