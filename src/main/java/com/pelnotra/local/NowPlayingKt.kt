package com.pelnotra.local

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Track title row: bold title, optional artist line below it and an action button at the end.
 */
@Composable
private fun TrackTitle(title: String, artist: String, onTrackActions: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) gives the text column all width left after the button, so long titles
        // ellipsize rather than push the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = playerInk,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = trackTitleStyle(MaterialTheme.typography.headlineSmall),
            )
            // A blank artist drops the second line entirely, leaving the title alone in the
            // column.
            if (artist.isNotBlank()) {
                Text(
                    text = artist,
                    color = gold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = trackSubtitleStyle(MaterialTheme.typography.titleMedium),
                )
            }
        }
        IconButton(onClick = onTrackActions) {
            Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaybackSeekBar(value: Float, length: Float, enabled: Boolean, onChange: (Float) -> Unit, onFinish: () -> Unit) {
    // Slider needs its value inside valueRange, so a position past the end is clamped to length.
    // coerceIn throws if length is negative.
    val coercedValue = value.coerceIn(0f, length)
    // onChange fires on every drag step; onFinish fires once when the drag or tap ends.
    Slider(
        value = coercedValue,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        valueRange = 0f..length,
        onValueChangeFinished = onFinish,
        thumb = {
            Box(modifier = Modifier.size(14.dp).background(gold, CircleShape))
        },
        track = { state ->
            // Thin rounded track with a gold fill proportional to the current position.
            val progress = (state.value / length).coerceIn(0f, 1f)
            Box(
                modifier = Modifier.fillMaxWidth().height(4.dp).background(Color(0xFF41433D), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is the fraction of the track already played. For example,
                // position 30 of length 120 fills 0.25 of the track width.
                Box(modifier = Modifier.fillMaxWidth(progress).fillMaxHeight().background(gold, CircleShape))
            }
        },
    )
}
