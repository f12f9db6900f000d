package com.pelnotra.local

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Binds context and state so callers supply only the key and tags.
 */
internal fun trackTagsUpdater(
    context: Context,
    trackTags: MutableState<Map<String, TrackTags>>,
): (String, TrackTags) -> Unit = { key, tags ->
    updateTags(context, trackTags, key, tags)
}

/**
 * Stores the tags as the track's overrides and puts them in the in-memory map, so every screen
 * that reads the map shows them at once.
 */
internal fun updateTags(
    context: Context,
    trackTags: MutableState<Map<String, TrackTags>>,
    key: String,
    tags: TrackTags,
) {
    context.writeTrackTags(key, tags)
    trackTags.value = trackTags.value + (key to tags)
}
