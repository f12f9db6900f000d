/*
 * Shows local video files either as a vertical grid or as a horizontal shelf, and reports a tapped
 * video to onPlay as its index in files. VideoLibraryGrid sets its column count from the available
 * width. VideoShelf splits files into a row of wide featured tiles followed by a strip of compact
 * tiles stacked two per column. Both draw with VideoTile or CompactVideoTile, which share the
 * VideoDuration badge and call LocalTrackActions with the video from a long press or the more
 * button.
 */
package com.pelnotra.local

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fills the available space with one VideoTile per file, marking the tile whose id equals
 * currentId; enabled switches the tiles' tap-to-play on or off.
 */
@Composable
fun VideoLibraryGrid(files: List<LocalMedia>, currentId: String?, enabled: Boolean, onPlay: (global: Int) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Narrow layouts always get exactly two columns; from 620dp up the grid fits as many
        // columns as it can while keeping each at least 192dp wide.
        val columns = if (maxWidth < 620.dp) GridCells.Fixed(2) else GridCells.Adaptive(192.dp)
        LazyVerticalGrid(
            columns = columns,
            contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys are video ids, so ids must be unique within files, because lazy layouts reject
            // duplicate keys; the index passed to onPlay is the position in files.
            itemsIndexed(files, key = { _, video -> video.id }) { index, video ->
                VideoTile(
                    video = video,
                    current = video.id == currentId,
                    enabled = enabled,
                    modifier = Modifier,
                    titleLines = 2,
                    onPlay = { onPlay(index) },
                )
            }
        }
    }
}

/**
 * Builds the shelf from one list, and every onPlay call carries the index into files, whether the
 * tile sits in the featured row or in the compact strip.
 */
