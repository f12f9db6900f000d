package com.pelnotra.local

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelnotra.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.media.EmbeddedPictureStandIn

/** Covers as the app shows them: embedded, and fetched online (from the stand-in server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [EmbeddedPictureStandIn::class])
class ArtworkAppTest {
    private val h = AppHarness()

    @After fun close() { h.close(); StandInServer.stop(); resetOnlineArtworkClock() }

    private fun play(title: String) = h.controller!!.run {
        setMediaItem(h.files.first { it.title == title }.toMediaItem())
        prepare()
    }

    /** The colours drawn across the row that shows [text] (its cover among them), at the text's height. */
    private fun ComposeTree.coloursAt(text: String): Set<Int> {
        val box = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }.boundsInWindow
        val view = h.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return (0 until box.right.toInt()).map { shot.getPixel(it, box.center.y.toInt()) }.toSet()
    }

    @Test
    fun aSongsEmbeddedCoverShowsInTheLibrary() {
        val tree = ComposeTree(h.start())
        tree.click(MainTab.LIBRARY.label)
        // The sample "Bình minh" carries a teal PNG in its tag.
        h.waitUntil(20_000) { 0xFF008080.toInt() in tree.coloursAt("Bình minh") }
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
        // The stand-in knows this sample artist's Wikidata entry and Commons portrait (orange).
        h.waitUntil(20_000) { 0xFFD35400.toInt() in tree.coloursAt("Quốc Bảo") }
    }
}
