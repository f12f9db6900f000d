package com.pelnotra.local

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/**
 * Seek bar with elapsed and total time, followed by the shuffle, previous, play/pause, next
 * and repeat buttons. While the user drags the seek bar the position is kept locally and only
 * sent to the player when the drag ends.
 */
@Composable
private fun PlayerTransport(player: MediaController, playback: Playback, landscape: Boolean, modifier: Modifier = Modifier) {
    // Null means no drag is in progress. Keying on the media id drops a half-finished drag when
    // the track changes, so an old position is never seeked to on the new item.
    var scrubPosition: Float? by remember(playback.item?.mediaId) { mutableStateOf<Float?>(null) }
    // Floored at 1 so the seek bar never gets a zero or negative length while the duration is
    // unknown. For example, a duration of 0 gives a length of 1 with the bar disabled.
    val duration = playback.duration.toFloat().coerceAtLeast(1f)
    val activeColor = if (landscape) accent else gold
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // During a drag only the local value changes. On release the player gets one seek, and the
        // local value is then cleared so the bar follows the player's position again.
        PlaybackSeekBar(
            value = scrubPosition ?: playback.position.toFloat(),
            length = duration,
            enabled = playback.duration > 0L && player.isCurrentMediaItemSeekable,
            onChange = { value -> scrubPosition = value },
            onFinish = {
                scrubPosition?.let { target -> player.seekTo(target.toLong()) }
                scrubPosition = null
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the dragged position while scrubbing, so the time matches the thumb before the
            // seek happens.
            Text(playerTime(scrubPosition?.toLong() ?: playback.position), color = playerMuted)
            Text(playerTime(playback.duration), color = playerMuted)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lambda is re-remembered when playback changes, because the toggle needs the
            // current shuffle state. Keying on player alone would keep a stale snapshot.
            IconButton(
                onClick = remember(player, playback) { { toggleShuffle(player, playback) } },
            ) {
                Icon(
                    Icons.Rounded.Shuffle,
                    if (playback.shuffle) uiText(R.string.mp_tat_phat_ngau_nhien_382c8bc) else uiText(R.string.mp_phat_ngau_nhien_2152e6f),
                    tint = if (playback.shuffle) activeColor else playerMuted,
                )
            }
            IconButton(onClick = remember(player) { { player.seekToPrevious() } }, enabled = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
                Icon(
                    Icons.Rounded.SkipPrevious,
                    uiText(R.string.mp_phat_truoc_84f4858),
                    Modifier.size(31.dp),
                    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) playerInk else playerMuted.copy(alpha = 0.45f),
                )
            }
            FilledIconButton(
                onClick = remember(player) { { togglePlayback(player) } },
                modifier = Modifier.size(if (landscape) 58.dp else 67.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = activeColor,
                    contentColor = LocalAppSkin.current.onAccent,
                ),
            ) {
                Icon(
                    if (playback.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playback.playing) uiText(R.string.mp_tam_dung_b8d3bf3) else uiText(R.string.mp_phat_fea21a8),
                    Modifier.size(35.dp),
                )
            }
            // Stays disabled on the last item unless the player reports a next item, for example
            // when repeat-all is on.
            IconButton(onClick = remember(player) { { player.seekToNext() } }, enabled = player.hasNextMediaItem()) {
                Icon(
                    Icons.Rounded.SkipNext,
                    uiText(R.string.mp_phat_tiep_32ef7e5),
                    Modifier.size(31.dp),
                    if (player.hasNextMediaItem()) playerInk else playerMuted.copy(alpha = 0.45f),
                )
            }
            // Keyed on playback so the next repeat mode is computed from the current one.
            IconButton(
                onClick = remember(player, playback) { { cycleRepeat(player, playback) } },
            ) {
                // REPEAT_MODE_ALL and REPEAT_MODE_OFF share the Repeat icon and differ only by
                // tint and description.
                Icon(
                    if (playback.repeat == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    when (playback.repeat) {
                        Player.REPEAT_MODE_ONE -> uiText(R.string.mp_ang_lap_mot_tep_5dde074)
                        Player.REPEAT_MODE_ALL -> uiText(R.string.mp_ang_lap_danh_sach_4e8d224)
                        else -> uiText(R.string.mp_bat_lap_550993e)
                    },
                    tint = if (playback.repeat == Player.REPEAT_MODE_OFF) playerMuted else activeColor,
                )
            }
        }
    }
}
