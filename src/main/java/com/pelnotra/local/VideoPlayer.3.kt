/*
 * Helpers for a video player screen: seeks are clamped to the media's duration and counted, delay
 * and settings changes update Compose state and change VideoAudio.config only when its mediaId
 * matches the current item, and two 44dp buttons draw white icons dimmed when disabled. Callers
 * own all state holders passed in.
 */
package com.pelnotra.local

import android.content.SharedPreferences
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

private fun seekAndBump(
    player: MediaController,
    duration: Long,
    interactionCount: MutableIntState,
    position: Long,
) {
    // With duration 60000, a target of -5000 seeks to 0 and 70000 seeks to 60000; duration must
    // not be negative, since coerceIn throws on an empty range.
    player.seekTo(position.coerceIn(0, duration))
    // Counted after every seek, clamped or not.
    interactionCount.intValue += 1
}

private fun delayChanged(
    item: MediaItem,
    options: Map<VideoToggle, Boolean>,
    settings: SharedPreferences,
    delayMs: MutableIntState,
    value: Int,
) {
    delayMs.intValue = value
    val config = VideoAudio.config
    // The shared config is copied only when it belongs to this item, so another item's delay is
    // never overwritten.
    if (config.mediaId == item.mediaId) {
        VideoAudio.config = config.copy(delayMs = value)
    }
    // The delay is remembered per media item only when the user asked for it.
    if (options[VideoToggle.SAVE_DELAY] == true) {
        settings.edit().putInt("delay:" + item.mediaId, value).apply()
    }
}

private fun onSettingsChanged(
    settings: SharedPreferences,
    item: MediaItem,
    settingsRevision: MutableIntState,
    volumeBoost: MutableFloatState,
    zoom: MutableFloatState,
) {
    // Bumped first, so it changes whichever branches below run.
    settingsRevision.intValue += 1
    val config = VideoAudio.config
    // With boost off, local state and the matching item's shared config both return to 1f.
    if (!enabled(settings, VideoToggle.BOOST) && config.mediaId == item.mediaId) {
        volumeBoost.floatValue = 1f
        VideoAudio.config = config.copy(boost = 1f)
    }
    // Zoom resets whenever pinch is off, regardless of mediaId.
    if (!enabled(settings, VideoToggle.PINCH)) zoom.floatValue = 1f
}

private fun closeTracksThenSubtitle(
    onSubtitle: () -> Unit,
    tracksOpen: MutableState<Boolean>,
) {
    // Tracks close before onSubtitle runs, so the handler sees them closed.
    tracksOpen.value = false
    onSubtitle()
}

@Composable
private fun VideoSeekButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    click: () -> Unit,
    longClick: () -> Unit,
) {
    // combinedClickable adds long-press; the label lives in semantics while the icon's description
    // is null, so it is announced once.
    Box(
        modifier = Modifier
            .size(44.dp)
            .combinedClickable(
                enabled = enabled,
                role = Role.Button,
                onLongClick = longClick,
                onClick = click,
            )
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = Color.White.copy(if (enabled) 1f else .38f),
        )
    }
}

@Composable
fun VideoButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Here the Icon itself carries the label as its description.
    IconButton(onClick, Modifier.size(44.dp), enabled) {
        Icon(
            icon,
            label,
            tint = Color.White.copy(if (enabled) 1f else .38f),
        )
    }
}
