/*
 * The upload queue on disk: one SQLite table of ops, one row per idempotency key. Rows are
 * pending until uploaded, when they are removed, or failed for good, when they stay with their
 * error. Values always travel as bound parameters.
 */
package ca.pelberex.app.queue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * There is one instance per process, reached through get and built on the application context; the
 * private constructor forces that path.
 */
class QueueDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // idempotencyKey is UNIQUE, which lets insert ignore a second op with the same key.
        // AUTOINCREMENT keeps ids rising, so ordering by id gives queue order.
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "kind TEXT NOT NULL, " +
                "payloadJson TEXT NOT NULL, " +
                "idempotencyKey TEXT NOT NULL UNIQUE, " +
                "fileUri TEXT, " +
                "resultUrl TEXT, " +
                "attempts INTEGER NOT NULL DEFAULT 0, " +
                "status TEXT NOT NULL, " +
                "lastError TEXT, " +
                "createdAt INTEGER NOT NULL, " +
                "updatedAt INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun queueDao(): QueueDao = QueueDao(this)

    companion object {
        private const val NAME = "pelberex_queue.db"
        private const val VERSION = 1
        internal const val TABLE = "queued_ops"

        @Volatile private var instance: QueueDatabase? = null

        // The volatile read skips the lock once the instance is built, and the second check inside
        // the lock stops two threads from each creating a helper.
        fun get(context: Context): QueueDatabase = instance ?: synchronized(this) {
            instance ?: QueueDatabase(context.applicationContext).also { instance = it }
        }
    }
}

/**
 * Each method opens the helper's database as needed and runs one statement; none of them wraps
 * several statements in a transaction.
 */
class QueueDao internal constructor(private val helper: SQLiteOpenHelper) {
    private val table = QueueDatabase.TABLE

    /** False when an op with this idempotency key is already queued. */
    fun insert(kind: String, payloadJson: String, idempotencyKey: String, fileUri: String?, now: Long): Boolean {
        val values = ContentValues().apply {
            put("kind", kind)
            put("payloadJson", payloadJson)
            put("idempotencyKey", idempotencyKey)
            put("fileUri", fileUri)
            put("status", QueuedOpEntity.STATUS_PENDING)
            put("createdAt", now)
            put("updatedAt", now)
        }
        // With CONFLICT_IGNORE, a duplicate key makes insertWithOnConflict return -1 and leaves
        // the existing row, including its status and attempts, untouched.
        return helper.writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** Pending rows, oldest first. */
    fun pending(): List<QueuedOpEntity> =
        helper.readableDatabase.query(
            table, null, "status = ?", arrayOf(QueuedOpEntity.STATUS_PENDING), null, null, "id",
        ).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }

    /**
     * Stores the uploaded file's URL on the row and leaves status and attempts as they are.
     */
    fun setResultUrl(id: Long, url: String, now: Long) {
        helper.writableDatabase.update(
            table,
            ContentValues().apply { put("resultUrl", url); put("updatedAt", now) },
            "id = ?", arrayOf(id.toString()),
        )
    }

    fun remove(id: Long) {
        helper.writableDatabase.delete(table, "id = ?", arrayOf(id.toString()))
    }

    /** Counts an attempt that did not succeed; [status] stays pending for a retry, or fails. */
    fun recordAttempt(id: Long, status: String, error: String, now: Long) {
        // The increment runs in SQL, so it uses the stored count rather than the caller's copy;
        // for example, attempts 2 becomes 3 whatever the caller last read.
        helper.writableDatabase.execSQL(
            "UPDATE $table SET attempts = attempts + 1, status = ?, lastError = ?, updatedAt = ? WHERE id = ?",
            arrayOf<Any>(status, error, now, id),
        )
    }

    /**
     * Columns are read by name, so their order in the table does not matter; a NULL fileUri,
     * resultUrl or lastError comes back as null from getString.
     */
    private fun row(c: Cursor) = QueuedOpEntity(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        kind = c.getString(c.getColumnIndexOrThrow("kind")),
        payloadJson = c.getString(c.getColumnIndexOrThrow("payloadJson")),
        idempotencyKey = c.getString(c.getColumnIndexOrThrow("idempotencyKey")),
        fileUri = c.getString(c.getColumnIndexOrThrow("fileUri")),
        resultUrl = c.getString(c.getColumnIndexOrThrow("resultUrl")),
        attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
        status = c.getString(c.getColumnIndexOrThrow("status")),
        lastError = c.getString(c.getColumnIndexOrThrow("lastError")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("createdAt")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("updatedAt")),
    )
}
