/*
 * Per-video playback settings are kept in one private preferences file, and the readers clamp or
 * filter stored values before returning them.
 */
package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences

fun videoPreferences(context: Context) = context.getSharedPreferences("video_controls", Context.MODE_PRIVATE)

fun SharedPreferences.enabled(option: VideoToggle) = getBoolean(option.name, option.default)

fun SharedPreferences.videoSpeed(id: String? = null): Float {
    val global = getFloat("default_speed", 1f)
    // Per-video speed falls back to the global default, and both are then clamped to 0.25–8, so a
    // stored 10 returns 8.
    val saved = id?.let { getFloat("speed:" + it, global) } ?: global
    return saved.coerceIn(0.25f, 8f)
}

fun SharedPreferences.videoDelay(id: String): Int {
    // When the toggle is off this returns 0, whatever is stored.
    if (!enabled(VideoToggle.SAVE_DELAY)) return 0
    return getInt("delay:" + id, 0).coerceIn(0, 2_000)
}

// Bookmarks are stored under the video id, either as a single Long or as a comma-separated list.
fun SharedPreferences.videoBookmarks(id: String): List<Long> = when (val raw = all[id]) {
    is Long -> listOf(raw).filter { it >= 0 }
    is String -> raw.split(',').mapNotNull { it.toLongOrNull() }.filter { it >= 0 }.distinct().sorted()
    else -> emptyList()
}

/**
 * Bookmarks are written as one comma-joined String, which the reader splits, filters, dedupes and
 * sorts.
 */
fun SharedPreferences.saveVideoBookmarks(id: String, positions: List<Long>) =
    edit()
        .putString(id, positions.joinToString(","))
        .apply()
