/*
 * Copies each track change reported by the player into Compose state for recomposition.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class VideoTracksListener(private val tracks: MutableState<Tracks>) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        this.tracks.value = tracks
    }
}
