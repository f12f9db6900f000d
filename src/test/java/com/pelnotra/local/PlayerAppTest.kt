/*
 * Drives PlayerApp through MainActivity under Robolectric by finding Compose semantics nodes by
 * the text they show and running their actions, then checks the screen texts, the media
 * controller's queue, preferences and written files. Each test builds an AppHarness and keeps it
 * in harness, so close() can release it after the test whether or not the test passed. The tap,
 * actions and chip helpers each idle the harness after acting, so recomposition and the app's
 * coroutines settle before the next lookup reads the tree. The class's @Config runs the audio
 * output through PacedAudioTrack, so playback advances only as the test clock does and a 10-second
 * song can end mid-test.
 */
package com.pelnotra.local

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.media.SampleMedia

/** Each tab of PlayerApp as MainActivity composes it, on the sample library. */
@RunWith(RobolectricTestRunner::class)
// The sound plays at real speed, so a song doesn't end while a test looks at it.
@Config(shadows = [PacedAudioTrack::class])
class PlayerAppTest {
    /**
     * Nullable so close() has nothing to release when a test failed before a harness was made.
     */
    private var harness: AppHarness? = null
    /**
     * Throws if a helper runs before start() or before a test stored its own harness.
     */
    private val h get() = harness!!
    /**
     * The sample library's three song titles in A–Z order; songOrder() keeps only these, so order
     * checks ignore album names, videos and other labels on screen.
     */
    private val songs = listOf("Bình minh", "Mưa chiều", "Sương sớm")

    /**
     * The safe call lets a test that never built a harness end without a second failure here.
     */
    @After fun close() { harness?.close() }

