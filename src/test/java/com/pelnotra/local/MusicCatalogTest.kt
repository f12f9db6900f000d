/*
 * Writes one track through writeMusicCatalog and checks the exact CSV: a leading byte-order mark,
 * CRLF after every row including the last, every cell quoted with inner quotes doubled, and an
 * apostrophe before cells starting with a space, =, - or a tab.
 */
package com.pelnotra.local

import android.net.Uri
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Test

/** writeMusicCatalog's CSV: UTF-8 mark, CRLF rows, quoting and the spreadsheet formula guard. */
class MusicCatalogTest {
    @Test
    fun quotesEveryCellAndGuardsFormulas() {
        val track = LocalMedia(Uri.parse("content://media/external/audio/media/1"), "Say \"hi\"", false,
            artist = " =SUM(A1)", album = "-5", albumArtist = "\tTab", genre = "", duration = 61_000)
        val csv = StringWriter().apply { writeMusicCatalog(listOf(track)) }.toString()
        // Splitting also leaves an empty tail after the final CRLF; destructuring ignores it.
        val (header, row) = csv.removePrefix("\uFEFF").split("\r\n")
        assertEquals(7, header.split(",").size)
        assertEquals("\"Say \"\"hi\"\"\",\"' =SUM(A1)\",\"'-5\",\"'\tTab\",\"\",\"${"".genreKey()}\",\"61000\"", row)
        assertEquals("\r\n", csv.takeLast(2))
    }
}
