package com.pelnotra.local

import androidx.annotation.OptIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController

@OptIn(UnstableApi::class)
@Composable
fun AudioTrackDialog(player: MediaController, onClose: () -> Unit) {
    // Only audio groups are kept, read from the tracks current when the dialog composes.
    val audioGroups = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(uiText(R.string.mp_dong)) } },
        title = { Text(uiText(R.string.mp_track_am_thanh)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (audioGroups.isEmpty()) Text(uiText(R.string.mp_chua_co_track_am_thanh_1f4123c))
                // Indices are zero-based but shown one-based, so the second track of the first
                // group falls back to "Track 1.2".
                audioGroups.forEachIndexed { groupIndex, group ->
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // Fall back from label to a known language, then to a positional name
                        val label = format.label ?: format.language?.takeIf { it != "und" }
                            ?: "Track ${groupIndex + 1}.${trackIndex + 1}"
                        val selected = group.isTrackSelected(trackIndex)
                        // Unsupported tracks are still listed but cannot be clicked, because the
                        // clickable is disabled for them.
                        ListItem(
                            headlineContent = { Text(label) },
                            leadingContent = if (selected) ({ Icon(Icons.Default.Check, null) }) else null,
                            modifier = Modifier.clickable(enabled = group.isTrackSupported(trackIndex)) {
                                // Setting an override for the audio type replaces any earlier
                                // audio override, so picking a track pins it; rebuilding from the
                                // current parameters keeps every other selection setting.
                                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(
                                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                                    )
                                    .build()
                                // The dialog closes right after a track is chosen.
                                onClose()
                            },
                        )
                    }
                }
            }
        },
    )
}
