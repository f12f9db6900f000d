/*
 * Saves edits in order: a picked cover is written on the IO dispatcher, lyrics are stored or
 * removed under the track id, the callback gets the tags, then a replaced cover is forgotten.
 */
package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies the editor's tag decisions: stores a newly picked cover, saves or
 * removes the lyrics, hands the updated tags on and forgets a replaced cover.
 */
internal suspend fun saveTrackTags(
    picked: Bitmap?,
    draft: TrackTags,
    context: Context,
    prefs: SharedPreferences,
    onSaved: (TrackTags) -> Unit,
    originalTags: TrackTags?,
    saving: MutableState<Boolean>,
    lyrics: String,
    track: LocalMedia
) {
    saving.value = true
    val nextCover = if (picked == null) {
        draft.cover
    } else {
        withContext(Dispatchers.IO) { saveEditedCover(context, picked) }
    }
    // A failed cover save aborts before lyrics or tags change, also clearing the saving flag.
    if (picked != null && nextCover == null) {
        saving.value = false
        Toast.makeText(context, uiText(R.string.mp_khong_the_luu_anh_bia_75ac5e6), Toast.LENGTH_SHORT).show()
        return
    }

    prefs.edit().also { editor ->
        if (lyrics.isBlank()) editor.remove(track.id) else editor.putString(track.id, lyrics)
    }.apply()

    onSaved(draft.copy(cover = nextCover))
    // Runs after onSaved, so the old cover is forgotten only once the new tags are handed on.
    if (originalTags?.cover != nextCover) {
        forgetEditedCover(context, originalTags?.cover)
    }
}
