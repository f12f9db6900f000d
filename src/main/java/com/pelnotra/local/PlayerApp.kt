/*
 * Builds the app's main Compose screen: a tabbed library (home shelves, library sections with
 * search, favorites, folders and settings) with a mini player above the tabs, or the full audio or
 * video player while the full-player flag is set. PlayerApp applies stored tag overrides to the
 * scanned files to get the shown list. It wraps that list with favorites, history, playlists and
 * the current item in LibraryData, which every pane reads through source and entries. A long press
 * or menu button anywhere sets one actionTrack state through LocalTrackActions, and from that
 * sheet the playlist picker and the tool dialog open. Settings covers the scan, a CSV export of
 * the music catalog and the artwork download switch, which is stored in shared preferences.
 */
package com.pelnotra.local

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Seed of the home shelves' order. MainActivity keeps it in its saved state, so the shelves keep
 * their order across rotation and change it on a new start.
 */
internal val LocalHomeShelfSeed = staticCompositionLocalOf { 0 }

/**
 * The main screen: the tabs of [MainTab] with the mini player above them, or the full player
 * (NowPlaying, or VideoPlayer for an item whose extras say video) while [fullPlayer] is set. It
 * provides the track actions, the edited covers and the artwork download setting to every screen
 * below it.
 */