@Composable
fun VideoShelf(files: List<LocalMedia>, currentId: String?, enabled: Boolean, onPlay: (global: Int) -> Unit) {
    val landscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val sidePadding = 16.dp
    val columnGap = 8.dp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The compact phone layout applies only in portrait and below 600dp; landscape always uses
        // the fixed widths.
        val portraitPhone = !landscape && maxWidth < 600.dp
        // A row of featured tiles, then up to ten more stacked two per column.
        val featuredCount = minOf(6, (files.size + 1) / 2)
        // Featured tiles take half the list, rounded up and capped at six. For example, 5 files
        // give 3 featured and files 3..4 in the strip, and 20 files give 6 featured and files
        // 6..15 in the strip. A single file gives 1 featured and an empty strip, and an empty list
        // gives zero for both.
        val growingStart = featuredCount
        val growingEnd = minOf(files.size, featuredCount + 10)
        val growingCount = growingEnd - growingStart
        val contentWidth = (maxWidth - sidePadding * 2).coerceAtLeast(0.dp)
        // On a 360dp-wide portrait phone, contentWidth is 328dp, so the thumbnail is 98.4dp (30%),
        // which is below the 112dp cap.
        val compactThumbnailWidth = if (portraitPhone) minOf(112.dp, contentWidth * 0.30f) else 112.dp
        // With more than one column, the end padding equals one thumbnail plus the gap, so the
        // next column's thumbnail peeks in at the right edge. In the 360dp example, rows are
        // 221.6dp wide and the next column starts at 229.6dp, exactly 98.4dp before the content
        // edge. The same padding also lets the last column scroll far enough to snap to the start.
        val compactEndPadding = if (portraitPhone && growingCount > 2) compactThumbnailWidth + columnGap else 0.dp
        val compactRowWidth = if (portraitPhone) contentWidth - compactEndPadding else 236.dp
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = sidePadding),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Featured tiles are files 0 until featuredCount, so the index is already the
                // global one.
                items(featuredCount, key = { index -> files[index].id }) { index ->
                    val video = files[index]
                    VideoTile(
                        video = video,
                        current = video.id == currentId,
                        enabled = enabled,
                        modifier = Modifier.width(178.dp),
                        titleLines = 1,
                        onPlay = { onPlay(index) },
                    )
                }
            }
            // The strip is only composed when at least one file remains after the featured row.
            if (growingCount > 0) {
                val scrollState = rememberLazyListState()
                // On portrait phones a fling settles with a column aligned to the start edge;
                // other layouts scroll freely.
                val fling = if (portraitPhone) {
                    rememberSnapFlingBehavior(scrollState, SnapPosition.Start)
                } else {
                    ScrollableDefaults.flingBehavior()
                }
                LazyRow(
                    state = scrollState,
                    contentPadding = if (portraitPhone) {
                        // The start padding is zero because the side margin comes from the
                        // modifier below; snapped columns then line up with that margin.
                        PaddingValues(start = 0.dp, end = compactEndPadding)
                    } else {
                        PaddingValues(horizontal = sidePadding)
                    },
                    modifier = if (portraitPhone) {
                        // Padding outside the list and then clipping keeps the scrolled tiles
                        // inside the side margins instead of drawing to the screen edge.
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = sidePadding)
                            .clipToBounds()
                    } else {
                        Modifier
                    },
                    horizontalArrangement = Arrangement.spacedBy(columnGap),
                    flingBehavior = fling,
                ) {
                    // The column count is the strip size halved and rounded up, so 3 strip files
                    // make 2 columns. Each column is keyed by the id of its first file.
                    items(
                        count = (growingCount + 1) / 2,
                        key = { column -> files[growingStart + column * 2].id },
                    ) { column ->
                        val first = growingStart + column * 2
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The upper bound stops at growingEnd, so the last column holds a
                            // single tile when the strip count is odd.
                            for (index in first until minOf(first + 2, growingEnd)) {
                                val video = files[index]
                                CompactVideoTile(
                                    video = video,
                                    current = video.id == currentId,
                                    enabled = enabled,
                                    thumbnailWidth = compactThumbnailWidth,
                                    modifier = Modifier.width(compactRowWidth),
                                    onPlay = { onPlay(index) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a horizontal row with a 16:9 thumbnail on the left and a title of up to two lines beside
 * it. A tap plays the video and a long press calls the track actions with it.
 */
@Composable
private fun CompactVideoTile(
    video: LocalMedia,
    current: Boolean,
    enabled: Boolean,
    thumbnailWidth: Dp,
    modifier: Modifier,
    onPlay: () -> Unit,
) {
    val actions = LocalTrackActions.current
    // A 112dp thumbnail gives a height of 63dp; the row keeps at least that height and can grow if
    // the title needs more room.
    val thumbnailHeight = thumbnailWidth * 9f / 16f
    // The clip comes before the background and the click handler, so both the panel color and the
    // press ripple follow the 12dp rounded corners.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .heightIn(min = thumbnailHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(panel)
            .combinedClickable(
                enabled = enabled,
                onClick = onPlay,
                onLongClick = { actions(video) },
            ),
    ) {
        // Sizing the box explicitly lets the cover art fill it and gives the duration badge a
        // corner to align to.
        Box(Modifier.size(thumbnailWidth, thumbnailHeight)) {
            CoverArt(
                uri = video.uri,
                video = true,
                name = video.title,
                modifier = Modifier.matchParentSize(),
                shape = RectangleShape,
                320,
            )
            VideoDuration(video.duration)
        }
        // The title takes whatever width the thumbnail leaves; this is needed because the row
        // width is fixed by the caller.
        Text(
            video.title,
            color = if (current) accent else ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = trackTitleStyle(),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 9.dp, vertical = 5.dp),
        )
    }
}

/**
 * Overlays the formatted duration in the bottom-start corner of the enclosing box. It draws
 * nothing when the duration is zero or negative.
 */
@Composable
private fun BoxScope.VideoDuration(duration: Long) {
    if (duration > 0) {
        Text(
            timeLabel(duration),
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(5.dp)
                .background(Color.Black.copy(alpha = .78f), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
        )
    }
}

/**
 * Draws a 16:10 cover with resolution, duration and more-options overlays, followed by the title.
 * The caller supplies the width through modifier and sets how many title lines to allow.
 */
@Composable
internal fun VideoTile(
    video: LocalMedia,
    current: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    titleLines: Int,
    onPlay: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val videoActions = LocalTrackActions.current
    // Restarts whenever the context, id or updatedAt changes. Setting the value to 0 first hides
    // the previous badge while the new value is read.
    val resolutionHeight by produceState(0, context, video.id, video.updatedAt) {
        value = 0
        value = VideoResolution.read(context, video)
    }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .clickable(enabled = enabled, onClick = onPlay),
    ) {
        // The height follows from the width, so a 178dp featured tile gets a cover 111.25dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 10f)) {
            CoverArt(
                uri = video.uri,
                video = true,
                name = video.title,
                modifier = Modifier.matchParentSize(),
                shape = shape,
                480,
            )
            // The badge appears only for a positive height, shown with a p suffix, for example
            // 1080 becomes 1080p.
            if (resolutionHeight > 0) {
                Text(
                    "${resolutionHeight}p",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = .70f), RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                )
            }
            VideoDuration(video.duration)
            // Opens the same per-video actions that the compact tile reaches through a long press.
            IconButton(
                onClick = { videoActions(video) },
                modifier = Modifier.align(Alignment.TopEnd),
            ) { VideoMoreIcon() }
        }
        Text(
            video.title,
            color = if (current) accent else ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = titleLines,
            style = trackTitleStyle(MaterialTheme.typography.bodyLarge),
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}

// White so it stays readable over the thumbnail; it opens the same actions as a long press.
@Composable
private fun VideoMoreIcon() {
    Icon(Icons.Rounded.MoreVert, uiText(R.string.more_options), tint = Color.White)
}
