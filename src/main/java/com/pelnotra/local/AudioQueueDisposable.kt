/*
 * Detaches an AudioQueueListener from a MediaController when the Compose DisposableEffect that
 * returns this object is disposed.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

internal class AudioQueueDisposable(private val player: MediaController, private val listener: AudioQueueListener) :
    DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
