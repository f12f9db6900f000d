package com.pelnotra.local

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * dateAdded may be null; composer and year default to empty strings when omitted.
 */
internal data class TrackFileInfo(
    val location: String,
    val format: String,
    val dateAdded: Long?,
    val composer: String = "",
    val year: String = ""
)

/**
 * Reads where the file lies, its format, the day it was added and its composer and year tags.
 * What the provider or the file can't tell stays empty; the location falls back to the URI.
 */
internal suspend fun readTrackFileInfo(context: Context, track: LocalMedia): TrackFileInfo = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    var name = ""
    var location = ""
    var dateAdded: Long? = null
    runCatching {
        resolver.query(track.uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                fun text(column: String): String =
                    cursor.getColumnIndex(column).takeIf { it >= 0 }?.let { cursor.getString(it) }.orEmpty()
                name = text(MediaStore.MediaColumns.DISPLAY_NAME)
                // The full path where the provider keeps one, else the shared folder and the name.
                location = text(MediaStore.MediaColumns.DATA).ifBlank {
                    text(MediaStore.MediaColumns.RELATIVE_PATH).takeIf { it.isNotBlank() }?.let { it + name }.orEmpty()
                }
                // DATE_ADDED is in seconds.
                dateAdded = text(MediaStore.MediaColumns.DATE_ADDED).toLongOrNull()?.takeIf { it > 0 }?.times(1000)
            }
        }
    }
    val retriever = MediaMetadataRetriever()
    val tags = try {
        runCatching {
            retriever.setDataSource(context, track.uri)
            listOf(
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                MediaMetadataRetriever.METADATA_KEY_BITRATE,
                MediaMetadataRetriever.METADATA_KEY_COMPOSER,
                MediaMetadataRetriever.METADATA_KEY_YEAR,
            ).map { retriever.extractMetadata(it).orEmpty().trim() }
        }.getOrNull() ?: List(4) { "" }
    } finally {
        runCatching { retriever.release() }
    }
    val mime = tags[0].ifBlank { runCatching { resolver.getType(track.uri) }.getOrNull().orEmpty() }
    // "song.flac" gives "FLAC"; a name without a dot gives nothing.
    val extension = name.ifBlank { track.title }.substringAfterLast('.', "").takeIf { it.length in 2..5 }?.uppercase(Locale.ROOT).orEmpty()
    // Unknown bitrates and anything under 1 kbps are left out; 320000 becomes "320 kbps".
    val bitrate = tags[1].toIntOrNull()?.takeIf { it >= 1_000 }?.let { "${it / 1_000} kbps" }.orEmpty()
    TrackFileInfo(
        location = location.ifBlank { Uri.decode(track.uri.toString()) },
        format = listOf(extension, mime, bitrate).filter { it.isNotBlank() }.joinToString(" · "),
        dateAdded = dateAdded,
        composer = tags[2],
        year = tags[3],
    )
}