@Composable
fun PlayerApp(
    files: List<LocalMedia>,
    favorites: Set<String>,
    playHistory: Map<String, PlayStat>,
    loading: Boolean,
    scanProgress: State<ScanProgress?>,
    controller: MediaController?,
    fullPlayer: Boolean,
    setFull: (Boolean) -> Unit,
    openFiles: () -> Unit,
    requestScan: () -> Unit,
    play: (List<LocalMedia>, Int) -> Unit,
    playFromLibrary: (List<LocalMedia>, Int) -> Unit,
    toggleFavorite: (String) -> Unit,
    openSubtitle: () -> Unit,
    refresh: () -> Unit,
    playTrack: (LocalMedia) -> Unit,
) {
    val context = LocalContext.current
    // Used to launch a single-track rescan from the actions sheet; Compose cancels this scope when
    // PlayerApp leaves composition.
    val scope = rememberCoroutineScope()
    // The current item is read from playback on each recomposition; the full player and the mini
    // player are shown only while it is non-null.
    val playback = rememberPlayback(controller)
    val item = playback.item
    // The stored tag overrides, read again for a new list; an edit updates the map through
    // trackTagsUpdater, so the lists show it at once.
    val trackTags = remember(files) { mutableStateOf(files.mapNotNull { track -> context.readTrackTags(track.id)?.let { track.id to it } }.toMap()) }
    // Rebuilt whenever trackTags is a new state object, which happens each time files change, so
    // edits always write into the map the lists are reading.
    val editTags = remember(trackTags) { trackTagsUpdater(context, trackTags) }
    // Each scanned file with its overrides applied, or the file itself when it has none. For
    // example, an edited title appears in every list and search, while files still holds the
    // scanned title that the tool dialog works on.
    val shown = remember(files, trackTags.value) { files.map { trackTags.value[it.id]?.apply(it) ?: it } }
    // Keyed by uri string like CoverArt reads them; a blank cover is a removed one.
    val editedCovers = remember(trackTags.value) { trackTags.value.mapNotNull { (id, tags) -> tags.cover?.let { id to it } }.toMap() }
    // Holds the artwork download switch that the settings tab changes.
    val artworkPrefs = remember(context) { context.getSharedPreferences(ARTWORK_PREFS, Context.MODE_PRIVATE) }
    // Seeded once from preferences; after that the settings switch writes both the preference and
    // this state, so the two stay equal without reading the preference again.
    var artworkDownload by remember { mutableStateOf(artworkPrefs.getBoolean(ARTWORK_AUTO_DOWNLOAD, ARTWORK_DEFAULT_ENABLED)) }
    // Read again when the full player closes: the video player saves its queue as a playlist.
    var playlists by remember(fullPlayer) { mutableStateOf(readPlaylists(context)) }

    // The navigation state below survives rotation; the sheet and dialog states further down use
    // plain remember, so they close on rotation.
    var tab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    var section by rememberSaveable { mutableStateOf(Section.TRACKS) }
    // The opened group key in the library tab; null shows the group list. Folders keep their own
    // key, so each tab remembers its opened group separately.
    var group by rememberSaveable { mutableStateOf<String?>(null) }
    var folder by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means search is closed, and an empty string means search is open with no text yet. Both
    // openSection and closing the pane set it back to null.
    var query by rememberSaveable { mutableStateOf<String?>(null) }
    // One sort order is shared by the library, favorites and folders headers, so changing it in
    // one tab also changes the others.
    var order by rememberSaveable { mutableStateOf(LibraryOrder.DEFAULT) }
    // A video switched to its audio view shows NowPlaying until another item plays.
    var audioView by rememberSaveable { mutableStateOf<String?>(null) }
    // Clears the audio view flag as soon as a different item plays. For example, if audioView is
    // "a" and the item becomes "b", the flag becomes null, so a later video opens in the video
    // player again.
    LaunchedEffect(item?.mediaId) { if (item?.mediaId != audioView) audioView = null }

    // The track whose actions sheet is open; any pane sets it through LocalTrackActions.
    var actionTrack by remember { mutableStateOf<LocalMedia?>(null) }
    // The track waiting for a playlist choice, set from the actions sheet.
    var playlistTrack by remember { mutableStateOf<LocalMedia?>(null) }
    // The track and the tool chosen for it; the pair is non-null while TrackToolDialog shows.
    var tool by remember { mutableStateOf<Pair<LocalMedia, TrackTool>?>(null) }
    val ringtone = rememberRingtoneAction()
    // A renamed or deleted file changes the library, so it is read again.
    val fileAction = rememberFileAction { _, _ ->
        tool = null
        // Runs after the dialog state has been cleared, so the dialog never shows a file that no
        // longer exists.
        refresh()
    }

    // Kept while its inputs hold, so the panes skip the playback position's recompositions.
    val library = remember(shown, favorites, playHistory, playlists, item?.mediaId, controller) {
        // Keyed on the current media id as well, so the highlighted row follows the playing item.
        // A new LibraryData is built only when one of these inputs changes.
        LibraryData(shown, favorites, playHistory, playlists, item?.mediaId, controller, play, playFromLibrary)
    }
    // Jumps to the library tab with the given section and group and closes any search. Home "see
    // all" passes a null key to show the group list; album cards and the album action pass a key
    // to open that group directly.
    fun openSection(target: Section, key: String?) {
        tab = MainTab.LIBRARY
        section = target
        group = key
        query = null
    }

    // Colors come from the current skin, so every screen below follows a skin change.
    MaterialTheme(colorScheme = LocalAppSkin.current.colors()) {
        // Makes the track actions callback, the edited covers and the artwork switch available to
        // every composable below without passing them as parameters.
        CompositionLocalProvider(
            LocalTrackActions provides { track -> actionTrack = track },
            LocalEditedCovers provides editedCovers,
            LocalArtworkDownloadEnabled provides artworkDownload,
            LocalContentColor provides ink,
        ) {
            // All three conditions must hold. While fullPlayer is true but the controller or item
            // is still missing, the tab scaffold shows instead.
            if (fullPlayer && controller != null && item != null) {
                // A video item goes to the video player unless the user switched this same item to
                // its audio view.
                if (item.mediaMetadata.extras?.getBoolean("video") == true && audioView != item.mediaId) {
                    VideoPlayer(item = item, onClose = { setFull(false) }, onSwitchMode = { audioView = item.mediaId }, onSubtitle = openSubtitle)
                } else {
                    // Tracks from the queue are mapped back to library entries, with overrides
                    // applied, so the actions sheet sees the same data as the lists.
                    NowPlaying(controller, playback, { setFull(false) }, favorites, toggleFavorite) { actionTrack = trackOf(it, shown) }
                }
            } else {
                Scaffold(
                    containerColor = background,
                    bottomBar = {
                        Column {
                            // The mini player appears only with a connected controller and a
                            // current item; tapping it opens the full player.
                            if (controller != null && item != null) MiniPlayer(controller, playback, item) { setFull(true) }
                            NavigationBar(containerColor = panel) {
                                MainTab.entries.forEach { entry ->
                                    NavigationBarItem(
                                        selected = tab == entry,
                                        onClick = { tab = entry },
                                        icon = { Icon(entry.icon, null) },
                                        label = { Text(entry.label, maxLines = 1) },
                                    )
                                }
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.fillMaxSize().padding(padding)) {
                        // The progress state is read inside this content lambda, so each progress
                        // update recomposes this content rather than all of PlayerApp.
                        val progress = scanProgress.value
                        when (tab) {
                            // The home shelves also use openSection, so their "see all" buttons
                            // and album cards change tabs.
                            MainTab.HOME -> HomeTab(library, loading, progress, openFiles, requestScan, ::openSection)
                            MainTab.LIBRARY -> Column {
                                // The search button sets the query to an empty string, which opens
                                // the search pane below.
                                LibraryHeader(MainTab.LIBRARY.label, order, { order = it }) { query = "" }
                                val searching = query
                                // While searching, the search pane replaces both the chips and the
                                // section pane.
                                if (searching != null) {
                                    SearchPane(library, searching, { query = it }) { query = null }
                                } else {
                                    // Picking a chip clears the opened group, so the new section
                                    // starts at its group list.
                                    SectionChips(section) { section = it; group = null }
                                    SectionPane(library, section, order, group, { group = it }, loading, progress, openFiles, requestScan)
                                }
                            }
                            // Favorites has no search button, its group is always null and its
                            // group callback ignores selections.
                            MainTab.FAVORITES -> Column {
                                LibraryHeader(MainTab.FAVORITES.label, order, { order = it }, null)
                                SectionPane(library, Section.FAVORITES, order, null, {}, loading, progress, openFiles, requestScan)
                            }
                            MainTab.FOLDERS -> Column {
                                LibraryHeader(MainTab.FOLDERS.label, order, { order = it }, null)
                                // Folders uses the folder state in place of group, so opening a
                                // folder here leaves the library tab's opened group as it is.
                                SectionPane(library, Section.FOLDERS, order, folder, { folder = it }, loading, progress, openFiles, requestScan)
                            }
                            // The setting is written with apply, which returns before the write
                            // finishes; the state is then set so the switch and CoverArt readers
                            // update at once.
                            MainTab.SETTINGS -> SettingsTab(
                                shown, loading, progress, requestScan, artworkDownload,
                            ) { enabled ->
                                artworkPrefs.edit().putBoolean(ARTWORK_AUTO_DOWNLOAD, enabled).apply()
                                artworkDownload = enabled
                            }
                        }
                    }
                }
            }

            // The sheet is composed over whichever screen is showing, the tabs or the full player;
            // each action closes it through close().
            actionTrack?.let { track ->
                fun close() { actionTrack = null }
                // onAlbum is null for a blank album; otherwise it opens the album's group and
                // leaves the full player. onShuffle plays only items of the same kind (audio or
                // video) as the track, turns shuffle on and starts at that track, or at index 0
                // when it is missing from the list. onRescan runs only when the context is a
                // MainActivity. onSearch fills the search box with the track's title.
                TrackActionsSheet(
                    track = track,
                    favorite = track.id in favorites,
                    canQueue = controller != null,
                    onClose = ::close,
                    onFavorite = { toggleFavorite(track.id); close() },
                    onPlaylist = { playlistTrack = track; close() },
                    onPlayNext = { enqueue(context, controller, track, next = true, playTrack); close() },
                    onAlbum = if (track.album.isBlank()) null else ({ openSection(Section.ALBUMS, albumKey(track)); setFull(false); close() }),
                    onRingtone = { ringtone(track); close() },
                    onPlay = { playTrack(track); close() },
                    onShuffle = {
                        val list = shown.filter { it.video == track.video }
                        controller?.shuffleModeEnabled = true
                        play(list, list.indexOfFirst { it.id == track.id }.coerceAtLeast(0))
                        close()
                    },
                    onQueue = { enqueue(context, controller, track, next = false, playTrack); close() },
                    onSearch = { tab = MainTab.LIBRARY; query = track.title; setFull(false); close() },
                    onRescan = { (context as? MainActivity)?.let { activity -> scope.launch { activity.rescanTrack(track) } }; close() },
                    onTool = { tool = track to it; close() },
                )
            }
            // Lists the playlist names held in memory and adds the track to the chosen one.
            playlistTrack?.let { track ->
                PlaylistPicker(playlists.keys.toList(), { playlistTrack = null }) { name ->
                    val stored = readPlaylists(context)
                    val ids = stored[name].orEmpty()
                    // Adds the id only once. For example, with ids [a, b], adding b keeps [a, b],
                    // while adding c gives [a, b, c]; a name not stored yet starts a new list
                    // holding just this id.
                    val next = stored + (name to if (track.id in ids) ids else ids + track.id)
                    savePlaylists(context, next)
                    // Updates the in-memory map too, so the library panes show the change without
                    // a new read.
                    playlists = next
                    playlistTrack = null
                }
            }
            // Opened from the actions sheet; closing, editing, renaming or deleting all go through
            // the callbacks below.
            tool?.let { (track, chosen) ->
                // The tools work on the file as scanned; the editor shows the overrides beside it.
                val original = files.firstOrNull { it.id == track.id } ?: track
                // The genre choices are the distinct genre keys of all shown tracks, with blanks
                // dropped and sorted by the locale's alphabet. Rename and delete go through
                // fileAction, which closes this dialog and refreshes the library.
                TrackToolDialog(
                    track = original,
                    tool = chosen,
                    onClose = { tool = null },
                    onEdit = { tags -> editTags(original.id, tags) },
                    onRename = { name -> fileAction(original, name) },
                    onDelete = { fileAction(original, null) },
                    overrides = trackTags.value[original.id],
                    playStat = playHistory[original.id],
                    genreChoices = shown.mapNotNull { it.genre.takeIf(String::isNotBlank)?.genreKey() }.distinct()
                        .sortedWith(LibraryAlphabet(AppPreferences.locale)),
                )
            }
        }
    }
}

/** What the library panes read: the tracks as shown, with their history and the play calls. */
private class LibraryData(
    val tracks: List<LocalMedia>,
    val favorites: Set<String>,
    val history: Map<String, PlayStat>,
    val playlists: Map<String, List<String>>,
    val currentId: String?,
    val controller: MediaController?,
    val play: (List<LocalMedia>, Int) -> Unit,
    val playFromLibrary: (List<LocalMedia>, Int) -> Unit,
) {
    /**
     * A track with no history counts as 0 plays and last played 0, so the filters below that need
     * a value above 0 leave it out.
     */
    private fun plays(track: LocalMedia) = history[track.id]?.count ?: 0
    private fun lastPlayed(track: LocalMedia) = history[track.id]?.lastPlayed ?: 0L

    /**
     * The tracks a section draws from: music for the music sections, most played and latest played
     * first for POPULAR and RECENT, every file for folders and playlists.
     */
    fun source(section: Section): List<LocalMedia> = when (section) {
        // Video holds only videos, favorites hold any kind, and folders and playlists draw from
        // every file.
        Section.VIDEO -> tracks.filter { it.video }
        Section.FAVORITES -> tracks.filter { it.id in favorites }
        Section.FOLDERS, Section.PLAYLISTS -> tracks
        // Sorted by play count, and equal counts by the latest play. For example, with a at 5
        // plays (last 100), b at 5 plays (last 200) and c at 2 plays, the order is b, a, c.
        Section.POPULAR -> tracks.filter { !it.video && plays(it) > 0 }
            .sortedWith(compareByDescending<LocalMedia> { plays(it) }.thenByDescending { lastPlayed(it) })
        // Only music that has been played at least once, newest first.
        Section.RECENT -> tracks.filter { !it.video && lastPlayed(it) > 0 }.sortedByDescending { lastPlayed(it) }
        else -> tracks.filter { !it.video }
    }

    /**
     * Groups the section's source with the playlists, history, current locale and chosen order;
     * the panes read this for both grouped and flat sections.
     */
    fun entries(section: Section, order: LibraryOrder) =
        groupEntries(section, source(section), playlists, history, AppPreferences.locale, order)

    /** Shuffles the player and starts [list] at a random track. */
    fun shuffle(list: List<LocalMedia>) {
        // An empty list returns early, since Random.nextInt(0) throws IllegalArgumentException.
        if (list.isEmpty()) return
        controller?.shuffleModeEnabled = true
        // Starts at a random index in 0 until size, with shuffle mode already turned on.
        play(list, Random.nextInt(list.size))
    }
}

/** The library item behind a queue item, or one built from its metadata for an opened file. */
private fun trackOf(item: MediaItem, tracks: List<LocalMedia>): LocalMedia = tracks.firstOrNull { it.id == item.mediaId } ?: run {
    // Builds a track for an item that is not in the library, such as a file opened from another
    // app, using only the fields its metadata and extras carry.
    val extras = item.mediaMetadata.extras
    LocalMedia(
        uri = Uri.parse(item.mediaId),
        title = item.mediaMetadata.title?.toString().orEmpty(),
        video = extras?.getBoolean("video") == true,
        artist = extras?.getString("lookup_artist").orEmpty(),
        album = item.mediaMetadata.albumTitle?.toString().orEmpty(),
        duration = extras?.getLong("duration_ms") ?: 0L,
        genre = extras?.getString("genre").orEmpty(),
    )
}

/** Adds the track after the current item or at the end of the queue; an empty queue just plays it. */
private fun enqueue(context: Context, player: MediaController?, track: LocalMedia, next: Boolean, playTrack: (LocalMedia) -> Unit) {
    // Without a controller nothing happens and no message is shown.
    player ?: return
    // With an empty queue the track is played at once and no toast is shown.
    if (player.mediaItemCount == 0) return playTrack(track)
    // For play next, the track goes right after the current index; for example, with the current
    // index 2 it is inserted at 3. Otherwise it is appended at the end.
    if (next) player.addMediaItem(player.currentMediaItemIndex + 1, track.toMediaItem()) else player.addMediaItem(track.toMediaItem())
    Toast.makeText(context, if (next) uiText(R.string.mp_a_xep_phat_ke_tiep_392a660) else uiText(R.string.mp_a_them_vao_hang_cho_4f903ad), Toast.LENGTH_SHORT).show()
}

/**
 * A compact bar with a progress line, cover, title, artist, play/pause and skip; tapping the row
 * opens the full player.
 */
@Composable
private fun MiniPlayer(player: MediaController, playback: Playback, item: MediaItem, onOpen: () -> Unit) {
    val title = item.mediaMetadata.title?.toString().orEmpty()
    val video = item.mediaMetadata.extras?.getBoolean("video") == true
    Surface(color = panel) {
        Column {
            // The fraction is position over duration, clamped to 0..1. For example, 30000 ms of
            // 120000 ms gives 0.25; a zero duration gives 0 and avoids dividing by zero.
            LinearProgressIndicator(
                progress = { if (playback.duration > 0) (playback.position.toFloat() / playback.duration).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = accent,
                trackColor = border,
            )
            Row(
                Modifier.fillMaxWidth().clickable(onClickLabel = uiText(R.string.mp_mo_trinh_phat_97987bf), onClick = onOpen)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The media id is parsed as the cover uri, and the extras decide whether to show a
                // video frame.
                CoverArt(Uri.parse(item.mediaId), video, title, Modifier.size(44.dp), online = item.onlineCoverQuery())
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(title, color = ink, style = trackTitleStyle(MaterialTheme.typography.bodyLarge), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.mediaMetadata.artist?.toString().orEmpty(), color = muted, style = trackSubtitleStyle(MaterialTheme.typography.bodySmall), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Toggles the player; the icon and its label follow playback.playing.
                IconButton({ player.togglePlayback() }) {
                    Icon(
                        if (playback.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        uiText(if (playback.playing) R.string.mp_tam_dung_b8d3bf3 else R.string.mp_phat_fea21a8),
                        tint = ink,
                    )
                }
                // Disabled when there is nothing to skip to, and the icon is dimmed to match.
                IconButton({ player.seekToNextMediaItem() }, enabled = playback.canSkipNext) {
                    Icon(Icons.Rounded.SkipNext, uiText(R.string.mp_bai_tiep_theo_04d2886), tint = if (playback.canSkipNext) ink else muted)
                }
            }
        }
    }
}

/**
 * The home feed: a header with counts, the scan status, three music shelves in a per-launch order,
 * and a video shelf.
 */
@Composable
private fun HomeTab(
    library: LibraryData,
    loading: Boolean,
    progress: ScanProgress?,
    openFiles: () -> Unit,
    requestScan: () -> Unit,
    openSection: (Section, String?) -> Unit,
) {
    val seed = LocalHomeShelfSeed.current
    // Seeded shuffle: the same seed always gives the same shelf order, so the order holds across
    // recompositions and rotation, and a new seed gives a new order.
    val shelves = remember(seed) { MusicShelf.entries.shuffled(Random(seed)) }
    // Music only; the header counts these tracks and the ranked albums built from them.
    val music = library.source(Section.TRACKS)
    val albums = rankedAlbums(music, library.history)
    val videos = library.source(Section.VIDEO)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item(key = "home-header") {
            Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)) {
                Text(uiText(R.string.mp_thu_vien_tren_may_164e2fb), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = ink)
                Text(uiText(R.string.mp_p1_bai_p2_album_fde0ed8, music.size, albums.size), color = muted)
            }
        }
        // Shown while loading, even when tracks have already arrived during the scan.
        if (loading) item(key = "home-scan") { ScanStatus(progress, library.tracks.isEmpty()) }
        // Once loading has finished with no tracks, only the empty state is shown; the return
        // stops the shelves and the video shelf from being added.
        if (!loading && library.tracks.isEmpty()) {
            item(key = "home-empty") { EmptyLibrary(R.string.mp_chua_co_nhac_tren_may_a46394c, openFiles, requestScan) }
            return@LazyColumn
        }
        // Keyed by shelf name, so a reordering moves the items rather than recomposing them.
        items(shelves, key = { it.name }) { shelf ->
            val target = when (shelf) {
                MusicShelf.POPULAR -> Section.POPULAR
                // The albums shelf opens the curated section, the same section its cards open.
                MusicShelf.ALBUMS -> Section.CURATED
                MusicShelf.RECENT -> Section.RECENT
            }
            Column {
                ShelfHeader(shelf.icon, shelf.title, uiText(shelfNote(shelf))) { openSection(target, null) }
                if (shelf == MusicShelf.ALBUMS) {
                    if (albums.isEmpty()) ShelfEmpty(R.string.mp_chua_co_tep_chua_ten_album_1ff3439)
                    else LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Shows at most 20 albums. Each card takes its cover and names from the
                        // entry's first track, with the album artist preferred over the artist.
                        items(albums.take(20), key = { it.key }) { entry ->
                            val first = entry.value.first()
                            ShelfCard(first, groupDisplayName(Section.CURATED, entry), first.albumArtist.ifBlank { first.artist }) { openSection(Section.CURATED, entry.key) }
                        }
                    }
                } else {
                    // At most 20 tracks. The tap passes this shortened list, so playing from a
                    // shelf queues only those tracks.
                    val tracks = library.source(target).take(20)
                    if (tracks.isEmpty()) ShelfEmpty(if (shelf == MusicShelf.POPULAR) R.string.mp_thong_ke_xuat_hien_sau_khi_ban_phat_nhac_f475664 else R.string.mp_lich_su_xuat_hien_sau_khi_ban_phat_nhac_091c1b5)
                    else LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Items are keyed by track id, so rows keep their state when the list
                        // order changes.
                        items(tracks.size, key = ItemKeyLookup({ (it as LocalMedia).id }, tracks), contentType = ItemContentTypeLookup(DefaultContentType, tracks)) { index ->
                            val track = tracks[index]
                            ShelfCard(track, track.title, track.artist.ifBlank { track.folder }, track.id == library.currentId) { library.playFromLibrary(tracks, index) }
                        }
                    }
                }
            }
        }
        // The video shelf appears only when the library has at least one video.
        if (videos.isNotEmpty()) item(key = "home-video") {
            Column {
                ShelfHeader(Section.VIDEO.icon, Section.VIDEO.label, null) { openSection(Section.VIDEO, null) }
                VideoShelf(videos, library.currentId, library.controller != null) { library.playFromLibrary(videos, it) }
            }
        }
    }
}

