package com.pelnotra.local

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** GenreArtwork.find's rules over the bundled assets/genre_covers. */
@RunWith(RobolectricTestRunner::class)
class GenreArtworkTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun cover(title: String) = runBlocking { GenreArtwork.load(context, title) }!!

    @Test
    fun matchesAliasesWholeTokensAndLicensedTitles() = runBlocking {
        val titles = listOf(
            "NHẠC VÀNG", "R & B", "Vietnamese pop ballad", "rb", "Jazz",
            "popular", "rb classics", "www.pop.net", "jazz", "Lo-fi",
        )
        assertEquals(setOf("NHẠC VÀNG", "R & B", "Vietnamese pop ballad", "rb", "Jazz"), GenreArtwork.titlesWithCover(context, titles))
        // The earliest token wins, and the longer alias at the same place; one file gives one bitmap.
        assertSame(cover("Pop Rock").bitmap, cover("pop rock ballad").bitmap)
        assertSame(cover("Rock").bitmap, cover("ballad rock pop").bitmap)
        // An unknown genre gets the default cover, without credit; a licensed one carries its credit.
        assertSame(cover("").bitmap, cover("Lo-fi").bitmap)
        assertNull(cover("Lo-fi").credit)
        assertEquals(
            ArtworkCredit("Wikimedia Commons · Jazz placeholder.webp", "https://commons.wikimedia.org/wiki/File:Jazz_placeholder.webp",
                "Placeholder art of this project", "CC0", "https://creativecommons.org/publicdomain/zero/1.0/"),
            cover("Jazz").credit,
        )
    }
}
