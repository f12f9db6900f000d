/*
 * Follows one pointer gesture from first touch until every pointer lifts. While two or more
 * pointers are down, it multiplies a shared zoom factor by each event's pinch ratio.
 */
package com.pelnotra.local

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class PinchZoomGesture(private val zoom: MutableFloatState) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // The Initial pass and requireUnconsumed = false let this see the touch before child
        // handlers do, even if something already consumed it.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var pinching = false
        do {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            if (event.changes.count { it.pressed } > 1) {
                pinching = true
                // Non-finite ratios are skipped, so the zoom can never become NaN or infinite.
                event.calculateZoom().takeIf { it.isFinite() }?.let {
                    // The zoom is clamped to 1–4. For example, a zoom of 3.5 times a ratio of 1.5
                    // gives 5.25, which is stored as 4.
                    zoom.floatValue = (zoom.floatValue * it).coerceIn(1f, 4f)
                }
            }
            // Once a pinch has started, keep the rest of the gesture away from other handlers.
            if (pinching) event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
    }
}
