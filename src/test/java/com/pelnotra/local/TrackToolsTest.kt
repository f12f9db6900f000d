/*
 * Tests the per-track tools reached from a row's long-press sheet: tag overrides, the tag editor
 * with its cover and lyrics, rename, delete, details with the play count, lyric files and the
 * ringtone. The UI tests go through start(), which reuses one AppHarness, so a test can stop and
 * start again on the same stored data. tool() long-presses a row and taps an action, and pick()
 * answers the document request the app just made. Two tests call readTrackTags, writeTrackTags and
 * saveTrackTags directly to pin down their storage rules without the UI.
 */
package com.pelnotra.local

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The track tools as the track actions sheet reaches them, on the stand-in media store. */
@RunWith(RobolectricTestRunner::class)
class TrackToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var harness: AppHarness? = null

    @After fun close() { harness?.close() }

    /** Starts the app on the sample library and shows the Library tab's tracks. */
    private fun start(): ComposeTree {
        // Reusing the harness lets a test stop it and call start() again on the same folder and
        // preferences, to check what outlives a restart.
        val h = harness ?: AppHarness().also { harness = it }
        h.start()
        // Every UI test begins on the Library tab, where the song rows can be long-pressed.
        return ComposeTree(h.activity).also { it.tap(MainTab.LIBRARY.label); h.idle(200) }
    }

    /** A node's texts: its text, a field's text and label, its description. */
    private fun texts(node: SemanticsNode) = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The first node that shows exactly [text] and has the action [key]. */
    private fun <T : Function<Boolean>> ComposeTree.node(text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>) =
        nodes().firstOrNull { key in it.config && text in texts(it) } ?: error("No \"$text\" with $key in ${texts()}")

    private fun ComposeTree.tap(text: String) { click(text); harness!!.idle(100) }

    /**
     * Finds the field by its current text or label, replaces its text through SetText, then idles
     * so the new value reaches the app's state.
     */
    private fun ComposeTree.type(field: String, value: String) { node(field, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); harness!!.idle() }

    /** Opens a track's actions sheet by a long press on its row and picks [action]. */
    private fun ComposeTree.tool(title: String, action: String) {
        // The long press opens the actions sheet; the idle lets it compose before the action is
        // tapped.
        node(title, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!(); harness!!.idle(300)
        tap(action); harness!!.idle(300)
    }

    /** Answers the document picker the app just opened with [uri]. */
    private fun pick(uri: Uri) {
        val activity = shadowOf(harness!!.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The idle lets the app handle the returned URI before the test checks the result.
        harness!!.idle(100)
    }

    /**
     * Throws if no library file has the title.
     */
    private fun track(title: String) = harness!!.files.first { it.title == title }

    @Test fun tagOverridesRoundTripAndApplyOnlyTheListFields() {
        val tags = TrackTags("T", "A", "Al", "G", composer = "C", trackNumber = "3/12", discNumber = "x", rating = 9, cover = "c.webp")
        app.writeTrackTags("id", tags)
        // Absent optional fields come back absent; the rating is clamped to 0..5.
        assertEquals(tags.copy(rating = 5), app.readTrackTags("id"))
        app.writeTrackTags("id", null)
        assertNull(app.readTrackTags("id"))
        // Broken JSON and an entry without a required field read as no overrides.
        app.getSharedPreferences("track_tags", 0).edit().putString("a", "{").putString("b", """{"title":"T","artist":"A","album":"Al"}""").commit()
        assertNull(app.readTrackTags("a"))
        assertNull(app.readTrackTags("b"))
        val track = LocalMedia(Uri.parse("content://media/external/audio/media/1"), "Old", false, albumArtist = "AA", track = 7, disc = 2)
        val shown = tags.apply(track)
        // apply takes title, artist, album and genre from the tags and keeps the track's album
        // artist "AA". The track number comes from the part of "3/12" before the slash, giving 3,
        // and the unparsable disc "x" becomes 0.
        assertEquals(listOf<Any>("T", "A", "Al", "G", "AA", 3, 0), listOf(shown.title, shown.artist, shown.album, shown.genre, shown.albumArtist, shown.track, shown.disc))
        // Tags with no track or disc numbers keep the file's own 7 and 2.
        assertEquals(7 to 2, TrackTags("T", "A", "Al", "G").apply(track).let { it.track to it.disc })
    }

    @Test fun tagEditorSavesTagsCoverAndLyricsAndTheyOutliveARestart() {
        var ui = start()
        val id = track("Bình minh").id
        ui.tool("Bình minh", uiText(R.string.mp_chinh_sua_b59e652))
        // The editor's fields are found by the values they show: the current title, then the
        // current artist "Lan Anh".
        ui.type("Bình minh", "Bình minh mới")
        ui.type("Lan Anh", "Hà My")
        ui.type(uiText(R.string.mp_loi_bai_hat_8b3dbe0), "la la")
        ui.tap(uiText(R.string.mp_chon_anh_bia_d8a0261))
        // A 60×40 PNG is written into the harness folder and then picked as the cover.
        val image = File(harness!!.folder, "photo.png").apply { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", this) }
        pick(Uri.fromFile(image))
        // Waits for the text the editor shows once the picked image is processed, before saving.
        harness!!.waitUntil { ui.has(uiText(R.string.mp_a_cat_khung_thu_nho_va_nen_thanh_webp_4a8a093)) }
        ui.tap(uiText(R.string.mp_luu_a306970))
        // Saving is done when the new title shows and the editor's title text has left the screen.
        harness!!.waitUntil { ui.has("Bình minh mới") && !ui.has(uiText(R.string.mp_trinh_bien_tap_the_5ba8630)) }

        val cover = app.readTrackTags(id)!!.cover!!
        // The stored cover name must decode at 144.
        assertNotNull(loadEditedCover(app, cover, 144))
        assertEquals("la la", app.getSharedPreferences("track_lyrics", 0).getString(id, null))
        // Stopping and starting the same harness checks that the title and artist come from
        // storage.
        harness!!.stop()
        ui = start()
        assertTrue(ui.has("Bình minh mới") && ui.has("Hà My"))

        // Removing the cover stores a blank one (no art) and forgets the file.
        ui.tool("Bình minh mới", uiText(R.string.mp_chinh_sua_b59e652))
        ui.tap(uiText(R.string.mp_bo_anh_bia_0289119))
        ui.tap(uiText(R.string.mp_luu_a306970))
        // Removing the cover stores an empty name, and the old cover name then loads nothing.
        harness!!.waitUntil { app.readTrackTags(id)?.cover == "" }
        assertNull(loadEditedCover(app, cover, 144))
    }

    @Test fun aCoverThatCannotBeStoredChangesNothing() = runBlocking {
        // A plain file sits where the cover folder would be, so the cover cannot be written. The
        // save must then hand back no tags, reset saving to false and leave the stored lyrics
        // "old" instead of "new".
        File(app.filesDir, "edited-covers").writeText("a file where the folder goes")
        val track = LocalMedia(Uri.parse("content://media/external/audio/media/1"), "Song", false)
        val lyrics = app.getSharedPreferences("track_lyrics", 0).apply { edit().putString(track.id, "old").commit() }
        val saving = mutableStateOf(false)
        var handed: TrackTags? = null
        saveTrackTags(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), TrackTags("T", "A", "Al", "G"), app, lyrics, { handed = it }, null, saving, "new", track)
        assertNull(handed)
        assertFalse(saving.value)
        assertEquals("old", lyrics.getString(track.id, null))
        // The state write queued Compose's apply notice on the main looper; a notice left there
        // when the test ends is lost and stops recomposition in the tests after it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun renameRefusesASlashThenRenamesAndDeleteRemovesTheFile() {
        val ui = start()
        val folder = harness!!.folder
        ui.tool("Mưa chiều", uiText(R.string.mp_oi_ten_tep_ee2a4de))
        // The field shows the file's name once read from the store.
        harness!!.waitUntil { ui.nodes().any { "mua-chieu.wav" in texts(it) } }
        ui.type("mua-chieu.wav", "a/b.wav")
        harness!!.idle()
        val rename = uiText(R.string.mp_oi_ten_6f2be84)
        // A name containing a slash must leave the rename button disabled.
        assertTrue(SemanticsProperties.Disabled in ui.node(rename, SemanticsActions.OnClick).config)
        ui.type("a/b.wav", "mua-chieu-2.wav")
        harness!!.idle()
        ui.tap(rename)
        // The rename is checked on disk: the new name exists, the old one does not, and the dialog
        // has closed.
        harness!!.waitUntil { File(folder, "Music/Chiều/mua-chieu-2.wav").isFile && !ui.has(rename) }
        assertFalse(File(folder, "Music/Chiều/mua-chieu.wav").exists())

        ui.tool("Mưa chiều", uiText(R.string.mp_xoa_aa1d94f))
        ui.tap(uiText(R.string.mp_xoa_aa1d94f))
        // Deleting removes the file and the song's row.
        harness!!.waitUntil { !File(folder, "Music/Chiều/mua-chieu-2.wav").exists() && !ui.has("Mưa chiều") }
    }

    @Test fun detailsShowFormatAndPlayCountResetClearsItAndLyricsAreKept() {
        val ui = start()
        val song = track("Sương sớm")
        // Recording one play before opening details makes the count read "1".
        PlaybackHistory.record(app, song.id)
        ui.tool("Sương sớm", uiText(R.string.mp_xem_chi_tiet_e30c937))
        harness!!.waitUntil { ui.has("WAV · audio/x-wav") }
        val texts = ui.texts()
        // The count is taken as the text right after its label in the screen's texts.
        assertEquals("1", texts[texts.indexOf("Số lần phát") + 1])
        ui.tap(uiText(R.string.mp_at_lai_38f5bb9))
        harness!!.waitUntil { ui.has(uiText(R.string.mp_thong_ke_xuat_hien_sau_khi_ban_phat_nhac_f475664)) }
        // After the reset the song has no play-history entry.
        assertNull(PlaybackHistory.read(app)[song.id])
        ui.tap(uiText(R.string.mp_ong_d2b73ab))
        harness!!.idle(300)

        ui.tool("Sương sớm", uiText(R.string.mp_xem_loi_bai_hat_2854814))
        ui.tap(uiText(R.string.mp_chon_tep_loi_dd03633))
        // The file starts with a byte-order mark, and the lyrics shown and stored must not include
        // it.
        pick(Uri.fromFile(File(harness!!.folder, "song.lrc").apply { writeText("\uFEFF[00:01]la la") }))
        harness!!.waitUntil { ui.has("[00:01]la la") }
        // A file over the 131072-char cap is refused and the kept lyrics stay.
        ui.tap(uiText(R.string.mp_chon_tep_loi_dd03633))
        // 131073 chars is one more than the cap, so the pick must be refused with a toast while
        // the earlier lyrics stay on screen and in the store.
        pick(Uri.fromFile(File(harness!!.folder, "big.txt").apply { writeText("x".repeat(131073)) }))
        harness!!.waitUntil { ShadowToast.getTextOfLatestToast() == uiText(R.string.mp_chi_chon_tep_luu_tru_cuc_bo_cu_the_e8c7707) }
        assertTrue(ui.has("[00:01]la la"))
        assertEquals("[00:01]la la", app.getSharedPreferences("track_lyrics", 0).getString(song.id, null))
    }

    @Test fun ringtoneCopiesTheFileIntoTheStoreAndBecomesTheDefault() {
        // Without WRITE_SETTINGS the app could not make the copy the default ringtone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        val ui = start()
        ui.tool("Bình minh", uiText(R.string.mp_dung_lam_nhac_chuong_aa083ab))
        harness!!.waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(uiText(R.string.mp_a_at_nhac_chuong_9c12b7e), ShadowToast.getTextOfLatestToast())
        // Exactly one copy lands in Ringtones/MusicPlayer, byte for byte the same as the song
        // file.
        val copy = File(harness!!.folder, "Ringtones/MusicPlayer").listFiles()!!.single()
        assertArrayEquals(File(harness!!.folder, "Music/Ban mai/binh-minh.wav").readBytes(), copy.readBytes())
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
        // The default ringtone URI must resolve to the copy, checked by its display name.
        assertEquals(copy.name, app.contentResolver.query(ringtone, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow("_display_name")) })
        // The copy is no music: the next scan lists the song once.
        harness!!.restart()
        assertEquals(1, harness!!.files.count { it.title == "Bình minh" })
    }

}
