package com.pelnotra.local

import android.graphics.Bitmap
import android.net.Uri

internal class SavedFrameWriter(
    private val activity: MainActivity,
    private val uri: Uri,
    private val bitmap: Bitmap,
) {
    // Writes the frame as PNG; any failure or a missing stream counts as not saved.
    fun write(): Boolean = runCatching {
        // use closes the stream even if compress throws; PNG ignores the quality argument.
        activity.contentResolver.openOutputStream(uri)?.use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        } ?: false
    }.getOrDefault(false)
}
