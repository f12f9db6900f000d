/*
 * Runs as the press handler of a tap detector. It waits for the press to end, then undoes any
 * speed boost recorded in the shared held-speed reference.
 */
package com.pelnotra.local

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.session.MediaController
import androidx.media3.common.MediaItem
import kotlin.jvm.internal.Ref

internal class HeldSpeedRelease(
    private val heldSpeed: Ref.ObjectRef<Float?>,
    private val player: MediaController,
    private val item: MediaItem,
    private val gestureLabel: MutableState<String?>,
    private val interaction: MutableIntState,
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        try {
            scope.tryAwaitRelease()
        } finally {
            // Restore the speed that was active before the long press, whether released or cancelled.
            val restored = heldSpeed.element
            // Null means no boost happened during this press, so a plain tap leaves the speed,
            // label and counter untouched.
            if (restored != null) {
                // Only the same media item gets its old speed back. If playback moved to another
                // item, the stored speed is dropped without being applied.
                if (player.currentMediaItem?.mediaId == item.mediaId) {
                    player.setPlaybackSpeed(restored)
                }
                // Clearing the reference here means a later release can't restore the same speed
                // twice.
                heldSpeed.element = null
                gestureLabel.value = null
                interaction.intValue++
            }
        }
    }
}
