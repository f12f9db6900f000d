/*
 * Copies a player's timeline and current item index into Compose state, so composables reading
 * that state recompose when the queue changes.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Timeline

internal class AudioQueueListener(
    private val timeline: MutableState<Timeline>,
    private val currentIndex: MutableIntState,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        if (events.contains(Player.EVENT_TIMELINE_CHANGED)) {
            timeline.value = player.currentTimeline
        }
        // Timeline changes also refresh the index, so the stored index stays consistent with the
        // newly stored timeline.
        if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) || events.contains(Player.EVENT_TIMELINE_CHANGED)) {
            currentIndex.intValue = player.currentMediaItemIndex
        }
    }
}
