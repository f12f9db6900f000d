package com.pelnotra.local

/**
 * Immutable, so a change means assigning a new instance to VideoAudio.config.
 */
data class VideoAudioConfig(
    /** Id of the media these settings apply to. */
    val mediaId: String = "",
    /** Volume multiplier; 1 = off. */
    val boost: Float = 1f,
    /** Audio delay in ms; 0 = off. */
    val delayMs: Int = 0,
)
