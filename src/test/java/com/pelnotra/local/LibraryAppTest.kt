package com.pelnotra.local

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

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
        harness.controller!!.seekTo(400)
        harness.idle()

        harness.restart()
        assertEquals(setOf(song.id), harness.state<Set<String>>("favorites"))
        assertEquals(400L, Library(harness.app).position(videos[0].id))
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
