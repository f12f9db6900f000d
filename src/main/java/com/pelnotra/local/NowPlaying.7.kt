package com.pelnotra.local

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.session.MediaController

private fun toggleShuffle(player: MediaController, state: Playback) {
    // The new value is the negation of the state snapshot, not of the controller's current flag.
    // If the snapshot is stale, the toggle sets the value it already has.
    player.shuffleModeEnabled = !state.shuffle
}

// Cycles the repeat mode: off -> all -> one -> off.
private fun cycleRepeatMode(player: MediaController, state: Playback) {
    // Any value other than off or all, including one, falls back to off. An unexpected mode
    // therefore resets the cycle instead of getting stuck.
    player.repeatMode = when (state.repeat) {
        Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
        Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
        else -> Player.REPEAT_MODE_OFF
    }
}
@Composable
private fun PlayerActions(
    timerLabel: String,
    format: String,
    onSleep: () -> Unit,
    onQueue: () -> Unit,
) {
    // Subtle divider tinted from the muted player color.
    val divider = PlayerMuted.copy(alpha = 0.22f)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        HorizontalDivider(color = divider)
        // The row is at least 48dp tall, so each action's touch area keeps that height even with
        // short labels.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Every slot has weight 1f, so the two actions split the width in halves, or in thirds
            // once the format text appears.
            PlayerAction(Modifier.weight(1f), timerLabel, Icons.Rounded.Bedtime, onSleep)
            // The 20dp divider is shorter than the row and is vertically centred within it.
            VerticalDivider(modifier = Modifier.height(20.dp), color = divider)
            PlayerAction(
                Modifier.weight(1f),
                uiText(R.string.mp_danh_sach_b27f473),
                Icons.AutoMirrored.Rounded.QueueMusic,
                onQueue,
            )
            // The format summary is only shown once there is one to show.
            if (format.isNotBlank()) {
                VerticalDivider(modifier = Modifier.height(20.dp), color = divider)
                Text(
                    format,
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    color = PlayerMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
