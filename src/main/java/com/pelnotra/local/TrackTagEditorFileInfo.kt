package com.pelnotra.local

import android.content.Context

/** Reads the audio technical facts shown in the tag editor. */
internal suspend fun readEditorFileInfo(context: Context, track: LocalMedia): TrackFileInfo =
    readTrackFileInfo(context, track)
