package com.pelnotra.local

import com.pelnotra.stubs.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.media.EmbeddedPictureStandIn
import stubs.media.SurfaceViewStandIn

/**
 * The start (scripts/start.sh), not a test: runs the app as the phone would under Robolectric — the
 * stand-in media store holding the sample files, the stand-in HTTPS server, PlaybackService, and
 * MainActivity from the launcher intent — waits for the scan, then taps each text named in the
 * system property start.steps (split by U+001F) in turn, printing what the screen shows and saving a
 * screenshot after each step under target/start/; a step "#n" taps the n-th icon button that has no label.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class, EmbeddedPictureStandIn::class, SurfaceViewStandIn::class])
class AppStart {
    @Test
    fun start() {
        StandInServer.start()
        val harness = AppHarness()
        try {
            harness.start()
            harness.idle(2_000)
            val tree = ComposeTree(harness.activity)
            val steps = System.getProperty("start.steps").orEmpty().split('\u001f').map(String::trim).filter(String::isNotEmpty)
            show(tree, 0, "main screen")
            steps.forEachIndexed { index, step ->
                // "#n" taps the n-th button that has no text or description (an icon button).
                if (step.startsWith("#")) tree.clickUnlabeled(step.drop(1).toInt()) else tree.click(step)
                // App time runs with real time, as the audio sink plays at real speed; the screen is
                // laid out meanwhile, as a device's frames do (lazy rows compose there).
                repeat(System.getProperty("start.wait", "1500").toInt() / 20) { harness.idle(4); tree.nodes(); Thread.sleep(20) }
                show(tree, index + 1, step)
            }
        } finally {
            harness.close()
            StandInServer.stop()
        }
    }

    private fun show(tree: ComposeTree, index: Int, title: String) {
        val file = File("target/start/%02d.png".format(index))
        tree.screenshot(file)
        println("== $title ($file)\n" + tree.texts().joinToString(" | "))
    }
}
