package com.pelnotra.local

import android.net.Uri
import android.provider.OpenableColumns
import androidx.media3.common.MimeTypes

/**
 * Suy luận MIME cho file phụ đề (SRT/ASS/SSA/VTT/TTML/DFXP) theo đuôi của tên hiển thị
 * (hoặc đoạn cuối của đường dẫn nếu không đọc được tên). Nếu đuôi không khớp, dùng MIME do
 * ContentResolver báo khi đó là một MIME phụ đề đã biết; ngược lại trả về null.
 */
internal fun MainActivity.mimeTypeOfSubtitle(uri: Uri): String? {
    // A null cursor, no row, a null name or a failing query all fall back to the last path
    // segment.
    val name = runCatching<String?> {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    // Case-insensitive, so "A.SRT" gives "srt"; a name without a dot gives "" and matches nothing.
    when (name.substringAfterLast('.', "").lowercase()) {
        "srt" -> return MimeTypes.APPLICATION_SUBRIP
        "ass", "ssa" -> return MimeTypes.TEXT_SSA
        "vtt" -> return MimeTypes.TEXT_VTT
        "ttml", "dfxp" -> return MimeTypes.APPLICATION_TTML
    }
    // A failing getType or a non-subtitle type such as "text/plain" yields null.
    return runCatching { contentResolver.getType(uri) }.getOrNull()
        ?.takeIf {
            it == MimeTypes.TEXT_VTT || it == MimeTypes.TEXT_SSA ||
                it == MimeTypes.APPLICATION_SUBRIP || it == MimeTypes.APPLICATION_TTML
        }
}
