package com.pelnotra.local

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

// While playing, refreshes the playback snapshot every 500 ms.
private suspend fun pollPlayback(playing: Boolean, playback: MutableState<Playback>, player: MediaController?) {
    while (playing) {
        // playing never changes inside the loop, so it only stops when cancelled at this delay.
        delay(500)
        playback.value = snapshot(player)
    }
}
