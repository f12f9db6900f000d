package com.pelnotra.local

/** What to search artwork for: an artist and, optionally, an album. A query
 * without an album is a `portrait` query. */
data class ArtworkQuery(
    val artist: String,
    val album: String = ""
) {
    /**
     * A whitespace-only album also counts as blank, making a portrait query.
     */
    val portrait: Boolean get() = album.isBlank()
}
