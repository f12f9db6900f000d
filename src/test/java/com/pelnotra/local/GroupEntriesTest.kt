package com.pelnotra.local

import android.net.Uri
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library's grouping rules: groupEntries in each LibraryOrder, rankedAlbums, album and genre keys. */
@RunWith(RobolectricTestRunner::class)
class GroupEntriesTest {
    @Before fun attach() = AppPreferences.attach(RuntimeEnvironment.getApplication())

    private fun track(n: Int, artist: String = "", album: String = "", albumArtist: String = "", genre: String = "", updatedAt: Long = 0) =
        LocalMedia(Uri.parse("content://media/external/audio/media/$n"), "t$n", false, artist, album, genre = genre, albumArtist = albumArtist, updatedAt = updatedAt)

    private fun entries(section: Section, source: List<LocalMedia>, order: LibraryOrder = LibraryOrder.DEFAULT,
        history: Map<String, PlayStat> = emptyMap(), playlists: Map<String, List<String>> = emptyMap()) =
        groupEntries(section, source, playlists, history, Locale.forLanguageTag("vi"), order)

    @Test
    fun eachOrderSortsTheGroups() {
        val source = listOf(track(1, "Bảo", updatedAt = 5), track(2, "an", updatedAt = 9), track(3, updatedAt = 1),
            track(4, "Ánh", updatedAt = 9), track(5, "Bảo", updatedAt = 10))
        fun keys(order: LibraryOrder) = entries(Section.ARTISTS, source, order).map { it.key }
        assertEquals(listOf("Bảo", "an", "Nghệ sĩ chưa rõ", "Ánh"), keys(LibraryOrder.DEFAULT))
        // Case is ignored, accents count.
        assertEquals(listOf("an", "Ánh", "Bảo", "Nghệ sĩ chưa rõ"), keys(LibraryOrder.ASCENDING))
        assertEquals(listOf("Nghệ sĩ chưa rõ", "Bảo", "Ánh", "an"), keys(LibraryOrder.DESCENDING))
        // Latest update of a group first; the tie at 9 falls back to name order.
        assertEquals(listOf("Bảo", "an", "Ánh", "Nghệ sĩ chưa rõ"), keys(LibraryOrder.UPDATED))
    }

    @Test
    fun albumsPlaylistsAndTheirRanking() {
        val lan = track(1, album = "Ban mai", albumArtist = "Lan")
        val lanAgain = track(2, album = "ban mai ", albumArtist = "lan")
        val bao = track(3, album = "Ban mai", albumArtist = "Bảo")
        val chieu = track(4, album = "Chiều")
        val none = track(5)
        val source = listOf(lan, lanAgain, bao, chieu, none)
        val history = mapOf(bao.id to PlayStat(2, 100), chieu.id to PlayStat(1, 50), lan.id to PlayStat(1, 10), lanAgain.id to PlayStat(1, 5))
        // Plays add up per album (2 each for Bảo's and Lan's, Bảo's played last); no album stays out.
        val ranked = rankedAlbums(source, history)
        assertEquals(listOf(listOf(bao), listOf(lan, lanAgain), listOf(chieu)), ranked.map { it.value })
        assertEquals(ranked, entries(Section.CURATED, source, history = history))
        // ALBUMS keeps tracks without an album as the unknown one; a name is spelled as its first track has it.
        assertEquals(listOf("Ban mai", "Ban mai", "Chiều", uiText(R.string.mp_chua_ro_album_5f5b2b9)),
            entries(Section.ALBUMS, source).map { groupDisplayName(Section.ALBUMS, it) })
        // A playlist keeps its own order and drops ids without a file.
        val lists = entries(Section.PLAYLISTS, source, playlists = mapOf("Sáng" to listOf(bao.id, "gone", lan.id), "Trống" to listOf("gone")))
        assertEquals(listOf("Sáng" to listOf(bao, lan), "Trống" to emptyList()), lists.map { it.key to it.value })
    }

    @Test
    fun genreKeys() {
        assertEquals("", " ".genreKey())
        assertEquals("Pop", " Pop ; Rock".genreKey())
        assertEquals("Hip Hop", "hip hop".genreKey())
        assertEquals("R&B", "R&B".genreKey())
        assertEquals(uiText(R.string.mp_dan_gian_e048fd3), "FOLK".genreKey())
        assertEquals(uiText(R.string.mp_co_ien_ed45662), "Cổ điển".genreKey())
        val genres = entries(Section.GENRES, listOf(track(1, genre = "pop"), track(2, genre = "Pop|Dance"), track(3)))
        assertEquals(listOf("Pop" to 2, uiText(R.string.mp_chua_phan_loai_e91bd87) to 1), genres.map { groupDisplayName(Section.GENRES, it) to it.value.size })
    }
}
