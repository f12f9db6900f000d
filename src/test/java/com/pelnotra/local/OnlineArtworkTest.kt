package com.pelnotra.local

import android.graphics.Bitmap
import com.pelnotra.stubs.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/**
 * OnlineArtwork's throttle and back-off stamps live as long as the test JVM, Robolectric's clock
 * only as long as a test: this sets them back to a new process's values.
 */
internal fun resetOnlineArtworkClock() = listOf("lastMusicBrainz" to -1100L, "musicBrainzRetryAt" to 0L, "networkRetryAt" to 0L)
    .forEach { (name, value) -> OnlineArtwork::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(OnlineArtwork, value) }

/** OnlineArtwork against the stand-in services (stubs/data/online-artwork.txt) and its disk cache. */
@RunWith(RobolectricTestRunner::class)
class OnlineArtworkTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun start() { resetOnlineArtworkClock(); StandInServer.start() }

    @After fun stop() { StandInServer.stop(); resetOnlineArtworkClock() }

    private fun get(artist: String, album: String = "", download: Boolean = true) = runBlocking {
        // MusicBrainz wants 1.1 s between requests: the clock moves on so the test never waits.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        OnlineArtwork.get(context, ArtworkQuery(artist, album), download)
    }

    @Test
    fun coverNeedsOneReleaseGroupAndAllowedHosts() {
        assertEquals(
            ArtworkCredit("Cover Art Archive", "https://musicbrainz.org/release-group/0b3f6a52-7c1e-4f0e-9a51-2d6c7e1f4a01/cover-art"),
            get("Sông Lam Band", "Mùa Nước Nổi")?.credit,
        )
        assertNull("two release groups", get("Quiet Tide", "Bến Đợi"))
        assertNull("redirect to a host outside the list", get("Broken Signal", "Xa Xôi"))
        assertNull("unknown album", get("Sông Lam Band", "Không Có"))
    }

    @Test
    fun portraitNeedsAFreeLicence() {
        assertEquals(
            ArtworkCredit("Wikimedia Commons", "https://commons.wikimedia.org/wiki/File:Lumen_Choir_2019.png",
                "Mai Anh", "CC BY-SA 4.0", "https://creativecommons.org/licenses/by-sa/4.0/"),
            get("Lumen Choir")?.credit,
        )
        assertNull("CC BY-NC", get("Quiet Tide"))
    }

    @Test
    fun serverErrorPausesDownloadsForAMinute() {
        assertNull(get("Broken Signal", "Giờ Tĩnh"))
        assertNull(get("Lumen Choir", "Lặng Im"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // MusicBrainz credits it to "Lumen Choir & Friends": Wikidata names the release group.
        assertEquals(
            "https://musicbrainz.org/release-group/2f4a6c8e-0b1d-4f3a-9c5e-7d9f1b3d5f06/cover-art",
            get("Lumen Choir", "Lặng Im")?.credit?.page,
        )
    }

    @Test
    fun diskCacheServesOnlyEntriesYoungerThanThirtyDays() {
        val directory = File(context.cacheDir, "online-artwork").apply { mkdirs() }
        val image = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        for ((album, days) in listOf("fresh" to 29L, "old" to 30L)) {
            val key = MessageDigest.getInstance("SHA-256").digest("cached artist\u0000$album".toByteArray())
                .joinToString("") { "%02x".format(it) }
            File(directory, "$key.image").writeBytes(image)
            File(directory, "$key.json").writeText(JSONObject().put("provider", "Cover Art Archive")
                .put("page", "https://musicbrainz.org/").put("saved", System.currentTimeMillis() - days * 86_400_000).toString())
        }
        assertEquals("Cover Art Archive", get("Cached Artist", "Fresh")?.credit?.provider)
        // The stale entry is dropped, and the stand-in knows nothing to replace it.
        assertNull(get("Cached Artist", "Old"))
    }
}
