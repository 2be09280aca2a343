/*
 * Turns a proof photo referenced by a URI string into the bytes to upload, and deletes such a
 * photo afterwards when it lives in one of the app's own directories. readForUpload reads the
 * bytes and asks compressForUpload for a JPEG with a long edge of at most 1200 px and the EXIF
 * orientation baked in. It keeps whichever of the original and the copy is smaller, and calls
 * recompress only when the result is still above 9,500,000 bytes. Each failure falls back to the
 * bytes already held, or to null, rather than throwing.
 */
package ca.pelberex.app.queue

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class PhotoFiles(private val context: Context) {

    /**
     * Returns null when the string does not parse, the stream cannot be opened or read, or the
     * content is empty; otherwise it returns bytes even if every compression step fails.
     */
    fun readForUpload(fileUri: String): ByteArray? {
        val uri = runCatching { Uri.parse(fileUri) }.getOrNull() ?: return null
        val raw = try {
            // openInputStream can return null for a URI it resolves, which leaves raw null; the
            // empty check below handles that case.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e(TAG, "cannot read proof photo $fileUri", e)
            return null
        }
        if (raw == null || raw.isEmpty()) return null

        // Pick whichever is smaller - the original capture or the scaled copy.
        val uploadBytes = compressForUpload(raw)
        // A null from compressForUpload means either "already small enough" or "failed", and both
        // deliver raw. Example: a 4 MB capture compressed to 300 KB delivers the 300 KB copy.
        val delivered: ByteArray = if (uploadBytes != null && uploadBytes.size < raw.size) {
            uploadBytes
        } else raw
        // This is a reference comparison, true only when the compressed copy won, so nothing is
        // logged when the original is sent.
        if (delivered !== raw) {
            Log.d(TAG, "proof photo ${raw.size} -> ${delivered.size} bytes " +
                "(1200 px long edge, JPEG q70)")
        }
        if (delivered.size <= 9_500_000L) return delivered

        // Still over the cap: recompress rather than fail the upload.
        Log.w(TAG, "proof photo is ${delivered.size} bytes, over the " +
            "9500000 cap; recompressing")
        // recompress decodes delivered again, and that is either the original capture or the copy
        // already compressed above.
        val recompressed = recompress(delivered)
        if (recompressed == null) {
            // Upload it raw and let the Storage rules make the call.
            Log.e(TAG, "recompression failed; uploading raw and letting Storage rules decide")
            return delivered
        }
        return recompressed
    }

    /** Bound the decoded longest edge to 1200 px, bake in the EXIF orientation
     *  (`Bitmap.compress` drops the original EXIF) and re-encode as JPEG, stepping
     *  quality down until the target size is met. Returns null when the image is
     *  already small enough, unreadable, or could not be compressed. */
    private fun compressForUpload(raw: ByteArray): ByteArray? {
        var source: Bitmap? = null
        var oriented: Bitmap? = null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            // Zero or negative bounds mean the header was not a decodable image, so the caller
            // falls back to the raw bytes.
            if (width <= 0 || height <= 0) return null
            // Nothing to do for a small image that is already under the byte target.
            if (maxOf(width, height) <= 1200 && raw.size <= 350_000) {
                return null
            }

            // Decode roughly at size, full-res decoding of a phone photo is what
            // spikes memory.
            var sampleSize = 1
            // This picks the largest power of two that keeps the decoded long edge at or above
            // 1200. Example: for a 4032 px long edge, 4032/2 = 2016 ≥ 1200 gives 2, and 4032/4 =
            // 1008 stops the loop, so the decode is about 2016 px.
            while (maxOf(width, height) / (sampleSize * 2) >= 1200) sampleSize *= 2
            val decoded = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            source = BitmapFactory.decodeByteArray(raw, 0, raw.size, decoded) ?: return null

            // Within a power-of-two of the target, so this matrix barely does any work;
            // it is here to make the orientation bake-in and the exact bound one step.
            val (degrees, mirrored) = exifTransform(raw)
            val longEdge = maxOf(source.width, source.height)
            // Never scale up; the orientation is still baked in.
            val scale =
                if (longEdge > 1200) 1200f / longEdge
                else 1f
            val matrix = Matrix().apply {
                if (scale != 1f) postScale(scale, scale)
                if (degrees != 0) postRotate(degrees.toFloat())
                if (mirrored) postScale(-1f, 1f)
            }
            // This skips a second bitmap when no scale, rotation or mirror is needed; the finally
            // block relies on that identity so it never recycles the same bitmap twice.
            oriented = if (matrix.isIdentity) source
                else Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

            // Step quality down until the encode fits the target or the quality floor
            // is reached.
            var quality = 70
            var bytes: ByteArray? = null
            while (true) {
                val out = ByteArrayOutputStream()
                // If the first encode fails, bytes stays null; if a later one fails, the previous,
                // larger attempt is returned.
                if (!oriented.compress(Bitmap.CompressFormat.JPEG, quality, out)) break
                bytes = out.toByteArray()
                // Quality runs 70, 60, 50, 40, so there are at most four encodes, and the
                // quality-40 result is returned even if it is still over 350,000 bytes.
                if (bytes.size <= 350_000 || quality <= 40) break
                quality -= 10
            }
            bytes
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "out of memory compressing a proof photo; uploading it as captured", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "could not compress a proof photo; uploading it as captured", e)
            null
        } finally {
            // This also runs on the early returns inside try, so decoded bitmaps are freed on
            // every path.
            if (oriented != null && oriented !== source) oriented.recycle()
            source?.recycle()
        }
    }

    /** The rotation and mirroring an EXIF `Orientation` tag asks for.
     *
     *  Everything that can fail here fails to "no transform". */
    private fun exifTransform(raw: ByteArray): Pair<Int, Boolean> {
        val orientation = runCatching {
            ByteArrayInputStream(raw).use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        // Each flip is expressed as a rotation followed by a horizontal mirror, the order in which
        // the matrix in compressForUpload applies them; a vertical flip, for example, is 180° then
        // a mirror.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90 to false
            ExifInterface.ORIENTATION_ROTATE_180 -> 180 to false
            ExifInterface.ORIENTATION_ROTATE_270 -> 270 to false
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> 0 to true
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180 to true
            ExifInterface.ORIENTATION_TRANSPOSE -> 90 to true
            ExifInterface.ORIENTATION_TRANSVERSE -> 270 to true
            else -> 0 to false
        }
    }

    /** Last resort for a photo still over the upload cap: coarser sampling first,
     *  then lower quality. */
    private fun recompress(raw: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Sample down to a long edge of at most 2048 px.
        var sampleSize = 1
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // Example: an 8000 px long edge halves to 4000 and then 2000, giving sampleSize 4.
        while (longEdge / sampleSize > 2048) sampleSize *= 2

        // 5 attempts at most.
        var quality = 80
        repeat(5) {
            val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts) ?: return null
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bitmap.recycle()
            val bytes = out.toByteArray()
            if (bytes.size <= 9_500_000L) return bytes
            // Coarser sample first, then lower quality down to 40.
            if (sampleSize < 8) sampleSize *= 2 else quality = (quality - 15).coerceAtLeast(40)
        }
        return null
    }

    fun deleteIfOwned(fileUri: String) {
        val uri = runCatching { Uri.parse(fileUri) }.getOrNull() ?: return
        // Only plain file paths, with or without a file scheme, can be deleted; content and other
        // URIs are left alone.
        if (uri.scheme != "file" && uri.scheme != null) return
        val file = uri.path?.let(::File) ?: return
        if (!isOwned(file)) return
        if (file.delete()) {
            Log.d(TAG, "deleted uploaded proof photo ${file.name}")
        }
    }

    private fun isOwned(file: File): Boolean {
        // Canonical paths resolve ".." and symbolic links, so a path cannot reach outside an app
        // directory while its text seems to start inside one.
        val path = runCatching { file.canonicalPath }.getOrNull() ?: return false
        // getExternalFilesDir and externalCacheDir can return null when external storage is
        // unavailable, and listOfNotNull drops those entries.
        return listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.noBackupFilesDir,
            context.getExternalFilesDir(null),
            context.externalCacheDir,
        ).any { root ->
            val rootPath = runCatching { root.canonicalPath }.getOrNull() ?: return@any false
            // Appending the separator stops a sibling such as "files2" from matching the "files"
            // root, and it also excludes the root directory itself.
            path.startsWith(rootPath + File.separator)
        }
    }

    private companion object {
        const val TAG = "SDQueue/PhotoFiles"
    }
}
