package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Loads the cover for the tag editor's preview. */
internal suspend fun loadTrackCoverPreview(
    context: Context,
    cover: MutableState<String>,
): Bitmap? {
    // Reads the state once, so a later change to the cover needs a new call to refresh the
    // preview.
    return loadEditedCover(context, cover.value)
}
