package com.pelnotra.local

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Adds the angular change, wrapped to [-180, 180), to the value; a 270 degree sweep spans 0..1.
fun rotaryValue(value: Float, previousAngle: Float, angle: Float): Float {
    // The raw difference lies in (-360, 360), so adding 540 keeps the operand of % positive. For
    // example, moving from 170 to -170 degrees gives (-340 + 540) % 360 - 180 = 20 degrees, which
    // adds 20/270 ≈ 0.074.
    return (((angle - previousAngle + 540.0f) % 360.0f - 180.0f) / 270.0f + value)
        .coerceIn(0.0f, 1.0f)
}

@Composable
private fun EqEffect(
    label: String,
    value: Float,
    enabled: Boolean,
    modifier: Modifier,
    onFinish: () -> Unit,
    onChange: (Float) -> Unit,
) {
    val accent = if (enabled) getEqAccent() else getMuted()
    val inactive = getMuted().copy(alpha = 0.24f)
    // pointerInput restarts only when enabled changes, so the gesture loop reads the value and
    // callbacks through these holders to see their latest versions.
    val latestValue = rememberUpdatedState(value)
    val latestChange = rememberUpdatedState(onChange)
    val latestFinish = rememberUpdatedState(onFinish)
    Column(
        modifier = modifier.padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            Modifier
                .size(76.dp)
                .semantics {
                    contentDescription = label
                    progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                    // An accessibility set commits at once, so onFinish follows each change.
                    if (enabled) setProgress { requested ->
                        latestChange.value(requested.coerceIn(0f, 1f)); latestFinish.value(); true
                    } else disabled()
                }
                .pointerInput(enabled) {
                    if (!enabled) return@pointerInput
                    val deadZone = 8.dp.toPx()
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        var previousAngle = touchAngle(this@pointerInput, deadZone, down.position)
                        // The value is accumulated locally from the value at touch-down, so quick
                        // events do not wait for recomposition to pass the new value back.
                        var current = latestValue.value
                        while (true) {
                            val pointer = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!pointer.pressed) break
                            val angle = touchAngle(this@pointerInput, deadZone, pointer.position)
                            // A sample inside the dead zone changes nothing. Clearing
                            // previousAngle below means that leaving the zone starts from a fresh
                            // angle, so the value does not jump.
                            if (previousAngle != null && angle != null) {
                                current = rotaryValue(current, previousAngle, angle)
                                latestChange.value(current)
                                pointer.consume()
                            }
                            previousAngle = angle
                        }
                        // This runs once per gesture, whether it ends by release or by the pointer
                        // disappearing.
                        latestFinish.value()
                    }
                },
        ) {
            val s = 270f; val stroke = 4.dp.toPx(); val inset = 5.dp.toPx(); val dim = size.minDimension - inset * 2
            drawArc(inactive, 135f, s, false, Offset(inset, inset), Size(dim, dim), style = Stroke(stroke))
            drawArc(accent, 135f, s * value, false, Offset(inset, inset), Size(dim, dim), style = Stroke(stroke))
            // A value of 0 points at 135 degrees (lower left) and 1 points at 405 degrees (lower
            // right).
            val a = (135 + 270 * value) * PI / 180
            val p = size.minDimension * 0.27f; val c = center
            drawLine(
                accent,
                c,
                c + Offset((cos(a) * p).toFloat(), (sin(a) * p).toFloat()),
                strokeWidth = 2.dp.toPx(),
            )
            drawCircle(accent, radius = 3.dp.toPx())
        }
        Text(
            "$label · ${(value * 100).roundToInt()}%",
            modifier = Modifier.padding(top = 5.dp),
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

// Angle in degrees of the pointer around the centre of the area, or null inside the dead zone.
private fun touchAngle(scope: PointerInputScope, deadZone: Float, position: Offset): Float? {
    val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
    val vector = position - center
    if (vector.getDistance() < deadZone) return null
    // With y pointing down, the angle grows clockwise, the same direction the arc is drawn.
    return (atan2(vector.y, vector.x) * 180 / PI).toFloat()
}

/**
 * Locale.ROOT keeps the decimal point, so 3 formats as "+3.0 dB".
 */
private fun signedDb(level: Float): String = String.format(Locale.ROOT, "%+.1f dB", level)

/**
 * Integer division truncates, so 16000 becomes "16k".
 */
private fun freqLabel(hz: Int): String = if (hz >= 1000) "${hz / 1000}k" else hz.toString()
