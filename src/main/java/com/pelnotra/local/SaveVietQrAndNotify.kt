package com.pelnotra.local

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks the Vietnamese or the English text. */
private fun label(vi: Boolean, vietnamese: String, english: String): String =
    if (vi) vietnamese else english

/** Save the bundled VietQR image to a user-chosen Uri and toast the result. */
suspend fun saveVietQrAndNotify(context: Context, uri: Uri, vi: Boolean) {
    // The blocking copy runs on Dispatchers.IO; the toast below is shown back on the caller's
    // dispatcher.
    val ok = withContext(Dispatchers.IO) { saveVietQrImage(context, uri) }
    // Only the text depends on vi.
    Toast.makeText(
        context,
        if (ok) label(vi, "Đã lưu ảnh VietQR.", "VietQR image saved.")
        else label(vi, "Không thể lưu ảnh VietQR.", "Could not save the VietQR image."),
        Toast.LENGTH_SHORT,
    ).show()
}
