/*
 * Runs the app's single activity: it feeds library scans, favorites and play history into a
 * Compose UI as snapshot state, and drives playback through one MediaController connected to
 * PlaybackService. onStart registers a content observer and connects the controller. onResume
 * restores a remembered video and checks media permissions. onPause records a full-screen video to
 * come back to. onStop either keeps that controller paused without its video track or releases it.
 * Change notifications, permission results and user actions all end in refresh, which replaces any
 * running scan. Play requests build their queue off the main thread, check that the controller is
 * unchanged, optionally ask where to resume, then start playback.
 */
package com.pelnotra.local

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.SQLException
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The observer's handler, the controller listener's executor and lifecycleScope all run on the
 * main thread, so these fields are only written there.
 */
class MainActivity : ComponentActivity() {
    /**
     * Handed to the scan as a polling function; setting it asks a running scan to yield its tag
     * reads. It is reset when a user-started refresh begins, after a scheduled refresh has waited
     * out the scan, and in onStop.
     */
    private val yieldLibraryTagReads = AtomicBoolean()
    /**
     * Set in onCreate before setContent, so every callback the UI can reach finds it initialized.
     */
    internal lateinit var library: Library
    /**
     * Compose-observed: files come from scans, favorites are media ids toggled by toggleFavorite,
     * and playHistory is re-read on each PlaybackHistory change.
     */
    internal var files by mutableStateOf<List<LocalMedia>>(emptyList()); private var favorites by mutableStateOf(setOf<String>()); private var playHistory by mutableStateOf(mapOf<String, PlayStat>())
        /**
         * A cancelled scan leaves this unchanged, because the refresh that replaced it owns the
         * flag.
         */
        private var loading by mutableStateOf(true)
    /**
     * Passed to the UI as the State object itself; holds saved and found counts of a visible scan,
     * and null hides the progress.
     */
    internal val scanProgress = mutableStateOf<ScanProgress?>(null)
    /**
     * At most one scan runs, because refresh cancels this job before launching the next.
     */
    private var scanJob: Job? = null
    /**
     * While this debounced refresh is active, further change notifications only set the yield
     * flag.
     */
    private var mediaRefreshJob: Job? = null
    /**
     * Cancelled by a newer play request, by a tap that only opens the full player, and in onStop.
     */
    private var playJob: Job? = null
    private var videoProgressJob: Job? = null
    /**
     * resume is true only if the video was actually playing; timerWasActive lets a later return
     * avoid resuming after a sleep timer has run out.
     */
    private data class VideoReturn(val mediaId: String, val resume: Boolean, val timerWasActive: Boolean)
        /**
         * True while the permission dialog or the settings screen is open. onResume then skips
         * refreshing, and onStop keeps askedThisVisit.
         */
        private var permissionRequestPending = false
        /**
         * Limits the automatic permission prompt to once per visible period; cleared in onStop
         * unless a request is still open.
         */
        private var askedThisVisit = false
        /**
         * Mirrors whether mediaObserver is registered; scheduleMediaRefresh returns at once while
         * it is false.
         */
        private var observingMedia = false
        /**
         * The permission set granted at the last refresh, and null before the first one, so the
         * first comparison in onResume always triggers a full refresh.
         */
        private var lastMediaAccess: Set<String>? = null
        /**
         * Only set when a second tap should open the full player; otherwise null.
         */
        private var preparingTrackId: String? = null
        private var expandPreparedTrack = false
        /**
         * Filled when an opened item arrives before the controller connects; the connection
         * listener plays it and clears it.
         */
        private var pendingOpen: LocalMedia? = null
        private var fullPlayer by mutableStateOf(false)
        /**
         * Written in onPause, and consumed by restoreVideoPlayback or cleared in onStop.
         */
        private var videoReturn: VideoReturn? = null
        /**
         * A non-null value also blocks a second capture until the save dialog returns.
         */
        private var capturedFrame: Bitmap? = null
        /**
         * Set when onStop disables the video track of a kept controller; restoreVideoPlayback and
         * onDestroy turn the track back on.
         */
        private var videoTrackSuspended = false
        /**
         * Restored from the instance state, so the home shelves keep their order when the activity
         * is recreated.
         */
        private var homeShelfSeed = 0

