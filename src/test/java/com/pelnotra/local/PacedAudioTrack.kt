package com.pelnotra.local

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Test shadow for the device's audio output: Robolectric's AudioTrack reports every written frame as
 * played at once, so a song plays through in an instant. This one plays the written frames at the
 * track's sample rate by the test clock while playing, as a device does, so positions, track ends
 * and timers follow the time a test lets pass.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    /** Frames played before the last start, and the clock at that start (-1 while paused). */
    private var played = 0L
    private var startedAt = -1L

    private fun frames(): Long {
        val running = if (startedAt < 0) 0L else (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), played + running)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = frames().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        played = frames()
        startedAt = -1
        Shadow.directlyOn<Any, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis()
    }
}
