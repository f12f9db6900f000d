package com.pelnotra.local

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the stored playback statistics for one track, then ends its reset state. */
internal suspend fun clearTrackHistory(
    context: Context,
    track: LocalMedia,
    resetting: MutableState<Boolean>
) {
    // The clear runs off the main thread, and any failure is captured rather than thrown, so the
    // flag below always resets.
    val outcome = withContext(Dispatchers.IO) { runCatching { PlaybackHistory.clear(context, track.id) } }
    resetting.value = false
    if (outcome.isFailure) {
        Toast.makeText(context, "Không thể xóa thống kê", Toast.LENGTH_SHORT).show()
    }
}