/**
 * The subtitle resource shown under each music shelf's title.
 */
private fun shelfNote(shelf: MusicShelf): Int = when (shelf) {
    MusicShelf.POPULAR -> R.string.mp_theo_luot_phat_tren_may_a94741d
    MusicShelf.ALBUMS -> R.string.mp_nghe_nhieu_tren_thiet_bi_nay_f0895df
    MusicShelf.RECENT -> R.string.mp_theo_lan_phat_gan_nhat_0f963c1
}

/**
 * A shelf title row with its icon, an optional note and a see-all button.
 */
@Composable
private fun ShelfHeader(icon: ImageVector, title: String, note: String?, onAll: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = accent)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = ink)
            // With a null note only the title line is drawn, as the video shelf does.
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = muted)
        }
        TextButton(onAll) { Text(uiText(R.string.mp_xem_tat_ca_7e04025)) }
    }
}

@Composable
private fun ShelfEmpty(text: Int) {
    Text(uiText(text), color = muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 16.dp))
}

/**
 * A fixed-width card; a tap runs onClick and a long press opens the track actions sheet.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ShelfCard(track: LocalMedia, title: String, subtitle: String, current: Boolean = false, onClick: () -> Unit) {
    val actions = LocalTrackActions.current
    Column(Modifier.width(132.dp).clip(RoundedCornerShape(10.dp)).combinedClickable(onClick = onClick, onLongClick = { actions(track) })) {
        CoverArt(track.uri, track.video, title, Modifier.size(132.dp), RoundedCornerShape(10.dp), 320, online = albumQuery(track))
        // The current track's title is drawn in the accent color.
        Text(title, color = if (current) accent else ink, style = trackTitleStyle(MaterialTheme.typography.bodyLarge), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(subtitle, color = muted, style = trackSubtitleStyle(MaterialTheme.typography.bodySmall), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The scan's progress while the library is read; an empty list says the tracks appear meanwhile. */
