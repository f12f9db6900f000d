/*
 * Draws a track's cover art in Compose. It uses an edited cover if one is set, then artwork loaded
 * from the media Uri, then an online lookup. If none of these gives a bitmap, it draws a gradient
 * picked from the name, with rings and a music or video icon. An online result can carry a credit,
 * which is reported to the caller and can be opened in a dialog with provider, author, license and
 * links. Two composition locals supply the download flag and the map of edited covers, and the
 * online query is built from lookup fields in the MediaItem extras.
 */
package com.pelnotra.local

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.VideoFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import android.net.Uri

internal const val ARTWORK_DEFAULT_ENABLED = true

/**
 * Without a provider this is false, and that is the flag CoverArt passes to OnlineArtwork.get.
 */
internal val LocalArtworkDownloadEnabled = staticCompositionLocalOf { false }
/**
 * Keyed by the media Uri's string form; an entry with a blank value shows the placeholder and does
 * not fall back to embedded or online art.
 */
internal val LocalEditedCovers = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

/**
 * Returns null when extras are missing, the item is flagged as video, or either lookup field is
 * blank or absent; for example, an artist of "X" with an album of "" gives null.
 */
internal fun MediaItem.onlineCoverQuery(): ArtworkQuery? {
    val extras = mediaMetadata.extras ?: return null
    if (extras.getBoolean("video")) return null
    val artist = extras.getString("lookup_artist").orEmpty()
    val album = extras.getString("lookup_album").orEmpty()
    return if (artist.isNotBlank() && album.isNotBlank()) ArtworkQuery(artist, album) else null
}

/** A library track's online cover query: the extras its MediaItem carries, read as above. */
internal fun albumQuery(track: LocalMedia): ArtworkQuery? = track.toMediaItem().onlineCoverQuery()

@Composable
internal fun CoverArt(
    uri: Uri?,
    video: Boolean,
    name: String,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(7.dp),
    pixels: Int = 144,
    online: ArtworkQuery? = null,
    showCredit: Boolean = false,
    onCredit: ((ArtworkCredit?) -> Unit)? = null,
) {
    val context = LocalContext.current.applicationContext
    val downloadAllowed = LocalArtworkDownloadEnabled.current
    val editedCover = LocalEditedCovers.current[uri?.toString()]
    // The producer restarts whenever any key changes, and the first step clears the value so the
    // previous track's cover is not shown while the new one loads.
    val art by produceState(DisplayArtwork(), uri, video, pixels, online, downloadAllowed, editedCover) {
        value = DisplayArtwork()
        // An edited cover replaces both the embedded and the online artwork.
        if (editedCover != null) {
            value = editedCover.takeIf { it.isNotBlank() }
                ?.let { DisplayArtwork(ArtworkCache.loadEdited(context, it, pixels)) }
                ?: DisplayArtwork()
            return@produceState
        }
        // The online lookup is reached only when there is no Uri or the loader returned null for
        // it.
        uri?.let { ArtworkCache.load(context, it, video, pixels) }?.let {
            value = DisplayArtwork(it)
            return@produceState
        }
        // A null query or a null lookup result leaves the empty artwork in place, so the
        // placeholder is drawn.
        val result = online?.let { OnlineArtwork.get(context, it, downloadAllowed) } ?: return@produceState
        value = DisplayArtwork(result.bitmap, result.credit)
    }
    // Reports the current credit, null included, each time the credit, Uri or query changes.
    LaunchedEffect(art.credit, uri, online) { onCredit?.invoke(art.credit) }
    // Keyed like this so an open credit dialog closes when the cover switches to another item.
    var openCredit by remember(uri, online) { mutableStateOf(false) }
    // Masking the sign bit keeps the index non-negative for negative hash codes, and the same name
    // always maps to the same palette.
    val palette = coverPalettes[(name.hashCode() and Int.MAX_VALUE) % coverPalettes.size]
    Box(
        modifier.clip(shape).background(
            Brush.linearGradient(listOf(palette.first, palette.second)),
        ),
        contentAlignment = Alignment.Center,
    ) {
        art.bitmap?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } ?: run {
            Canvas(Modifier.fillMaxSize()) {
                val center = Offset(size.width * 0.52f, size.height * 0.51f)
                // The ring radii are 0.215, 0.28, 0.345 and 0.41 of the shorter side; for example,
                // index 4 gives .15 + 4 × .065 = .41.
                for (index in 1..4) {
                    drawCircle(
                        color = Color.White.copy(alpha = .065f),
                        radius = size.minDimension * (.15f + index * .065f),
                        center = center,
                        style = Stroke(1.dp.toPx()),
                    )
                }
            }
            // The icon is 42dp when more than 200 pixels were requested, otherwise 20dp.
            Icon(
                imageVector = if (video) Icons.Rounded.VideoFile else Icons.Rounded.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(if (pixels > 200) 42.dp else 20.dp),
                tint = ink.copy(alpha = .87f),
            )
        }
        // The info button appears only when the caller asks for it and the artwork has a credit.
        if (showCredit && art.credit != null) {
            IconButton({ openCredit = true }, Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Rounded.Info, stringResource(R.string.mp_nguon_anh_5df0dc3), tint = ink.copy(alpha = .78f))
            }
        }
    }
    // The dialog needs both the open flag and a credit, so it also disappears if the credit
    // becomes null.
    art.credit?.takeIf { openCredit }?.let { credit ->
        ArtworkCreditDialog(credit) { openCredit = false }
    }
}

@Composable
internal fun ArtworkCreditDialog(
    credit: ArtworkCredit,
    alterations: String? = null,
    onClose: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.mp_nguon_anh_5df0dc3)) },
        text = {
            Column {
                // Blank fields are dropped before joining, so there are no empty lines; for
                // example, a blank author gives two lines.
                Text(
                    listOf(credit.provider, credit.author, credit.license)
                        .filter { it.isNotBlank() }
                        .joinToString("\n"),
                )
                alterations?.let { Text(it, Modifier.padding(top = 8.dp)) }
                if (credit.licenseUrl.isNotBlank()) {
                    // runCatching discards any exception thrown while opening the link, so a link
                    // that cannot be opened does nothing.
                    TextButton({ runCatching { uriHandler.openUri(credit.licenseUrl) } }) {
                        Text(stringResource(R.string.mp_xem_giay_phep_8f548b9))
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ runCatching { uriHandler.openUri(credit.page) } }) {
                Text(stringResource(R.string.mp_mo_trang_nguon_anh_0e8216d))
            }
        },
        dismissButton = {
            TextButton(onClose) {
                Text(stringResource(R.string.done))
            }
        },
    )
}

/**
 * These are the placeholder gradient pairs, drawn first colour to second; the name hash picks one.
 */
private val coverPalettes = listOf(
    Color(0xff284642) to Color(0xff142821),
    Color(0xff514b29) to Color(0xff282717),
    Color(0xff3a415c) to Color(0xff202738),
    Color(0xff543d33) to Color(0xff2b2421),
)

internal const val ARTWORK_PREFS = "artwork"
internal const val ARTWORK_AUTO_DOWNLOAD = "auto_download"
