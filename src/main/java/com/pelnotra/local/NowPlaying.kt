/*
 * Builds the full-screen audio player on a Media3 MediaController. NowPlaying reads the current
 * Playback snapshot and the controller's tracks, derives labels such as the category, the
 * sleep-timer countdown and the codec and bitrate, and passes them to a layout that places cover,
 * title, transport and actions according to the window's shape. Local flags in NowPlaying decide
 * which overlay is composed: the equalizer replaces the whole screen, while the details dialog,
 * sleep-timer sheet and queue sheet draw on top of it. Transport buttons act on the controller
 * directly, and the seek bar keeps its drag position locally until release. The sleep-timer sheet
 * saves its switches in shared preferences and drives SleepTimer, and the queue sheet follows the
 * controller's timeline and seeks only while the timeline it shows is still current.
 */
package com.pelnotra.local

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.media3.common.Player
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.Switch
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.material.icons.filled.Check
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.media3.common.Timeline
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.LazyItemScope
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Slider
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.core.net.toUri

// Each accessor picks a colour from the current skin: a fixed value for the midnight skin,
// otherwise the matching player colour.
private val PlayerSurface: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFF0B0D0C) else background

internal val PlayerInk: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFF6F4ED) else ink

/**
 * Used for secondary text, for the seek-bar time labels and, at 45% alpha, for transport buttons
 * whose command is unavailable.
 */
internal val PlayerMuted: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFB4B5B5) else muted

internal val PlayerAccent: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFF0C579) else accent

@Composable
fun NowPlaying(
    player: MediaController,
    playback: Playback,
    onClose: () -> Unit,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    onTrackActions: (MediaItem) -> Unit
) {
    // With no current item the composable emits nothing at all, so no BackHandler is registered
    // and the caller stays responsible for leaving the screen.
    val item = playback.item ?: return
    val extras = item.mediaMetadata.extras
    val title = item.mediaMetadata.title?.toString().orEmpty()
    val artist = item.mediaMetadata.artist?.toString().orEmpty()
    val genre = extras?.getString("genre").orEmpty()
    // The subtitle falls back in order: genre extra, then album title, then artist. A track with
    // no genre and no album therefore shows its artist here, and a blank result hides the line in
    // the portrait header.
    val category = genre.ifBlank { item.mediaMetadata.albumTitle?.toString().orEmpty() }.ifBlank { artist }
    var queueOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    var sleepSheetOpen by remember { mutableStateOf(false) }
    val mediaId = item.mediaId
    // Keyed on the media id, so a new track starts with no credit instead of showing the previous
    // cover's credit until CoverArt reports a new one.
    val credit = remember(mediaId) { mutableStateOf<ArtworkCredit?>(null) }
    val timer by SleepTimer.active.collectAsState()
    // A deadline of 0 means there is no countdown, either because no timer is set or because the
    // schedule has no deadline value, for example one that waits for the current track.
    val deadline = timer?.deadlineMs ?: 0L
    // Counts down once per second until the sleep deadline is reached.
    val remaining = produceState(0L, deadline) {
        // The producer restarts whenever the deadline changes. For a deadline 2,500 ms ahead it
        // publishes 2500, then about 1500 and 500, and on the next tick the difference goes
        // negative, is clamped to 0 and the loop stops.
        while (deadline != 0L) {
            value = (deadline - SystemClock.elapsedRealtime())
                .coerceAtLeast(0L)
            if (value == 0L) break
            delay(1_000L)
        }
        // Clears a stale countdown when the timer is cancelled and the key changes to 0.
        if (deadline == 0L) value = 0L
    }
    // Three cases: no schedule gives one fixed resource string, a running countdown gives the
    // remaining time, and an active schedule with nothing left on the clock, including one with no
    // deadline, gives another fixed resource string.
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
    // For a null format, meaning no selected audio track, this yields an empty string, and
    // PlayerActions then hides the format cell.
    val format = audioFormat.formatLabel()
    // This flag is declared after the other state but before the early return, so the set of
    // remembered values stays the same whether or not the equalizer is shown.
    var equalizerOpen by remember { mutableStateOf(false) }
    // The equalizer takes over the whole screen. Because of the return, neither the player layout,
    // the back handler nor any open dialog or sheet is composed while it is open.
    if (equalizerOpen) {
        EqualizerScreen { equalizerOpen = false }
        return
    }
    // Back closes the player only while the player layout itself is composed; the equalizer branch
    // returns before this line.
    BackHandler(onBack = onClose)
    // The gradient below covers the padded area too, because the background is applied before the
    // Scaffold's inner padding.
    Scaffold(containerColor = PlayerSurface) { innerPadding ->
        val gradient = if (LocalAppSkin.current == AppSkin.MIDNIGHT) {
            listOf(Color(0xFF34352F), Color(0xFF10110E), PlayerSurface, Color(0xFF191915))
        } else {
            listOf(panel, background, panel)
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(gradient))
                .padding(innerPadding)
        ) {
            // Each panel callback only flips a local flag. The flags are read after the Scaffold,
            // so the dialogs and sheets compose over the player.
            nowPlayingContent(player, item, title, credit, onClose, { queueOpen = true }, { equalizerOpen = true }, { detailsOpen = true }, artist, onTrackActions, playback, timerLabel, format, { sleepSheetOpen = true }, category)
        }
    }
    if (detailsOpen) {
        // The credit is read at this point, so the dialog shows whatever CoverArt last reported
        // for this media id, or no credit section at all.
        PlayerDetails(title, artist, format, credit.value, { detailsOpen = false })
    }
    if (sleepSheetOpen) {
        // Finishing the current track is offered only when playback has no error.
        SleepTimerSheet(playback.error == null) { sleepSheetOpen = false }
    }
    if (queueOpen) {
        // Remembered on onTrackActions so the wrapper keeps its identity across recompositions. It
        // closes the queue sheet before forwarding, so the actions UI is not shown underneath an
        // open sheet.
        AudioQueueSheet(player, favorites, onFavorite, remember(onTrackActions) { { currentItem ->
            queueOpen = false
            onTrackActions(currentItem)
        } }, { queueOpen = false })
    }
}

