/*
 * Turns a drag on the video surface into one of three gestures: a horizontal seek, a brightness
 * change on the left half, or a volume change on the right half with an optional boost. The first
 * drag deltas pick a mode, later deltas update only that mode, and finish resets everything when
 * the drag ends, is cancelled, or the coroutine stops. Results go out through the player, the
 * window, the audio stream, SharedPreferences and the Compose states it receives. Drags do nothing
 * while the player's current item is a different media item.
 */
package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.provider.Settings
import android.view.Window
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

internal class VideoDragHandler(
    private val player: MediaController,
    private val item: MediaItem,
    private val options: Map<VideoToggle, Boolean>,
    private val settings: SharedPreferences,
    private val dragPosition: MutableState<Long?>,
    private val gestureLabel: MutableState<String?>,
    private val interaction: MutableIntState,
    private val context: Context,
    private val window: Window?,
    private val audio: AudioManager,
    private val volumeBoost: MutableFloatState
) : PointerInputEventHandler {
    /**
     * The locals below live for the whole pointer-input coroutine and are reset or overwritten
     * when each new drag picks its mode.
     */
    override suspend fun PointerInputScope.invoke() {
        var mode: VideoDrag? = null
        var start = Offset.Zero
        var total = Offset.Zero
        var startPosition = 0L
        var targetPosition = 0L
        var lastSentPosition = -1L
        var lastSentAt = 0L
        var resume = false
        var brightness = 0.5f
        var startVolume = 0
        var maxVolume = 1
        var startBoost = 1f
        var lightLevel = 0.5f
        // On commit, a seek drag sends one last seek if the throttled seeks fell behind the
        // target. Playback resumes after a seek drag whether it was committed or cancelled. A
        // brightness level is saved only on commit. The interaction counter goes up after every
        // gesture.
        fun finish(commit: Boolean) {
            if (mode == VideoDrag.SEEK) {
                if (player.currentMediaItem?.mediaId == item.mediaId) {
                    if (commit && lastSentPosition != targetPosition) player.seekTo(targetPosition)
                    if (resume) player.play()
                }
            }
            if (commit && mode == VideoDrag.LIGHT && options[VideoToggle.SAVE_LIGHT] == true) {
                settings.edit().putFloat("window_brightness", lightLevel).apply()
            }
            mode = null
            resume = false
            dragPosition.value = null
            gestureLabel.value = null
            interaction.intValue++
        }
        try {
        detectDragGestures(
        onDragStart = {
            start = it
            total = Offset.Zero
            mode = null
        },
        onDragEnd = { finish(true) },
        onDragCancel = { finish(false) },
        onDrag = { change, dragAmount ->
            change.consume()
            if (player.currentMediaItem?.mediaId != item.mediaId) return@detectDragGestures
            total += dragAmount
            var activeMode = mode
            if (activeMode == null) {
                // A tie goes to seeking, so total (30, 30) starts a seek. If the chosen mode is
                // disabled or unavailable, mode stays null and the next delta picks again using
                // the larger running total.
                if (abs(total.x) >= abs(total.y)) {
                    if (options[VideoToggle.SWIPE] != true || player.duration <= 0L || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return@detectDragGestures
                    startPosition = player.currentPosition.coerceIn(0L, player.duration)
                    targetPosition = startPosition
                    lastSentPosition = startPosition
                    lastSentAt = 0L
                    // Playback is paused during the drag, and this flag lets finish restart it.
                    resume = player.playWhenReady
                    if (resume) player.pause()
                    activeMode = VideoDrag.SEEK
                } else if (start.x < size.width / 2f) {
                    if (options[VideoToggle.BRIGHTNESS] != true) return@detectDragGestures
                    val system = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                    val currentWindowBrightness = window?.attributes?.screenBrightness
                    // A negative window brightness means the window has no override, so the system
                    // setting, read on a 0 to 255 scale, is used instead.
                    brightness = currentWindowBrightness?.takeIf { it >= 0f } ?: system / 255f
                    activeMode = VideoDrag.LIGHT
                } else {
                    if (options[VideoToggle.VOLUME] != true) return@detectDragGestures
                    startBoost = volumeBoost.value
                    maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    activeMode = VideoDrag.VOLUME
                }
            }
            mode = activeMode
            when (activeMode) {
                VideoDrag.SEEK -> {
                    val duration = player.duration
                    if (duration <= 0L) return@detectDragGestures
                    // The full width maps to at most two minutes. On a 1000 px wide view showing a
                    // ten-minute video, a 250 px drag moves 30000 ms. For a 60 s video the span is
                    // 60000 ms, so the same drag moves 15000 ms.
                    val spanMs = min(duration, 120_000L)
                    targetPosition = (startPosition + (total.x / size.width.coerceAtLeast(1) * spanMs).toLong())
                        .coerceIn(0L, duration)
                    dragPosition.value = targetPosition
                    gestureLabel.value = timeLabel(targetPosition)
                    // Throttle live seeks while dragging
                    val now = change.uptimeMillis
                    // A live seek is sent at most once every 65 ms of event time, and never twice
                    // for the same position.
                    if (targetPosition != lastSentPosition && now - lastSentAt >= 65L) {
                        player.seekTo(targetPosition)
                        lastSentPosition = targetPosition
                        lastSentAt = now
                    }
                }
                VideoDrag.LIGHT -> {
                    // Dragging up gives a negative y, so brightness rises. A drag across the full
                    // height covers the whole range, and the level never drops below 0.02.
                    val level = (brightness - total.y / size.height.coerceAtLeast(1)).coerceIn(0.02f, 1f)
                    window?.let { it.attributes = it.attributes.apply { screenBrightness = level } }
                    lightLevel = level
                    gestureLabel.value = uiText(R.string.mp_o_sang_p1_a33a701, (100 * level).roundToInt())
                }
                VideoDrag.VOLUME -> {
                    // On this combined scale, 0 to 1 is the system volume and anything above 1 is
                    // boost. With max 15, volume 15 and boost 1, the baseline is 1. Dragging up
                    // 30% of the height gives 1.3, so the system level stays at 15 and the boost
                    // becomes 1.3 if boosting is on.
                    val baseline = startVolume.toFloat() / maxVolume + (startBoost - 1f)
                    val unified = baseline - total.y / size.height.coerceAtLeast(1)
                    val systemLevel = (maxVolume * unified).roundToInt().coerceIn(0, maxVolume)
                    volumeBoost.value = if (options[VideoToggle.BOOST] == true) unified.coerceIn(1f, 2f) else 1f
                    // The shared audio config is updated only when it belongs to this item.
                    VideoAudio.config.takeIf { it.mediaId == item.mediaId }?.let { VideoAudio.config = it.copy(boost = volumeBoost.value) }
                    // If setStreamVolume fails, the error is swallowed. The label then shows the
                    // level read back from the stream.
                    runCatching { if (systemLevel != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) audio.setStreamVolume(AudioManager.STREAM_MUSIC, systemLevel, 0) }
                    val actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val volumePercent = (actual * 100f / maxVolume * volumeBoost.value).roundToInt()
                    gestureLabel.value = uiText(R.string.mp_am_luong_p1_ad0fc79, volumePercent)
                }
            }
        }
    )
    } finally {
        // If the coroutine is cancelled in the middle of a drag, the gesture ends without
        // committing, so playback resumes and the labels clear.
        if (mode != null) finish(false)
    }
    }
}
