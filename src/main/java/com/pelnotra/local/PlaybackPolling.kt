package com.pelnotra.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

/**
 * The playback snapshot of [player] for the screens: read again on every batch of player events
 * and, while playing, by [pollPlayback] so the position moves. No controller gives the empty one.
 */
@Composable
fun rememberPlayback(player: MediaController?): Playback {
    val playback = remember(player) { mutableStateOf(snapshot(player)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                playback.value = snapshot(player)
            }
        }
        player?.addListener(listener)
        PlaybackDisposable(player, listener)
    }
    val playing = playback.value.playing
    LaunchedEffect(player, playing) { pollPlayback(playing, playback, player) }
    return playback.value
}

// While playing, refreshes the playback snapshot every 500 ms.
private suspend fun pollPlayback(playing: Boolean, playback: MutableState<Playback>, player: MediaController?) {
    while (playing) {
        // playing never changes inside the loop, so it only stops when cancelled at this delay.
        delay(500)
        playback.value = snapshot(player)
    }
}

/** Reads the controller's current item, state and modes; an unknown duration reads as 0. */
private fun snapshot(player: MediaController?): Playback {
    if (player == null) return Playback()
    return Playback(
        item = player.currentMediaItem,
        playing = player.isPlaying,
        position = player.currentPosition,
        duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
        error = player.playerError?.errorCodeName,
        shuffle = player.shuffleModeEnabled,
        repeat = player.repeatMode,
        canSkipNext = player.hasNextMediaItem(),
    )
}
