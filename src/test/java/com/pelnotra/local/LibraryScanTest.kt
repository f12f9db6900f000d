package com.pelnotra.local

import android.Manifest
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.media.MediaStoreStandIn
import stubs.media.SampleMedia

/** The scan job: MediaStore rows, tag reads for changed files only, the index, added and removed files. */
@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("media").toFile().also(SampleMedia::write)

    init {
        MediaStoreStandIn.install(folder)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
    }

    private class Outcome(val files: List<LocalMedia>, val progress: List<Pair<Int, Int>>)

    private fun scan(recheckTags: Boolean = false, yieldReads: Boolean = false): Outcome = runBlocking {
        val progress = mutableListOf<Pair<Int, Int>>()
        var files: List<LocalMedia>? = null
        Library(app).scan(recheckTags, { found, saved -> progress += found to saved }, { yieldReads }, { files = it })
        Outcome(files!!, progress)
    }

    private fun indexed() = LocalLibraryIndex(app).use { it.read() }

    @Test
    fun scanReadsChangedFilesOnlyAndFollowsTheFolder() {
        val first = scan()
        assertEquals(listOf("Bình minh", "hoang-hon", "Mưa chiều", "Sương sớm"), first.files.map { it.title })
        val song = first.files.first { it.title == "Bình minh" }
        // Tags MediaStore doesn't give come from the retriever.
        assertEquals(listOf("Lan Anh", "Ban mai", "Pop", "Ban mai"), listOf(song.artist, song.album, song.genre, song.folder))
        assertEquals(1, song.track)
        assertTrue(first.files.single { it.title == "hoang-hon" }.video)
        assertEquals(4 to 4, first.progress.last())
        assertEquals(first.files.toSet(), indexed().map { it.item }.toSet())

        // An unchanged file is taken from the index: a changed tag is not read until a recheck.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, song.uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bình minh (bản mới)")
        val second = scan()
        assertEquals(4 to 4, second.progress.first())
        assertTrue(second.files.any { it.title == "Bình minh" })
        assertTrue(scan(recheckTags = true).files.any { it.title == "Bình minh (bản mới)" })

        // A file added to the folder appears, a removed one disappears from the list and the index.
        File(folder, SampleMedia.songs[2].path).delete()
        SampleMedia.song(folder, SampleMedia.Song("Music/Mới/gio-dong.wav", "Gió đông", "Minh Tâm", "Mùa đông", "Ballad", seconds = 1))
        val third = scan()
        assertEquals(listOf("Bình minh (bản mới)", "Gió đông", "hoang-hon", "Sương sớm"), third.files.map { it.title })
        assertEquals(third.files.map { it.id }.toSet(), indexed().map { it.item.id }.toSet())

        // A renamed file keeps its time and size; untagged, it is listed by its new name.
        val video = third.files.single { it.video }
        app.contentResolver.update(video.uri, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "hoang-hon-2.mp4") }, null, null)
        assertEquals("hoang-hon-2", scan().files.single { it.id == video.id }.title)
    }

    @Test
    fun yieldedTagReadsAreLeftForTheNextScan() {
        val yielded = scan(yieldReads = true)
        // MediaStore's own values stand in for the tags; the genre only the file's tags know.
        val song = yielded.files.first { it.title == "Bình minh" }
        assertEquals("" to "Lan Anh", song.genre to song.artist)
        assertTrue(indexed().all { it.revision == "" })
        assertEquals("Pop", scan().files.first { it.title == "Bình minh" }.genre)
        assertTrue(indexed().none { it.revision == "" })
    }
}
