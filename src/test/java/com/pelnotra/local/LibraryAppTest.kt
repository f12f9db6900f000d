package com.pelnotra.local

import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.media.SampleMedia

/** The library as MainActivity runs it: an empty store, favorites and video positions, opened files. */
@RunWith(RobolectricTestRunner::class)
class LibraryAppTest {
    private var harness: AppHarness? = null

    @After
    fun close() { harness?.close() }

    @Test
    fun emptyStoreShowsTheEmptyLibrary() {
        val harness = AppHarness(samples = false).also { harness = it }
        val activity = harness.start()
        assertTrue(activity.lifecycle.currentState == Lifecycle.State.RESUMED)
        assertEquals(emptyList<LocalMedia>(), harness.files)
        // No "library can't be updated" message.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun favoritesAndVideoPositionSurviveARestart() {
        val harness = AppHarness().also { harness = it }
        val activity = harness.start()
        val song = harness.files.first { it.title == "Bình minh" }
        activity.toggleFavorite(song.id)
        val videos = harness.files.filter { it.video }
        activity.playFromLibrary(videos, 0)
        harness.waitUntil { harness.controller!!.duration > 0 }
        harness.controller!!.pause()
        // A paused MediaController shows its old position until the session reports one from after
        // the pause; app time stands still between idles, so it passes before the seek.
        harness.idle()
        harness.controller!!.seekTo(400)
        harness.waitUntil { harness.controller!!.currentPosition == 400L }

        harness.restart()
        assertEquals(setOf(song.id), harness.state<Set<String>>("favorites"))
        assertEquals(400L, Library(harness.app).position(videos[0].id))
    }

    @Test
    fun filesPickedWhileTheControllerReconnectsAllPlay() {
        val harness = AppHarness(samples = false).also { harness = it }
        ComposeTree(harness.start()).click(uiText(R.string.mp_mo_tep_15e7053))
        val picker = shadowOf(harness.activity).nextStartedActivityForResult.intent
        val picked = SampleMedia.songs.take(2).map { Uri.fromFile(SampleMedia.song(harness.folder, it)) }
        // The picker stopped the app; back, the result comes before the controller is connected again,
        // and the files are read by then.
        harness.activityController!!.pause().stop().start()
        shadowOf(harness.activity).receiveResult(picker, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } })
        Thread.sleep(500)
        harness.activityController!!.resume()
        harness.waitUntil { harness.controller?.mediaItemCount == 2 }
        assertEquals(picked.map(Uri::toString), List(2) { harness.controller!!.getMediaItemAt(it).mediaId })
    }

    @Test
    fun viewIntentOpensAndPlaysTheFile() {
        val harness = AppHarness().also { harness = it }
        val (uri, title) = harness.app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE), null, null, null)!!
            .use { it.moveToLast(); ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) to it.getString(1) }
        harness.start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/x-wav").setClass(harness.app, MainActivity::class.java))
        val player = harness.controller!!
        harness.waitUntil { player.currentPosition > 0 }
        assertEquals(uri.toString(), player.currentMediaItem!!.mediaId)
        // The title is the file's tag, not its name.
        assertEquals(title, player.mediaMetadata.title.toString())
        assertTrue(player.playWhenReady)
        assertNull(player.playerError)
    }
}
