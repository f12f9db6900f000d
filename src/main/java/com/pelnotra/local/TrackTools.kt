package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chooseLyricsFrom(
    context: Context,
    lyricsPrefs: SharedPreferences,
    track: LocalMedia,
    uri: Uri,
    lyricsState: MutableState<String>,
) {
    val content = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(4096)
                val output = StringBuilder()
                // Lyrics files are capped at 131072 chars.
                while (output.length < 131072) {
                    // Each read is limited to the chars left under the cap, so output never grows
                    // past 131072.
                    val read = reader.read(buffer, 0, minOf(buffer.size, 131072 - output.length))
                    if (read < 0) break
                    output.append(buffer, 0, read)
                }
                // Once the cap is reached, one extra char means the file is larger, and the throw
                // turns into a null result. A file of exactly 131072 chars still passes.
                if (reader.read() != -1) throw IOException("Lyrics file too large")
                // The BOM is stripped, and a blank file counts as unreadable.
                output.toString().removePrefix("\uFEFF").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }
    if (content == null) {
        Toast.makeText(context, uiText(R.string.mp_khong_the_oc_tep_loi_bai_hat_bdbfcc6), Toast.LENGTH_SHORT).show()
        return
    }
    // This replaces any lyrics stored earlier for the same track id.
    lyricsPrefs.edit().putString(track.id, content).apply()
    lyricsState.value = content
}

private fun currentName(context: Context, track: LocalMedia): String =
    mediaDisplayName(context, track.uri) ?: track.title

private fun changeMediaFileResult(context: Context, change: FileChange): Result<Uri> =
    runCatching { changeMediaFile(context, change) }
