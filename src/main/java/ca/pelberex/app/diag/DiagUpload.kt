/*
 * Sends diagnostics to the diagnostics endpoint as diagnostics-v1 bodies: at process start the
 * diary left so far, inside a device and shift snapshot, and each boot timeout as it happens. The
 * endpoint is the manifest's meta-data setting. Only the diary lines that were sent, and answered
 * with a 2xx, are removed; any failure leaves the diary as it was.
 */
package ca.pelberex.app.diag

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object DiagUpload {
    private const val TAG = "SDDiag"
    private const val ENDPOINT_KEY = "ca.pelberex.diag.endpoint"
    private const val BUNDLE_INFO = "public/bundle-info.json"
    private const val TIMEOUT_MS = 10_000

    /** Posts the diary, as it stands now, and removes exactly the lines that were sent. */
    fun shipDiaryAtStart(context: Context) {
        val app = context.applicationContext
        val log = Diagnostics.log(app)
        val lines = log.lines()
        if (lines.isEmpty()) return
        val diary = Diagnostics.snapshot(app).put("events", DiagPayload.eventsFromLines(lines))
        if (post(app, event(app, "nativeDiary", route = null, diary = diary, extra = JSONObject()))) {
            log.removeSent(lines)
        }
    }

    /** Posts one bootTimeout event, off the caller's thread. */
    fun reportBootTimeout(context: Context, bootPath: String?, fields: Map<String, Any?>) {
        val app = context.applicationContext
        Diagnostics.runInBackground {
            val extra = JSONObject()
            (fields + Diagnostics.powerFields(app)).forEach { (k, v) -> extra.put(k, v ?: JSONObject.NULL) }
            post(app, event(app, DiagEvent.BOOT_TIMEOUT, route = bootPath, diary = null, extra = extra))
        }
    }

    private fun event(app: Context, kind: String, route: String?, diary: JSONObject?, extra: JSONObject): JSONObject {
        bundleInfo(app)?.let(DiagPayload::bundleFields)?.let { (commit, env) ->
            if (commit != null) extra.put("sourceCommit", commit)
            if (env != null) extra.put("bundleEnv", env)
        }
        val version = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull()
        return DiagPayload.event(
            kind = kind,
            at = System.currentTimeMillis(),
            deviceId = runCatching {
                Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull(),
            app = JSONObject().put("version", version ?: JSONObject.NULL),
            device = JSONObject()
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL),
            route = route,
            message = null,
            diary = diary,
            extra = extra,
        )
    }

    /** The web bundle's info file, when it ships one. */
    private fun bundleInfo(app: Context): JSONObject? = runCatching {
        JSONObject(app.assets.open(BUNDLE_INFO).bufferedReader().use { it.readText() })
    }.getOrNull()

    /** True when the endpoint took the body with a 2xx answer. */
    private fun post(app: Context, event: JSONObject): Boolean = runCatching {
        val endpoint = app.packageManager
            .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(ENDPOINT_KEY) ?: return false
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(DiagPayload.body(listOf(event)).toByteArray()) }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }.onFailure { Log.w(TAG, "diagnostics upload failed", it) }.getOrDefault(false)
}
