/*
 * Compose effect cleanup that removes the tracks listener from the media controller on disposal.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class VideoTracksDisposable(private val player: MediaController, private val listener: VideoTracksListener) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
