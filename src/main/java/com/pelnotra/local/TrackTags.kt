/*
 * Holds a track's edited tag values as text and copies some of them onto a LocalMedia through
 * apply, keeping the track's own album artist, track and disc when those tags are null.
 */
package com.pelnotra.local

data class TrackTags(
    val title: String,
    val artist: String,
    val album: String,
    val genre: String,
    val albumArtist: String? = null,
    val composer: String? = null,
    val grouping: String? = null,
    val trackNumber: String? = null,
    val discNumber: String? = null,
    val year: String? = null,
    val bpm: String? = null,
    val rating: Int = 0,
    val comment: String? = null,
    val cover: String? = null,
) {
    /**
     * Track and disc numbers keep only the part before a slash, so "3/12" gives 3, while a null
     * tag keeps the track's current number.
     */
    fun apply(track: LocalMedia): LocalMedia = track.copy(
        title = title,
        artist = artist,
        album = album,
        genre = genre,
        albumArtist = albumArtist ?: track.albumArtist,
        // A number that is set but not numeric resets to 0
        track = trackNumber?.let { it.substringBefore('/').toIntOrNull() ?: 0 } ?: track.track,
        disc = discNumber?.let { it.substringBefore('/').toIntOrNull() ?: 0 } ?: track.disc,
    )
}