@Composable
private fun ScanStatus(progress: ScanProgress?, empty: Boolean) {
    // Shows processed/total once progress is known, or a searching message before that.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            progress?.let { uiText(R.string.mp_ang_cap_nhat_thu_vien_p1_p2_tep_dcc0117, it.processed, it.total) }
                ?: uiText(R.string.mp_ang_tim_tep_tren_may_bc16d1a),
            color = ink,
        )
        // The bar is determinate only when total is above 0. For example, 30 of 120 gives 0.25;
        // otherwise an indeterminate bar avoids dividing by zero.
        if (progress != null && progress.total > 0) {
            LinearProgressIndicator(progress = { progress.processed.toFloat() / progress.total }, Modifier.fillMaxWidth(), color = accent, trackColor = border)
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent, trackColor = border)
        }
        // With no tracks yet, a note says the list fills in during the scan.
        if (empty) Text(uiText(R.string.mp_danh_sach_nhac_se_hien_trong_luc_quet_64b5d52), color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** An empty library offers the scan and the file picker. */
@Composable
private fun EmptyLibrary(title: Int, openFiles: () -> Unit, requestScan: () -> Unit) {
    // Offers the scan and the file picker side by side under the given title.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(uiText(title), style = MaterialTheme.typography.titleMedium, color = ink)
        Text(uiText(R.string.mp_quet_thiet_bi_hoac_mo_tep_nhac_e_bat_au_be48c30), color = muted)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(requestScan) { Icon(Icons.Rounded.Refresh, null); Text(uiText(R.string.mp_quet_thu_vien_e191e0c), Modifier.padding(start = 6.dp)) }
            OutlinedButton(openFiles) { Icon(Icons.Rounded.FileOpen, null); Text(uiText(R.string.mp_mo_tep_15e7053), Modifier.padding(start = 6.dp)) }
        }
    }
}

