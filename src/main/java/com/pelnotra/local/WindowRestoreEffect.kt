/*
 * On disposal, detaches a picture-in-picture mode listener. Where an earlier value was given, it
 * also restores the requested orientation and the window's screen brightness.
 */
package com.pelnotra.local

import android.app.Activity
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

private class WindowRestoreEffect(
    private val owner: ComponentActivity?,
    private val listener: Consumer<PictureInPictureModeChangedInfo>,
    private val previousOrientation: Int?,
    private val activity: Activity,
    private val previousBrightness: Float?,
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        owner?.removeOnPictureInPictureModeChangedListener(listener)
        // A null previous value means there is nothing to restore, so the current setting stays.
        previousOrientation?.let { activity.requestedOrientation = it }
        previousBrightness?.let {
            // The attributes are changed on the fetched object and then reassigned, because the
            // reassignment is what makes the window apply the new brightness.
            val restored = window.attributes
            restored.screenBrightness = it
            window.attributes = restored
        }
    }
}
