/*
 * Collects the app's diagnostics: a file-backed event diary, counters kept in one private
 * preferences file, and a JSON snapshot of device, permission, GPS and shift state that travels
 * with the diary. Application startup calls install once. It hooks fatal exceptions right away and
 * hands the rest of the startup bookkeeping to a single background worker. Other code records
 * events through record, notePermissions and recordRendererGone, or reads the current state
 * through powerFields and snapshot. The diary itself is created lazily and shared by the whole
 * process.
 */
package ca.pelberex.app.diag

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.StatFs
import android.util.Log
import android.webkit.WebView
import androidx.core.content.ContextCompat
import ca.pelberex.app.shift.ShiftController
import ca.pelberex.app.shift.ShiftLocationService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic toolkit: a structured diary plus shift-data and device snapshots.
 */
object Diagnostics {

    /**
     * Set under the object's lock in install and never reset, so the startup work runs at most
     * once per process.
     */
    @Volatile private var installed = false

    /**
     * Written only inside the synchronized block in log(). Because the field is volatile, the
     * unlocked fast path sees a fully constructed diary.
     */
    @Volatile private var log: DiagLog? = null

    // One worker for every disk chore on the diagnostics path, so none of it runs on the
    // caller's thread.
    private val bg: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "pelberex-diag") }

    /** The process-wide diary — file-backed, cheap; safe to call from anywhere. */
    fun log(context: Context): DiagLog {
        // The fast path skips the lock once the diary exists. The check inside the lock stops two
        // racing first callers from each building a DiagLog on the same file.
        log?.let { return it }
        return synchronized(this) {
            log ?: DiagLog(
                FileLineStore(File(File(context.applicationContext.filesDir, "diag"), "events.jsonl")),
            ).also { log = it }
        }
    }

    /**
     * Process-start bookkeeping: installs the uncaught-exception recorder, then on a
     * worker thread counts this process start, harvests death records from prior
     * processes (API 30+), sweeps camera captures, checks web storage and ships the
     * diary. Runs only once per process.
     */
    fun install(app: Application) {
        // The check and the set share one lock, so two concurrent calls cannot both get past it.
        synchronized(this) {
            if (installed) return
            installed = true
        }

        // The crash hook is registered synchronously: an exception thrown while the
        // worker spins up must still hit us, on whatever thread it happens to be on.
        installUncaughtHandler(app)

        // Order matters here. The start is counted before WebStorageWatch reads processStarts, so
        // that check sees the start now in progress.
        bg.execute {
            // Each piece must not take out the rest.
            runCatching { countProcessStart(app) }
            // Each step sits in its own runCatching, so a failure in one, such as an unreadable
            // exit record, still lets the sweep, the web storage check and the upload run.
            runCatching { harvestExitReasons(app) }
            runCatching { CaptureSweep.sweep(app) }
            // Suppose 4 starts were stored. countProcessStart writes 5 with apply(), which updates
            // the in-memory preferences at once, so processStarts returns 5 here even before the
            // write reaches disk.
            runCatching { WebStorageWatch.check(app, processStarts(app)) }
            runCatching { DiagUpload.shipDiaryAtStart(app) }
        }
    }

    /**
     * Runs a diagnostics chore off the caller's thread, swallowing whatever it throws.
     */
    fun runInBackground(block: () -> Unit) {
        // ExecutorService.execute can throw RejectedExecutionException when it cannot accept a
        // task. Failures inside the block are caught by the runCatching on the worker.
        try {
            bg.execute { runCatching { block() } }
        } catch (_: Throwable) {
            // Handing the chore to the worker can itself fail; that is ignored too.
        }
    }

    /**
     * Total process starts recorded so far, or 0 if they cannot be read.
     */
    fun processStarts(context: Context): Long = runCatching {
        // Returns 0 both before the first start has been counted and when the preferences cannot
        // be read.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_PROCESS_STARTS, 0L)
    }.getOrDefault(0L)

    /** Records one diary event with whatever the caller knows. */
    fun record(context: Context, kind: String, fields: Map<String, Any?> = emptyMap()) {
        // Never let the recorder become the thing that breaks: a diary write that
        // throws would mask the very signal being recorded.
        runCatching {
            // The timestamp is taken when the event is recorded, not when the caller observed the
            // condition.
            log(context).record(DiagEvent(kind, System.currentTimeMillis(), fields))
        }.onFailure { Log.w(TAG, "could not record $kind", it) }
    }

    /**
     * Records a WebView renderer-gone callback together with the recovery state and
     * whether the shift location service is currently running.
     */
    fun recordRendererGone(
        context: Context,
        didCrash: Boolean?,
        rendererPriorityAtExit: Int?,
        recreateDelayMs: Long?,
        capped: Boolean = false,
        deathsInWindow: Int? = null,
    ) = record(
        context, DiagEvent.RENDERER_GONE,
        linkedMapOf(
            "didCrash" to didCrash,
            "rendererPriorityAtExit" to rendererPriorityAtExit,
            "recreateDelayMs" to recreateDelayMs,
            "capped" to capped,
            "deathsInWindow" to deathsInWindow,
            "shiftServiceUp" to (ShiftLocationService.instance != null),
        ),
    )

    /** Persists the latest GPS counters so the next process can annotate its diary tail. */
    fun saveGpsStats(context: Context) {
        // When GpsStats has nothing to persist, the method returns early and the previously stored
        // value stays in place.
        val json = GpsStats.toPersisted() ?: return
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_GPS_STATS, json).apply()
        }
    }

    /** The persisted GPS counters, if any. */
    fun loadGpsStats(context: Context): String? = runCatching {
        // Returns null both when nothing was saved and when the read fails.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_GPS_STATS, null)
    }.getOrNull()

    /**
     * Records a `permissionChanged` event when the encoded fine/coarse/notification
     * grants differ from the stored set, and stores the new set.
     */
    fun notePermissions(context: Context) {
        runCatching {
            val app = context.applicationContext
            val fine = granted(app, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarse = granted(app, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Below API 33 there is no notification runtime permission, so null is passed to
            // encode instead of a boolean.
            val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                granted(app, Manifest.permission.POST_NOTIFICATIONS)
            } else {
                null
            }

            // Building the payload inside runCatching means any failure while building the
            // permission set or touching preferences is dropped silently.
            val encoded = PermissionWatch.encode(
                fine = fine, coarse = coarse, notifications = notifications,
            )
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val last = prefs.getString(KEY_PERMISSIONS, null)
            // runCatching is inline, so this return leaves notePermissions itself. An unchanged
            // set is neither recorded nor rewritten.
            if (last == encoded) return
            // PermissionWatch.changed decides whether a difference is worth an event. The new
            // encoding is stored either way, so the next call compares against it.
            if (PermissionWatch.changed(last, encoded)) {
                record(
                    app, DiagEvent.PERMISSION_CHANGED,
                    linkedMapOf("fine" to fine, "coarse" to coarse, "notifications" to notifications),
                )
            }
            prefs.edit().putString(KEY_PERMISSIONS, encoded).apply()
        }
    }

    /**
     * OS power-saving conditions, for appending to other events. Fields that
     * cannot be read are left out.
     */
    fun powerFields(context: Context): Map<String, Any?> {
        // The map is filled step by step. If the PowerManager lookup fails, the map comes back
        // empty. Below API 28 it holds only powerSaveMode.
        val out = linkedMapOf<String, Any?>()
        runCatching {
            val app = context.applicationContext
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            out["powerSaveMode"] = pm.isPowerSaveMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                out["locationPowerSaveMode"] =
                    LocationPowerSave.name(pm.locationPowerSaveMode)
            }
        }
        return out
    }

    /**
     * Wraps the default uncaught-exception handler so every fatal exception lands
     * in the diary. The previous handler still runs; if there is none, the
     * process is killed.
     */
    private fun installUncaughtHandler(app: Application) {
        // The old handler is captured before it is replaced, so the chain can be continued after
        // recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Writing to the diary is wrapped in runCatching so that a failed write still
                // hands the exception on below.
                log(app).record(
                    DiagEvent(
                        kind = DiagEvent.UNCAUGHT,
                        at = System.currentTimeMillis(),
                        fields = ThrowableSummary.fields(thread.name, throwable),
                    ),
                )
            }
            // Handing the exception to the previous handler keeps the platform's usual crash
            // handling. Without any handler, the process kills itself so it does not keep running
            // after a fatal exception.
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
            }
        }
    }

    /** Increments the process-start counter and stores the start time. */
    private fun countProcessStart(context: Context) {
        // Reading, incrementing and writing back is not atomic. It runs only from install's single
        // worker, once per process. Example: a stored value of 0 becomes 1 on the first start.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val starts = prefs.getLong(KEY_PROCESS_STARTS, 0L) + 1L
        prefs.edit()
            .putLong(KEY_PROCESS_STARTS, starts)
            .putLong(KEY_LAST_START, System.currentTimeMillis())
            .apply()
    }

    /**
     * Diarizes the system's exit records for this app's main process that were not
     * seen before. API 30+ only; on older systems this is a no-op.
     */
    private fun harvestExitReasons(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        // A pid of 0 asks for every process of the package, capped at 16 records. The filter keeps
        // only records whose process name equals the package name, which is the main process.
        val records = am.getHistoricalProcessExitReasons(context.packageName, 0, 16)
            .filter { it.processName == context.packageName }
            .map {
                ExitRecord(
                    timestamp = it.timestamp,
                    reason = it.reason,
                    status = it.status,
                    importance = it.importance,
                    pss = it.pss,
                    rss = it.rss,
                    description = it.description,
                )
            }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastSeen = prefs.getLong(KEY_LAST_EXIT, 0L)
        // lastSeen is the watermark written below. It is 0 before any harvest, and that 0 is what
        // ExitReasons.unseen compares against.
        val unseen = ExitReasons.unseen(records, lastSeen)
        // With nothing new, the watermark stays as it was.
        if (unseen.isEmpty()) return
        val diary = log(context)
        unseen.forEach { diary.record(ExitReasons.toEvent(it)) }
        // The last unseen record's timestamp becomes the watermark that the next process start
        // passes to ExitReasons.unseen.
        prefs.edit().putLong(KEY_LAST_EXIT, unseen.last().timestamp).apply()
    }

    /**
     * Empties the shared diary through the same lazily created DiagLog that the recorders use.
     */
    fun clear(context: Context) = log(context).clear()

    /**
     * Everything that should travel with the diary. Most fields are individually
     * guarded, so a partial snapshot still comes back.
     */
    fun snapshot(context: Context): JSONObject {
        // Every lookup goes through the application context, so the snapshot does not depend on
        // the caller's lifetime.
        val ctx = context.applicationContext
        val json = JSONObject()
        runCatching {
            // If the package lookup throws, both version fields are left out.
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            json.put("versionName", info.versionName)
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
            json.put("versionCode", code)
        }
        json.put("sdkInt", Build.VERSION.SDK_INT)
        json.put("manufacturer", Build.MANUFACTURER)
        json.put("model", Build.MODEL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                // getCurrentWebViewPackage needs API 26 and may return null. In that case, or on
                // failure, the key is omitted.
                WebView.getCurrentWebViewPackage()?.versionName
            }.getOrNull()?.let { json.put("webViewVersion", it) }
        }
        runCatching {
            // Values put before a failure inside a guarded block stay in the JSON. For example,
            // lowRamDevice survives a failure reading memoryClass.
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            json.put("lowRamDevice", am.isLowRamDevice)
            json.put("memoryClassMb", am.memoryClass)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                json.put("backgroundRestricted", am.isBackgroundRestricted)
            }
        }
        runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            json.put("ignoringBatteryOptimizations", pm.isIgnoringBatteryOptimizations(ctx.packageName))
            json.put("powerSaveMode", pm.isPowerSaveMode)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                json.put(
                    "locationPowerSaveMode",
                    LocationPowerSave.name(pm.locationPowerSaveMode),
                )
            }
        }
        runCatching {
            // A failed cast here skips only locationEnabled. Below API 28 the key is never
            // written.
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                json.put("locationEnabled", lm.isLocationEnabled)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                // The standby bucket is stored as the raw integer the platform returns.
                json.put("standbyBucket", usm.appStandbyBucket)
            }
        }
        // These permission checks are not guarded. Each yields a plain boolean.
        json.put("preciseLocation", granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION))
        json.put("approximateLocation", granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION))
        json.put("camera", granted(ctx, Manifest.permission.CAMERA))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            json.put("notifications", granted(ctx, Manifest.permission.POST_NOTIFICATIONS))
        }
        runCatching {
            // Integer division truncates. For example, 1,610,612,736 free bytes gives 1536, and
            // anything under 1,048,576 bytes gives 0.
            json.put("freeStorageMb", StatFs(ctx.filesDir.path).availableBytes / 1_048_576)
        }
        runCatching {
            // first is stored as a file count. second is divided down to whole megabytes the same
            // way as free storage.
            val caps = CaptureSweep.stats(ctx)
            json.put("cameraCaptureFiles", caps.first)
            json.put("cameraCaptureMb", caps.second / 1_048_576)
        }
        runCatching {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Both values are 0 until countProcessStart has run at least once.
            json.put("processStarts", prefs.getLong(KEY_PROCESS_STARTS, 0L))
            json.put("lastProcessStartAt", prefs.getLong(KEY_LAST_START, 0L))
        }
        // If no shift has been seen in this process, seed the GPS counters from
        // the ones persisted on disk.
        if (!GpsStats.hasShift()) {
            runCatching {
                loadGpsStats(ctx)?.let {
                    // optString yields an empty string when the persisted JSON has no shiftId.
                    // Nothing is seeded in that case.
                    val shiftId = JSONObject(it).optString("shiftId", "")
                    if (shiftId.isNotEmpty()) GpsStats.beginShift(shiftId, it)
                }
            }
        }
        // gps is always written, whether or not the counters were seeded.
        json.put("gps", GpsStats.toJson())
        runCatching {
            val shift = ShiftController.getShiftState(ctx)
            // A shift block is added only once a shift has a start time. A missing end time is
            // written as JSONObject.NULL, so the key is still present.
            if (shift.startedAt != null) {
                val anomalies = JSONArray()
                shift.anomalies.forEach { anomalies.put(it) }
                json.put(
                    "shift",
                    JSONObject()
                        .put("active", shift.active)
                        .put("startedAt", shift.startedAt)
                        .put("endedAt", shift.endedAt ?: JSONObject.NULL)
                        .put("wallClockMs", shift.wallClockMs)
                        .put("onManualBreak", shift.onManualBreak)
                        .put("anomalies", anomalies),
                )
            }
        }
        val events = JSONArray()
        // If reading the diary fails partway, the events gathered so far remain, and the key is
        // still written.
        runCatching { log(ctx).events().forEach { events.put(it.toJson()) } }
        json.put("events", events)
        return json
    }

    /**
     * Compares against PERMISSION_GRANTED, so a denied permission yields false.
     */
    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    private const val TAG = "SDDiag"
    /**
     * One preferences file holds every key below. The start counter, start time, exit watermark,
     * permission set and GPS counters all live there.
     */
    private const val PREFS = "pelberex_diag"
    private const val KEY_PROCESS_STARTS = "processStarts"
    private const val KEY_LAST_START = "lastProcessStartAt"
    private const val KEY_LAST_EXIT = "lastExitTimestamp"
    private const val KEY_PERMISSIONS = "permissions"
    private const val KEY_GPS_STATS = "gpsStats"
}
