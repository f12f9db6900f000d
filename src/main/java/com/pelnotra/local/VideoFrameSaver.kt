/*
 * A function object that hands each bitmap it receives to the activity's saveVideoFrame.
 */
package com.pelnotra.local

import android.graphics.Bitmap

private class VideoFrameSaver(private val activity: MainActivity) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        activity.saveVideoFrame(bitmap)
    }
}
