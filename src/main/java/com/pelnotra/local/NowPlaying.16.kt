package com.pelnotra.local

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

// Helpers that format the playback time and the audio format label.

private fun playerTime(ms: Long): String = timeLabel(ms).padStart(5, '0')

private fun formatLabel(track: Format?): String {
    val codec = when (track?.sampleMimeType) {
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_VORBIS -> "Vorbis"
        MimeTypes.AUDIO_RAW -> "PCM"
        else -> ""
    }
    // Drops unknown bitrates (Format.NO_VALUE) and anything under 1 kbps; 320000 becomes "320
    // kbps".
    val bitrate = track?.averageBitrate?.takeIf { it >= 1_000 }?.let { "${it / 1_000} kbps" }.orEmpty()
    // Blank parts are skipped, so the dot appears only when both codec and bitrate exist.
    return listOf(codec, bitrate).filter { it.isNotBlank() }.joinToString(" · ")
}
