package com.pelnotra.local

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Draws the band curve over a gain grid, with draggable band handles and the
// frequency and gain labels.
@Composable
private fun EqGraph(
    settings: EqSettings,
    selectedBand: Int,
    onChange: (Int, Float) -> Unit,
    onFinish: () -> Unit
) {
    // The pointer coroutine restarts only when settings.enabled changes, so it reads the callbacks
    // through these states to always call the latest ones without losing an active drag.
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnFinish by rememberUpdatedState(onFinish)
    val graphHeight = 202.dp
    val graphPadding = 8.dp
    val accent = if (settings.enabled) getEqAccent() else getMuted()
    val gridColor = getMuted().copy(alpha = 0.21f)
    val handleFill = getBackground()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .height(graphHeight)
                .width(30.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            listOf("+12", "+6", "0", "\u22126", "\u221212").forEach { label ->
                Text(label, color = getMuted(), fontSize = 10.sp)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(graphHeight)
                    .pointerInput(settings.enabled) {
                        // While disabled the block returns at once and no gestures are handled;
                        // toggling enabled restarts it.
                        if (!settings.enabled) return@pointerInput
                        awaitEachGesture {
                            // A press still counts if another handler already consumed it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            val padX = graphPadding.toPx()
                            val usableWidth = size.width - padX * 2f
                            // The same padding is used vertically, so gain +12 sits padX below the
                            // top and −12 padX above the bottom.
                            val usableHeight = size.height - padX * 2f
                            // The touched band is the handle column nearest to the press
                            val handleIndex = ((down.position.x - padX) / (usableWidth / 9))
                                .roundToInt()
                                .coerceIn(0, 9)
                            // The band is fixed at press time; dragging sideways only changes that
                            // band's gain. Gain maps linearly from +12 at the top to −12 at the
                            // bottom, e.g. usableHeight 240 and y = padX + 60 gives 12 − 60·24/240
                            // = 6.
                            latestOnChange(
                                handleIndex,
                                (12f - (down.position.y - padX) * 24f / usableHeight).coerceIn(-12f, 12f)
                            )
                            do {
                                val event = awaitPointerEvent()
                                // The drag ends when the event has no changes or the first pointer
                                // is released.
                                val change = event.changes.firstOrNull() ?: break
                                if (!change.pressed) break
                                // Consuming each move keeps parent gesture handlers from acting on
                                // the drag.
                                change.consume()
                                latestOnChange(
                                    handleIndex,
                                    (12f - (change.position.y - padX) * 24f / usableHeight).coerceIn(-12f, 12f)
                                )
                            } while (true)
                            // This runs once per gesture, after the press and any drag.
                            latestOnFinish()
                        }
                    }
            ) {
                val width = size.width
                val height = size.height
                val padX = graphPadding.toPx()
                val usableWidth = width - padX * 2f
                val usableHeight = height - padX * 2f

                for (level in 0 until 5) {
                    // Five lines at +12, +6, 0, −6 and −12, matching the label column of the same
                    // height.
                    val y = padX + level * usableHeight / 4
                    drawLine(
                        color = gridColor,
                        start = Offset(padX, y),
                        end = Offset(width - padX, y),
                        strokeWidth = 1.dp.toPx()
                    )
                }

                // Band x positions divide the width into 9 steps, matching the handle hit test.
                val points = settings.bands.mapIndexed { index, gain ->
                    val x = padX + index * usableWidth / 9
                    val y = padX + (12 - gain) * usableHeight / 24
                    Offset(x, y)
                }
                // The fill closes down to the bottom edge under the first and last points;
                // points.first() throws if bands is empty.
                val areaPath = Path().apply {
                    moveTo(points.first().x, height - padX)
                    points.forEach { point -> lineTo(point.x, point.y) }
                    lineTo(points.last().x, height - padX)
                    close()
                }
                drawPath(
                    path = areaPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(accent.copy(alpha = 0.28f), Color.Transparent)
                    )
                )
                points.zipWithNext().forEach { (start, end) ->
                    drawLine(accent, start, end, strokeWidth = 2.dp.toPx())
                }
                // The fill is drawn first so each handle hides the curve under it; the selected
                // band's handle is larger.
                points.forEachIndexed { index, point ->
                    val radius = (if (index == selectedBand) 5.dp else 4.dp).toPx()
                    drawCircle(color = handleFill, radius = radius, center = point)
                    drawCircle(color = accent, radius = radius, center = point, style = Stroke(width = 1.5.dp.toPx()))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                eqFrequencies.forEach { frequency ->
                    Text(
                        freqLabel(frequency),
                        color = getMuted(),
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
