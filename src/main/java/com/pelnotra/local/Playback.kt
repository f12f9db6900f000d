package com.pelnotra.local

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/** Snapshot of the playing track and timeline. */
data class Playback(
    val item: MediaItem? = null,
    val playing: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    /** Error message, or null when there is none. */
    val error: String? = null,
    val shuffle: Boolean = false,
    val repeat: Int = Player.REPEAT_MODE_OFF,
    val canSkipNext: Boolean = false,
)
