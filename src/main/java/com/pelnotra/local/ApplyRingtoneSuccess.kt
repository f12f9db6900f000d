/*
 * Sets the given track as the local ringtone, turning any thrown error into false.
 */
package com.pelnotra.local

import android.content.Context

internal suspend fun applyRingtoneSuccess(context: Context, track: LocalMedia): Boolean =
    runCatching { context.setLocalRingtone(track) }.isSuccess
