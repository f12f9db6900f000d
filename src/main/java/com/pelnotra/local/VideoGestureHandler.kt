/*
 * Installs tap, double-tap, long-press and press handling on a video surface, each enabled by
 * per-feature toggles. Double taps seek or toggle playback depending on horizontal position, a
 * single tap shows or hides the controls, and a long press raises playback speed. HeldSpeedRelease
 * then restores the speed on release, using the heldSpeed reference it shares with the long-press
 * lambda.
 */
package com.pelnotra.local

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import kotlin.jvm.internal.Ref

internal class VideoGestureHandler(
    private val options: Map<VideoToggle, Boolean>,
    private val doubleSeekSeconds: Int,
    private val player: MediaController,
    private val item: MediaItem,
    private val gestureLabel: MutableState<String?>,
    private val seekFeedback: MutableState<Int?>,
    private val interaction: MutableIntState,
    private val visible: MutableState<Boolean>,
    private val fastSpeed: Float,
) {
    private fun toggleControls() {
        visible.value = !visible.value
        interaction.intValue++
    }

    suspend operator fun invoke(scope: PointerInputScope) {
        // Created fresh on each invoke, this carries the speed from before the boost into the
        // release handler.
        val heldSpeed = Ref.ObjectRef<Float?>()
        // Left third seeks back, right third seeks forward, middle third toggles playback.
        val onDoubleTap: ((Offset) -> Unit)? =
            if (options[VideoToggle.DOUBLE_SEEK] == true || options[VideoToggle.DOUBLE_PLAY] == true) {
                { offset: Offset ->
                    when {
                        // On a surface 900 pixels wide, x below 300 seeks back and x above 600
                        // seeks forward. With DOUBLE_SEEK off, an edge double tap falls through to
                        // toggling the controls.
                        offset.x < scope.size.width / 3f && options[VideoToggle.DOUBLE_SEEK] == true -> {
                            seekBy(player, item, gestureLabel, seekFeedback, interaction, -doubleSeekSeconds)
                        }

                        offset.x > scope.size.width * 2 / 3f && options[VideoToggle.DOUBLE_SEEK] == true -> {
                            seekBy(player, item, gestureLabel, seekFeedback, interaction, doubleSeekSeconds)
                        }

                        // The bounds 300 and 600 both count as middle. With DOUBLE_PLAY off, a
                        // middle double tap toggles the controls instead.
                        scope.size.width / 3f <= offset.x
                            && offset.x <= scope.size.width * 2 / 3f
                            && options[VideoToggle.DOUBLE_PLAY] == true -> {
                            player.togglePlayback()
                            interaction.intValue++
                        }

                        else -> toggleControls()
                    }
                }
            } else {
                // Passing null turns off double-tap detection, so single taps fire at once instead
                // of waiting for a possible second tap.
                null
            }

        val onHold: ((Offset) -> Unit)? =
            if (options[VideoToggle.HOLD] == true) {
                {
                    // The boost only applies to this handler's item, and only while playback is
                    // meant to be running.
                    if (player.currentMediaItem?.mediaId == item.mediaId && player.playWhenReady) {
                        val current = player.playbackParameters.speed
                        // The speed only ever goes up. At a current speed of 2.0 with fastSpeed
                        // 1.5, nothing changes and heldSpeed stays null, so the release does
                        // nothing.
                        if (fastSpeed > current) {
                            heldSpeed.element = current
                            player.setPlaybackSpeed(fastSpeed)
                            gestureLabel.value = "$fastSpeed×"
                        }
                    }
                }
            } else {
                null
            }

        // Built once per invoke and called from onPress for every press, including the ones that
        // end up as taps.
        val handleRelease = HeldSpeedRelease(heldSpeed, player, item, gestureLabel, interaction)

        scope.detectTapGestures(
            onTap = { toggleControls() },
            onDoubleTap = onDoubleTap,
            onLongPress = onHold,
            onPress = { handleRelease(this, it) },
        )
    }
}
