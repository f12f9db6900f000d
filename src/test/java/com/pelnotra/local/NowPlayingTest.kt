package com.pelnotra.local

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Audio playback from a tapped track through PlaybackService, and the Now Playing screen's controls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class NowPlayingTest {
    private var harness: AppHarness? = null
    private lateinit var tree: ComposeTree

    @After
    fun close() {
        harness?.close()
        SleepTimer.cancel()
    }

    /** The clickable node around the one whose text or description is exactly [text]. */
    private fun node(text: String): SemanticsNode {
        var node: SemanticsNode? = tree.nodes().firstOrNull { n ->
            text in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        } ?: error("no \"$text\" in ${tree.texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node!!
    }

    private fun tap(text: String) {
        tree.click(text)
        harness!!.idle(200)
    }

    /** The service's own player, the one the session wraps. */
    private val servicePlayer: Player get() = harness!!.playbackService.sessions.single().player

    /**
     * Starts the app over the sample songs (plus [extra] written into its folder), taps the track
     * named [title] in the library and opens the full player from the mini player once it plays or
     * fails.
     */
    private fun openNowPlaying(title: String = "Bình minh", extra: (File) -> Unit = {}): MediaController {
        val harness = AppHarness().also { harness = it }
        extra(harness.folder)
        val activity = harness.start()
        tree = ComposeTree(activity)
        val player = harness.controller!!
        // Repeating the list keeps the 10-second songs going for as long as a test needs.
        player.repeatMode = Player.REPEAT_MODE_ALL
        tap("Thư viện")
        tap(title)
        harness.waitUntil { player.isPlaying || player.playerError != null }
        tree.nodes().first { it.config.getOrNull(SemanticsActions.OnClick)?.label == uiText(R.string.mp_mo_trinh_phat_97987bf) }
            .config[SemanticsActions.OnClick].action!!()
        harness.idle(300)
        return player
    }

    @Test
    fun tappedTrackPlaysThroughTheServiceAndShowsInNowPlaying() {
        val player = openNowPlaying()
        val harness = harness!!
        assertTrue(servicePlayer.isPlaying)
        val position = servicePlayer.currentPosition
        harness.waitUntil { servicePlayer.currentPosition > position }
        val item = player.currentMediaItem!!
        for (text in listOf(item.mediaMetadata.title.toString(), item.mediaMetadata.artist.toString(), "00:10", "PCM · 128 kbps")) {
            assertTrue(text, tree.has(text))
        }
        // PlaybackService counts the play into the history.
        harness.waitUntil { (PlaybackHistory.read(harness.app)[item.mediaId]?.count ?: 0) >= 1 }

        // The details dialog (last header button) names the file's format.
        val header = node(uiText(R.string.mp_danh_sach_phat_456edff))
        tree.nodes().filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.center.y == header.boundsInRoot.center.y }
            .maxBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        harness.idle(200)
        assertTrue(tree.has(uiText(R.string.mp_tep_tren_thiet_bi_50e83e3) + " · PCM · 128 kbps"))
    }

    @Test
    fun transportQueueAndRepeatChangeThePlayer() {
        val player = openNowPlaying()
        val harness = harness!!
        tap(uiText(R.string.mp_tam_dung_b8d3bf3))
        assertFalse(player.playWhenReady)

        // Next moves on and counts a skip of the played track; previous (near the start) goes back.
        val skipped = player.currentMediaItem!!.mediaId
        val index = player.currentMediaItemIndex
        harness.waitUntil { PlaybackHistory.read(harness.app)[skipped] != null }
        tap(uiText(R.string.mp_phat_tiep_32ef7e5))
        assertEquals((index + 1) % 3, player.currentMediaItemIndex)
        harness.waitUntil { PlaybackHistory.read(harness.app)[skipped]?.skips == 1 }
        tap(uiText(R.string.mp_phat_truoc_84f4858))
        assertEquals(index, player.currentMediaItemIndex)

        // Dragging the seek bar seeks once it is let go.
        tree.nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(5_000f)
        harness.idle(200)
        assertEquals(5_000L, player.currentPosition)

        tap(uiText(R.string.mp_phat_ngau_nhien_2152e6f))
        assertTrue(player.shuffleModeEnabled)
        tap(uiText(R.string.mp_tat_phat_ngau_nhien_382c8bc))
        assertFalse(player.shuffleModeEnabled)

        // The repeat button cycles all -> one -> off -> all.
        tap(uiText(R.string.mp_ang_lap_danh_sach_4e8d224))
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        tap(uiText(R.string.mp_ang_lap_mot_tep_5dde074))
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        tap(uiText(R.string.mp_bat_lap_550993e))
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)

        // The queue sheet lists the queue; a tapped row plays that track and closes the sheet.
        tap(uiText(R.string.mp_danh_sach_b27f473))
        assertTrue(tree.has(uiText(R.string.mp_p1_bai_hat_e28abb6, "3")))
        val target = player.getMediaItemAt((player.currentMediaItemIndex + 1) % 3).mediaMetadata.title.toString()
        tap(target)
        assertEquals(target, player.currentMediaItem!!.mediaMetadata.title.toString())
        assertTrue(player.playWhenReady)
        assertFalse(tree.has(uiText(R.string.mp_danh_sach_ang_phat_324441d)))
    }

    @Test
    fun sleepTimerFinishesTheTrackOrFadesAndPausesAtItsDeadline() {
        val player = openNowPlaying()
        val harness = harness!!
        // "After this track": the player pauses at the end of the current item.
        tap(uiText(R.string.mp_hen_gio_tat_d826d2b))
        val index = player.currentMediaItemIndex
        tap(uiText(R.string.mp_het_bai_hat_hien_tai_bbc66e5))
        harness.waitUntil { SleepTimer.active.value == null }
        harness.idle(200)
        assertFalse(player.playWhenReady)
        assertEquals(index, player.currentMediaItemIndex)
        assertTrue(player.currentPosition >= 9_000)

        // 15 minutes with the fade switch on (its default): the label counts down, and the service
        // lowers the volume at half and three quarters of the time, then pauses and restores it.
        tap(uiText(R.string.mp_phat_fea21a8))
        tap(uiText(R.string.mp_hen_gio_tat_d826d2b))
        tap(uiText(R.string.mp_p1_phut_2fe3fea, 15))
        assertEquals(15 * 60_000L, SleepTimer.active.value!!.durationMs)
        harness.idle(1_000)
        assertTrue(tree.texts().toString(), tree.texts().any { it.matches(Regex("1[45]:\\d\\d")) })
        harness.stop()
        harness.idle(8 * 60_000)
        assertEquals(.75f, servicePlayer.volume)
        harness.idle(4 * 60_000)
        assertEquals(.5f, servicePlayer.volume)
        assertTrue(servicePlayer.playWhenReady)
        harness.idle(3 * 60_000)
        assertFalse(servicePlayer.playWhenReady)
        assertEquals(1f, servicePlayer.volume)
        assertEquals(null, SleepTimer.active.value)
    }

    @Test
    fun unplayableFileShowsTheErrorText() {
        val player = openNowPlaying("hong") { File(it, "Music/hong.wav").writeText("not a sound") }
        assertTrue(player.playerError != null)
        assertTrue(tree.has(uiText(R.string.mp_khong_the_phat_tep_nay_kiem_tra_quyen_truy_cap_h_7e85d88)))
    }

    @Test
    fun sleepScheduleStepsTheVolumeDownToItsDeadline() {
        val faded = SleepSchedule(startMs = 1_000, durationMs = 1_200_000, fade = true, finishTrack = false)
        assertEquals(listOf(1f, .75f, .75f, .5f), listOf(600_999L, 601_000L, 900_999L, 901_000L).map(faded::volumeFactor))
        assertEquals(listOf(601_000L, 901_000L, 1_201_000L), listOf(1_000L, 601_000L, 901_000L).map(faded::nextCheck))
        // Without fade the only check is the deadline; the after-this-track mode has no deadline.
        val plain = faded.copy(fade = false)
        assertEquals(1f, plain.volumeFactor(1_100_000))
        assertEquals(1_201_000L, plain.nextCheck(1_000))
        assertEquals(null, faded.copy(durationMs = null).deadlineMs)
    }

    @Test
    fun formatLabelNamesTheCodecAndBitrate() {
        val label = Class.forName("com.pelnotra.local.NowPlayingKt").getDeclaredMethod("formatLabel", Format::class.java)
            .apply { isAccessible = true }
        fun label(mime: String?, bitrate: Int) =
            label.invoke(null, Format.Builder().setSampleMimeType(mime).setAverageBitrate(bitrate).build())
        assertEquals("MP3 · 320 kbps", label(MimeTypes.AUDIO_MPEG, 320_000))
        assertEquals("FLAC", label(MimeTypes.AUDIO_FLAC, Format.NO_VALUE))
        assertEquals("", label(MimeTypes.AUDIO_AC3, 999))
        assertEquals("", label.invoke(null, null))
    }
}
