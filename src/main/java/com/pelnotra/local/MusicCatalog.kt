/*
 * Writes a track list as CSV text: a U+FEFF mark, a header row, then one CRLF-terminated row per
 * track with every cell quoted.
 */
package com.pelnotra.local

import java.io.IOException
import java.io.Writer

@Throws(IOException::class)
fun Writer.writeMusicCatalog(tracks: List<LocalMedia>) {
    // The leading U+FEFF mark lets spreadsheet apps detect the Unicode encoding of the non-ASCII
    // header.
    write("\uFEFF")
    write("Tên bài,Nghệ sĩ,Album,Nghệ sĩ album,Thể loại gốc,Thể loại hiển thị,Thời lượng (ms)\r\n")
    tracks.forEach { track ->
        write(
            listOf(
                track.title,
                track.artist,
                track.album,
                track.albumArtist,
                track.genre,
                track.genre.genreKey(),
                track.duration.toString(),
            ).joinToString(",") { csvCell(it) },
        )
        write("\r\n")
    }
}

/** Quotes a cell and prefixes values that spreadsheets would read as formulas. */
private fun csvCell(value: String): String {
    // A first non-whitespace character of =, +, - or @ adds an apostrophe, so " =SUM(A1)" becomes
    // "' =SUM(A1)"; a leading tab or line break also adds it.
    val first = value.trimStart().firstOrNull()
    val leading = value.firstOrNull()
    val literal = (first != null && first in "=+-@") || leading == '\t' || leading == '\r' || leading == '\n'
    // Embedded quotes are doubled, so a"b becomes "a""b".
    return "\"" + (if (literal) "'" else "") + value.replace("\"", "\"\"") + "\""
}
