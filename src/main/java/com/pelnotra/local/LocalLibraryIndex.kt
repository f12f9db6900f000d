/*
 * Keeps a local media index and listening history in an SQLite database at schema version 4, using
 * two tables keyed by the same uri text. The media table is rebuilt wholesale by replace() or
 * patched by update(), while playback holds counters that survive both. read() turns media rows
 * back into IndexedMedia and values() does the reverse, so the column names in onCreate, read and
 * values must stay in step. Every multi-statement write runs in one transaction, so a throw rolls
 * back the whole batch.
 */
package com.pelnotra.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.io.Closeable

/** Chỉ mục thư viện cục bộ và lịch sử nghe, lưu trong SQLite. */
internal class LocalLibraryIndex(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "media-library.db", null, 4),
    Closeable {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE media (
                uri TEXT PRIMARY KEY NOT NULL,
                title TEXT NOT NULL,
                video INTEGER NOT NULL,
                artist TEXT NOT NULL,
                album TEXT NOT NULL,
                folder TEXT NOT NULL,
                duration INTEGER NOT NULL,
                genre TEXT NOT NULL,
                album_artist TEXT NOT NULL,
                disc INTEGER NOT NULL,
                track INTEGER NOT NULL,
                updated_at INTEGER NOT NULL DEFAULT 0,
                revision TEXT NOT NULL
            )
            """.trimIndent(),
        )
        createHistory(db)
    }

    /**
     * Each step is guarded by oldVersion, so only the missing changes are applied. A version 1
     * database gets the playback table, which createHistory already builds with skip_count, plus
     * updated_at. That is why the skip_count ALTER is limited to versions 2 and 3, where playback
     * exists without that column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createHistory(db)
        if (oldVersion < 3) db.execSQL("ALTER TABLE media ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0")
        if (oldVersion in 2..3) db.execSQL("ALTER TABLE playback ADD COLUMN skip_count INTEGER NOT NULL DEFAULT 0")
    }

    /** Bảng lịch sử nghe, tách khỏi bảng media để replace() không xoá lịch sử. */
    private fun createHistory(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE playback (uri TEXT PRIMARY KEY NOT NULL, play_count INTEGER NOT NULL, last_played INTEGER NOT NULL, skip_count INTEGER NOT NULL DEFAULT 0)",
    )

    /**
     * The map holds only URIs that have a playback row, and recordPlay creates those rows.
     */
    fun readHistory(): Map<String, PlayStat> = readableDatabase.rawQuery(
        "SELECT uri, play_count, last_played, skip_count FROM playback", null,
    ).use { cursor ->
        buildMap { while (cursor.moveToNext()) put(cursor.getString(0), PlayStat(cursor.getInt(1), cursor.getLong(2), cursor.getInt(3))) }
    }

    /** Tăng số lần bỏ qua của bài đã có trong lịch sử. */
    fun incrementSkip(uri: String) = writableDatabase.execSQL(
        "UPDATE playback SET skip_count = skip_count + 1 WHERE uri = ?", arrayOf(uri),
    )

    /** Tăng số lần nghe và cập nhật mốc nghe cuối trong một giao dịch. */
    fun recordPlay(uri: String, timestamp: Long) = writableDatabase.run {
        beginTransaction()
        try {
            // INSERT OR IGNORE adds a zeroed row only when the uri is absent, so the UPDATE below
            // always finds a row. A first play ends with play_count 1.
            execSQL("INSERT OR IGNORE INTO playback(uri, play_count, last_played) VALUES (?, 0, 0)", arrayOf(uri))
            execSQL("UPDATE playback SET play_count = play_count + 1, last_played = ? WHERE uri = ?", arrayOf(timestamp, uri))
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * The query has no ORDER BY, so rows come back in no guaranteed order.
     */
    fun read(): List<IndexedMedia> = readableDatabase.query("media", null, null, null, null, null, null).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // The video column holds 0 or 1, and any non-zero value reads as true. disc and
                // track are narrowed from Long to Int.
                val item = LocalMedia(
                    Uri.parse(cursor.readString("uri")),
                    cursor.readString("title"),
                    cursor.readNumber("video") != 0L,
                    cursor.readString("artist"),
                    cursor.readString("album"),
                    cursor.readString("folder"),
                    cursor.readNumber("duration"),
                    cursor.readString("genre"),
                    cursor.readString("album_artist"),
                    cursor.readNumber("disc").toInt(),
                    cursor.readNumber("track").toInt(),
                    cursor.readNumber("updated_at"),
                )
                add(IndexedMedia(item, cursor.readString("revision")))
            }
        }
    }

    /**
     * getColumnIndexOrThrow throws if the column is missing from the cursor.
     */
    private fun Cursor.readString(column: String): String =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.readNumber(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    /**
     * Only media rows are cleared, so the playback history is kept. A duplicate uri makes
     * insertOrThrow throw, which skips setTransactionSuccessful, and endTransaction then rolls
     * back, leaving the old index intact.
     */
    fun replace(entries: List<IndexedMedia>) {
        writableDatabase.run {
            beginTransaction()
            try {
                delete("media", null, null)
                entries.forEach { insertOrThrow("media", null, it.values()) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /** Xoá theo URI rồi ghi đè các mục trong cùng một giao dịch. */
    fun update(entries: List<IndexedMedia>, removed: List<String>) {
        // Returns early when both lists are empty, so no write transaction is opened for a no-op.
        if (entries.isEmpty() && removed.isEmpty()) return
        writableDatabase.run {
            beginTransaction()
            try {
                removed.forEach { delete("media", "uri = ?", arrayOf(it)) }
                // replaceOrThrow overwrites the row with the same primary-key uri or inserts a new
                // one. Deletions run first, so a uri present in both lists ends up stored.
                entries.forEach { replaceOrThrow("media", null, it.values()) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    private fun IndexedMedia.values() = ContentValues().apply {
        // read() turns this column back into a Uri with Uri.parse.
        put("uri", item.id)
        put("title", item.title)
        put("video", item.video)
        put("artist", item.artist)
        put("album", item.album)
        put("folder", item.folder)
        put("duration", item.duration)
        put("genre", item.genre)
        put("album_artist", item.albumArtist)
        put("disc", item.disc)
        put("track", item.track)
        put("updated_at", item.updatedAt)
        put("revision", revision)
    }
}
