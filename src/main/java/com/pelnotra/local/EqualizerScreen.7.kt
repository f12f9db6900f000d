package com.pelnotra.local

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

// Slider for a single equalizer value: labelled for accessibility, with a small
// round thumb that takes the accent colour when enabled and the muted one otherwise.
@Composable
private fun EqSlider(
    label: String,
    value: Float,
    enabled: Boolean,
    range: ClosedFloatingPointRange<Float>,
    onFinish: () -> Unit,
    onChange: (Float) -> Unit,
) {
    // Remembered so the same source survives recomposition; a fresh one on each pass would drop
    // the press and drag state the slider tracks.
    val interactionSource = remember { MutableInteractionSource() }
    // onChange fires on every step of a drag, while onFinish fires once when the drag or tap ends,
    // so per-release work belongs in onFinish.
    Slider(
        value = value,
        onValueChange = onChange,
        onValueChangeFinished = onFinish,
        valueRange = range,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
        interactionSource = interactionSource,
        thumb = {
            Box(
                Modifier
                    .size(16.dp)
                    .background(if (enabled) eqAccent else muted, CircleShape),
            )
        },
        colors = SliderDefaults.colors(activeTrackColor = eqAccent),
    )
}
