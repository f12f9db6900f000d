package com.pelnotra.local

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import kotlin.text.padStart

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
    // Items without a title show their media id instead.
    val title = metadata.title?.toString() ?: item.mediaId
    // A missing or blank genre extra falls back to the artist and may still end up empty.
    val genre = metadata.extras?.getString("genre").orEmpty().ifBlank { metadata.artist?.toString().orEmpty() }
    // When there is no local URI, the media id counts only if it parses with a content or file
    // scheme. Otherwise the URI stays null and CoverArt still gets the online thumbnail query.
    val uri = item.localConfiguration?.uri ?: run {
        val parsed = Uri.parse(item.mediaId)
        parsed.takeIf { it.scheme == "content" || it.scheme == "file" }
    }
    // A positive passed duration wins; otherwise the "duration_ms" extra is used. Zero means
    // unknown, and the duration label is then hidden.
    val durationMs = duration.takeIf { it > 0L } ?: metadata.extras?.getLong("duration_ms") ?: 0L
    val durationLabel = when {
        // From one hour up, the label is left-padded with zeros to eight characters. Shorter
        // durations get a literal "00:" hour field, so every label shows hours.
        durationMs >= 3_600_000L -> timeLabel(durationMs).padStart(8, '0')
        else -> "00:" + playerTime(durationMs)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(if (current) getGold().copy(alpha = .08f) else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only this weighted part starts playback, so taps on the favourite and actions buttons
        // never play the item.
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
                    isVideo = false,
                    title = title,
                    modifier = Modifier.matchParentSize(),
                    sizePx = 144,
                    onlineThumbnail = item.onlineCoverQuery(),
                )
                if (current) {
                    Icon(
                        Icons.Rounded.GraphicEq,
                        uiText(R.string.mp_ang_phat_5c7b0e6),
                        Modifier
                            .background(Color.Black.copy(alpha = .72f), CircleShape)
                            .padding(5.dp),
                        tint = getGold(),
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    title,
                    color = if (current) getGold() else getInk(),
                    fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    if (genre.isNotBlank()) {
                        // The weight lets a long genre ellipsize while the duration keeps its full
                        // width.
                        Text(
                            genre,
                            modifier = Modifier.weight(1f),
                            color = getGold(),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (durationMs > 0L) {
                        Text(
                            "${if (genre.isNotBlank()) "· " else ""}$durationLabel",
                            color = getMuted(),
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
                tint = if (favorite) getGold() else getMuted(),
            )
        }
        IconButton(onClick = onActions, Modifier.size(42.dp)) {
            Icon(Icons.Rounded.MoreVert, contentDescription = uiText(R.string.mp_ghim_lay_dap_xoa), tint = getMuted())
        }
    }
}
