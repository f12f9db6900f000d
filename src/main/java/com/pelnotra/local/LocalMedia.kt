/*
 * Describes one local audio or video file and converts it into a Media3 MediaItem for playback.
 * toMediaItem puts the fields that MediaMetadata has no slot for into an extras Bundle and can
 * attach a SubRip subtitle track.
 */
package com.pelnotra.local

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

data class LocalMedia(
    val uri: Uri,
    val title: String,
    val video: Boolean,
    val artist: String = "",
    val album: String = "",
    val folder: String = "Tệp đã mở",
    val duration: Long = 0,
    val genre: String = "",
    val albumArtist: String = "",
    val disc: Int = 0,
    val track: Int = 0,
    val updatedAt: Long = 0L,
) {
    /**
     * The URI string is also the media ID, so two entries with the same URI get the same id.
     */
    val id: String get() = uri.toString()

    fun toMediaItem(subtitle: Uri? = null): MediaItem {
        val extras = Bundle().apply {
            putBoolean("video", video)
            putLong("duration_ms", duration)
            putLong("updated_at_ms", updatedAt)
            // Uses albumArtist when it is not blank and falls back to artist otherwise.
            putString("lookup_artist", albumArtist.ifBlank { artist })
            putString("lookup_album", album)
            putString("genre", genre)
            // Stores the text after the last dot only when it is 2 to 5 characters long:
            // "song.flac" gives "flac", while "notes" (no dot) and "a.b" give null.
            putString("file_type", title.substringAfterLast('.', "").takeIf { it.length in 2..5 })
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist.ifBlank { folder })
            .setAlbumTitle(album)
            .setExtras(extras)
            .build()
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setMediaMetadata(metadata)
            .apply {
                if (subtitle != null) {
                    // The subtitle is always typed as SubRip and flagged as default, so the player
                    // selects it without a user choice.
                    val subtitleConfiguration = MediaItem.SubtitleConfiguration.Builder(subtitle)
                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()
                    setSubtitleConfigurations(listOf(subtitleConfiguration))
                }
            }
            .build()
    }
}
