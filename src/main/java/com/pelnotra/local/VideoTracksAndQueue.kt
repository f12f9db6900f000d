/*
 * Shows two playback panels for a media3 MediaController: a bottom sheet for picking audio and
 * subtitle tracks, and a dialog that lists the play queue with title search, play and remove. Each
 * panel copies player state (tracks, timeline, current item index) into Compose state when it is
 * created. A Player.Listener added in a DisposableEffect keeps that state current and is removed
 * on dispose. Track rows act by writing new trackSelectionParameters. Queue rows act through seek
 * and remove calls that run only if the player's timeline still equals the snapshot the rows were
 * drawn from.
 */
package com.pelnotra.local

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import java.util.Locale

/**
 * Bottom sheet with collapsible audio and subtitle sections and a browse button that calls
 * onBrowse. Dismissing the sheet calls onClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoTracksSheet(
    player: MediaController,
    onBrowse: () -> Unit,
    onClose: () -> Unit
) {
    // Starts from currentTracks so the first frame already lists tracks before any change event.
    // Keyed on player, so a new controller starts over with its own tracks.
    val tracks = remember(player) { mutableStateOf(player.currentTracks) }
    // The listener only writes into the remembered state. It is removed when the sheet leaves
    // composition or the player changes, so an old controller stops updating it.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(value: Tracks) {
                tracks.value = value
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Both sections start expanded. These flags are not keyed on player, so the open or closed
    // state survives a controller swap.
    var showAudio by remember { mutableStateOf(true) }
    var showSubtitles by remember { mutableStateOf(true) }
    ModalBottomSheet(onDismissRequest = onClose) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
            item {
                ListItem(
                    headlineContent = { Text(uiText(R.string.video_audio_tracks)) },
                    modifier = Modifier.clickable { showAudio = !showAudio },
                    trailingContent = {
                        Icon(
                            if (showAudio) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            null
                        )
                    }
                )
            }
            // Collapsing drops the lazy item entirely instead of hiding it.
            if (showAudio) item { VideoTrackChoices(player, tracks.value, C.TRACK_TYPE_AUDIO) }
            item {
                HorizontalDivider()
                ListItem(
                    headlineContent = { Text(uiText(R.string.video_subtitle_tracks)) },
                    modifier = Modifier.clickable { showSubtitles = !showSubtitles },
                    trailingContent = {
                        Icon(
                            if (showSubtitles) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            null
                        )
                    }
                )
            }
            if (showSubtitles) item { VideoTrackChoices(player, tracks.value, C.TRACK_TYPE_TEXT) }
            // The browse button stays after the subtitle section whether or not that section is
            // expanded.
            item {
                TextButton(
                    onClick = onBrowse,
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) { Text(uiText(R.string.video_browse_subtitles)) }
            }
        }
    }
}

/**
 * Lists a "disabled" choice, then one radio row per track across every group of the given type.
 * Every click writes the whole parameter set back to the player.
 */
@Composable
private fun VideoTrackChoices(player: MediaController, tracks: Tracks, type: Int) {
    val groups = tracks.groups.filter { it.type == type }
    // When no group has this type, a single message is shown and no rows are built. The text type
    // gets its own message, and every other type gets the second one.
    if (groups.isEmpty()) {
        Text(
            text = uiText(
                if (type == C.TRACK_TYPE_TEXT) R.string.video_no_subtitle_tracks
                else R.string.mp_chua_co_track_am_thanh_1f4123c
            ),
            color = muted,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        )
        return
    }
    // Selected when no track of this type is currently selected. Clicking removes any explicit
    // track choice for the type and disables the type, so no forced track remains while it is off.
    ListItem(
        headlineContent = { Text(uiText(R.string.video_disabled)) },
        modifier = Modifier.clickable {
            player.trackSelectionParameters =
                player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, true)
                    .build()
        },
        leadingContent = {
            RadioButton(selected = !tracks.isTypeSelected(type), onClick = null)
        }
    )
    // Counts tracks across all groups, starting at 1, and is used only for the fallback label. For
    // example, groups of 2 and 1 tracks fall back to "track 1", "2" and "3".
    var index = 0
    for (group in groups) for (track in 0 until group.length) {
        index++
        val format = group.getTrackFormat(track)
        // The language tag "und" is skipped. Other tags are shown by their display name in the
        // app's chosen locale.
        val language = format.language?.takeIf { it != "und" }?.let {
            Locale.forLanguageTag(it).getDisplayLanguage(AppPreferences.locale)
        }
        // Joins the track label and the language name, dropping blanks and exact duplicates. For
        // example, "Commentary" plus "English" gives "Commentary · English", and "English" plus
        // "English" gives "English". When both are missing, the numbered fallback is used.
        val label = listOfNotNull(format.label?.takeIf(String::isNotBlank), language?.takeIf(String::isNotBlank))
            .distinct()
            .joinToString(" · ")
            .ifBlank { uiText(R.string.video_track_number, index) }
        ListItem(
            headlineContent = { Text(label) },
            modifier = Modifier.clickable(enabled = group.isTrackSupported(track)) {
                // Turns the type back on and forces this track. setOverrideForType replaces any
                // earlier override for the same type, so at most one forced choice per type
                // remains.
                player.trackSelectionParameters =
                    player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, track)
                        )
                        .build()
            },
            leadingContent = {
                RadioButton(
                    selected = group.isTrackSelected(track),
                    enabled = group.isTrackSupported(track),
                    onClick = null
                )
            }
        )
    }
}

