package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Загружает обложку для превью в редакторе тегов. */
internal suspend fun loadTrackCoverPreview(
    context: Context,
    cover: MutableState<String>,
): Bitmap? {
    // Reads the state once, so a later change to the cover needs a new call to refresh the
    // preview.
    val path = cover.value.orEmpty()
    return loadEditedCover(context, path)
}