/**
 * The player's body inside the screen's [BoxWithConstraints]: header, cover, title, error,
 * transport and actions, side by side when the window is wider than tall, stacked otherwise.
 */
@Composable
private fun BoxWithConstraintsScope.nowPlayingContent(
    player: MediaController,
    item: MediaItem,
    title: String,
    credit: MutableState<ArtworkCredit?>,
    onClose: () -> Unit,
    onQueue: () -> Unit,
    onEqualizer: () -> Unit,
    onDetails: () -> Unit,
    artist: String,
    onTrackActions: (MediaItem) -> Unit,
    playback: Playback,
    timerLabel: String,
    format: String,
    onSleep: () -> Unit,
    category: String,
) {
    // Any window wider than it is tall uses the side-by-side layout, so a square window stacks.
    val wide = maxWidth > maxHeight
    // Column height in landscape: the full height less the Row's 8 dp top and bottom padding,
    // never negative.
    val landscapeHeight = (maxHeight - 16.dp).coerceAtLeast(0.dp)
    // In landscape the cover takes 45% of the width less the column gap, capped by the height;
    // in portrait it is sized from the height left over for the controls.
    val coverTarget = if (wide) {
        // For an 800 by 360 dp box: landscapeHeight is 344 dp and widthCap is (800 − 32) × 0.45 −
        // 14 = 331.6 dp, so the cover is 331.6 dp square. The 32 dp is the Row's horizontal
        // padding on both sides.
        val widthCap = (maxWidth - 32.dp) * 0.45f - 14.dp
        minOf(landscapeHeight, widthCap).coerceAtLeast(0.dp)
    } else {
        // Reserves 380 dp below the cover for header, title and controls, but never shrinks
        // under 150 dp.
        val byHeight = (maxHeight - 380.dp).coerceAtLeast(150.dp)
        // For a 400 by 800 dp portrait box, byHeight is 420 dp and the cover is 400 dp, the width.
        // For 400 by 500 dp, byHeight is raised from 120 to 150 dp. Wide tablets stop at 520 dp.
        minOf(maxWidth, byHeight, 520.dp)
    }
    // One-based queue position, for example "3/10"; an empty queue gives an empty label.
    val position = if (player.mediaItemCount > 0) {
        "${player.currentMediaItemIndex + 1}/${player.mediaItemCount}"
    } else ""
    // A lambda so the same cover call can be placed in either layout branch without repeating its
    // arguments.
    val cover = @Composable {
        // Loads the cover from the media id parsed as a URI, as non-video art at 768 pixels with
        // an online query as fallback input, and stores each reported credit in the screen's
        // credit state for the details dialog.
        CoverArt(item.mediaId.toUri(), false, title, Modifier.size(coverTarget), RoundedCornerShape(3.dp), 768, item.onlineCoverQuery()) { credit.value = it }
    }
    if (wide) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 0.45 weight and 14 dp end padding mirror the factor and gap in widthCap.
            Box(
                Modifier
                    .weight(0.45f)
                    .fillMaxHeight()
                    .padding(end = 14.dp),
                contentAlignment = Alignment.Center,
            ) { cover() }
            // The header sits at the top and the title, transport and actions pack to the bottom.
            Column(
                Modifier
                    .weight(0.55f)
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = landscapeHeight),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // Landscape passes an empty category, so the header has no subtitle line and keeps
                // its height small.
                PlayerHeader(position, "", true, onClose, onQueue, onEqualizer, onDetails)
                Column(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Tapping the title row's action button reports the whole current MediaItem,
                    // not just its id.
                    TrackTitle(title, artist, { onTrackActions(item) })
                    PlaybackError(playback.error)
                    PlayerTransport(player, playback, true)
                    PlayerActions(timerLabel, format, onSleep, onQueue)
                }
            }
        }
    } else {
        // Header and cover sit at the top, and the title and transport pack to the bottom edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Grouping header and cover in one column lets SpaceBetween push the lower column to
            // the bottom edge when the screen is taller than the content.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Portrait shows the category under the queue position and centres both.
                PlayerHeader(position, category, false, onClose, onQueue, onEqualizer, onDetails)
                Spacer(Modifier.height(18.dp))
                cover()
            }
            // When the content is taller than the screen, heightIn(min) lets the outer column grow
            // and verticalScroll lets the user reach the controls.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(top = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TrackTitle(title, artist, { onTrackActions(item) })
                PlaybackError(playback.error)
                PlayerTransport(player, playback, false)
                PlayerActions(timerLabel, format, onSleep, onQueue)
            }
        }
    }
}

