/*
 * Writes a captured frame as PNG to the given Uri off the calling thread, then shows a short toast
 * saying whether it was saved.
 */
package com.pelnotra.local

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VideoFrameSaveTask(
    private val activity: MainActivity,
    private val uri: Uri,
    private val bitmap: Bitmap,
) {
    suspend fun run() {
        // The blocking write runs on the IO dispatcher. Any failure or missing stream yields
        // false, so a toast still appears.
        val saved = withContext(Dispatchers.IO) {
            SavedFrameWriter(activity, uri, bitmap).write()
        }
        Toast.makeText(
            activity,
            uiText(if (saved) R.string.video_capture_saved else R.string.video_capture_failed),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
