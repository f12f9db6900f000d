/*
 * Copies the video surface's current frame into a bitmap whose longest edge is at most 1920
 * pixels; onCaptured receives it on the main looper, and every failure shows the same short toast.
 */
package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.Toast
import kotlin.math.roundToInt

/** Screenshots the current frame by PixelCopy-ing the video SurfaceView. */
fun captureVideoFrame(context: Context, surface: SurfaceView?, onCaptured: (Bitmap) -> Unit) {
    fun failed() {
        Toast.makeText(context, uiText(R.string.video_capture_failed), Toast.LENGTH_SHORT).show()
    }
    if (surface == null || !surface.holder.surface.isValid ||
        surface.width <= 0 || surface.height <= 0
    ) {
        failed()
        return
    }
    // Cap the longest edge of the captured frame.
    val maxEdge = 1920f
    // A 3840×2160 surface gives 0.5 and a 1920×1080 bitmap, while smaller surfaces keep 1, so
    // frames are never enlarged.
    val scale = (maxEdge / maxOf(surface.width, surface.height)).coerceAtMost(1f)
    val bmp = Bitmap.createBitmap(
        (surface.width * scale).roundToInt().coerceAtLeast(1),
        (surface.height * scale).roundToInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
    )
    // A request that throws ends in the same toast.
    runCatching {
        PixelCopy.request(surface, bmp, { result ->
            if (result == PixelCopy.SUCCESS) onCaptured(bmp) else failed()
        }, Handler(Looper.getMainLooper()))
    }.onFailure { failed() }
}
