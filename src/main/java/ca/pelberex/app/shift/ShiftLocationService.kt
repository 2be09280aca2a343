/*
 * The foreground service that tracks the courier while a shift is active. It asks for GPS fixes,
 * feeds each to the movement detector and the GPS counters and saves both, so the figures outlive
 * the process. A periodic tick without a new fix counts the GPS as unavailable. Whether the UI is
 * visible picks the sampling profile.
 */
package ca.pelberex.app.shift

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import ca.pelberex.app.diag.Diagnostics
import ca.pelberex.app.diag.GpsStats
import ca.pelberex.app.movement.MovementDetector

class ShiftLocationService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val listener = LocationListener { onFix(it) }
    /**
     * Reposts itself after every run, so it keeps firing every TICK_MS until removeCallbacks stops
     * it.
     */
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            main.postDelayed(this, TICK_MS)
        }
    }

    private var shiftId: String? = null
    private var detector: MovementDetector? = null
    /**
     * Set by each fix and cleared by each tick, so a tick that finds it false has seen no fix
     * since the previous tick.
     */
    private var fixSinceTick = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets setUiVisible reach the running service to change its sampling interval.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ShiftController starts this service with startForegroundService, so it goes to the
        // foreground before anything else, including the early stop below.
        goForeground()
        val state = ShiftController.getShiftState(this)
        val id = state.shiftId
        // With no active shift, START_NOT_STICKY keeps the system from restarting the service.
        if (!state.active || id == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated starts for the same shift keep the live detector; only a new id, or a restart
        // after the process died and shiftId is null again, rebuilds it from the saved distance
        // and moving time.
        if (id != shiftId) {
            // A start for the active shift picks its figures up where they were saved.
            val startedAt = state.startedAt ?: 0L
            detector = MovementDetector(startedAtMs = startedAt).apply {
                restore(startedAt, state.distanceM, state.movingMs, state.lastMovementAt)
            }
            shiftId = id
            GpsStats.beginShift(id, Diagnostics.loadGpsStats(this))
        }
        requestUpdates()
        // Removing before posting keeps repeated starts from stacking several ticks.
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        // Only clears the reference when it still points here, so a newer service's reference
        // survives.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android O on; creating one that already exists again is
        // allowed.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Shift tracking", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("Your shift is running.")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** (Re)asks for GPS fixes at the interval of the current profile. */
    private fun requestUpdates() {
        // Before a shift is bound, a call from setUiVisible does nothing.
        if (shiftId == null) return
        val visible = uiVisible
        // The profile is recorded even when location permission is missing and no updates are
        // asked for.
        GpsStats.onProfile(if (visible) PROFILE_VISIBLE else PROFILE_HIDDEN)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Dropping the old request first makes this a replacement, so a profile change leaves one
        // request at the new interval.
        lm.removeUpdates(listener)
        // A minimum distance of zero delivers fixes at the interval even when the courier stands
        // still.
        lm.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            if (visible) VISIBLE_INTERVAL_MS else HIDDEN_INTERVAL_MS,
            0f,
            listener,
            Looper.getMainLooper(),
        )
    }

    private fun onFix(location: Location) {
        // Fixes that arrive before a detector exists are dropped.
        val detector = detector ?: return
        fixSinceTick = true
        val position = NativePosition(
            lat = location.latitude,
            lng = location.longitude,
            accuracyM = location.accuracy.toDouble(),
            at = location.time,
            speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
        )
        detector.onSample(position)
        // GpsStats gets both this clock's reading and the fix's own time.
        GpsStats.onFix(position.accuracyM, SystemClock.elapsedRealtime(), position.at)
        save(detector)
    }

    private fun onTick() {
        val detector = detector ?: return
        if (!fixSinceTick) GpsStats.onUnavailable()
        fixSinceTick = false
        // The tick passes epoch time, so the detector advances even when no fix arrives.
        detector.tick(AndroidClockSource.epochMs())
        save(detector)
    }

    private fun save(detector: MovementDetector) {
        val id = shiftId ?: return
        // GPS counters and movement figures are saved on every fix and every tick.
        Diagnostics.saveGpsStats(this)
        ShiftController.saveMovement(this, id, detector.distanceM, detector.movingMs, detector.lastMovementAt)
    }

    companion object {
        private const val CHANNEL_ID = "shift"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 60_000L
        /**
         * Five seconds while the UI is visible against fifteen while hidden, so up to twelve fixes
         * per minute-long tick instead of four.
         */
        private const val VISIBLE_INTERVAL_MS = 5_000L
        private const val HIDDEN_INTERVAL_MS = 15_000L
        private const val PROFILE_VISIBLE = "visible"
        private const val PROFILE_HIDDEN = "hidden"

        /** The running service, else null. */
        @Volatile
        var instance: ShiftLocationService? = null
            private set

        /** Kept while no service runs, so the next start picks the right profile. */
        @Volatile
        private var uiVisible = false

        @JvmStatic
        fun setUiVisible(visible: Boolean) {
            // Stored before the call, so a service started later still picks this profile.
            uiVisible = visible
            instance?.requestUpdates()
        }
    }
}
