package com.pelnotra.local

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioQueueSheet(
    player: MediaController,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    onActions: (MediaItem) -> Unit,
    close: () -> Unit,
) {
    // Both states restart from the new player's values when the player instance changes.
    var timeline by remember(player) { mutableStateOf(player.currentTimeline) }
    var current by remember(player) { mutableIntStateOf(player.currentMediaItemIndex) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTimelineChanged(newTimeline: Timeline, reason: Int) {
                timeline = newTimeline
            }

            // onEvents runs once per batch of player events, so the highlighted row follows any
            // kind of index change, not only transitions.
            override fun onEvents(player: Player, events: Player.Events) {
                current = player.currentMediaItemIndex
            }
        }
        player.addListener(listener)
        // Removing on dispose, or when the player changes, stops callbacks from writing into state
        // that is no longer shown.
        onDispose { player.removeListener(listener) }
    }
    val snapshot = timeline
    // The upper bound is floored at 0 so an empty queue gives coerceIn(0, 0) instead of
    // coerceIn(0, -1), which throws. With 5 items and index 7 the list starts at 4. Only the first
    // composition uses this value.
    val scroll = rememberLazyListState(current.coerceIn(0, (snapshot.windowCount - 1).coerceAtLeast(0)))
    // Sheet height is a share of the screen height: 61% in portrait, 80% in landscape.
    val configuration = LocalConfiguration.current
    // An 800dp-tall portrait screen gives a 488dp sheet.
    val sheetHeight = configuration.screenHeightDp.dp * if (configuration.screenHeightDp > configuration.screenWidthDp) .61f else .80f
    // Skipping the partial state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        sheetMaxWidth = 620.dp,
        containerColor = background,
        contentColor = ink,
    ) {
        Column(Modifier.height(sheetHeight)) {
            Row(Modifier.padding(start = 28.dp, end = 18.dp, bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Audio files", fontSize = 28.sp, fontWeight = FontWeight.Black, color = ink); Text("Currently playing queue", color = inkMuted, fontSize = 13.sp, maxLines = 1) }
                Text(snapshot.windowCount.toString(), color = inkMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = close) { Text("Close", color = cyanAccent, fontWeight = FontWeight.SemiBold) }
            }
            HorizontalDivider(color = border)
            LazyColumn(state = scroll, modifier = Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                // Lazy keys must be unique, so the same track id appearing twice in the queue
                // fails at layout.
                items(snapshot.windowCount, key = { audioQueueSheetTrack(player, it).id }) { index ->
                    val track = audioQueueSheetTrack(player, index)
                    SelectionContainer {
                    Row(Modifier.fillMaxWidth().clickable {
                        player.seekDefaultIfNeeded(index)
                        close()
                    }.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Positions are shown starting from 1.
                        Text((index + 1).toString(), color = inkMuted, fontSize = 13.sp, modifier = Modifier.width(44.dp))
                        Artwork(track.artwork, Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(.2f)))
                        // Only the row at the player's current index gets the accent colour.
                        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) { Text(track.title, color = if (index == current) cyanAccent else ink, fontWeight = FontWeight.SemiBold, maxLines = 1); Text(track.artist, color = inkMuted, fontSize = 12.sp, maxLines = 1) }
                        Text(track.durationMs.formatDuration(), color = inkMuted, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
                        IconButton(onClick = { onFavorite(track.id) }, Modifier.size(36.dp)) { Icon(if (track.id in favorites) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Favorite", tint = if (track.id in favorites) cyanAccent else ink) }
                        IconButton(onClick = { onActions(track) }, Modifier.size(40.dp)) { Icon(Icons.Default.MoreVert, "More actions", tint = ink) }
                    }
                    }
                }
            }
        }
    }
}

/**
 * Checks the live timeline rather than the sheet's snapshot, so a row tapped after the queue
 * shrank past it does nothing.
 */
private fun MediaController.seekDefaultIfNeeded(index: Int) {
    if (currentTimeline.windowCount > index) {
        seekToDefaultPosition(index)
        // Starts playback, so picking a row from a paused queue also plays it.
        playWhenReady = true
    }
}

private fun audioQueueSheetTrack(player: MediaController, index: Int): Track {
    return player.getMediaItemAt(index).audioTrack
}
