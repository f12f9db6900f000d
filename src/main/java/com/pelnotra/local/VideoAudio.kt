package com.pelnotra.local

/** Process-wide audio settings of the current video. */
object VideoAudio {
    /**
     * Volatile lets other threads see a newly assigned config without locking. Replace the whole
     * object to change settings.
     */
    @Volatile
    var config: VideoAudioConfig = VideoAudioConfig()
}
