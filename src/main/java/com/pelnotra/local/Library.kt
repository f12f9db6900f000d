package com.pelnotra.local

import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.edit
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Thư viện nhạc và video trên máy: quét MediaStore vào [LocalLibraryIndex], giữ danh sách yêu thích
 * và vị trí xem video.
 */
class Library(context: Context) {
    private val context = context.applicationContext
    private val preferences = context.getSharedPreferences("library", Context.MODE_PRIVATE)
    private val positions = context.getSharedPreferences("video_positions", Context.MODE_PRIVATE)

    fun favorites(): Set<String> = preferences.getStringSet("favorites", null).orEmpty().toSet()

    fun setFavorites(ids: Set<String>) = preferences.edit { putStringSet("favorites", ids) }

    /** The saved position of a video in milliseconds, 0 when none was saved. */
    fun position(id: String): Long = positions.getLong(id, 0L)

    fun savePosition(id: String, position: Long) = positions.edit { putLong(id, position) }

    /**
     * Reads the device's audio and video from MediaStore and delivers them through onResult. Tags are
     * read with MediaMetadataRetriever only for files whose revision differs from the index (all of
     * them when recheckTags), pausing between files; while shouldYield() is true the remaining files
     * keep MediaStore's values and an empty revision, so the next scan reads them. onProgress gets
     * the number of files found and of those saved in the index. Database failures throw
     * SQLException.
     */
    suspend fun scan(
        recheckTags: Boolean,
        onProgress: (Int, Int) -> Unit,
        shouldYield: () -> Boolean,
        onResult: (List<LocalMedia>) -> Unit,
    ) {
        val found = withContext(Dispatchers.IO) { query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false) + query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true) }
        LocalLibraryIndex(context).use { index ->
            val indexed = withContext(Dispatchers.IO) { index.read() }.associateBy { it.item.id }
            val removed = indexed.keys - found.mapTo(HashSet()) { it.item.id }
            // An unchanged file keeps what the index holds; only the others have their tags read.
            val (unchanged, changed) = found.partition { !recheckTags && indexed[it.item.id]?.revision == it.revision }
            val result = unchanged.mapTo(ArrayList()) { indexed.getValue(it.item.id).item }
            var saved = unchanged.size
            onProgress(found.size, saved)
            if (changed.isEmpty()) withContext(Dispatchers.IO) { index.update(emptyList(), removed.toList()) }
            changed.chunked(SAVE_BATCH).forEachIndexed { batchIndex, batch ->
                val entries = batch.mapIndexed { i, entry ->
                    if (shouldYield()) IndexedMedia(entry.item)
                    else {
                        // No pause before the very first read.
                        if (batchIndex > 0 || i > 0) delay(tagPause())
                        withContext(Dispatchers.IO) { runCatching { IndexedMedia(readTags(entry.item), entry.revision) }.getOrDefault(entry) }
                    }
                }
                // The removed files go with the first write.
                withContext(Dispatchers.IO) { index.update(entries, if (batchIndex == 0) removed.toList() else emptyList()) }
                entries.mapTo(result) { it.item }
                saved += entries.size
                onProgress(found.size, saved)
            }
            onResult(backgroundLibrary { result.sortedWith(compareBy(LibraryAlphabet(AppPreferences.locale)) { it.title }) })
        }
    }

    /** Reads one file's tags again and stores them; fails when the file can no longer be read. */
    suspend fun rescanTrack(track: LocalMedia): LocalMedia = withContext(Dispatchers.IO) {
        if (track.uri.authority != MediaStore.AUTHORITY) return@withContext readTags(track)
        val entry = query(track.uri, track.video).firstOrNull() ?: throw FileNotFoundException(track.id)
        readTags(entry.item).also { item -> LocalLibraryIndex(context).use { it.update(listOf(IndexedMedia(item, entry.revision)), emptyList()) } }
    }

    /** A LocalMedia for a file opened from another app or the picker, named by its tags or its file name. */
    fun fromUri(uri: Uri, type: String?): LocalMedia {
        val mime = type ?: runCatching { context.contentResolver.getType(uri) }.getOrNull()
        val name = mediaDisplayName(context, uri) ?: uri.lastPathSegment.orEmpty()
        val opened = LocalMedia(uri, name, mime?.startsWith("video/") == true)
        return runCatching { readTags(opened) }.getOrDefault(opened)
    }

    /**
     * The MediaStore rows of a collection (or of one item's URI), each with the revision that tells
     * whether its file changed since it was indexed.
     */
    private fun query(collection: Uri, video: Boolean): List<IndexedMedia> {
        // BUCKET_DISPLAY_NAME exists for audio from Android 10; before that the folder comes from the path.
        val folderColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.BUCKET_DISPLAY_NAME else MediaStore.MediaColumns.DATA
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, folderColumn,
            MediaStore.Audio.AudioColumns.DURATION, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
        )
        // Only music from the audio collection: the ringtone copies the app makes say IS_MUSIC false.
        val selection = if (collection == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) "${MediaStore.Audio.AudioColumns.IS_MUSIC} != ?" else null
        // Before Android 10 a collection can't be read at all without the storage permission.
        val cursor = try { context.contentResolver.query(collection, projection, selection, selection?.let { arrayOf("0") }, null) } catch (_: SecurityException) { null } ?: return emptyList()
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    val id = it.getLong(0)
                    val modified = it.getLong(7)
                    // A single item URI already ends in its id.
                    val uri = if (collection.lastPathSegment?.toLongOrNull() == id) collection else ContentUris.withAppendedId(collection, id)
                    val item = LocalMedia(
                        uri,
                        it.getString(1)?.takeIf(String::isNotBlank) ?: it.getString(2).orEmpty(),
                        video,
                        it.getString(3)?.takeIf { artist -> artist != MediaStore.UNKNOWN_STRING }.orEmpty(),
                        it.getString(4).orEmpty(),
                        it.getString(5)?.let { folder -> if (folderColumn == MediaStore.MediaColumns.DATA) folder.substringBeforeLast('/').substringAfterLast('/') else folder }.orEmpty(),
                        it.getLong(6),
                        updatedAt = modified * 1000,
                    )
                    // A rename or move keeps the file's time and size, so the name and folder count too.
                    add(IndexedMedia(item, "$modified:${it.getLong(8)}:${it.getString(2)}:${item.folder}"))
                }
            }
        }
    }

    /** The file's own tags over what MediaStore said; throws when the file can't be read. */
    private fun readTags(item: LocalMedia): LocalMedia {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, item.uri)
            fun tag(key: Int) = retriever.extractMetadata(key)?.trim()?.takeIf(String::isNotEmpty)
            // "3/12" gives 3.
            fun number(key: Int) = tag(key)?.substringBefore('/')?.trim()?.toIntOrNull()
            return item.copy(
                title = tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: item.title,
                video = item.video || tag(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null,
                artist = tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: item.artist,
                album = tag(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: item.album,
                duration = tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: item.duration,
                genre = tag(MediaMetadataRetriever.METADATA_KEY_GENRE) ?: item.genre,
                albumArtist = tag(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) ?: item.albumArtist,
                disc = number(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER) ?: item.disc,
                track = number(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) ?: item.track,
            )
        } finally {
            retriever.release()
        }
    }

    /** The pause between tag reads for this device and its memory right now. */
    private fun tagPause(): Long {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return scanTagPauseMillis(
            Runtime.getRuntime().availableProcessors(),
            (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt(),
            manager.isLowRamDevice,
            memory.lowMemory,
        )
    }

    private companion object {
        /** Files read between two index writes. */
        const val SAVE_BATCH = 20
    }
}

/**
 * Keeps CPU-bound library work off the caller's thread by running it on Dispatchers.Default.
 */
private suspend fun <T> backgroundLibrary(calculate: () -> T): T =
    withContext(Dispatchers.Default) { calculate() }