/**
 * A centered message; either line is left out when its resource id is null.
 */
@Composable
private fun EmptyHint(title: Int?, hint: Int?) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title != null) Text(uiText(title), style = MaterialTheme.typography.titleMedium, color = ink)
        if (hint != null) Text(uiText(hint), color = muted)
    }
}

/** A tab's title with the sort menu, and the search button where [onSearch] is given. */
@Composable
private fun LibraryHeader(title: String, order: LibraryOrder, onOrder: (LibraryOrder) -> Unit, onSearch: (() -> Unit)?) {
    // Whether the sort dialog is open; this is local to each header, so it closes on rotation.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = ink, modifier = Modifier.weight(1f))
        if (onSearch != null) IconButton(onSearch) { Icon(Icons.Rounded.Search, uiText(R.string.mp_tim_kiem_6671928), tint = ink) }
        IconButton({ menu = true }) { Icon(Icons.AutoMirrored.Rounded.Sort, uiText(R.string.mp_sap_xep_va_loc_7d962d5), tint = ink) }
    }
    // Picking an order applies it and closes the dialog; the only button just closes it.
    if (menu) AlertDialog(
        onDismissRequest = { menu = false },
        confirmButton = { TextButton({ menu = false }) { Text(uiText(R.string.mp_huy_34ca764)) } },
        title = { Text(uiText(R.string.mp_sap_xep_va_loc_7d962d5)) },
        text = {
            Column {
                LibraryOrder.entries.forEach { entry ->
                    Row(
                        Modifier.fillMaxWidth().selectable(entry == order, onClick = { onOrder(entry); menu = false }).padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button has no click handler of its own and only shows the
                        // state.
                        RadioButton(entry == order, null)
                        Text(entry.label(), Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}

/** The library sections that no tab of its own shows, in the order Section declares them. */
private val librarySections = Section.entries.filter {
    // The home, settings, favorites and folders sections have their own tabs, so they get no chip.
    it != Section.HOME && it != Section.SETTINGS && it != Section.FAVORITES && it != Section.FOLDERS
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SectionChips(section: Section, onSection: (Section) -> Unit) {
    // The chosen chip scrolls into view, also when another screen chose the section.
    val state = rememberLazyListState(librarySections.indexOf(section))
    // Animates to the chip on each section change, including changes made from other screens
    // through openSection.
    LaunchedEffect(section) { state.animateScrollToItem(librarySections.indexOf(section)) }
    LazyRow(state = state, contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips are keyed by section name, one per entry of librarySections.
        items(librarySections.size, LibraryScreenKeyLambda({ _, entry -> entry.name }, librarySections), LibraryScreenContentTypeLambda(librarySections)) { index ->
            val entry = librarySections[index]
            FilterChip(
                selected = entry == section,
                onClick = { onSection(entry) },
                label = { Text(entry.label) },
                leadingIcon = { Icon(entry.icon, null, Modifier.size(18.dp)) },
            )
        }
    }
}

/**
 * One section: its groups (a tapped group opens its tracks, back closes it), its tracks, or the
 * video grid, in [order]; an empty one says why.
 */
@Composable
private fun SectionPane(
    library: LibraryData,
    section: Section,
    order: LibraryOrder,
    group: String?,
    onGroup: (String?) -> Unit,
    loading: Boolean,
    progress: ScanProgress?,
    openFiles: () -> Unit,
    requestScan: () -> Unit,
) {
    // Recomputed on each recomposition from the section's source and the chosen order.
    val entries = library.entries(section, order)
    // The scan status stays above the content while loading, whatever the section shows.
    if (loading) ScanStatus(progress, library.tracks.isEmpty())
    // Since && binds tighter than ||, this means no entries at all, or every entry empty in a
    // section other than playlists. For example, a playlists section holding one empty playlist
    // falls through and lists that playlist.
    if (entries.isEmpty() || entries.all { it.value.isEmpty() } && section != Section.PLAYLISTS) {
        when {
            // While loading, the scan status above is the only thing shown.
            loading -> Unit
            // An empty library shows the scan and picker offer, except in favorites, which gets
            // its own hint.
            library.tracks.isEmpty() && section != Section.FAVORITES -> EmptyLibrary(R.string.mp_thu_vien_con_trong_3781638, openFiles, requestScan)
            else -> when (section) {
                Section.VIDEO -> EmptyHint(R.string.mp_chua_co_video_d860c0d, null)
                Section.ALBUMS, Section.CURATED -> EmptyHint(R.string.mp_chua_co_tep_chua_ten_album_1ff3439, null)
                Section.PLAYLISTS -> EmptyHint(null, R.string.mp_them_bai_tu_menu_tuy_chon_cua_bai_hat_9a09369)
                Section.RECENT -> EmptyHint(R.string.mp_ban_chua_phat_bai_hat_nao_758223f, R.string.mp_cac_bai_vua_phat_se_xuat_hien_o_ay_df5b2f5)
                Section.POPULAR -> EmptyHint(R.string.mp_ban_chua_phat_bai_hat_nao_758223f, R.string.mp_thong_ke_xuat_hien_sau_khi_ban_phat_nhac_f475664)
                Section.FAVORITES -> EmptyHint(R.string.mp_chua_co_muc_yeu_thich_231a1f6, R.string.mp_them_yeu_thich_tu_tuy_chon_cua_tep_b2a49dd)
                else -> EmptyHint(R.string.mp_thu_vien_con_trong_3781638, null)
            }
        }
        // Nothing else is drawn after the empty state.
        return
    }
    // Videos are shown as one flat grid; the entries are flattened, so any grouping is ignored.
    if (section == Section.VIDEO) {
        val videos = entries.flatMap { it.value }
        VideoLibraryGrid(videos, library.currentId, library.controller != null) { library.playFromLibrary(videos, it) }
        return
    }
    // Ungrouped sections show all their tracks in one list, in entry order.
    if (!section.grouped) {
        TrackList(library, entries.flatMap { it.value })
        return
    }
    // A key that no longer matches any entry, such as a removed group, gives null and falls back
    // to the group list.
    val opened = group?.let { key -> entries.firstOrNull { it.key == key } }
    if (opened == null) {
        GroupList(section, entries, onGroup)
        return
    }
    // Registered only while a group is open, so back returns to the group list before any outer
    // handler runs.
    BackHandler { onGroup(null) }
    // The group header is passed as the list's leading item, so it scrolls with the tracks.
    TrackList(library, opened.value) {
        item(key = "group-header") {
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ onGroup(null) }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, uiText(R.string.mp_quay_lai_8a09e03), tint = ink) }
                    Column(Modifier.weight(1f)) {
                        Text(groupDisplayName(section, opened), style = MaterialTheme.typography.titleLarge, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(uiText(R.string.mp_p1_bai_0c83c23, opened.value.size), color = muted)
                    }
                }
                // Play all and shuffle appear only for a non-empty group, such as a playlist
                // holding tracks.
                if (opened.value.isNotEmpty()) Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button({ library.play(opened.value, 0) }) { Icon(Icons.Rounded.PlayArrow, null); Text(uiText(R.string.mp_phat_tat_ca_c785dd2), Modifier.padding(start = 6.dp)) }
                    OutlinedButton({ library.shuffle(opened.value) }) { Icon(Icons.Rounded.Shuffle, null); Text(uiText(R.string.mp_ngau_nhien_c9462e2), Modifier.padding(start = 6.dp)) }
                }
            }
        }
    }
}

/**
 * One row per group; a tap passes the group's key to onGroup.
 */
@Composable
private fun GroupList(section: Section, entries: List<Map.Entry<String, List<LocalMedia>>>, onGroup: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by the group key, so they keep their state when the order changes.
        items(entries.size, key = ItemKeyLookup({ (it as Map.Entry<*, *>).key as String }, entries), contentType = ItemContentTypeLookup(DefaultContentType, entries)) { index ->
            val entry = entries[index]
            // Null for an empty group, such as an empty playlist, which then shows a plain
            // placeholder square.
            val first = entry.value.firstOrNull()
            val name = groupDisplayName(section, entry)
            val count = entry.value.size
            // The album artist is preferred; an empty group gives an empty string.
            val artist = first?.albumArtist?.ifBlank { first.artist }.orEmpty()
            ListItem(
                headlineContent = { Text(name, color = ink, style = trackTitleStyle(MaterialTheme.typography.bodyLarge), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = {
                    Text(
                        when {
                            // Folders count files, albums with a known artist show the artist with
                            // the count, and every other section shows only the count.
                            section == Section.FOLDERS -> uiText(R.string.mp_p1_tep_f05b6a6, count)
                            (section == Section.ALBUMS || section == Section.CURATED) && artist.isNotBlank() -> uiText(R.string.mp_p1_p2_bai_a5818b5, artist, count)
                            else -> uiText(R.string.mp_p1_bai_0c83c23, count)
                        },
                        color = muted,
                        maxLines = 1,
                    )
                },
                leadingContent = {
                    when {
                        // Genres use the bundled genre art keyed by the group key instead of a
                        // track cover.
                        section == Section.GENRES -> GenreArt(entry.key, Modifier.size(48.dp))
                        // An artist shows the portrait found online (a query without an album).
                        section == Section.ARTISTS -> CoverArt(null, false, name, Modifier.size(48.dp), online = first?.artist?.takeIf(String::isNotBlank)?.let(::ArtworkQuery))
                        // Other groups show their first track's cover, with an online album
                        // lookup.
                        first != null -> CoverArt(first.uri, first.video, name, Modifier.size(48.dp), online = albumQuery(first))
                        else -> Box(Modifier.size(48.dp).clip(RoundedCornerShape(7.dp)).background(panel))
                    }
                },
                modifier = Modifier.clickable { onGroup(entry.key) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }
}

/** The genre's bundled cover, or the catalog's default one for a genre it doesn't know. */
@Composable
private fun GenreArt(title: String, modifier: Modifier) {
    // The application context is held by the loader, so it does not keep the activity.
    val context = LocalContext.current.applicationContext
    // Starts as null and loads again whenever the title changes; until the load sets a cover, the
    // genre icon shows.
    val cover by produceState<GenreCover?>(null, title) { value = GenreArtwork.load(context, title) }
    Box(modifier.clip(RoundedCornerShape(7.dp)).background(panel), contentAlignment = Alignment.Center) {
        cover?.let { Image(it.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Section.GENRES.icon, null, tint = muted)
    }
}

/**
 * A lazy list of tracks; header items come before the first track.
 */
@Composable
private fun TrackList(library: LibraryData, tracks: List<LocalMedia>, header: LazyListScope.() -> Unit = {}) {
    LazyColumn(Modifier.fillMaxSize()) {
        header()
        // Rows are keyed by track id, and tapping a row plays the whole list from that index.
        items(tracks.size, key = ItemKeyLookup({ (it as LocalMedia).id }, tracks), contentType = ItemContentTypeLookup(DefaultContentType, tracks)) { index ->
            TrackRow(tracks[index], tracks[index].id == library.currentId) { library.playFromLibrary(tracks, index) }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TrackRow(track: LocalMedia, current: Boolean, onPlay: () -> Unit) {
    // A long press or the menu button opens the actions sheet for this track.
    val actions = LocalTrackActions.current
    // Falls back to the folder when the artist is blank.
    val detail = track.artist.ifBlank { track.folder }
    // The duration is added only when positive. For example, an artist "A" and 185000 ms give "A ·
    // " followed by the time label.
    ListItem(
        headlineContent = { Text(track.title, color = if (current) accent else ink, style = trackTitleStyle(MaterialTheme.typography.bodyLarge), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(if (track.duration > 0) "$detail · ${timeLabel(track.duration)}" else detail, color = muted, style = trackSubtitleStyle(MaterialTheme.typography.bodySmall), maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        leadingContent = { CoverArt(track.uri, track.video, track.title, Modifier.size(48.dp), online = albumQuery(track)) },
        trailingContent = { IconButton({ actions(track) }) { Icon(Icons.Rounded.MoreVert, uiText(R.string.mp_tuy_chon_tep_7c5e306), tint = muted) } },
        modifier = Modifier.combinedClickable(onClick = onPlay, onLongClick = { actions(track) }),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** Search over title (the file's name), album and artist of every file. */
@Composable
private fun SearchPane(library: LibraryData, query: String, onQuery: (String) -> Unit, onClose: () -> Unit) {
    // Back closes the search and returns to the section chips.
    BackHandler(onBack = onClose)
    // The query is trimmed, so surrounding spaces never break a match. A blank query gives no
    // results and no "not found" hint.
    val words = query.trim()
    // A case-insensitive substring match over the shown tracks, so edited tags are searched. For
    // example, "love" matches a title "Lovely" or an album "Love Songs".
    val found = if (words.isEmpty()) emptyList() else library.tracks.filter { track ->
        listOf(track.title, track.album, track.artist).any { it.contains(words, ignoreCase = true) }
    }
    OutlinedTextField(
        value = query,
        onValueChange = onQuery,
        singleLine = true,
        placeholder = { Text(uiText(R.string.mp_ten_tep_album_hoac_nghe_si_e57c6f2)) },
        leadingIcon = { Icon(Icons.Rounded.Search, null) },
        trailingIcon = { IconButton(onClose) { Icon(Icons.Rounded.Close, uiText(R.string.mp_ong_tim_kiem_d307b70)) } },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
    )
    // The hint appears only when there is text and nothing matched; otherwise the results list is
    // drawn, and it is empty for a blank query.
    if (words.isNotEmpty() && found.isEmpty()) EmptyHint(R.string.mp_khong_tim_thay_tep_ea41405, R.string.mp_thu_mot_tu_khoa_khac_13eb832)
    else TrackList(library, found)
}

@Composable
private fun SettingsTab(
    tracks: List<LocalMedia>,
    loading: Boolean,
    progress: ScanProgress?,
    requestScan: () -> Unit,
    artworkDownload: Boolean,
    onArtworkDownload: (Boolean) -> Unit,
) {
    // The context is passed to the export and its toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while an export runs; it disables the export row and changes its text.
    val exporting = remember { mutableStateOf(false) }
    // Only music is exported; videos are left out.
    val music = tracks.filter { !it.video }
    // The uri is null when the user cancels the document picker, and then nothing is written.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { exportCatalog(context, uri, music, exporting) }
    }
    // Any failure while reading the package info gives an empty version string.
    val version = remember(context) { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppearanceSettings()
        SettingsCard {
            // Bound straight to AppPreferences, so this switch needs no state here.
            SettingSwitch(uiText(R.string.mp_giu_man_hinh_sang_3b3e066), uiText(R.string.mp_giu_man_hinh_sang_khi_musicplayer_ang_mo_0616b8f), Icons.Rounded.LightMode, AppPreferences.keepAwake, AppPreferences::chooseKeepAwake)
        }
        Text(uiText(R.string.mp_thu_vien_va_bo_nho_84e568e), style = MaterialTheme.typography.titleSmall, color = accent)
        SettingsCard {
            // The progress line appears only while loading, with the same texts as ScanStatus.
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_quet_thu_vien_e191e0c)) },
                supportingContent = if (loading) ({ Text(progress?.let { uiText(R.string.mp_ang_cap_nhat_thu_vien_p1_p2_tep_dcc0117, it.processed, it.total) } ?: uiText(R.string.mp_ang_tim_tep_tren_may_bc16d1a)) }) else null,
                leadingContent = { Icon(Icons.Rounded.Refresh, null, tint = accent) },
                modifier = Modifier.clickable(onClick = requestScan),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(color = border)
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_xuat_danh_muc_nhac_afb190d)) },
                supportingContent = { Text(uiText(if (exporting.value) R.string.mp_ang_luu_tep_csv_e90ebaf else R.string.mp_luu_ten_bai_nghe_si_album_va_the_loai_vao_tep_cs_d05922c)) },
                leadingContent = { Icon(Icons.Rounded.Description, null, tint = accent) },
                modifier = Modifier.clickable(enabled = !exporting.value) { export.launch("MusicPlayer-${System.currentTimeMillis()}.csv") },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(color = border)
            // Changes are passed up to PlayerApp, which writes the preference and updates the
            // provided value.
            SettingSwitch(uiText(R.string.mp_tu_tai_anh_c86272b), uiText(R.string.mp_tra_ten_album_va_nghe_si_qua_musicbrainz_wikidat_e92deb6), Icons.Rounded.Image, artworkDownload, onArtworkDownload)
        }
        Text(uiText(R.string.mp_thong_tin_ung_dung_3561987), style = MaterialTheme.typography.titleSmall, color = accent)
        AppInformationSettings(version)
        DonationSettings()
        // Composed only while the settings tab shows.
        EcosystemSettings(visible = true)
    }
}

@Composable
private fun SettingSwitch(title: String, detail: String, icon: ImageVector, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(icon, null, tint = accent) },
        trailingContent = { Switch(checked, null) },
        modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** Writes the music catalog as CSV into the chosen document and says how it went. */
private suspend fun exportCatalog(context: Context, uri: Uri, tracks: List<LocalMedia>, exporting: MutableState<Boolean>) {
    // The flag is set before the IO work starts, so the export row is disabled for the whole
    // write.
    exporting.value = true
    val message = withContext(Dispatchers.IO) {
        // "wt" opens the document for writing and truncates it. A failed open or a null stream
        // ends the work with a message saying the place can't be written to.
        val stream = runCatching { context.contentResolver.openOutputStream(uri, "wt") }.getOrNull()
            ?: return@withContext uiText(R.string.mp_khong_the_ghi_vao_noi_a_chon_1ea6b6e)
        try {
            // use closes the writer, and with it the stream, after writing, also when writing
            // throws.
            stream.bufferedWriter(Charsets.UTF_8).use { it.writeMusicCatalog(tracks) }
            uiText(R.string.mp_a_luu_danh_muc_p1_bai_30f94b0, tracks.size)
        } catch (_: IOException) {
            uiText(R.string.mp_khong_the_luu_danh_muc_nhac_28db39c)
        }
    }
    // Runs back on the caller's dispatcher after the IO block, so the flag is reset there and the
    // toast is shown.
    exporting.value = false
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
