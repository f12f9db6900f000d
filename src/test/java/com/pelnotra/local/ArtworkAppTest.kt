package com.pelnotra.local

import com.pelnotra.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 9: PlaybackService fetches the online cover of the item it moves to, with auto-download on only. */
@RunWith(RobolectricTestRunner::class)
class ArtworkAppTest {
    private val h = AppHarness()

    @After fun close() { h.close(); StandInServer.stop(); resetOnlineArtworkClock() }

    private fun play(title: String) = h.controller!!.run {
        setMediaItem(h.files.first { it.title == title }.toMediaItem())
        prepare()
    }

    @Test
    fun aTransitionDownloadsAKnownAlbumsCoverOnlyWithAutoDownloadOn() {
        resetOnlineArtworkClock()
        StandInServer.start()
        val settings = h.app.getSharedPreferences(ARTWORK_PREFS, 0)
        settings.edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, false).commit()
        h.start()
        // The stand-in knows this sample album (stubs/data/online-artwork.txt).
        val known = ArtworkQuery("Quốc Bảo", "Chiều mưa")
        play("Mưa chiều")
        repeat(40) { h.idle(); Thread.sleep(25) }
        assertFalse(OnlineArtwork.hasCachedCover(h.app, known))

        settings.edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, true).commit()
        play("Bình minh")
        play("Mưa chiều")
        h.waitUntil { OnlineArtwork.hasCachedCover(h.app, known) }
    }

    @Test
    fun theArtistsSectionFetchesAKnownArtistsPortrait() {
        resetOnlineArtworkClock()
        StandInServer.start()
        val tree = ComposeTree(h.start())
        tree.click(MainTab.LIBRARY.label)
        h.idle(300)
        tree.click(Section.ARTISTS.label)
        assertTrue(tree.has("Quốc Bảo"))
        // The stand-in knows this sample artist's Wikidata entry and Commons portrait.
        h.waitUntil { OnlineArtwork.hasCachedCover(h.app, ArtworkQuery("Quốc Bảo")) }
    }
}
