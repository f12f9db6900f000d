package com.pelnotra.local

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.media3.common.C
import java.io.File
import java.nio.file.Files
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.media.SampleMedia

/** The video player as MainActivity opens it, driving the real PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    // The sample lasts 2 s, less than any seek step: a 12-second "hoang-hon" takes its place.
    private val folder = Files.createTempDirectory("media").toFile().also { folder ->
        SequenceEncoder.createSequenceEncoder(File(folder, SampleMedia.VIDEO).apply { parentFile.mkdirs() }, 1).run {
            repeat(12) { encodeNativeFrame(Picture.create(96, 64, ColorSpace.RGB)) }
            finish()
        }
    }
    private val harness = AppHarness(folder)

    @After fun close() = harness.close()

    /** A finger's tap on the picture at [x] (a fraction of its width), above the middle buttons. */
    private fun touch(x: Float) {
        val view = harness.activity.window.decorView
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.width * x, view.height / 4f, 0))
        harness.idle(50)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.width * x, view.height / 4f, 0))
        harness.idle(50)
    }

    @Test
    fun aVideoPlaysFullScreenAndItsControlsSeekSpeedMarkAndLoop() {
        harness.app.getSharedPreferences(ARTWORK_PREFS, 0).edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, false).commit()
        val tree = ComposeTree(harness.start())
        val player = harness.controller!!
        val options = uiText(R.string.mp_tuy_chon_video_a04856b)
        fun tap(text: String) { tree.click(text); harness.idle(300) }
        // The options menu stays open until an entry is tapped: no idle in between.
        fun option(entry: Int) { tree.click(options); tap(uiText(entry)) }
        tap(MainTab.FOLDERS.label)
        tap("Movies")
        tap("hoang-hon")
        harness.waitUntil { player.isPlaying }
        assertTrue(harness.state<Boolean>("fullPlayer") && tree.has(options) && !tree.has(MainTab.HOME.label))

        // Paused, the controls stay until a tap on the picture hides them; another tap shows them
        // (a single tap counts once no second one follows in time, on a real-time clock).
        tap(uiText(R.string.mp_tam_dung_b8d3bf3))
        assertFalse(player.playWhenReady)
        touch(0.5f)
        harness.waitUntil { !tree.has(options) }
        touch(0.5f)
        harness.waitUntil { tree.has(options) }
        // A double tap on the right third goes 10 seconds on.
        val start = player.currentPosition
        touch(0.9f)
        touch(0.9f)
        assertEquals(start + 10_000, player.currentPosition)

        // The seek buttons, turned on with a step of 5 seconds, move by that step.
        option(R.string.video_controls)
        tap(uiText(R.string.video_seek_buttons))
        tap(uiText(R.string.video_button_time))
        tap(uiText(R.string.video_seconds, 5))
        tap(uiText(R.string.mp_ong_d2b73ab))
        tap(uiText(R.string.video_back_seconds, 5))
        assertEquals(start + 5_000, player.currentPosition)

        // Speed 1.5 plays at once and is kept for this video alone.
        option(R.string.video_speed)
        tap("1.5")
        assertEquals(1.5f, player.playbackParameters.speed)
        val id = player.currentMediaItem!!.mediaId
        assertEquals(listOf(1.5f, 1f), listOf(videoPreferences(harness.app).videoSpeed(id), videoPreferences(harness.app).videoSpeed()))
        harness.activity.onBackPressedDispatcher.onBackPressed()
        harness.idle(500)

        // A bookmark is listed, stored, and jumps back to its position.
        val mark = player.currentPosition
        option(R.string.video_bookmark)
        tap(uiText(R.string.video_bookmark_save))
        tap(uiText(R.string.video_back_seconds, 5))
        tap("0:00:%02d".format(mark / 1_000))
        assertEquals(mark, player.currentPosition)
        assertEquals(listOf(mark), harness.app.getSharedPreferences("video_bookmarks", 0).videoBookmarks(id))
        tap(uiText(R.string.mp_ong_d2b73ab))

        // A, then B: B at or before A is refused; past A it is set and playback goes back to A.
        tap(uiText(R.string.video_back_seconds, 5))
        option(R.string.video_segment)
        tap(uiText(R.string.video_set_a))
        tap(uiText(R.string.video_set_b))
        assertEquals(uiText(R.string.video_b_after_a), ShadowToast.getTextOfLatestToast())
        tap(uiText(R.string.video_forward_seconds, 5))
        tap(uiText(R.string.video_set_b))
        assertEquals(start, player.currentPosition)
        // Playing, it comes back to A after B (the loop's wait runs on a real-time clock).
        tap(uiText(R.string.mp_phat_fea21a8))
        var passedB = false
        harness.waitUntil { player.currentPosition.let { passedB = passedB || it >= start + 5_000; passedB && it < start + 5_000 } }

        // An SRT picked from the tracks sheet's browse button is attached to the item that played.
        player.pause()
        harness.idle(300)
        if (!tree.has(options)) { touch(0.5f); harness.waitUntil { tree.has(options) } }
        tap(uiText(R.string.video_subtitles))
        tap(uiText(R.string.video_browse_subtitles))
        val srt = Uri.fromFile(File(folder, "hoang-hon.srt").apply { writeText("1\n00:00:00,000 --> 00:00:05,000\nXin chào\n") })
        shadowOf(harness.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(srt)) }
        harness.waitUntil { player.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri == srt }
        assertEquals(id, player.currentMediaItem!!.mediaId)

        // Left mid-way and opened again, the video asks to resume (setting 1) or starts over (setting 2).
        harness.activity.onBackPressedDispatcher.onBackPressed()
        harness.idle(500)
        player.seekTo(7_000)
        videoPreferences(harness.app).edit().putInt(VideoChoice.RESUME.name, 1).commit()
        tap("hoang-hon")
        harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).run { assertEquals(uiText(R.string.video_resume_at, "0:07"), text.toString()); performClick() }
        harness.waitUntil { player.isPlaying }
        assertTrue(player.currentPosition >= 7_000)
        harness.activity.onBackPressedDispatcher.onBackPressed()
        videoPreferences(harness.app).edit().putInt(VideoChoice.RESUME.name, 2).commit()
        tap("hoang-hon")
        harness.waitUntil { player.isPlaying && player.currentPosition < 7_000 }
    }

    @Test
    fun audioOnlyLastsUntilAnotherItemPlaysAndAnOpenedVideoShowsItsPicture() {
        SampleMedia.video(File(folder, "Movies/bau-troi.mp4"))
        harness.app.getSharedPreferences(ARTWORK_PREFS, 0).edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, false).commit()
        val tree = ComposeTree(harness.start())
        val player = harness.controller!!
        val options = uiText(R.string.mp_tuy_chon_video_a04856b)
        fun open(title: String) {
            tree.click(title)
            harness.waitUntil { player.currentMediaItem?.mediaMetadata?.title.toString() == title && tree.has(options) }
            assertFalse(C.TRACK_TYPE_VIDEO in player.trackSelectionParameters.disabledTrackTypes)
        }
        fun back() { harness.activity.onBackPressedDispatcher.onBackPressed(); harness.idle(500) }
        tree.click(MainTab.FOLDERS.label)
        tree.click("Movies")
        open("hoang-hon")
        tree.click(options)
        tree.click(uiText(R.string.video_audio_only))
        harness.idle(300)
        assertTrue(tree.has(uiText(R.string.mp_hen_gio_tat_d826d2b)) && !tree.has(options))
        assertTrue(C.TRACK_TYPE_VIDEO in player.trackSelectionParameters.disabledTrackTypes)
        back()
        open("bau-troi")
        back()
        open("hoang-hon")
    }
}
