/*
 * Reads a chosen image on the IO dispatcher under a loading flag, then publishes the bitmap to
 * state or shows a toast when the read yields null.
 */
package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads and applies a user-selected cover without blocking the composition. */
internal suspend fun loadPickedCover(
    context: Context,
    loading: MutableState<Boolean>,
    uri: Uri,
    picked: MutableState<Bitmap?>
) {
    loading.value = true
    val bitmap = withContext(Dispatchers.IO) { readSelectedCover(context, uri) }
    // Cleared before the check, so both outcomes end loading.
    loading.value = false
    if (bitmap != null) {
        picked.value = bitmap
    } else Toast.makeText(context, uiText(R.string.mp_khong_oc_uoc_anh_a_chon_2066c77), Toast.LENGTH_SHORT).show()
}
