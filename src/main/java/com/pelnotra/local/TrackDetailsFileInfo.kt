package com.pelnotra.local

import android.content.Context

/** Reads the file metadata visible in the details sheet. */
internal suspend fun readDetailsFileInfo(context: Context, track: LocalMedia): TrackFileInfo =
    readTrackFileInfo(context, track)
