package com.pelnotra.local

import com.pelnotra.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ecosystem catalog's choice between bundled, cached and remote copies, and its icons. */
@RunWith(RobolectricTestRunner::class)
class EcosystemTest {
    private val context = RuntimeEnvironment.getApplication()
    private val base = "https://community.example/file/app/"

    @After fun stop() = StandInServer.stop()

    private fun version() = runBlocking { ecosystemCatalogRefresh(context) }.version

    private fun icon(url: String, version: Int) = runBlocking { ecosystemIconAvatar(context, url, version) }

    @Test
    fun keepsTheNewestValidCatalogAndLoadsOnlyNamedIcons() {
        // The stand-in serves a copy of its data that the test can spoil; empty at first, it answers 404.
        val data = File(context.cacheDir, "stand-in")
        val served = File(data, "ecosystem/he-sinh-thai-websites.json")
        StandInServer.start(443, data)
        try {
            // The served folder is still empty, so the 404 leaves the bundled catalog, version 1.
            assertEquals("bundled", 1, version())
            File("stubs/data").copyRecursively(data)
            assertEquals("remote", 2, version())
            served.writeText("{")
            assertEquals("broken answer", 2, version())
            served.writeText("""{"schemaVersion":1,"catalogVersion":1,"sites":[{"title":"A","url":"https://a.example/"}]}""")
            // A valid answer with catalogVersion 1 is below the 2 already held, so it is not
            // taken.
            assertEquals("older answer", 2, version())
        } finally {
            StandInServer.stop()
        }
        assertEquals("cached", 2, version())
        assertNotNull("bundled icon", icon(base + "community.webp", 1))
        // An icon URL must match the bundled one exactly. A different letter case, a path leaving
        // the folder, another host and the empty string each give null.
        for (url in listOf(base + "Community.webp", base + "../ecosystem/community.webp", "https://other.example/file/app/community.webp", "")) {
            assertNull(url, icon(url, 1))
        }
    }

    @Test
    fun invalidCachedCatalogsGiveWayToTheBundledOne() {
        StandInServer.start(443, File(context.cacheDir, "nothing"))
        val cache = File(context.filesDir, "ecosystem-he-sinh-thai-websites.json")
        val site = """{"title":"A","url":"https://a.example/"}"""
        // Each of these breaks one rule: schema 2, a non-integer or zero catalogVersion, no sites,
        // a blank title, or a site that is not an object. Each falls back to bundled version 1.
        for (catalog in listOf(
            """{"schemaVersion":2,"catalogVersion":5,"sites":[$site]}""",
            """{"schemaVersion":1,"catalogVersion":5.0,"sites":[$site]}""",
            """{"schemaVersion":1,"catalogVersion":0,"sites":[$site]}""",
            """{"schemaVersion":1,"catalogVersion":5,"sites":[]}""",
            """{"schemaVersion":1,"catalogVersion":5,"sites":[$site,{"title":" ","url":"https://b.example/"}]}""",
            """{"schemaVersion":1,"catalogVersion":5,"sites":[$site,"x"]}""",
        )) {
            cache.writeText(catalog)
            assertEquals(catalog, 1, version())
        }
        cache.writeText("""{"schemaVersion":1,"catalogVersion":5,"sites":[$site]}""")
        assertEquals(5, version())
    }
}
