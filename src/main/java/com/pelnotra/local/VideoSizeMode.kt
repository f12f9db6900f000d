/*
 * Pairs each user-facing video size choice with the Media3 AspectRatioFrameLayout resize mode it
 * applies and its label string.
 */
package com.pelnotra.local

import androidx.annotation.StringRes
import androidx.media3.ui.AspectRatioFrameLayout

enum class VideoSizeMode(val resizeMode: Int, @StringRes val title: Int) {
    ORIGINAL(AspectRatioFrameLayout.RESIZE_MODE_FIT, R.string.video_size_original),
    CROP(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, R.string.video_size_crop),
    STRETCH(AspectRatioFrameLayout.RESIZE_MODE_FILL, R.string.video_size_stretch),
}
