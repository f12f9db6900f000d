/*
 * Mirrors the player's timeline and current item index into Compose state.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Timeline

class VideoQueueListener(
    private val timeline: MutableState<Timeline>,
    private val currentIndex: MutableIntState,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        if (events.contains(Player.EVENT_TIMELINE_CHANGED)) timeline.value = player.currentTimeline
        // The index is updated on every event batch, since it can move without a timeline change.
        currentIndex.intValue = player.currentMediaItemIndex
    }
}
