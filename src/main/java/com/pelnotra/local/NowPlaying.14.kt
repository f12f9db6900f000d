package com.pelnotra.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController

// Builds the row for one entry of the audio queue sheet. Playing an entry only seeks when the
// player still shows the same timeline snapshot the sheet was built from.
@Composable
private fun LazyItemScope.audioQueueItem(
    snapshot: Timeline,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    onActions: (MediaItem) -> Unit,
    player: MediaController,
    close: () -> Unit,
    currentIndex: MutableIntState,
    index: Int,
) {
    // Read from the snapshot, not the live player, so the row matches its list index.
    val window = snapshot.getWindow(index, Timeline.Window())
    val item = window.mediaItem
    // This can be C.TIME_UNSET while the window's duration is unknown.
    val durationMs = window.durationMs
    val current = index == currentIndex.intValue
    val favorite = item.mediaId in favorites

    AudioQueueRow(
        item = item,
        duration = durationMs,
        current = current,
        favorite = favorite,
        onFavorite = { onFavorite(item.mediaId) },
        onActions = { onActions(item) },
        onPlay = {
            if (player.currentTimeline == snapshot && index < player.mediaItemCount) {
                // The guard keeps index pointing at the entry this row shows. If the queue
                // changed, the tap does nothing and the sheet stays open.
                player.seekToDefaultPosition(index)
                player.play()
                close()
            }
        },
    )
}
