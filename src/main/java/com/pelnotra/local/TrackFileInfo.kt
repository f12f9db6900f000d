package com.pelnotra.local

/**
 * dayAdded may be null; composer and year default to empty strings when omitted.
 */
private data class TrackFileInfo(
    val location: String,
    val format: String,
    val dayAdded: Long?,
    val composer: String = "",
    val year: String = ""
)
