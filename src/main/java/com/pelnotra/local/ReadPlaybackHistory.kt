package com.pelnotra.local

import android.app.Activity

/** Đọc lịch sử phát từ [PlaybackHistory]. */
fun Activity.readPlaybackHistory(): Map<String, PlayStat> = PlaybackHistory.read(applicationContext)
