package com.pelnotra.local

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.media.SurfaceViewStandIn

/** "Chụp khung hình" copies the video's picture and saves it as a PNG where the user picks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SurfaceViewStandIn::class])
class VideoCaptureTest {
    private val harness = AppHarness()

    @After fun close() = harness.close()

    @Test
    fun aCapturedFrameIsSavedAsPngWhereThePickerSays() {
        val tree = ComposeTree(harness.start())
        fun tap(text: String) { tree.click(text); harness.idle(300) }
        // The options menu stays open until an entry is tapped: no idle in between.
        fun option(entry: Int) { tree.click(uiText(R.string.mp_tuy_chon_video_a04856b)); tap(uiText(entry)) }
        tap(MainTab.FOLDERS.label)
        tap("Movies")
        tap("hoang-hon")
        harness.waitUntil { harness.controller!!.isPlaying }
        tap(uiText(R.string.mp_tam_dung_b8d3bf3))

        // The capture entry is off until turned on in the control settings.
        option(R.string.video_controls)
        tap(uiText(R.string.video_capture))
        tap(uiText(R.string.mp_ong_d2b73ab))
        option(R.string.video_capture)

        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        shadowOf(harness.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // A PNG file starts with 0x89 "PNG".
        harness.waitUntil { file.readBytes().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        harness.waitUntil { ShadowToast.getTextOfLatestToast() == uiText(R.string.video_capture_saved) }
    }
}
