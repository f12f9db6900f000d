/*
 * Draws a full-screen now-playing view for the controller's current media item, choosing a
 * side-by-side landscape layout or a stacked portrait layout from the measured size. Remembered
 * local flags open the queue, equalizer, details and sleep-timer sheets, and each sheet's dismiss
 * callback clears its own flag. The cover art reports an ArtworkCredit back through a callback,
 * and while that credit holds an image a full-size lightbox is shown until it is dismissed.
 * Playback supplies the error, timer label, equalizer levels and album-ordinal lookup, while the
 * caller supplies the close, track-action and sleep callbacks.
 */
package com.pelnotra.local

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

@Composable
fun NowPlaying(
    player: MediaController,
    playback: Playback,
    sleepAtMs: Long,
    format: String,
    category: String = "",
    coverModel: Any? = null,
    onClose: () -> Unit,
    onTrackActions: (MediaItem) -> Unit,
    onSleep: () -> Unit,
) {
    // With no current item the function returns at once and draws nothing, not even the
    // background.
    val item = player.currentMediaItem ?: return
    // Metadata title wins; otherwise the title comes from queryName on the media id, so a title is
    // always shown.
    val title = item.mediaMetadata.title?.toString() ?: item.mediaId.queryName()
    val artist = item.mediaMetadata.artist?.toString().orEmpty()
    var queueOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    var sleepOpen by remember { mutableStateOf(false) }
    // Starts as an empty credit; both CoverArt callbacks overwrite it, and its hasImage flag alone
    // decides whether the lightbox is shown.
    var coverCredit by remember { mutableStateOf(ArtworkCredit()) }
    // Stays null until the details sheet's effect fills it, and keeps its last value after that
    // sheet closes.
    var albumOrdinal by remember { mutableStateOf<Int?>(null) }
    var equalizerOpen by remember { mutableStateOf(false) }
    val timerLabel = playback.timerLabel
    // Horizontal and bottom insets pad before the scrim, while the top inset pads after it, so the
    // scrim also covers the status-bar area.
    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
        .also { insets ->
            Box(
                Modifier.fillMaxSize().background(Aurora).padding(insets.asPaddingValues())
                    .background(TransparentScrim).windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .padding(16.dp),
            ) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // A square space counts as portrait, because the check needs width strictly
                    // greater than height.
                    val wide = maxWidth > maxHeight
                    // The 16dp is the Row's 8dp top plus 8dp bottom padding; the result is clamped
                    // so a tiny window cannot go negative.
                    val landscapeHeight = (maxHeight - 16.dp).coerceAtLeast(0.dp)
                    // In landscape, cap the cover to a fraction of the screen width; in portrait,
                    // size it from the height left over for the controls.
                    val coverTarget = if (wide) {
                        // 45% of the remaining width after horizontal padding, minus
                        // column gap; cap against available height so the cover still
                        // fits when the device is very short.
                        val widthCap = (maxWidth - 32.dp) * 0.45f - 14.dp
                        // Example: for 800x360dp, landscapeHeight is 344dp and widthCap is
                        // 768*0.45-14 = 331.6dp, so the cover is 331.6dp square.
                        minOf(landscapeHeight, widthCap).coerceAtLeast(0.dp)
                    } else {
                        // About 380dp is kept for header and controls, with a 150dp floor: a 700dp
                        // height gives 320dp, while a 450dp height gives 70dp, which is raised to
                        // 150dp.
                        val byHeight = (maxHeight - 380.dp).coerceAtLeast(150.dp)
                        // Example: 360x700dp gives min(360, 320, 520) = 320dp, so width and the
                        // 520dp ceiling still cap the cover.
                        minOf(maxWidth, byHeight, 520.dp)
                    }
                    // One-based position such as "3/10"; an empty queue gives an empty label.
                    val position = if (player.mediaItemCount > 0) {
                        "${player.currentMediaItemIndex + 1}/${player.mediaItemCount}"
                    } else ""
                    if (wide) {
                        Row(
                            Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The 0.45 weight and 14dp end padding mirror the numbers used in
                            // widthCap, so the cover fits inside this box.
                            Box(
                                Modifier
                                    .weight(0.45f)
                                    .fillMaxHeight()
                                    .padding(end = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The result callback stores the reported credit, which is what
                                // later opens the lightbox.
                                CoverArt(item.mediaId.toUri(), false, title, Modifier.size(coverTarget), RoundedCornerShape(3.dp), 768, onlineCoverQuery(item)) { coverCredit = it }
                            }
                            // Controls on the right side of the landscape view. Vertical arrangement
                            // uses SpaceBetween so the header row sits at the top and the
                            // transport/actions pack to the bottom. Horizontal Start so all
                            // children align left.
                            Column(
                                Modifier
                                    .weight(0.55f)
                                    .verticalScroll(rememberScrollState())
                                    .heightIn(min = landscapeHeight),
                                verticalArrangement = Arrangement.SpaceBetween,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Landscape passes an empty category where portrait passes the
                                // real one; both header and actions row open the same queue sheet.
                                PlayerHeader(position, "", true, onClose, { queueOpen = true }, { equalizerOpen = true }, { detailsOpen = true })
                                Column(
                                    Modifier.fillMaxWidth().padding(top = 12.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    TrackTitle(title, artist, { onTrackActions(item) })
                                    PlaybackError(playback.error)
                                    PlayerTransport(player, playback, true)
                                    PlayerActions(timerLabel, format, { sleepOpen = true }, { queueOpen = true })
                                }
                            }
                        }
                    } else {
                        // Column + Arrangement.SpaceBetween is the same pattern the wide Row uses: the
                        // header and cover sit at the top, and the title + transport pack to the
                        // bottom edge.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .heightIn(min = maxHeight),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                PlayerHeader(position, category, false, onClose, { queueOpen = true }, { equalizerOpen = true }, { detailsOpen = true })
                                Spacer(Modifier.height(18.dp))
                                CoverArt(item.mediaId.toUri(), false, title, Modifier.size(coverTarget), RoundedCornerShape(3.dp), 768, onlineCoverQuery(item)) { coverCredit = it }
                            }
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
                                PlayerActions(timerLabel, format, { sleepOpen = true }, { queueOpen = true })
                            }
                        }
                    }
                }
                // Sheets come after BoxWithConstraints in the same Box, so they draw above the
                // player layout.
                if (queueOpen) QueueSheet(player, category, { queueOpen = false }, onTrackActions)
                // The equalizer receives the audio session id and current band levels straight
                // from Playback on each recomposition.
                if (equalizerOpen) EqualizerSheet(
                    playback.sessionId,
                    playback.position,
                    playback.eqPreamplifyDb,
                    playback.eq15BandLevels,
                    playback.eq7BandLevels,
                    { equalizerOpen = false },
                )
                if (detailsOpen) {
                    val uri = item.mediaId.toUri()
                    // Keyed on the uri, so metadata is rebuilt only when the track changes; an
                    // explicit coverModel is preferred over embedded artwork bytes.
                    val meta = remember(uri) { mediaMeta(uri, playback.format, category, coverModel ?: item.mediaMetadata.artworkData, lrcPublicUrl(item)) }
                    // Restarts when the uri or track number changes; until it completes, the sheet
                    // shows the previous ordinal or null.
                    LaunchedEffect(uri, item.mediaMetadata.trackNumber) {
                        albumOrdinal = playback.albumOrdinal(uri, item.mediaMetadata.trackNumber)
                    }
                    TrackDetailsSheet(meta, uri, playback.sessionId, albumOrdinal, { detailsOpen = false }, onSleep)
                }
                // Gets the sleep deadline as passed in; choosing a timer is reported through
                // onSleep.
                if (sleepOpen) SleepTimerSheet(sleepAtMs, { sleepOpen = false }, onSleep)
                // Full-size cover view, shown while the cover credit holds an image.
                if (coverCredit.hasImage) {
                    // Dismissing resets to an empty credit, which clears hasImage and removes the
                    // lightbox on the next recomposition.
                    CoverLightbox(
                        modelOf(item.mediaId.toUri(), coverModel ?: item.mediaMetadata.artworkData),
                        title,
                        coverCredit,
                    ) { coverCredit = ArtworkCredit() }
                }
            }
        }
}
