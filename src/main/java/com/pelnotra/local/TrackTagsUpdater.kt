package com.pelnotra.local

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Binds context and state so callers supply only the key and tags.
 */
private fun trackTagsUpdater(
    context: Context,
    trackTags: MutableState<Map<String, TrackTags>>,
): (String, TrackTags) -> Unit = { key, tags ->
    updateTags(context, trackTags, key, tags)
}