// Small helpers that read and write the Now Playing screen's UI state: the queue,
// details, sleep, equalizer and cover-credit panels, plus the sleep timer and its
// remaining time.

@Suppress("FunctionNaming", "LongMethod")
private fun readQueueOpen(
    queueOpen: MutableState<Boolean>,
): Boolean {
    return queueOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeQueueOpen(
    queueOpen: MutableState<Boolean>,
    value: Boolean,
) {
    queueOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readDetailsOpen(
    detailsOpen: MutableState<Boolean>,
): Boolean {
    return detailsOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeDetailsOpen(
    detailsOpen: MutableState<Boolean>,
    value: Boolean,
) {
    detailsOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readSleepOpen(
    sleepOpen: MutableState<Boolean>,
): Boolean {
    return sleepOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeSleepOpen(
    sleepOpen: MutableState<Boolean>,
    value: Boolean,
) {
    sleepOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readCoverCredit(
    coverCredit: MutableState<ArtworkCredit>,
): ArtworkCredit {
    return coverCredit.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeCoverCredit(
    coverCredit: MutableState<ArtworkCredit>,
    credit: ArtworkCredit,
) {
    coverCredit.value = credit
}

@Suppress("FunctionNaming")
private fun readTimer(
    timer: State<SleepSchedule>,
): SleepSchedule {
    return timer.value
}

@Suppress("FunctionNaming")
private fun readRemaining(
    remaining: State<Long>,
): Long {
    return remaining.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readEqualizerOpen(
    equalizerOpen: MutableState<Boolean>,
): Boolean {
    return equalizerOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeEqualizerOpen(
    equalizerOpen: MutableState<Boolean>,
    value: Boolean,
) {
    equalizerOpen.value = value
}

// Header row of the player: close button, tappable queue position with optional category,
// and the equalizer and details buttons.
@Composable
private fun PlayerHeader(
    position: String,
    category: String,
    landscape: Boolean,
    onClose: () -> Unit,
    onQueue: () -> Unit,
    onEqualizer: () -> Unit,
    onDetails: () -> Unit
) {
    // Landscape uses 1 dp of vertical padding instead of 6 dp to keep the header short beside the
    // cover.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = if (landscape) 1.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The close icon has no content description, so accessibility services get no label for
        // it.
        IconButton(
            onClick = onClose,
            content = { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null) }
        )
        // The whole centre block, not just the arrow, opens the queue. weight(1f) makes it take
        // all space between the close button and the two trailing buttons.
        Column(
            modifier = Modifier.weight(1f).clickable(onClick = onQueue).padding(vertical = 4.dp),
            horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The position string, for example "3/10", is passed as a format argument to the
                // resource string.
                Text(
                    text = uiText(R.string.mp_ang_phat_p1_ad52cf9, position),
                    color = PlayerAccent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = uiText(R.string.mp_danh_sach_phat_456edff),
                    modifier = Modifier.size(18.dp),
                    tint = PlayerAccent
                )
            }
            // Uppercased with Locale.ROOT so the result does not depend on the device language's
            // casing rules.
            if (!category.isBlank()) Text(
                text = category.uppercase(Locale.ROOT),
                color = PlayerMuted,
                fontSize = 10.sp,
                letterSpacing = 1.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The settings icon opens the equalizer, not a general settings screen.
        IconButton(
            onClick = onEqualizer,
            content = { Icon(Icons.Rounded.Settings, contentDescription = null) }
        )
        IconButton(
            onClick = onDetails,
            content = { Icon(Icons.Rounded.MoreVert, contentDescription = null) }
        )
    }
}

/**
 * Seek bar with elapsed and total time, followed by the shuffle, previous, play/pause, next
 * and repeat buttons. While the user drags the seek bar the position is kept locally and only
 * sent to the player when the drag ends.
 */
@Composable
private fun PlayerTransport(player: MediaController, playback: Playback, landscape: Boolean, modifier: Modifier = Modifier) {
    // Keyed on the current media id: a drag in progress is dropped when the track changes, so a
    // position chosen on one track is never applied to the next.
    var scrubPosition: Float? by remember(playback.item?.mediaId) { mutableStateOf<Float?>(null) }
    // At least 1 so the slider range 0..duration is never empty and the track's division by the
    // length never divides by zero while the duration is unknown.
    val duration = playback.duration.toFloat().coerceAtLeast(1f)
    // In landscape the active colour is the skin's accent itself rather than the midnight-aware
    // PlayerAccent used in portrait.
    val activeColor = if (landscape) accent else PlayerAccent
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // While dragging, the slider shows scrubPosition; once it is cleared it falls back to the
        // player's reported position.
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
            // The elapsed label follows the drag too, so the user sees the target time before
            // releasing.
            Text(playerTime(scrubPosition?.toLong() ?: playback.position), color = PlayerMuted)
            Text(playerTime(playback.duration), color = PlayerMuted)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on both player and playback, so the click reads the shuffle flag of the latest
            // snapshot when it toggles.
            IconButton(
                onClick = remember(player, playback) { { toggleShuffle(player, playback) } },
            ) {
                Icon(
                    Icons.Rounded.Shuffle,
                    if (playback.shuffle) uiText(R.string.mp_tat_phat_ngau_nhien_382c8bc) else uiText(R.string.mp_phat_ngau_nhien_2152e6f),
                    tint = if (playback.shuffle) activeColor else PlayerMuted,
                )
            }
            // The button's enabled state and its tint both come from COMMAND_SEEK_TO_PREVIOUS, so
            // a dimmed icon always matches a disabled button.
            IconButton(onClick = remember(player) { { player.seekToPrevious() } }, enabled = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
                Icon(
                    Icons.Rounded.SkipPrevious,
                    uiText(R.string.mp_phat_truoc_84f4858),
                    Modifier.size(31.dp),
                    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) PlayerInk else PlayerMuted.copy(alpha = 0.45f),
                )
            }
            // The play/pause button is 58 dp in landscape and 67 dp in portrait; its icon colour
            // comes from the skin's onAccent value.
            FilledIconButton(
                onClick = remember(player) { { player.togglePlayback() } },
                modifier = Modifier.size(if (landscape) 58.dp else 67.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = activeColor,
                    contentColor = LocalAppSkin.current.onAccent,
                ),
            ) {
                // The icon and its description follow playback.playing, so they show pause
                // whenever the snapshot reports playing.
                Icon(
                    if (playback.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playback.playing) uiText(R.string.mp_tam_dung_b8d3bf3) else uiText(R.string.mp_phat_fea21a8),
                    Modifier.size(35.dp),
                )
            }
            // Next is enabled only when the controller reports a following item, which with
            // repeat-all can include wrapping around.
            IconButton(onClick = remember(player) { { player.seekToNext() } }, enabled = player.hasNextMediaItem()) {
                Icon(
                    Icons.Rounded.SkipNext,
                    uiText(R.string.mp_phat_tiep_32ef7e5),
                    Modifier.size(31.dp),
                    if (player.hasNextMediaItem()) PlayerInk else PlayerMuted.copy(alpha = 0.45f),
                )
            }
            // Uses the Playback snapshot's repeat mode as the starting point, so the next mode is
            // computed from what the button currently shows.
            IconButton(
                onClick = remember(player, playback) { { cycleRepeatMode(player, playback) } },
            ) {
                Icon(
                    if (playback.repeat == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    when (playback.repeat) {
                        Player.REPEAT_MODE_ONE -> uiText(R.string.mp_ang_lap_mot_tep_5dde074)
                        Player.REPEAT_MODE_ALL -> uiText(R.string.mp_ang_lap_danh_sach_4e8d224)
                        else -> uiText(R.string.mp_bat_lap_550993e)
                    },
                    tint = if (playback.repeat == Player.REPEAT_MODE_OFF) PlayerMuted else activeColor,
                )
            }
        }
    }
}

private fun toggleShuffle(player: MediaController, state: Playback) {
    // Writes the inverse of the snapshot's flag rather than reading the controller, so the result
    // matches the icon the user tapped.
    player.shuffleModeEnabled = !state.shuffle
}

// Cycles the repeat mode: off -> all -> one -> off.
private fun cycleRepeatMode(player: MediaController, state: Playback) {
    // Any mode other than off or all, which in Media3 means repeat-one, returns to off.
    player.repeatMode = when (state.repeat) {
        Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
        Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
        else -> Player.REPEAT_MODE_OFF
    }
}

/**
 * Pauses while playing; otherwise plays, rewinding an ended queue to its current item and
 * preparing a stopped or failed player first.
 */
internal fun Player.togglePlayback() {
    // Player.isPlaying is false while buffering even if playback was requested, so a tap during
    // buffering falls through and calls play() again rather than pausing.
    if (isPlaying) {
        pause()
        return
    }
    when (playbackState) {
        // An ended player rewinds to the default position of its current item; without this,
        // play() on an ended player would not restart playback.
        Player.STATE_ENDED -> seekToDefaultPosition()
        // An idle player, one that was stopped or failed, needs prepare() before play() can
        // produce sound.
        Player.STATE_IDLE -> prepare()
    }
    play()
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
    // The divider colour is computed once and shared by the top rule and both vertical separators.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        HorizontalDivider(color = divider)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The timer and queue cells split the row equally; a third equal cell appears only
            // when a format label exists.
            PlayerAction(Modifier.weight(1f), timerLabel, Icons.Rounded.Bedtime, onSleep)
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

@Composable
private fun PlayerAction(modifier: Modifier, label: String, icon: ImageVector, onClick: () -> Unit) {
    // The caller's modifier comes first so the weight set by PlayerActions applies before the
    // clickable area and padding.
    Row(
        modifier
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            // Minimum height of the touch target.
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            Modifier.size(17.dp),
            tint = PlayerInk,
        )
        // Up to two lines so a longer timer or queue label wraps before it is cut off with an
        // ellipsis.
        Text(
            label,
            color = PlayerInk,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun PlaybackError(error: String?) {
    // Nothing is drawn for a null error, so the layout has no gap when playback is healthy.
    error?.let {
        Text(
            uiText(R.string.mp_khong_the_phat_tep_nay_kiem_tra_quyen_truy_cap_h_7e85d88),
            color = MaterialTheme.colorScheme.error,
        )
        // The raw error text follows the fixed message in small muted type, as detail under the
        // fixed message.
        Text(it, color = PlayerMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun PlayerDetails(
    title: String,
    artist: String,
    format: String,
    credit: ArtworkCredit?,
    onClose: () -> Unit,
) {
    // Read during composition, since CompositionLocals cannot be read inside the click handler.
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(androidx.compose.ui.res.stringResource(R.string.mp_tat)) } },
        title = { Text(androidx.compose.ui.res.stringResource(R.string.mp_chi_tiet_bai_hat_2732416)) },
        text = {
            PlayerDetailsContent(format, credit, uriHandler, title, artist)
        },
    )
}

@Composable
private fun PlayerDetailsContent(
    format: String, credit: ArtworkCredit?, uriHandler: UriHandler,
    title: String, artist: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column {
            Text(
                title,
                style = trackTitleStyle(),
                fontWeight = FontWeight.SemiBold,
            )
            if (artist.isNotBlank()) Text(
                artist,
                style = trackSubtitleStyle(),
            )
        }
        // Joins a fixed resource label with the format, dropping blanks. With format "FLAC · 912
        // kbps" the line is the label, " · ", then that format; with an empty format only the
        // label remains.
        val quality = listOf(uiText(R.string.mp_tep_tren_thiet_bi_50e83e3), format)
            .filter { it.isNotBlank() }.joinToString(" · ")
        Text(quality)
        if (credit != null) {
            // Provider, author and licence are each on their own line, and blank fields are left
            // out instead of leaving empty lines.
            Text(
                listOf(credit.provider, credit.author, credit.license)
                    .filter { it.isNotBlank() }.joinToString("\n")
            )
            // Any exception from opening the credit page, such as no app able to handle the link,
            // is dropped so the dialog stays open instead of crashing.
            TextButton(onClick = { runCatching { uriHandler.openUri(credit.page) } }) {
                Text(uiText(R.string.mp_ghi_cong))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepTimerSheet(canFinishCurrentTrack: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // The preferences handle is remembered per context so the lookup is not repeated on every
    // recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences("sleep_timer", Context.MODE_PRIVATE)
    }
    val active = SleepTimer.active.collectAsState()
    // The switches start from the saved preferences, fade on and finish-track off by default, and
    // rememberSaveable keeps an unsaved position across configuration changes while the sheet is
    // open.
    val fade = rememberSaveable { mutableStateOf(prefs.getBoolean("fade", true)) }
    val finishTrack = rememberSaveable {
        mutableStateOf(prefs.getBoolean("finish_track", false))
    }
    // Transparent list items let the sheet's panel colour show through every row.
    val colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    ModalBottomSheet(onDismissRequest = onClose, containerColor = panel) {
        SleepTimerSheetContent(colors, prefs, canFinishCurrentTrack, active, fade, finishTrack, onClose)
    }
}

// Body of the sleep timer sheet: the fade and finish-track switches, the "after current track"
// option, the timer durations, and the cancel button shown while a schedule is active.
@Composable private fun SleepTimerSheetContent(
    itemColors: ListItemColors,
    prefs: SharedPreferences,
    canFinishCurrentTrack: Boolean,
    active: State<SleepSchedule?>,
    fade: MutableState<Boolean>,
    finishTrack: MutableState<Boolean>,
    onClose: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 3.dp)) {
            Text(
                uiText(R.string.mp_hen_gio_tat_nhac_715ffe2),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(8.dp))
            Text(
                uiText(R.string.mp_chon_thoi_iem_musicplayer_tu_dung_phat_160b94a),
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The fade switch writes through onFadeChanged, which updates the state and the stored
        // preference together.
        ListItem(
            headlineContent = { Text(uiText(R.string.mp_giam_am_dan_af8ca8c)) },
            supportingContent = { Text(uiText(R.string.mp_lam_nho_am_luong_v51s6)) },
            leadingContent = { Icon(Icons.Rounded.VolumeOff, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(
                    fade.value,
                    onCheckedChange = { onFadeChanged(prefs, fade, it) },
                    modifier = Modifier.semantics { contentDescription = uiText(R.string.mp_giam_am_dan_af8ca8c) }
                )
            },
            colors = itemColors
        )
        ListItem(
            headlineContent = { Text(uiText(R.string.mp_phat_het_bai_cuoi_2d4dcc2)) },
            supportingContent = { Text(uiText(R.string.mp_giu_nhac_hoan_thanh_truoc_khi_dung_32jvt)) },
            leadingContent = { Icon(Icons.Rounded.Timer, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(
                    finishTrack.value,
                    onCheckedChange = { onFinishTrackChanged(prefs, finishTrack, it) },
                    modifier = Modifier.semantics { contentDescription = uiText(R.string.mp_phat_het_bai_cuoi_2d4dcc2) }
                )
            },
            colors = itemColors
        )
        HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = border)
        // When finishing the current track is not allowed, the row is greyed and its click is
        // disabled, but it stays visible.
        ListItem(
            headlineContent = {
                Text(
                    uiText(R.string.mp_het_bai_hat_hien_tai_bbc66e5),
                    color = if (canFinishCurrentTrack) ink else muted
                )
            },
            modifier = Modifier.clickable(
                enabled = canFinishCurrentTrack,
                onClick = {
                    SleepTimer.afterCurrentTrack()
                    onClose()
                }
            ),
            leadingContent = {
                Icon(
                    Icons.Rounded.MusicOff,
                    contentDescription = null,
                    tint = if (canFinishCurrentTrack) PlayerAccent else muted
                )
            },
            colors = itemColors
        )
        // Fixed choices in minutes: 15, 30, 45, 60 and 120. Each row passes its own value to
        // onMinutesSelected.
        listOf(15, 30, 45, 60, 120).forEach {
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_p1_phut_2fe3fea, it)) },
                modifier = Modifier.clickable(
                    onClick = { onMinutesSelected(it, onClose, fade, finishTrack) }
                ),
                leadingContent = { Icon(Icons.Rounded.Bedtime, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                colors = itemColors
            )
        }
        // The cancel button only appears while SleepTimer reports an active schedule, and tapping
        // it also closes the sheet.
        if (active.value != null) {
            HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = border)
            TextButton(
                onClick = { SleepTimer.cancel(); onClose() },
                modifier = Modifier.align(Alignment.End)
            ) { Text(uiText(R.string.mp_huy_5oe8h)) }
        }
    }
}

// Each switch is saved at once, so the next sheet opens with the same choice.
private fun onFadeChanged(prefs: SharedPreferences, fade: MutableState<Boolean>, value: Boolean) {
    fade.value = value
    // apply() writes the preference in the background without blocking the click.
    prefs.edit().putBoolean("fade", value).apply()
}

private fun onFinishTrackChanged(prefs: SharedPreferences, finishTrack: MutableState<Boolean>, value: Boolean) {
    finishTrack.value = value
    prefs.edit().putBoolean("finish_track", value).apply()
}

// Starts the countdown with the switch positions at tap time, then closes the sheet.
private fun onMinutesSelected(minutes: Int, onClose: () -> Unit, fade: State<Boolean>, finishTrack: State<Boolean>) {
    SleepTimer.start(minutes, fade.value, finishTrack.value)
    onClose()
}

@OptIn(UnstableApi::class)
@Composable
fun AudioTrackDialog(player: MediaController, onClose: () -> Unit) {
    // Only audio groups are listed; video and text groups in the current tracks are ignored.
    val audioGroups = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(uiText(R.string.mp_dong)) } },
        title = { Text(uiText(R.string.mp_track_am_thanh)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // With no audio groups the dialog shows a single fixed message and no list.
                if (audioGroups.isEmpty()) Text(uiText(R.string.mp_chua_co_track_am_thanh_1f4123c))
                audioGroups.forEachIndexed { groupIndex, group ->
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // Fall back from label to a known language, then to a positional name
                        val label = format.label ?: format.language?.takeIf { it != "und" }
                            ?: "Track ${groupIndex + 1}.${trackIndex + 1}"
                        // A check mark marks each currently selected track; nothing is drawn for
                        // the rest.
                        val selected = group.isTrackSelected(trackIndex)
                        ListItem(
                            headlineContent = { Text(label) },
                            leadingContent = if (selected) ({ Icon(Icons.Default.Check, null) }) else null,
                            modifier = Modifier.clickable(enabled = group.isTrackSupported(trackIndex)) {
                                // setOverrideForType replaces any earlier override for the audio
                                // type, so only the tapped track stays forced; the dialog then
                                // closes.
                                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(
                                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                                    )
                                    .build()
                                onClose()
                            },
                        )
                    }
                }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioQueueSheet(
    player: MediaController,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    onActions: (MediaItem) -> Unit,
    close: () -> Unit,
) {
    // Both states start from the controller's current values and are handed to the listener, so
    // the sheet recomposes from them rather than reading the controller directly.
    val timeline = remember(player) { mutableStateOf(player.currentTimeline) }
    val current = remember(player) { mutableIntStateOf(player.currentMediaItemIndex) }
    DisposableEffect(player) {
        val listener = AudioQueueListener(timeline, current)
        player.addListener(listener)
        // The returned AudioQueueDisposable is the effect's disposal result, run when the player
        // changes or the sheet leaves composition.
        AudioQueueDisposable(player, listener)
    }
    val snapshot = timeline.value
    // The starting scroll index is clamped into the list. With 10 windows and a stale index 12 it
    // starts at 9, and for an empty timeline coerceAtLeast turns the upper bound −1 into 0 so
    // coerceIn does not throw.
    val scroll = rememberLazyListState(current.intValue.coerceIn(0, (snapshot.windowCount - 1).coerceAtLeast(0)))
    // Sheet height is a share of the screen height: 61% in portrait, 80% in landscape.
    val configuration = LocalConfiguration.current
    // For a 400 by 800 dp portrait screen the limit is 488 dp; for 800 by 400 dp landscape it is
    // 320 dp. A square screen uses the 80% share.
    val sheetHeight = configuration.screenHeightDp.dp * if (configuration.screenHeightDp > configuration.screenWidthDp) .61f else .80f
    // skipPartiallyExpanded opens the sheet straight to full height instead of a half-open state
    // first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        sheetMaxWidth = 620.dp,
        containerColor = background,
        contentColor = ink,
    ) {
        AudioQueueSheetContent(sheetHeight, snapshot, scroll, current, favorites, onFavorite, onActions, player, close)
    }
}

private fun MediaController.seekDefaultIfNeeded(index: Int) {
    if (currentTimeline.windowCount > index) {
        seekToDefaultPosition(index)
        playWhenReady = true
    }
}

@Composable private fun ColumnScope.AudioQueueSheetContent(sheetHeight: Dp,snapshot:Timeline,scroll:androidx.compose.foundation.lazy.LazyListState,current:MutableIntState,favorites:Set<String>,onFavorite:(String)->Unit,onActions:(MediaItem)->Unit,player:MediaController,close:()->Unit) {
    // heightIn(max) caps the sheet at sheetHeight while letting a short queue make it smaller.
    Column(modifier = Modifier.heightIn(max = sheetHeight), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(uiText(R.string.mp_danh_sach_ang_phat_324441d), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // The count is the window count of the snapshot, passed as a string argument.
                Text(uiText(R.string.mp_p1_bai_hat_e28abb6, snapshot.windowCount.toString()), style = MaterialTheme.typography.bodyMedium, color = muted)
            }
            IconButton(onClick = close) { Icon(Icons.Rounded.Close, null) }
        }
        HorizontalDivider(color = muted.copy(alpha = 0.24f))
        // The empty message is shown above an empty LazyColumn, which then draws nothing.
        if (snapshot.isEmpty) Text(uiText(R.string.mp_chua_co_bai_hat_trong_danh_sach_65cc813), color = muted, modifier = Modifier.padding(20.dp))
        // weight with fill = false lets the list take the remaining height under the cap without
        // stretching a short queue.
        LazyColumn(state = scroll, contentPadding = PaddingValues(10.dp, 8.dp), modifier = Modifier.weight(1f, fill = false)) {
            items(snapshot.windowCount) { i ->
                audioQueueItem(snapshot, favorites, onFavorite, onActions, player, close, current, i)
            }
        }
    }
}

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
    // A fresh Window per row, so rows never share one mutable window object.
    val window = snapshot.getWindow(index, Timeline.Window())
    val item = window.mediaItem
    val durationMs = window.durationMs
    // The current-row flag reads the shared index state, so it follows the controller's current
    // index as the listener updates it.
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
                player.seekToDefaultPosition(index)
                player.play()
                close()
            }
        },
    )
}

// Draws one row of the playing queue:
// the cover, title, genre or artist, duration, and the favourite and actions buttons.
@Composable
private fun AudioQueueRow(
    item: MediaItem,
    duration: Long,
    current: Boolean,
    favorite: Boolean,
    onFavorite: () -> Unit,
    onActions: () -> Unit,
    onPlay: () -> Unit,
) {
    val metadata = item.mediaMetadata
    // Untitled items show their media id as the title.
    val title = metadata.title?.toString() ?: item.mediaId
    val genre = metadata.extras?.getString("genre").orEmpty().ifBlank { metadata.artist?.toString().orEmpty() }
    // Cover source: the item's local URI if set, otherwise the media id when it is a content or
    // file URI, otherwise null.
    val uri = item.localConfiguration?.uri
        ?: Uri.parse(item.mediaId).takeIf { it.scheme == "content" || it.scheme == "file" }
    // Window.durationMs is negative when unknown, so the extras value is used then. Bundle.getLong
    // gives 0 for a missing key, so the final 0 only applies when there are no extras.
    val durationMs = duration.takeIf { it > 0L } ?: metadata.extras?.getLong("duration_ms") ?: 0L
    // Labels always have hours. At one hour or more the label is padded to 8 characters; shorter
    // durations get "00:" before the 5-character player time, so a 4-character label such as
    // "3:25" becomes "00:03:25".
    val durationLabel = when {
        durationMs >= 3_600_000L -> timeLabel(durationMs).padStart(8, '0')
        else -> "00:" + playerTime(durationMs)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(if (current) PlayerAccent.copy(alpha = .08f) else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only this inner area starts playback; the favourite and actions buttons to its right
        // handle their own taps.
        Row(
            Modifier
                .weight(1f)
                .clickable(onClick = onPlay)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(50.dp), contentAlignment = Alignment.Center) {
                CoverArt(
                    uri = uri,
                    video = false,
                    name = title,
                    modifier = Modifier.matchParentSize(),
                    pixels = 144,
                    online = item.onlineCoverQuery(),
                )
                // The current row overlays an indicator icon on its cover, in addition to the
                // accent title.
                if (current) {
                    Icon(
                        Icons.Rounded.GraphicEq,
                        uiText(R.string.mp_ang_phat_5c7b0e6),
                        Modifier
                            .background(Color.Black.copy(alpha = .72f), CircleShape)
                            .padding(5.dp),
                        tint = PlayerAccent,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    title,
                    color = if (current) PlayerAccent else ink,
                    fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    if (genre.isNotBlank()) {
                        Text(
                            genre,
                            modifier = Modifier.weight(1f),
                            color = PlayerAccent,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A row with no known duration shows no duration text, and the separator dot
                    // is added only when a genre precedes it.
                    if (durationMs > 0L) {
                        Text(
                            "${if (genre.isNotBlank()) "· " else ""}$durationLabel",
                            color = muted,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        IconButton(onClick = onFavorite, Modifier.size(42.dp)) {
            Icon(
                if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = uiText(if (favorite) R.string.mp_bo_yeu_thich_5e4cde7 else R.string.mp_them_yeu_thich_c5f3689),
                tint = if (favorite) PlayerAccent else muted,
            )
        }
        IconButton(onClick = onActions, Modifier.size(42.dp)) {
            Icon(Icons.Rounded.MoreVert, contentDescription = uiText(R.string.mp_ghim_lay_dap_xoa), tint = muted)
        }
    }
}

// Helpers that format the playback time and the audio format label.

private fun playerTime(ms: Long): String = timeLabel(ms).padStart(5, '0')

/**
 * For a null format every part is empty and the result is "". Unlisted MIME types contribute no
 * codec name.
 */
private fun Format?.formatLabel(): String {
    val codec = when (this?.sampleMimeType) {
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_VORBIS -> "Vorbis"
        MimeTypes.AUDIO_RAW -> "PCM"
        else -> ""
    }
    // Bitrates under 1,000, including Media3's negative no-value marker, are dropped. Integer
    // division rounds down: 912,345 bits per second gives "912 kbps", so FLAC at that rate reads
    // "FLAC · 912 kbps".
    val bitrate = this?.averageBitrate?.takeIf { it >= 1_000 }?.let { "${it / 1_000} kbps" }.orEmpty()
    return listOf(codec, bitrate).filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * Track title row: bold title, optional artist line below it and an action button at the end.
 */
@Composable
private fun TrackTitle(title: String, artist: String, onTrackActions: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Two lines for the title but one for the artist, each cut with an ellipsis.
            Text(
                text = title,
                color = PlayerInk,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = trackTitleStyle(MaterialTheme.typography.headlineSmall),
            )
            if (artist.isNotBlank()) {
                Text(
                    text = artist,
                    color = PlayerAccent,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = trackSubtitleStyle(MaterialTheme.typography.titleMedium),
                )
            }
        }
        // The button calls back with no argument; NowPlayingContent binds it to the current item.
        IconButton(onClick = onTrackActions) {
            Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaybackSeekBar(value: Float, length: Float, enabled: Boolean, onChange: (Float) -> Unit, onFinish: () -> Unit) {
    // A position past the reported length, for example while the duration is still being updated,
    // is clamped so the Slider never receives a value outside its range.
    val coercedValue = value.coerceIn(0f, length)
    Slider(
        value = coercedValue,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        valueRange = 0f..length,
        onValueChangeFinished = onFinish,
        thumb = {
            Box(modifier = Modifier.size(14.dp).background(PlayerAccent, CircleShape))
        },
        track = { state ->
            // Thin rounded track with an accent fill proportional to the current position.
            val progress = (state.value / length).coerceIn(0f, 1f)
            Box(
                modifier = Modifier.fillMaxWidth().height(4.dp).background(Color(0xFF41433D), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth(progress) draws the filled part at that fraction of the track, for
                // example 0.25 for 30 s of a 120 s track.
                Box(modifier = Modifier.fillMaxWidth(progress).fillMaxHeight().background(PlayerAccent, CircleShape))
            }
        },
    )
}
