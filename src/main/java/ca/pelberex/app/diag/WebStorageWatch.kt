/*
 * Detects lost WebView localStorage or IndexedDB data by measuring each store's directory on disk
 * and comparing the result with the measurement saved at the previous check. check measures both
 * stores and reads the previous DirStat pair from shared preferences. It hands a row to
 * Diagnostics.record when lost reports a regression. It then always overwrites the saved baseline
 * with the new measurement, so each loss is reported once.
 */
package ca.pelberex.app.diag

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Detection of localStorage/IndexedDB loss.
 *
 * Signal source is the on-disk footprint WebView keeps under the app data dir:
 *   app_webview/(Default/)?Local Storage   — localStorage
 *   app_webview/(Default/)?IndexedDB       — IndexedDB
 * Detection: either directory existed with content at the last check and is
 * now gone or empty.
 *
 * Walks cap at [MAX_FILES] entries.
 */
object WebStorageWatch {
    private const val PREFS = "pelberex_diag"
    private const val KEY = "webStorage"
    /** Bound the work on a very large store. */
    private const val MAX_FILES = 5000

    /**
     * Candidate subpaths per store, most-specific first. We measure whichever
     * exists first; none existing gives an absent baseline rather than an error.
     */
    val LOCAL_STORAGE_DIRS = listOf("app_webview/Default/Local Storage", "app_webview/Local Storage")
    val INDEXED_DB_DIRS = listOf("app_webview/Default/IndexedDB", "app_webview/IndexedDB")

    /** Bytes-on-disk + newest mtime of a measured directory; [exists] false = dir was absent. */
    data class DirStat(val exists: Boolean, val bytes: Long, val newestAt: Long, val where: String?) {
        // This is the serialized shape that fromJson reads back. A null where is written as JSON
        // null, so it round-trips as null rather than as text.
        fun toJson(): JSONObject = JSONObject()
            .put("exists", exists)
            .put("bytes", bytes)
            .put("newestAt", newestAt)
            .put("where", where ?: JSONObject.NULL)

        companion object {
            // A missing object yields null, which means there is no baseline. Missing keys fall
            // back to absent, zero bytes and zero time.
            fun fromJson(o: JSONObject?): DirStat? = o?.let {
                DirStat(it.optBoolean("exists", false), it.optLong("bytes", 0L),
                    it.optLong("newestAt", 0L),
                    if (it.isNull("where")) null else it.optString("where"))
            }
        }
    }

    /** A store "lost" data when it existed with content and now doesn't (gone or emptied). */
    fun lost(prev: DirStat?, now: DirStat): Boolean {
        // A missing baseline or a directory that was previously absent cannot count as a loss, so
        // first runs stay silent.
        if (prev == null || !prev.exists) return false   // never seen
        if (!now.exists) return prev.bytes > 0           // whole dir deleted
        // For example, a previous 4096 bytes and a current 0 means lost. A previous 0 and a
        // current 0 does not, since there was nothing to lose.
        return prev.bytes > 0 && now.bytes == 0L
    }

    /** True when either store regressed between the last check and now. */
    fun shouldRecord(prevLs: DirStat?, nowLs: DirStat, prevIdb: DirStat?, nowIdb: DirStat): Boolean =
        lost(prevLs, nowLs) || lost(prevIdb, nowIdb)

    /**
     * Current values are always present, while previous values are null when there was no
     * baseline.
     */
    fun fields(prevLs: DirStat?, nowLs: DirStat, prevIdb: DirStat?, nowIdb: DirStat,
               processStarts: Long): Map<String, Any?> = linkedMapOf(
        "localStorageExists" to nowLs.exists,
        "localStorageBytes" to nowLs.bytes,
        "localStorageNewestAt" to nowLs.newestAt,
        "localStorageDir" to nowLs.where,
        "localStoragePrevBytes" to prevLs?.bytes,
        "localStoragePrevNewestAt" to prevLs?.newestAt,
        "indexedDbExists" to nowIdb.exists,
        "indexedDbBytes" to nowIdb.bytes,
        "indexedDbNewestAt" to nowIdb.newestAt,
        "indexedDbDir" to nowIdb.where,
        "indexedDbPrevBytes" to prevIdb?.bytes,
        "indexedDbPrevNewestAt" to prevIdb?.newestAt,
        "processStarts" to processStarts,
    )

    /** Walk the first existing of [candidates] under [base] and total its bytes + newest mtime. */
    fun measure(base: File, candidates: List<String>): DirStat {
        for (rel in candidates) {
            val root = File(base, rel)
            // Plain files and missing paths are skipped. The first real directory wins even if it
            // is empty, so a later candidate is never measured once an earlier one exists.
            if (!root.isDirectory) continue
            var bytes = 0L
            // Starts from the root's own mtime, so an empty directory still reports a time.
            var newest = root.lastModified()
            var count = 0
            for (f in root.walkTopDown()) {
                // Counts every walked entry, including directories and the root itself. Past
                // MAX_FILES the totals are partial.
                if (++count > MAX_FILES) break
                if (f.isFile) bytes += f.length()
                val m = f.lastModified()
                if (m > newest) newest = m
            }
            return DirStat(exists = true, bytes = bytes, newestAt = newest, where = rel)
        }
        return DirStat(exists = false, bytes = 0L, newestAt = 0L, where = null)
    }

    /**
     * Compare current on-disk footprint to the last-seen baseline, record a
     * `webStorage` row on regression, and persist the new baseline.
     */
    fun check(context: Context, processStarts: Long) {
        val app = context.applicationContext
        val dataDir = app.dataDir
        val nowLs = measure(dataDir, LOCAL_STORAGE_DIRS)
        val nowIdb = measure(dataDir, INDEXED_DB_DIRS)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or corrupt saved value yields null, and so gives no baseline for either store.
        val prevObj = prefs.getString(KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val prevLs = DirStat.fromJson(prevObj?.optJSONObject("localStorage"))
        val prevIdb = DirStat.fromJson(prevObj?.optJSONObject("indexedDb"))
        if (shouldRecord(prevLs, nowLs, prevIdb, nowIdb)) {
            Diagnostics.record(app, DiagEvent.WEB_STORAGE, fields(prevLs, nowLs, prevIdb, nowIdb, processStarts))
        }
        // Written whether or not a row was recorded. apply commits asynchronously.
        prefs.edit().putString(KEY, JSONObject()
            .put("localStorage", nowLs.toJson())
            .put("indexedDb", nowIdb.toJson())
            .toString()).apply()
    }
}
