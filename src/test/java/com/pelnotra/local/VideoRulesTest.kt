package com.pelnotra.local

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the video screen rests on: stored choices, the jump field's time input, stored bookmarks. */
@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun attach() = AppPreferences.attach(app)

    @Test
    fun choicesReadWhatTheSettingsDialogStoresAndShowIt() {
        val prefs = videoPreferences(app)
        // Nothing stored: resume at the saved position, hold at 2×.
        assertEquals(0, VideoChoice.RESUME.read(prefs))
        assertEquals(200, VideoChoice.FAST.read(prefs))
        // The dialog stores under the constant's name.
        prefs.edit().putInt(VideoChoice.RESUME.name, 2).putInt(VideoChoice.HIDE.name, 5).commit()
        assertEquals(2, VideoChoice.RESUME.read(prefs))
        assertEquals(5, VideoChoice.HIDE.read(prefs))
        // RESUME's values are what MainActivity.play does with them: resume, ask, start over.
        assertEquals(
            listOf(R.string.video_resume_always, R.string.video_resume_ask, R.string.video_resume_never).map { uiText(it) },
            VideoChoice.RESUME.values.map(VideoChoice.RESUME::display),
        )
        assertEquals("1.5×", VideoChoice.FAST.display(150))
        assertEquals(uiText(R.string.video_seconds, 30), VideoChoice.LONG_SEEK.display(30))
    }

    @Test
    fun timeInputParsesSecondsMinutesAndHours() {
        val parse = Class.forName("com.pelnotra.local.VideoOptionsKt")
            .getDeclaredMethod("videoTimeInput", String::class.java).apply { isAccessible = true }
        fun input(text: String) = parse.invoke(null, text) as Long?
        assertEquals(90_000L, input("90"))
        assertEquals(65_000L, input(" 1:05 "))
        assertEquals(3_723_000L, input("1:02:03"))
        // Minutes and seconds after the first part stay under 60; the first part is capped.
        assertEquals(null, input("1:60"))
        assertEquals(null, input("1000001"))
        assertEquals(null, input("1:2:3:4"))
        assertEquals(null, input("-5"))
        assertEquals(null, input("1:"))
        assertEquals(null, input(""))
    }

    @Test
    fun bookmarksReadBothStoredForms() {
        val prefs = app.getSharedPreferences("video_bookmarks", Context.MODE_PRIVATE)
        prefs.edit().putLong("single", 5_000).putLong("negative", -1).putString("list", "30000,5000,x,-2,30000").commit()
        assertEquals(listOf(5_000L), prefs.videoBookmarks("single"))
        assertEquals(emptyList<Long>(), prefs.videoBookmarks("negative"))
        assertEquals(listOf(5_000L, 30_000L), prefs.videoBookmarks("list"))
        assertEquals(emptyList<Long>(), prefs.videoBookmarks("missing"))
        prefs.saveVideoBookmarks("saved", listOf(1_000L, 2_000L))
        assertEquals(listOf(1_000L, 2_000L), prefs.videoBookmarks("saved"))
    }
}
