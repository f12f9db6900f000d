/*
 * Compose effect cleanup that removes the queue listener from the media controller on disposal.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class VideoQueueDisposable(private val player: MediaController, private val listener: VideoQueueListener) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
