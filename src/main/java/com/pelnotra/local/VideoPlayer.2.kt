/*
 * Helpers behind a video player screen, each reading or writing Compose state holders passed in by
 * the caller, so every change shows on the next recomposition. They keep bookmark positions, wire
 * the options menu's callbacks, apply size mode and zoom to a PlayerView, step an A–B segment
 * through its states, wrap seekBy with signed offsets and cycle the requested screen orientation.
 * Several of them add one to the shared interaction counter after a user action, so code observing
 * it sees each tap as a new event.
 */
package com.pelnotra.local

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.SurfaceView
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ScreenLockRotation
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView

/**
 * Replaces the shown positions with the updated list, deduplicated and ascending, e.g. [30000,
 * 5000, 30000] becomes [5000, 30000], then stores that same list under the item's mediaId.
 * bookmarks must be non-null, or the !! throws after the state has already changed.
 */
private fun updateBookmarks(
    bookmarks: SharedPreferences?,
    item: MediaItem,
    positions: MutableState<List<Long>>,
    updated: List<Long>,
) {
    positions.value = updated.distinct().sorted()
    bookmarks!!.saveVideoBookmarks(item.mediaId, positions.value)
}

/**
 * Wires one copy of the options menu, top or bottom as chosen by atTop. menuAtTop records which
 * copy is open, with null meaning none, so opening one copy closes the other. The capture action
 * is passed only when the CAPTURE option is true, otherwise null.
 */
@Composable private fun videoOptionsMenuContent(
    canSeek: Boolean,
    canPip: Boolean,
    choosePanel: (VideoOptionsPanel) -> Unit,
    player: MediaController,
    onClose: () -> Unit,
    activity: Activity?,
    context: Context,
    capture: () -> Unit,
    menuAtTop: MutableState<Boolean?>,
    interaction: MutableIntState,
    audioOpen: MutableState<Boolean>,
    options: Map<VideoToggle, Boolean>,
    atTop: Boolean,
) = VideoOptionsMenu(
    menuAtTop.value == atTop,
    { menuAtTop.value = atTop },
    {
        // Closing clears the open copy and counts as an interaction.
        menuAtTop.value = null
        interaction.intValue = interaction.intValue + 1
    },
    canSeek,
    canPip,
    choosePanel,
    {
        // Turns the video track off before closing the player
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()
        onClose()
    },
    {
        // Picture-in-picture needs API 26 and an activity; otherwise the tap does nothing.
        // runCatching turns a thrown exception into false, so a refused request and an error both
        // show the same toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
            val entered = runCatching {
                activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }.getOrDefault(false)
            if (!entered) {
                Toast.makeText(context, uiText(R.string.video_pip_unavailable), Toast.LENGTH_SHORT).show()
            }
        }
    },
    { audioOpen.value = true },
    capture.takeIf { options[VideoToggle.CAPTURE] == true },
)

/**
 * Assigns the player only when the view holds a different one, so an unchanged player is not
 * reattached. Zoom scales the video surface equally on both axes, and the surface state becomes
 * null when that view is missing or is not a SurfaceView.
 */
private fun configurePlayerView(
    player: MediaController,
    sizeMode: MutableState<VideoSizeMode>,
    zoom: MutableFloatState,
    surface: MutableState<SurfaceView?>,
    playerView: PlayerView,
) {
    playerView.resizeMode = sizeMode.value.resizeMode
    if (playerView.player !== player) playerView.player = player
    playerView.videoSurfaceView.also { videoSurface ->
        videoSurface?.scaleX = zoom.floatValue
        videoSurface?.scaleY = zoom.floatValue
        surface.value = videoSurface as? SurfaceView
    }
}

/**
 * Each tap moves the segment along: with B set, both marks clear and segment setting ends; with no
 * start, A is marked; otherwise B is set only past A and playback jumps back to A, e.g. A=10000
 * and position 25000 give B=25000 and a seek to 10000. A position at or before A only shows a
 * toast. The position is clamped to [0, duration].
 */
private fun markSegment(
    player: MediaController,
    duration: Long,
    start: Long?,
    context: Context,
    markB: MutableState<Long?>,
    markA: MutableState<Long?>,
    settingSegment: MutableState<Boolean>,
) {
    val point = player.currentPosition.coerceIn(0L, duration)
    when {
        markB.value != null -> {
            markA.value = null
            markB.value = null
            settingSegment.value = false
        }
        start == null -> markA.value = point
        point > start -> {
            markB.value = point
            player.seekTo(start)
        }
        else -> Toast.makeText(context, uiText(R.string.video_b_after_a), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Checks the same order as markSegment, so the label names what the next tap will do.
 */
@Composable private fun segmentButtonText(start: Long?, markB: MutableState<Long?>) = Text(
    when {
        markB.value != null -> uiText(R.string.video_clear_segment)
        start != null -> uiText(R.string.video_set_b)
        else -> uiText(R.string.video_set_a)
    },
)

/**
 * The four seek helpers differ only in the step they pass to seekBy, negated for backward.
 */
private fun seekBackShort(
    seekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String>,
    seekFeedback: MutableState<Int>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, -seekSeconds)

private fun seekBackLong(
    longSeekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String>,
    seekFeedback: MutableState<Int>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, -longSeekSeconds)

private fun seekForwardShort(
    seekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String>,
    seekFeedback: MutableState<Int>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, seekSeconds)

private fun seekForwardLong(
    longSeekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String>,
    seekFeedback: MutableState<Int>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, longSeekSeconds)

// Cycles free rotation -> fixed orientation -> locked -> free rotation
private fun cycleOrientation(
    landscape: Boolean,
    orientation: MutableIntState,
    interaction: MutableIntState,
) {
    // From full sensor, the orientation is pinned opposite to the current one, so landscape
    // becomes portrait; any other value, including a pinned one, becomes locked.
    orientation.intValue = when (orientation.intValue) {
        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR ->
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ActivityInfo.SCREEN_ORIENTATION_LOCKED -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
    interaction.intValue = interaction.intValue + 1
}

/**
 * The rotate icon shows only under full sensor; every other state shows the lock icon, tinted
 * accent when rotationLocked.
 */
@Composable private fun rotationIcon(
    rotationLabel: Int,
    rotationLocked: Boolean,
    orientation: MutableIntState,
) = Icon(
    if (orientation.intValue == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
        Icons.Rounded.ScreenRotation
    } else {
        Icons.Rounded.ScreenLockRotation
    },
    uiText(rotationLabel),
    tint = if (rotationLocked) accent else Color.White,
)

/**
 * Resets zoom to 1, so the new resize mode starts unscaled, and closes the size menu.
 */
private fun selectSizeMode(
    mode: VideoSizeMode,
    sizeMode: MutableState<VideoSizeMode>,
    zoom: MutableFloatState,
    sizeMenu: MutableState<Boolean>,
    interaction: MutableIntState,
) {
    sizeMode.value = mode
    zoom.floatValue = 1f
    sizeMenu.value = false
    interaction.intValue = interaction.intValue + 1
}