/**
 * Full-screen-capable dialog listing every window of the player's timeline, with a search field
 * that filters by title.
 */
@Composable
fun VideoQueuePanel(
    player: MediaController,
    landscape: Boolean,
    onClose: () -> Unit
) {
    val timeline = remember(player) { mutableStateOf(player.currentTimeline) }
    val currentIndex = remember(player) { mutableIntStateOf(player.currentMediaItemIndex) }
    var query by remember { mutableStateOf("") }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTimelineChanged(value: Timeline, reason: Int) {
                timeline.value = value
            }
            // onEvents runs after every batch of player events, so re-reading the index here
            // covers seeks, transitions and removals without naming each event.
            override fun onEvents(value: Player, events: Player.Events) {
                currentIndex.intValue = value.currentMediaItemIndex
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // The same timeline object drives the search, the rows and the click guards below, so
    // everything in one composition refers to one consistent list.
    val snapshot = timeline.value
    val searchText = query.trim()
    // key() gives each (timeline, query) pair a fresh produceState, so matches from an earlier
    // query or timeline are never returned for the new one.
    val filtered = key(snapshot, searchText) {
        val loaded by produceState<List<Int>?>(
            initialValue = null,
            snapshot, searchText
        ) {
            // Cleared first so a pending search reads as null rather than showing old results.
            value = null
            if (searchText.isEmpty()) return@produceState
            // Debounce: typing again within 120 ms changes the keys, which cancels this coroutine
            // before it scans.
            delay(120L)
            val matches = ArrayList<Int>()
            val window = Timeline.Window()
            // Case-insensitive substring match on each window's title. Items whose title is null
            // never match.
            for (index in 0 until snapshot.windowCount) {
                val title = snapshot.getWindow(index, window).mediaItem.mediaMetadata.title
                if (title?.contains(searchText, ignoreCase = true) == true) matches.add(index)
                // Give other work a turn while scanning long queues.
                if (index % 128 == 127) yield()
            }
            value = matches
        }
        loaded
    }
    // With an empty query, this list maps each position to the same window index without
    // allocating, sized from the snapshot's window count.
    val indices = if (searchText.isEmpty()) {
        object : AbstractList<Int>() {
            override val size: Int = snapshot.windowCount
            override fun get(index: Int) = index
        }
    } else filtered ?: emptyList()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Takes 70% width and 90% height in landscape, or 94% and 67% otherwise, capped at 580 dp
        // wide. imePadding keeps the list above the keyboard.
        Surface(
            modifier = Modifier
                .widthIn(max = 580.dp)
                .fillMaxWidth(if (landscape) 0.70f else 0.94f)
                .fillMaxHeight(if (landscape) 0.90f else 0.67f)
                .imePadding(),
            shape = RoundedCornerShape(20.dp),
            color = background.copy(alpha = 0.94f)
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Rounded.Close, uiText(R.string.close))
                    }
                    OutlinedTextField(
                        query,
                        { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(uiText(R.string.video_queue_search)) },
                        singleLine = true
                    )
                }
                // Shows "no results" only after a finished search found nothing, not during the
                // debounce wait while filtered is still null.
                if (searchText.isNotEmpty() && filtered?.isEmpty() == true) {
                    Text(
                        uiText(R.string.mp_khong_co_ket_qua_phu_hop_7f2fa2f),
                        color = muted,
                        modifier = Modifier.padding(16.dp)
                    )
                }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Rows are keyed by window index, so each row's remembered state follows its
                    // timeline position.
                    items(indices.size, key = { indices[it] }) { listIndex ->
                        val index = indices[listIndex]
                        val itemInfo = snapshot.getWindow(index, Timeline.Window())
                        val item = itemInfo.mediaItem
                        val current = index == currentIndex.intValue
                        VideoQueueRow(
                            item, itemInfo.durationMs, current,
                            player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS),
                            {
                                // A tap does nothing, and the dialog stays open, if the timeline
                                // has changed since this row was drawn or the index is now out of
                                // range. Otherwise it seeks to the item's default position, plays
                                // and closes.
                                if (player.currentTimeline == snapshot &&
                                    index < player.mediaItemCount
                                ) {
                                    player.seekToDefaultPosition(index)
                                    player.play()
                                    onClose()
                                }
                            },
                            {
                                // Command availability is checked again at click time, because
                                // canRemove was read when the row was composed.
                                if (player.currentTimeline == snapshot &&
                                    index < player.mediaItemCount &&
                                    player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                                ) {
                                    player.removeMediaItem(index)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * One queue entry showing cover art, title, duration and resolution line, and an overflow menu.
 */
@Composable
private fun VideoQueueRow(
    item: MediaItem,
    duration: Long,
    current: Boolean,
    canRemove: Boolean,
    onPlay: () -> Unit,
    onRemove: () -> Unit
) {
    // Keyed on mediaId, so a row slot reused for another item starts with its menu closed.
    var menuOpen by remember(item.mediaId) { mutableStateOf(false) }
    val title = item.mediaMetadata.title?.toString() ?: item.mediaId
    val video = item.mediaMetadata.extras?.getBoolean("video") == true
    // Prefers the item's local URI. Otherwise the mediaId is parsed and accepted only with a
    // content or file scheme, and anything else leaves uri null.
    val uri = item.localConfiguration?.uri
        ?: Uri.parse(item.mediaId).takeIf {
            it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == ContentResolver.SCHEME_FILE
        }
    val appContext = LocalContext.current.applicationContext
    // Defaults to 0 when extras or the key are missing. It is part of the produceState keys below,
    // so a new value makes the height read again.
    val updatedAt = item.mediaMetadata.extras?.let {
        if (it.containsKey("updated_at_ms")) it.getLong("updated_at_ms") else 0L
    } ?: 0L
    // Starts at 0 and is filled in asynchronously. It stays 0 for items not flagged as video and
    // for items without a URI.
    val height by produceState(0, appContext, uri, video, updatedAt) {
        value = if (video && uri != null) {
            VideoResolution.read(
                appContext,
                LocalMedia(
                    uri = uri,
                    title = title,
                    video = true,
                    updatedAt = updatedAt
                )
            )
        } else 0
    }
    // Uses the window's duration if it is positive (C.TIME_UNSET is negative), then a positive
    // "duration_ms" extra, and otherwise 0.
    val actualDuration = duration.takeIf { it > 0L }
        ?: item.mediaMetadata.extras?.takeIf { it.containsKey("duration_ms") }
            ?.getLong("duration_ms")
            ?.takeIf { it > 0L }
        ?: 0L
    val durationLabel = actualDuration.takeIf { it > 0L }?.let(::timeLabel)
    val resolutionLabel = height.takeIf { it > 0 }?.let { "${it}p" }
    // For example, a known duration and a height of 720 give "<time> · 720p". If both are 0, meta
    // is empty and the second line is not shown.
    val meta = listOfNotNull(durationLabel, resolutionLabel).joinToString(" · ")
    // The current item gets an accent tint, and a tap anywhere on the row calls onPlay.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (current) accent.copy(alpha = 0.11f) else Color.Transparent)
            .clickable(onClick = onPlay)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoverArt(uri, video, title, Modifier.size(82.dp, 48.dp), pixels = 144)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                color = if (current) accent else ink,
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (meta.isNotEmpty()) {
                Text(
                    meta,
                    color = muted,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(
                    Icons.Rounded.MoreVert,
                    uiText(R.string.more_options)
                )
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false }
            ) {
                // Both menu items close the menu before running their callback.
                DropdownMenuItem(
                    text = { Text(uiText(R.string.play_now)) },
                    onClick = { menuOpen = false; onPlay() }
                )
                // Disabled when the controller did not offer COMMAND_CHANGE_MEDIA_ITEMS at
                // composition time.
                DropdownMenuItem(
                    text = { Text(uiText(R.string.video_queue_remove)) },
                    enabled = canRemove,
                    onClick = { menuOpen = false; onRemove() }
                )
            }
        }
    }
}
