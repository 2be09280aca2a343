/*
 * Deletes JPEG_*.jpg files lying directly in the app's external pictures directory once they are
 * more than a day old, and reports how many such files exist and their total size. list snapshots
 * each regular file's name, timestamp and size into a Capture. stale applies the name and age test
 * to those snapshots alone, so it runs without Android. sweep then deletes the files whose names
 * were selected. Subdirectories are skipped, and a missing directory or failed listing leaves
 * nothing to touch.
 */
package ca.pelberex.app.diag

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File

/**
 * Removes old camera captures from getExternalFilesDir(PICTURES).
 * SAFETY CONTRACT (structural): this ONLY ever deletes files matching
 * ^JPEG_.*\.jpg$ DIRECTLY under that one directory, never anything deeper,
 * never broader.
 */
object CaptureSweep {
    /** Captures older than this (one day) are swept. */
    const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    /** The sweep's filter — pure, unit-testable. */
    fun stale(files: List<Capture>, nowMs: Long, maxAgeMs: Long = MAX_AGE_MS): List<Capture> =
        files.filter { isCapacitorCapture(it.name) && nowMs - it.lastModified > maxAgeMs }

    /** ^JPEG_.*\.jpg$ — the ONLY shape this sweep will ever touch. */
    fun isCapacitorCapture(name: String): Boolean = name.startsWith("JPEG_") && name.endsWith(".jpg")

    /**
     * getExternalFilesDir(PICTURES). The sweep simply no-ops if it is null
     * (failing safe to "delete nothing").
     */
    private fun dir(context: Context): File? =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Size and timestamp are read here, before any deletion, so sweep can still total the bytes of
     * files it removes.
     */
    private fun list(context: Context): List<Pair<File, Capture>> {
        val dir = dir(context) ?: return emptyList()
        val files = dir.listFiles() ?: return emptyList()
        return files.filter { it.isFile }
            .map { it to Capture(name = it.name, lastModified = it.lastModified(), bytes = it.length()) }
    }

    /** Deletes every matching capture older than MAX_AGE_MS. Idempotent. */
    fun sweep(context: Context) {
        val candidates = list(context)
        // Age uses strict greater-than: with MAX_AGE_MS of 86,400,000, a file modified exactly
        // that many ms ago is kept, and one ms older is swept.
        val stale = stale(candidates.map { it.second }, System.currentTimeMillis())
            .map { it.name }
            .toSet()
        var bytes = 0L
        var removed = 0
        for ((file, cap) in candidates) {
            // Matching by name is exact because names in one directory are unique; the count and
            // bytes only grow when delete() returns true.
            if (cap.name in stale && file.delete()) {
                bytes += cap.bytes
                removed += 1
            }
        }
        if (removed > 0) {
            Log.i("SDDiag", "swept $removed old camera captures, ${bytes / 1024} KB")
        }
    }

    /** Count + total bytes of every matching capture. */
    fun stats(context: Context): Pair<Int, Long> {
        val matching = list(context).map { it.second }.filter { isCapacitorCapture(it.name) }
        return matching.size to matching.sumOf { it.bytes }
    }

    /** Pure input to [stale] — no File, no Android dependency. */
    data class Capture(val name: String, val lastModified: Long, val bytes: Long)
}
