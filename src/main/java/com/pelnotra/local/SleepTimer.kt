/*
 * Holds one process-wide sleep plan in a state flow and carries it out against an ExoPlayer.
 * start, afterCurrentTrack and cancel only replace or clear the plan, while run reacts to it.
 * Because run uses collectLatest, a new plan cancels handling of the old one, whose finally block
 * restores the volume before the new one begins. A timed plan sleeps between fade steps, then
 * either pauses at the deadline or waits for the current item to end through awaitTrackEnd.
 */
package com.pelnotra.local

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Process-wide controller for the player's sleep countdown.
 * [run] is called from the caller's coroutine.
 */
internal object SleepTimer {
    /**
     * Null means no timer is set.
     */
    private val schedule = MutableStateFlow<SleepSchedule?>(null)

    val active: StateFlow<SleepSchedule?> = schedule.asStateFlow()

    fun start(minutes: Int, fade: Boolean, finishTrack: Boolean) {
        // Zero or negative minutes throw; the multiply uses a Long, so 30 minutes gives 1,800,000
        // ms with no Int overflow.
        require(minutes > 0)
        schedule.value = SleepSchedule(
            startMs = SystemClock.elapsedRealtime(),
            durationMs = minutes * 60_000L,
            fade = fade,
            finishTrack = finishTrack,
        )
    }

    /**
     * A null duration gives no deadline, so run skips the countdown and goes straight to waiting
     * for the item's end.
     */
    fun afterCurrentTrack() {
        schedule.value = SleepSchedule(
            startMs = SystemClock.elapsedRealtime(),
            durationMs = null,
            fade = false,
            finishTrack = true,
        )
    }

    fun cancel() {
        schedule.value = null
    }

    /**
     * Collecting a StateFlow never completes, so this returns only when the calling coroutine is
     * cancelled; isPlayerAvailable guards player calls made during cleanup.
     */
    suspend fun run(player: ExoPlayer, isPlayerAvailable: () -> Boolean) {
        active.collectLatest { plan ->
            if (plan == null) return@collectLatest
            // This is read per plan, after any earlier plan's cleanup has restored the volume.
            val normalVolume = player.volume
            var volumeWasChanged = false
            try {
                plan.deadlineMs?.let { deadline ->
                    while (true) {
                        val now = SystemClock.elapsedRealtime()
                        if (now >= deadline) break
                        // Each step scales the saved volume, not the current one, so steps never
                        // compound; in a 20-minute plan, volume drops to 0.75× at 10 minutes and
                        // 0.5× at 15.
                        if (plan.fade) {
                            val factor = plan.volumeFactor(now)
                            if (factor < 1f) {
                                player.volume = normalVolume * factor
                                volumeWasChanged = true
                            }
                        }
                        // With start 0, a 20-minute plan, no fade and now 100,000, the wait is
                        // 1,100,000 ms; the 1 ms floor keeps the loop from spinning on zero.
                        val waitFor = (plan.nextCheck(now) - now).coerceAtLeast(1L)
                        delay(waitFor)
                    }
                }
                // && binds tighter than ||: an untimed plan always waits, and a timed plan waits
                // only when finishTrack is set and playback is on.
                if (plan.deadlineMs == null || plan.finishTrack && player.playWhenReady) {
                    awaitTrackEnd(player, isPlayerAvailable)
                } else {
                    player.pause()
                }
            } finally {
                // This also runs on cancellation, and only when a fade step lowered the volume.
                if (volumeWasChanged && isPlayerAvailable()) player.volume = normalVolume
            }
            // The plan is cleared only if the flow still holds this plan.
            schedule.compareAndSet(plan, null)
        }
    }

    /** Suspends until the active media item finishes, is stopped, or fails. */
    private suspend fun awaitTrackEnd(player: ExoPlayer, isPlayerAvailable: () -> Boolean) {
        // If nothing is playing, playback has ended, or it stopped with an error, there is nothing
        // to wait for.
        val retired = player.currentMediaItem == null
            || player.playbackState == Player.STATE_ENDED
            || (player.playbackState == Player.STATE_IDLE && player.playerError != null)
        if (retired) return

        val previousPauseAtEnd = player.pauseAtEndOfMediaItems
        var listener: Player.Listener? = null
        try {
            // Several callbacks can fire for one end; finish resumes only once.
            suspendCancellableCoroutine { continuation ->
                fun finish() {
                    if (continuation.isActive) continuation.resume(Unit)
                }
                val endListener = object : Player.Listener {
                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                            finish()
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) finish()
                    }

                    /** Any move to another item also counts as the end of the current one. */
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        finish()
                    }
                }
                listener = endListener
                player.addListener(endListener)
                // This is set after the listener is attached, so the player halts at the end of
                // this item instead of moving on.
                player.pauseAtEndOfMediaItems = true
            }
        } finally {
            // This runs on both resume and cancellation, restoring the earlier setting only while
            // the player is still usable.
            if (isPlayerAvailable()) {
                listener?.let(player::removeListener)
                player.pauseAtEndOfMediaItems = previousPauseAtEnd
            }
        }
    }
}
