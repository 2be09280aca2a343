/*
 * The device clocks the shift model reads: epoch time, elapsed-realtime (which keeps counting
 * through sleep and restarts at boot) and the boot count that tells whether an elapsed-realtime
 * anchor is from this boot. Attached once when the process starts.
 */
package ca.pelberex.app.shift

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

object AndroidClockSource {
    @Volatile private var context: Context? = null

    fun attach(context: Context) {
        this.context = context.applicationContext
    }

    fun epochMs(): Long = System.currentTimeMillis()

    fun elapsedMs(): Long = SystemClock.elapsedRealtime()

    /** Settings.Global.BOOT_COUNT, or null before attach or where the device does not keep it. */
    fun bootCount(): Int? = context?.let {
        runCatching { Settings.Global.getInt(it.contentResolver, Settings.Global.BOOT_COUNT) }.getOrNull()
    }
}
