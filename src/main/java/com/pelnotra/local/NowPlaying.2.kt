package com.pelnotra.local

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

@Composable
fun NowPlaying(
    player: MediaController,
    playback: Playback,
    onClose: () -> Unit,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    onTrackActions: (MediaItem) -> Unit
) {
    val item = playback.item ?: return
    val extras = item.mediaMetadata.extras
    val title = item.mediaMetadata.title?.toString().orEmpty()
    val artist = item.mediaMetadata.artist?.toString().orEmpty()
    val genre = extras?.getString("genre").orEmpty()
    // Blank values count as missing: genre, then album title, then artist.
    val category = genre.ifBlank { item.mediaMetadata.albumTitle?.toString().orEmpty() }.ifBlank { artist }
    var queueOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    var sleepSheetOpen by remember { mutableStateOf(false) }
    val mediaId = item.mediaId
    // Keyed on mediaId, so the credit starts empty again for each new track.
    val credit = remember(mediaId) { mutableStateOf<ArtworkCredit?>(null) }
    val timer by SleepTimer.active.collectAsState()
    val schedule = timer
    val deadline = schedule?.deadlineMs ?: 0L
    // Counts down once per second until the sleep deadline is reached.
    val remaining = produceState(0L, deadline) {
        while (deadline != 0L) {
            // Elapsed-realtime keeps counting through deep sleep. With the deadline 90_500 ms
            // ahead this gives 90500, then about 89500 a second later.
            value = (deadline - SystemClock.elapsedRealtime())
                .coerceAtLeast(0L)
            // Stopping at zero ends the countdown, so a timer still set with nothing left shows
            // the third label below instead of 0:00.
            if (value == 0L) break
            delay(1_000L)
        }
        // A cleared timer resets the value so an old countdown is not left on screen.
        if (deadline == 0L) value = 0L
    }
    val timerLabel = if (timer == null) {
        uiText(R.string.mp_hen_gio_tat_d826d2b)
    } else if (remaining.value > 0L) {
        playerTime(remaining.value)
    } else {
        uiText(R.string.mp_het_bai_476eb25)
    }
    // Format of the selected track in the first audio group that has one.
    val audioFormat = player.currentTracks.groups
        .firstNotNullOfOrNull { group -> if (group.type != C.TRACK_TYPE_AUDIO) null
            else (0 until group.length).firstOrNull(group::isTrackSelected)
            ?.let(group::getTrackFormat) }
    val format = audioFormat.formatLabel()
    var equalizerOpen by remember { mutableStateOf(false) }
    // The equalizer replaces the whole screen. Returning here skips BackHandler, so onClose is not
    // registered while it shows.
    if (equalizerOpen) {
        EqualizerScreen { equalizerOpen = false }
        return
    }
    BackHandler(onBack = onClose)
    val surface = getPlayerSurface()
    Scaffold(containerColor = surface) { innerPadding ->
        val gradient = if (LocalAppSkin.current == AppSkin.MIDNIGHT) {
            listOf(Color(0xFF34352F), Color(0xFF10110E), getPlayerSurface(), Color(0xFF191915))
        } else {
            listOf(panel, background, panel)
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(gradient))
                .padding(innerPadding)
        ) {
            nowPlayingContent(player, item, title, credit, onClose, { queueOpen = true }, { equalizerOpen = true }, { detailsOpen = true }, artist, onTrackActions, playback, timerLabel, format, { sleepSheetOpen = true }, category)
        }
    }
    if (detailsOpen) {
        PlayerDetails(title, artist, format, credit.value, { detailsOpen = false })
    }
    if (sleepSheetOpen) {
        SleepTimerSheet(playback.error == null) { sleepSheetOpen = false }
    }
    if (queueOpen) {
        // Remembered per onTrackActions so the sheet gets the same callback across recompositions.
        // It closes the queue before forwarding the item.
        AudioQueueSheet(player, favorites, onFavorite, remember(onTrackActions) { { currentItem ->
            queueOpen = false
            onTrackActions(currentItem)
        } }, { queueOpen = false })
    }
}