    /** Starts the app on the sample library, with the online artwork lookups off (no network here). */
    private fun start(): ComposeTree = AppHarness().also { harness = it }.let {
        // The switch is written before start() so the first composition already reads it off;
        // commit() writes synchronously, so the value is stored before the activity starts.
        // settingsSwitchesRescanAndCatalogExport later expects one tap to turn it on.
        it.app.getSharedPreferences(ARTWORK_PREFS, 0).edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, false).commit()
        it.start()
        // The sample songs last 10 seconds: repeating keeps the queue going while a test looks.
        it.controller!!.repeatMode = Player.REPEAT_MODE_ALL
        ComposeTree(it.activity)
    }

    /**
     * Gathers every string a node exposes: its Text entries, an editable field's current text and
     * its content descriptions. This lets one lookup match plain labels, text fields and icon-only
     * buttons alike.
     */
    private fun texts(node: SemanticsNode) = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The first node showing exactly [text] that has the action [key]. */
    private fun <T : Function<Boolean>> ComposeTree.node(text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>) =
        nodes().firstOrNull { key in it.config && text in texts(it) } ?: error("No \"$text\" with $key in ${texts()}")

    /**
     * node() throws with all texts on screen when nothing matches. The 300 ms idle lets the
     * click's work and the recomposition finish before the next lookup.
     */
    private fun ComposeTree.tap(text: String) {
        node(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!(); h.idle(300)
    }

    /** Opens the track actions sheet of [title] by a long press on its row. */
    private fun ComposeTree.actions(title: String) { node(title, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!(); h.idle(300) }

    /** Scrolls the Library tab's section chips to [section] and taps it. */
    private fun ComposeTree.chip(section: Section) {
        // The Library chip row is taken to list every Section except these four, in enum order, so
        // a section's index in this filtered list is the index handed to ScrollToIndex. For
        // example, if VIDEO came fourth after filtering, the row would scroll to index 3.
        val chips = Section.entries.filter { it !in setOf(Section.HOME, Section.SETTINGS, Section.FAVORITES, Section.FOLDERS) }
        // The row is the scrollable node with a child showing the Tracks label. A chip outside the
        // visible part of the row may have no node until it is scrolled to, so scrolling comes
        // before the tap.
        val row = nodes().first { node -> SemanticsActions.ScrollToIndex in node.config && node.children.any { Section.TRACKS.label in texts(it) } }
        row.config[SemanticsActions.ScrollToIndex].action!!(chips.indexOf(section))
        // Gives the scroll time to settle, so the chip's node exists when tap() looks for it.
        h.idle(500)
        tap(section.label)
    }

    /** The song titles on screen, top to bottom. */
    private fun ComposeTree.songOrder() = nodes().flatMap(::texts).filter { it in songs }

    /**
     * Only set once start() has connected the harness; the !! throws otherwise.
     */
    private val controller get() = h.controller!!

    @Test
    fun homeOpensAnAlbumWhoseTracksPlayIntoTheMiniAndFullPlayer() {
        val tree = start()
        // The home list composes what shows: scroll to its end for the video shelf.
        val before = tree.texts()
        // The home list is the scrollable node with a child showing this text. Index 4 scrolls far
        // enough to compose the lower shelves, including the video shelf.
        val list = tree.nodes().first { node -> SemanticsActions.ScrollToIndex in node.config && node.children.any { uiText(R.string.mp_thu_vien_tren_may_164e2fb) in texts(it) } }
        list.config[SemanticsActions.ScrollToIndex].action!!(4)
        h.idle(300)
        // Texts from before and after the scroll are joined, because items scrolled out of view
        // drop out of the tree.
        val home = before + tree.texts()
        MusicShelf.entries.forEach { assertTrue(it.title in home) }
        assertTrue("Ban mai" in home && "Chiều mưa" in home && Section.VIDEO.label in home)
        assertTrue(uiText(R.string.mp_thong_ke_xuat_hien_sau_khi_ban_phat_nhac_f475664) in home)
        // Scrolls back to the top so the album tile is composed again before the tap.
        list.config[SemanticsActions.ScrollToIndex].action!!(0)
        h.idle(300)
        tree.tap("Ban mai")
        // The album page lists only the album's two songs, in this order.
        assertEquals(listOf("Bình minh", "Sương sớm"), tree.songOrder())
        tree.tap(uiText(R.string.mp_phat_tat_ca_c785dd2))
        h.waitUntil { controller.isPlaying }
        // The controller's queue must match the album page's order exactly.
        assertEquals(listOf("Bình minh", "Sương sớm"), List(controller.mediaItemCount) { controller.getMediaItemAt(it).mediaMetadata.title.toString() })
        // Pausing fixes the current item, so the mini player's title cannot change between reading
        // currentMediaItem and reading the node.
        controller.pause()
        // The mini player is found by its click label rather than by its text, because its title
        // follows whichever song is current.
        val mini = tree.nodes().first { it.config.getOrNull(SemanticsActions.OnClick)?.label == uiText(R.string.mp_mo_trinh_phat_97987bf) }
        assertTrue(controller.currentMediaItem!!.mediaMetadata.title.toString() in texts(mini))
        mini.config[SemanticsActions.OnClick].action!!()
        h.idle(300)
        // The harness's "fullPlayer" state must turn true after tapping the mini player.
        assertTrue(h.state<Boolean>("fullPlayer"))
        assertTrue(tree.has(uiText(R.string.mp_hen_gio_tat_d826d2b)))
    }

    @Test
    fun anEmptyLibraryOffersTheScanAndTheFilePicker() {
        // Built without samples so the library starts empty, and stored in harness so close()
        // still releases it.
        val h = AppHarness(samples = false).also { harness = it }
        h.start()
        val tree = ComposeTree(h.activity)
        assertTrue(tree.has(uiText(R.string.mp_chua_co_nhac_tren_may_a46394c)))
        tree.tap(uiText(R.string.mp_mo_tep_15e7053))
        // The shadow activity records the request instead of showing a picker; the file button
        // must launch ACTION_OPEN_DOCUMENT for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(h.activity).nextStartedActivityForResult.intent.action)
        // A song put on the device meanwhile shows up after the scan.
        SampleMedia.song(h.folder, SampleMedia.songs[0])
        tree.tap(uiText(R.string.mp_quet_thu_vien_e191e0c))
        // Waits for both conditions, since the file list can fill before the scan reports it has
        // finished loading.
        h.waitUntil { h.files.isNotEmpty() && !h.loading }
        assertTrue(tree.has("Ban mai"))
    }

    @Test
    fun librarySortsItsSectionAndAVideoOpensTheVideoPlayer() {
        val tree = start()
        tree.tap(MainTab.LIBRARY.label)
        tree.tap(uiText(R.string.mp_sap_xep_va_loc_7d962d5))
        tree.tap("Z–A")
        // "Z–A" must give the reverse of the A–Z titles, and "A–Z" must restore the original
        // order.
        assertEquals(songs.reversed(), tree.songOrder())
        tree.tap(uiText(R.string.mp_sap_xep_va_loc_7d962d5))
        tree.tap("A–Z")
        assertEquals(songs, tree.songOrder())
        val video = h.files.first { it.video }
        tree.chip(Section.VIDEO)
        tree.tap(video.title)
        // The full player flag and the controller's current item update separately, so the test
        // waits until both hold.
        h.waitUntil { h.state<Boolean>("fullPlayer") && controller.currentMediaItem?.mediaId == video.id }
        val options = uiText(R.string.mp_tuy_chon_video_a04856b)
        assertTrue(tree.has(options))
        // A video's full player shows video options and does not show the label the song player
        // showed in the first test.
        assertFalse(tree.has(uiText(R.string.mp_hen_gio_tat_d826d2b)))

        // The boost the volume drag sets for this video outlasts its repeat (the queue repeats).
        VideoAudio.config = VideoAudio.config.copy(boost = 2f)
        var repeated = false
        // With REPEAT_MODE_ALL set in start(), an automatic transition happens when the video ends
        // and the queue moves on. Seeing one proves a repeat occurred before the boost is checked.
        controller.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                repeated = repeated || reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION
            }
        })
        h.waitUntil { repeated }
        assertEquals(2f, VideoAudio.config.boost)

        // Turning the device keeps the activity, and the video plays on.
        val activity = h.activity
        // The configuration change switches to landscape. The assertion below expects the same
        // activity instance afterwards, not a recreated one.
        h.activityController!!.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        h.idle(300)
        // playWhenReady checks that playback is still requested after the turn, whether or not the
        // player is buffering.
        assertTrue(h.activity === activity && controller.playWhenReady)
    }

    @Test
    fun trackActionsFillFavoritesAPlaylistAndTheQueue() {
        val tree = start()
        tree.tap(MainTab.LIBRARY.label)
        tree.actions("Sương sớm")
        tree.tap(uiText(R.string.mp_them_vao_yeu_thich_673b2e7))
        tree.tap(MainTab.FAVORITES.label)
        // Favorites lists only the one song marked.
        assertEquals(listOf("Sương sớm"), tree.songOrder())

        // A playlist the video player saved meanwhile (its "save queue") is kept.
        val queue = mapOf("Tối" to listOf(h.files.first { it.video }.id))
        savePlaylists(h.app, queue)
        tree.actions("Sương sớm")
        tree.tap(uiText(R.string.mp_them_vao_danh_sach_phat_17d0077))
        // Types the name through the SetText action of the name field; idle() lets the field's
        // state update before "Create" is tapped.
        tree.node(uiText(R.string.mp_ten_danh_sach_phat_73363ed), SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString("Sáng"))
        h.idle()
        tree.tap(uiText(R.string.mp_tao_f5d4938))
        val id = h.files.first { it.title == "Sương sớm" }.id
        // Expects both playlists, with "Sáng" holding only the one song's id.
        assertEquals(queue + ("Sáng" to listOf(id)), readPlaylists(h.app))
        tree.tap(MainTab.LIBRARY.label)
        tree.chip(Section.PLAYLISTS)
        tree.tap("Sáng")
        assertEquals(listOf("Sương sớm"), tree.songOrder())

        tree.chip(Section.TRACKS)
        tree.tap("Bình minh")
        h.waitUntil { controller.isPlaying }
        // Pausing keeps the current index fixed while the next item is picked and added.
        controller.pause()
        h.idle()
        // The slot right after the current item, where "play next" must insert.
        val after = controller.currentMediaItemIndex + 1
        // Picks a song that is neither current nor already at that slot, so the check proves an
        // insert. If the current song is last in the three-song queue, after is 3; the after == 3
        // test skips getMediaItemAt(3), which has no item.
        val next = h.files.first { !it.video && it.id != controller.currentMediaItem!!.mediaId && (after == 3 || it.id != controller.getMediaItemAt(after).mediaId) }
        tree.actions(next.title)
        tree.tap(uiText(R.string.mp_phat_ke_tiep_81f6416))
        // "Play next" adds a copy rather than moving the song: the queue grows from 3 items to 4.
        h.waitUntil { controller.mediaItemCount == 4 }
        assertEquals(next.id, controller.getMediaItemAt(after).mediaId)
    }

    @Test
    fun foldersOpenTheirFiles() {
        val tree = start()
        tree.tap(MainTab.FOLDERS.label)
        val folder = h.files.first { it.title == "Mưa chiều" }.folder
        // Each distinct folder of the library must show in the folder list.
        h.files.map { it.folder }.distinct().forEach { assertTrue(it in tree.texts()) }
        tree.tap(folder)
        // Opening a folder lists only its audio files, in the order h.files holds them.
        assertEquals(h.files.filter { it.folder == folder && !it.video }.map { it.title }, tree.songOrder())
        tree.tap(uiText(R.string.mp_quay_lai_8a09e03))
        // Going back shows the folder list again, where no song titles appear.
        assertTrue(tree.songOrder().isEmpty())
    }

    @Test
    fun settingsSwitchesRescanAndCatalogExport() {
        val tree = start()
        tree.tap(MainTab.SETTINGS.label)
        tree.tap(uiText(R.string.mp_giu_man_hinh_sang_3b3e066))
        // The window flag must be set as soon as the switch is tapped.
        assertTrue(h.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tree.tap(uiText(R.string.mp_quet_thu_vien_e191e0c))
        // The scan sets loading as it starts, which the test checks right after the tap's idle.
        assertTrue(h.loading)
        h.waitUntil { !h.loading }

        tree.tap(uiText(R.string.mp_xuat_danh_muc_nhac_afb190d))
        val csv = File.createTempFile("catalog", ".csv")
        val activity = shadowOf(h.activity)
        // The export's document request is answered with a temp file's URI. The app writes to it
        // afterwards, so the test polls until the file splits into five lines.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        h.waitUntil { csv.readText().lines().size == 5 }
        // Each sample song has a row that starts with its quoted title.
        assertTrue(songs.all { song -> csv.readLines().any { it.startsWith("\"$song\"") } })
        tree.tap(uiText(R.string.mp_tu_tai_anh_c86272b))
        // The switch that start() turned off reads true after one tap.
        assertTrue(h.app.getSharedPreferences(ARTWORK_PREFS, 0).getBoolean(ARTWORK_AUTO_DOWNLOAD, false))
    }
}