        // Only changes in the media collections the library reads (or of unknown origin) trigger a refresh.
        private val mediaObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                when (uri?.pathSegments?.getOrNull(1)) {
                    null, "file", "audio", "video", "downloads" -> scheduleMediaRefresh()
                }
            }
        }
        /**
         * Lazy because the context is only usable after attachment; holds one flag per permission
         * that has been requested at least once.
         */
        private val permissionPreferences by lazy { getSharedPreferences("media_permission_requests", MODE_PRIVATE) }
        /**
         * Whatever was granted, the result ends the pending state, counts as this visit's request
         * and starts a full rescan.
         */
        private val mediaPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionRequestPending = false; askedThisVisit = true; refresh()
        }
        private val mediaSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            permissionRequestPending = false; askedThisVisit = true; refresh()
        }
        /**
         * An empty list means the picker was cancelled.
         */
        private val openFiles = registerForActivityResult(OpenFilesContract()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            // A failed persistable grant is ignored and the file is played anyway.
            uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
            lifecycleScope.launch { playPickedFiles(uris) }
        }
        /**
         * Kept in the instance state so a picker result can still be matched to its video after
         * recreation.
         */
        private var subtitleTarget: String? = null
        /**
         * Holds a picked subtitle (target media id and uri) until a connected controller can apply
         * it.
         */
        private var pendingSubtitle: Pair<String, Uri>? = null
        /**
         * Compose state, so the UI recomposes when the controller connects or is released.
         */
        private var controller: MediaController? by mutableStateOf(null)
        /**
         * The listener compares its future to this one by identity, so a superseded connection is
         * ignored.
         */
        private var controllerFuture: ListenableFuture<MediaController>? = null
        /**
         * capturedFrame is cleared before anything else, so a new capture is possible; a cancelled
         * dialog (null destination) drops the frame.
         */
        private val saveVideoFrame = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { destination ->
            val frame = capturedFrame; capturedFrame = null
            if (frame != null && destination != null) lifecycleScope.launch { VideoFrameSaveTask(this@MainActivity, destination, frame).run() }
        }
        private val openSubtitle = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val target = subtitleTarget; subtitleTarget = null
            if (uri == null || target == null) return@registerForActivityResult
            // Keep read access to the subtitle beyond this activity instance.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // Applied at once when connected; otherwise the connection listener in onStart applies
            // it.
            pendingSubtitle = target to uri; controller?.let(::applyPendingSubtitle)
        }

        /**
         * Ignored while the activity is finishing or while an earlier frame still waits for its
         * destination.
         */
        internal fun saveVideoFrame(image: Bitmap) {
            if (isFinishing || isDestroyed || capturedFrame != null) return
            capturedFrame = image
            // launch throws when no app can create the document; the frame is then dropped and a
            // toast shown.
            if (runCatching { saveVideoFrame.launch("MusicPlayer-${System.currentTimeMillis()}.png") }.isFailure) {
                capturedFrame = null; Toast.makeText(this, R.string.video_capture_failed.uiText(), Toast.LENGTH_SHORT).show()
            }
        }

        private fun applyPendingSubtitle(player: MediaController) {
            // Cleared before the asynchronous lookup, so a selection is applied at most once.
            val (target, uri) = pendingSubtitle ?: return; pendingSubtitle = null
            lifecycleScope.launch {
                // A null MIME type means the subtitle format is unsupported.
                val mime = withContext(Dispatchers.IO) { mimeTypeOfSubtitle(uri) }
                // The controller may have been replaced or released during the lookup.
                if (controller !== player) {
                    // Keep the selection for the next controller when none is connected.
                    if (controller == null && pendingSubtitle == null) pendingSubtitle = target to uri
                    return@launch
                }
                val current = player.currentMediaItem ?: return@launch
                // A subtitle picked for a video that is no longer current is discarded.
                if (current.mediaId != target) return@launch
                if (mime == null) return@launch Toast.makeText(this@MainActivity, R.string.video_subtitle_unsupported.uiText(), Toast.LENGTH_SHORT).show()
                // Read before the item is replaced, so playback continues at the same place and in
                // the same state.
                val position = player.currentPosition; val resume = player.playWhenReady; val index = player.currentMediaItemIndex
                // Items without a local configuration get their media id as URI before the subtitle is attached.
                val configured = current.buildUpon().apply {
                    if (current.localConfiguration == null) setUri(Uri.parse(current.mediaId))
                }.setSubtitleConfigurations(listOf(MediaItem.SubtitleConfiguration.Builder(uri)
                    .setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build())).build()
                // Clearing text overrides and enabling text tracks lets the default-flagged
                // subtitle be selected.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
                player.replaceMediaItem(index, configured)
                player.seekTo(index, position)
                // Re-prepare the replaced item and restore the previous play state.
                player.prepare(); player.playWhenReady = resume
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            AppPreferences.attach(this)
            // A fresh random seed only on first creation.
            homeShelfSeed = savedInstanceState?.getInt("home_shelf_seed") ?: Random.nextInt()
            fullPlayer = savedInstanceState?.getBoolean("full_player") ?: false
            subtitleTarget = savedInstanceState?.getString("subtitle_target")
            library = Library(this)
            // Read once here; later changes go through toggleFavorite.
            favorites = library.favorites()
            setContent {
                val skin = AppPreferences.skin
                val keepAwake = AppPreferences.keepAwake
                // Both effects are keyed, so they rerun only when the preference value changes.
                LaunchedEffect(skin) { applySkinBars(skin) }
                LaunchedEffect(keepAwake) { applyKeepAwake(keepAwake) }
                CompositionLocalProvider(LocalHomeShelfSeed provides homeShelfSeed) {
                    AppAppearance {
                        PlayerApp(
                            files,
                            favorites,
                            playHistory,
                            loading,
                            scanProgress,
                            controller,
                            fullPlayer,
                            { fullPlayer = it },
                            { openFiles.launch(arrayOf("audio/*", "video/*", "application/octet-stream")) },
                            ::requestScan,
                            ::play,
                            ::playFromLibrary,
                            ::toggleFavorite,
                            { subtitleTarget = controller?.currentMediaItem?.mediaId; openSubtitle.launch(arrayOf("*/*")) },
                            { refresh() },
                            { track -> lifecycleScope.launch { playTrackItem(track) } })
                    }
                }
            }
            // collectLatest cancels a history read still in progress when a newer change arrives.
            lifecycleScope.launch { PlaybackHistory.changes.collectLatest { playbackHistoryChanged(it) } }
            // Only on first creation, so a recreated activity does not replay its launch intent.
            if (savedInstanceState == null) handleOpen(intent)
        }

        override fun onSaveInstanceState(outState: Bundle) {
            outState.putBoolean("full_player", fullPlayer)
            outState.putInt("home_shelf_seed", homeShelfSeed)
            outState.putString("subtitle_target", subtitleTarget)
            super.onSaveInstanceState(outState)
        }

        override fun onStart() {
            super.onStart()
            observingMedia = true
            contentResolver.registerContentObserver(Uri.parse("content://media"), true, mediaObserver)
            // Save the video position periodically while the activity is visible.
            videoProgressJob = lifecycleScope.launch { while (true) { delay(3_000); saveVideoProgress() } }
            // A controller kept connected by onStop is reused, and no new connection is built.
            controller?.takeIf { it.isConnected }?.let { return }
            // Any leftover future is released before the new connection is built.
            controllerFuture?.let(MediaController::releaseFuture); controller = null
            val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
            val future = MediaController.Builder(this, token).buildAsync(); controllerFuture = future
            future.addListener({
                if (controllerFuture === future) {
                    // A failed connection leaves controller null, so play requests return without
                    // effect.
                    controller = runCatching { future.get() }.getOrNull()
                    PlayerEngine.publish(controller)
                    controller?.let(::applyPendingSubtitle)
                    val open = pendingOpen
                    pendingOpen = null
                    // If an external Open is pending, let that start instead of resuming whatever was loaded.
                    if (open != null) play(listOf(open), 0)
                    else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) restoreVideoPlayback()
                }
            }, mainExecutorCompat())
        }
        private fun mainExecutorCompat(): Executor = ContextCompat.getMainExecutor(this)

        override fun onResume() {
            super.onResume()
            restoreVideoPlayback()
            // Prompts only once per visit, only when no request is open, and only when something
            // is missing.
            if (!askedThisVisit && !permissionRequestPending && missingScanPermissions().isNotEmpty()) requestScanPermission()
            // An open request refreshes from its own result callback.
            if (permissionRequestPending) return
            // Changed access needs a full refresh; otherwise a debounced one catches changes
            // missed while stopped.
            if (lastMediaAccess != grantedMediaPermissions()) refresh() else scheduleMediaRefresh()
        }

        override fun onPause() {
            val player = controller
            val item = player?.currentMediaItem
            // Remember a full-screen video so it can be resumed when the activity returns.
            videoReturn = if (fullPlayer && !isInPictureInPictureMode && player != null && item != null &&
                item.mediaMetadata.extras?.getBoolean("video") == true &&
                !player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) VideoReturn(
                    item.mediaId, player.playWhenReady && player.playerError == null && player.playbackState != Player.STATE_ENDED, SleepTimer.active.value != null)
                else null
            super.onPause()
        }

        override fun onStop() {
            observingMedia = false; contentResolver.unregisterContentObserver(mediaObserver)
            mediaRefreshJob?.cancel(); mediaRefreshJob = null
            // A scan must not be told to yield while no refresh is waiting.
            yieldLibraryTagReads.set(false)
            if (!permissionRequestPending) askedThisVisit = false
            // Jobs are cancelled first, then the final position is saved once.
            playJob?.cancel(); videoProgressJob?.cancel(); saveVideoProgress()
            // A remembered video stays connected, paused and without its video track; otherwise the controller is released.
            controller?.takeIf { !isFinishing && !isInPictureInPictureMode && it.currentMediaItem?.mediaId == videoReturn?.mediaId && videoReturn != null }?.also { it.pause(); setVideoTrackEnabled(it, false); videoTrackSuspended = true } ?: run { videoReturn = null; disconnectController() }
            super.onStop()
        }

        /**
         * The video track is re-enabled before the controller is released.
         */
        override fun onDestroy() { if (videoTrackSuspended) controller?.let { setVideoTrackEnabled(it, true) }; disconnectController(); super.onDestroy() }

        /**
         * releaseFuture also releases a controller already connected through that future.
         */
        private fun disconnectController() { controllerFuture?.let(MediaController::releaseFuture); controllerFuture = null; controller = null; PlayerEngine.publish(null) }
        private fun setVideoTrackEnabled(player: MediaController, enabled: Boolean) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled).build()
        }
        private fun restoreVideoPlayback() {
            val player = controller?.takeIf { it.isConnected } ?: return
            val returning = videoReturn
            videoReturn = null
            // The video track is re-enabled even when nothing is resumed.
            if (videoTrackSuspended) { setVideoTrackEnabled(player, true); videoTrackSuspended = false }
            // Don't resume if the sleep timer ran out in the meantime.
            if (returning?.resume == true && returning.mediaId == player.currentMediaItem?.mediaId &&
                fullPlayer && player.playbackState != Player.STATE_ENDED && (!returning.timerWasActive || SleepTimer.active.value != null)) {
                // An errored or idle player has to be prepared before play() can start it.
                if (player.playerError != null || player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
            }
        }
        /**
         * setIntent makes getIntent return the newest intent.
         */
        override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleOpen(intent) }
        private fun handleOpen(intent: Intent) {
            val data = intent.data ?: return
            // Only content URIs opened with ACTION_VIEW are handled.
            if (intent.action == Intent.ACTION_VIEW && data.scheme == "content") {
                // An opened file replaces any video waiting to resume.
                videoReturn = null
                // openItem runs on IO. Without a controller, the item waits in pendingOpen, and a
                // later intent overwrites it.
                lifecycleScope.launch { withContext(Dispatchers.IO) { openItem(data, intent) }
                    .let { if (controller == null) pendingOpen = it else play(listOf(it), 0) } }
            }
        }

        private fun supportedMediaPermissions() = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        /**
         * Only permissions this Android version supports are checked.
         */
        private fun grantedMediaPermissions(): Set<String> = supportedMediaPermissions().filterTo(mutableSetOf()) { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // Partial (user-selected) access counts as video access and is never required on its own.
        private fun missingScanPermissions() = grantedMediaPermissions().let { granted -> supportedMediaPermissions().filter {
            // On Android 14 with audio and user-selected access granted, nothing is missing; with
            // nothing granted, audio and video are missing.
            it != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED && it !in granted &&
                (it != Manifest.permission.READ_MEDIA_VIDEO || Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED !in granted) } }

        internal fun requestScan() {
            // With every permission granted, the scan also rechecks tags (recheckTags = true).
            if (missingScanPermissions().isEmpty()) refresh(true) else requestScanPermission() }

        /** Requests the missing media permissions, or offers the app's settings page when none can be requested. */
        private fun requestScanPermission() {
            // Never stacks a second request on an open one.
            if (permissionRequestPending) return
            askedThisVisit = true
            // A permission already asked for once is only asked again while a rationale is to be shown.
            val requestable = missingScanPermissions().filter {
                // A permission asked before, and now without a rationale, was likely refused for
                // good, so only settings can grant it.
                !permissionPreferences.getBoolean(it, false) || shouldShowRequestPermissionRationale(it)
            }
            if (requestable.isNotEmpty()) {
                // On Android 14+ partial (user-selected) access is requested together with video.
                val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Manifest.permission.READ_MEDIA_VIDEO in requestable)
                    requestable + Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED else requestable
                // Marked as requested before launch, so they count even if the activity is
                // recreated.
                permissionPreferences.edit { requestable.forEach { putBoolean(it, true) } }
                permissionRequestPending = true; mediaPermissions.launch(request.toTypedArray()); return
            }
            // A change in access since the last refresh is picked up before the dialog.
            if (lastMediaAccess != grantedMediaPermissions()) refresh()
            AlertDialog.Builder(this).setTitle(R.string.scan_permission_title.uiText())
                .setMessage(R.string.scan_permission_settings.uiText())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.mp_cai_at_01f3f39.uiText()) { _, _ ->
                    permissionRequestPending = true
                    // Its result callback rescans whatever the user changed in settings.
                    mediaSettings.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                }.show()
        }

    private fun scheduleMediaRefresh() {
        // Needs a registered observer and at least one granted permission.
        if (!observingMedia) return; if (grantedMediaPermissions().isEmpty()) return
        // Ask a running scan to yield its tag reads so this refresh can follow soon.
        if (scanJob?.isActive == true) yieldLibraryTagReads.set(true)
        // A refresh already waiting covers this notification.
        if (mediaRefreshJob?.isActive == true) return
        mediaRefreshJob = lifecycleScope.launch { delay(450); // collapse bursts of change notifications
            // Loops because a new scan may start while the previous one is joined.
            while (true) { val running = scanJob?.takeIf { it.isActive } ?: break; running.join() }
            yieldLibraryTagReads.set(false); refresh(automatic = true) }
    }

        /**
         * recheckTags is passed to the scan; automatic refreshes show neither loading nor
         * progress.
         */
        private fun refresh(recheckTags: Boolean = false, automatic: Boolean = false) {
            // Recorded first, so onResume and requestScanPermission can detect later permission
            // changes.
            lastMediaAccess = grantedMediaPermissions()
            scanJob?.cancel()
            // Only a user-started refresh clears the yield request and shows loading.
            if (!automatic) { yieldLibraryTagReads.set(false); loading = true; scanProgress.value = null }
            scanJob = lifecycleScope.launch {
                // The last callback delivers the file list and hides loading and progress.
                try { library.scan(recheckTags, { found, saved -> updateScanProgress(automatic, found, saved) },
                    yieldLibraryTagReads::get, { files = it; loading = false; scanProgress.value = null }) }
                // Only database failures are reported here; other errors propagate.
                catch (_: SQLException) { Toast.makeText(this@MainActivity, R.string.mp_khong_the_cap_nhat_thu_vien_de8bfda.uiText(), Toast.LENGTH_SHORT).show() }
                finally { if (isActive) { loading = false } }
            }
        }

        /** Shows a visible scan's progress; automatic refreshes run without one. */
        private fun updateScanProgress(automatic: Boolean, found: Int, saved: Int) {
            if (!automatic) scanProgress.value = ScanProgress(saved, found)
        }

        /** Re-reads the play counts whenever PlaybackHistory reports a write. */
        private suspend fun playbackHistoryChanged(@Suppress("UNUSED_PARAMETER") change: Long) {
            // The change value is unused; the whole history is re-read on IO.
            playHistory = withContext(Dispatchers.IO) { readPlaybackHistory() }
        }

        /** Plays the files picked with OpenFilesContract, in the order picked. */
        private suspend fun playPickedFiles(uris: List<Uri>) {
            // Items are resolved on IO in picking order.
            val items = withContext(Dispatchers.IO) { uris.map { library.fromUri(it, null) } }
            // Leaving for the picker released the controller; all the files play once it is back.
            snapshotFlow { controller }.filterNotNull().first()
            // Waits for a connected controller, then starts at the first picked file.
            play(items, 0)
        }

        /** Plays one track on its own; tapping it again while it plays opens the full player. */
        private fun playTrackItem(track: LocalMedia) = playFromLibrary(listOf(track), 0)

        internal fun playFromLibrary(items: List<LocalMedia>, index: Int) {
            // An invalid index or a missing controller makes the tap do nothing.
            val track = items.getOrNull(index) ?: return
            val player = controller ?: return
            // Applies only to audio that is really playing, not paused, errored or ended.
            if (!track.video && player.currentMediaItem?.mediaId == track.id && player.playWhenReady &&
                player.playerError == null && (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)) {
                // The track is already playing: just open the full player.
                playJob?.cancel(); fullPlayer = true; return
            }
            // Only audio taps can open the full player on a second tap; videos open it anyway.
            play(items, index, openOnSecondTap = !track.video)
        }

        internal fun play(items: List<LocalMedia>, index: Int, openOnSecondTap: Boolean = false) {
            // The controller is captured here and compared later, so a request made with a
            // replaced controller is dropped.
            val player = controller ?: return; val selected = items.getOrNull(index) ?: return
            // Keep a second tap idempotent while this item's queue/position lookup is still running.
            if (openOnSecondTap && playJob?.isActive == true && preparingTrackId == selected.id) {
                // The running preparation will open the full player itself.
                expandPreparedTrack = true; return
            }
            playJob?.cancel(); preparingTrackId = if (openOnSecondTap) selected.id else null; expandPreparedTrack = false
            playJob = lifecycleScope.launch {
                // Tag overrides are read off the main thread.
                val queue = withContext(Dispatchers.Default) { buildPlaybackQueue(items) }
                // The controller may have changed while the queue was built.
                if (controller !== player) return@launch
                // Saves the outgoing video's position before the queue is replaced.
                saveVideoProgress()
                // Audio never resumes; a video with no saved position starts at 0 without asking.
                val savedPosition = if (selected.video) library.position(selected.id) else 0L
                val choice = if (savedPosition > 0) VideoChoice.RESUME.read(videoPreferences(this@MainActivity)) else 0
                when (choice) {
                    // 1: ask, 2: always start over, otherwise resume at the saved position.
                    1 -> AlertDialog.Builder(this@MainActivity).setTitle(R.string.video_resume.uiText())
                        .setPositiveButton(R.string.video_resume_at.uiText(timeLabel(savedPosition))) { _, _ -> startPlayback(player, queue, index, selected, savedPosition) }
                        .setNegativeButton(R.string.video_resume_restart.uiText()) { _, _ -> startPlayback(player, queue, index, selected, 0L) }.show()
                    // With any choice other than asking or starting over, playback resumes at the
                    // saved position.
                    2 -> startPlayback(player, queue, index, selected, 0L)
                    else -> startPlayback(player, queue, index, selected, savedPosition)
                }
            }
        }

        private fun startPlayback(player: MediaController, queue: List<MediaItem>, index: Int, selected: LocalMedia, position: Long) {
            // The controller may have changed while the resume dialog was open.
            if (controller !== player) return
            // The queue replaces the whole playlist, starting at the selected index and position.
            player.setMediaItems(queue, index, position); player.prepare(); player.play()
            // Videos always open full screen; audio only when it was tapped again while being prepared.
            if (selected.video || expandPreparedTrack) fullPlayer = true
        }

        /** The queue's MediaItems, each with the user's stored tag overrides applied. */
        private fun buildPlaybackQueue(items: List<LocalMedia>): List<MediaItem> =
            items.map { (readTrackTags(it.id)?.apply(it) ?: it).toMediaItem() }

        private fun saveVideoProgress() {
            val player = controller ?: return; val item = player.currentMediaItem ?: return
            // Only items flagged as video have their position saved.
            if (item.mediaMetadata.extras?.getBoolean("video") != true) return
            // After an error or without a known duration (C.TIME_UNSET) the saved position is left alone.
            if (player.playerError != null || player.duration <= 0) return
            // The last 1.5 seconds count as the end, so the next start is from the beginning.
            val ended = player.playbackState == Player.STATE_ENDED || player.duration - player.currentPosition < 1_500L
            library.savePosition(item.mediaId, if (ended) 0 else player.currentPosition)
        }

        internal fun toggleFavorite(id: String) {
            // The whole updated set is written to the library each time.
            favorites = if (favorites.contains(id)) favorites - id else favorites + id
            library.setFavorites(favorites)
        }
}
