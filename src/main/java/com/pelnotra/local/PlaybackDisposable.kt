/*
 * Ends a Compose disposable effect by removing the given listener from the controller; with a null
 * controller, disposal does nothing.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class PlaybackDisposable(
    private val player: MediaController?,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
    }
}
