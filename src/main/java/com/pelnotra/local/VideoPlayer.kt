/*
 * Shows one MediaItem as video on the shared player published by PlayerEngine, holding the
 * screen's control state as Compose state. Values kept with rememberSaveable survive recreation,
 * while those kept with remember start again from their defaults. A DisposableEffect records the
 * window's orientation and brightness when the player opens and puts them back when it leaves, and
 * it also follows picture-in-picture mode. Back closes an open panel first, then releases the
 * lock, and only then calls onClose. seekBy moves playback by a relative number of seconds.
 */
package com.pelnotra.local

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.ScreenLockRotation
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * The composable reads and drives the engine's shared player rather than owning its own, so seeks
 * here act on whatever PlayerEngine currently holds. Audio only turns the video track off and
 * hands over to onSwitchMode; the tracks sheet's browse button calls onSubtitle.
 */
@Composable
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
fun VideoPlayer(
    item: MediaItem,
    onClose: () -> Unit,
    onSwitchMode: () -> Unit,
    onSubtitle: () -> Unit,
    onOpenFull: ((String) -> Unit)? = null,
    onShowDetails: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // If the context is not an Activity, activity and window are null, and the picture-in-picture,
    // orientation and brightness handling below does nothing.
    val activity = context as? Activity
    val window = activity?.window

    // Reading .value inside composition recomposes this screen whenever PlayerEngine emits a
    // different player instance; with none connected there is nothing to show.
    val player = PlayerEngine.player.collectAsStateWithLifecycle().value ?: return

    val orientation = rememberSaveable { mutableIntStateOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR) }
    val sizeMode = rememberSaveable { mutableStateOf(VideoSizeMode.ORIGINAL) }
    val sizeMenu = rememberSaveable { mutableStateOf(false) }
    val tracksOpen = rememberSaveable { mutableStateOf(false) }
    val settingSegment = rememberSaveable { mutableStateOf(false) }
    val visible = rememberSaveable { mutableStateOf(true) }
    // Bumped on each user interaction with the controls (panel closed, seek).
    val interaction = rememberSaveable { mutableIntStateOf(0) }
    // Whether the control column (options + seek/speed) docks at the top edge.
    val menuAtTop = rememberSaveable { mutableStateOf<Boolean?>(null) }
    // The single open options panel (null = closed).
    var panel by rememberSaveable { mutableStateOf<VideoPanel?>(null) }
    // While locked, back first unlocks before leaving the player.
    var locked by rememberSaveable { mutableStateOf(false) }
    // Picture-in-picture flag, kept in sync by the listener below.
    var inPip by rememberSaveable { mutableStateOf(false) }
    // Values from here on use remember, so they reset to their defaults when the activity is
    // recreated.
    val seekFeedback = remember { mutableStateOf<Int?>(null) }
    val dragPosition = remember { mutableStateOf<Long?>(null) }

    val positions = remember { mutableStateOf<List<Long>>(emptyList()) }
    val settingsRevision = remember { mutableIntStateOf(0) }
    val zoom = remember { mutableFloatStateOf(1f) }
    // The capture lambda reads surface through its holder each time it runs, so it uses the
    // SurfaceView current at that moment even though the lambda is only rebuilt when context
    // changes.
    val surface = remember { mutableStateOf<SurfaceView?>(null) }
    // Grabs the current video frame; only available when hosted by MainActivity.
    val capture: (() -> Unit)? = remember(context) {
        (context as? MainActivity)?.let {
            { captureVideoFrame(context, surface.value, it::saveVideoFrame) }
        }
    }
    val delayMs = remember { mutableIntStateOf(0) }
    val volumeBoost = remember { mutableFloatStateOf(1f) }
    var titleFlash by remember { mutableStateOf<String?>(null) }
    // Brightness the window had when the player opened (BRIGHTNESS_OVERRIDE_NONE = system default).
    var baseBrightness by remember { mutableFloatStateOf(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }

    // A/B loop marks (ms).
    val markA = rememberSaveable { mutableStateOf<Long?>(null) }
    val markB = rememberSaveable { mutableStateOf<Long?>(null) }

    // Audio-track picker and the queue sheet.
    val audioOpen = rememberSaveable { mutableStateOf(false) }
    var queueOpen by rememberSaveable { mutableStateOf(false) }
    val gestureLabel = remember { mutableStateOf<String?>(null) }
    var lastVideoId by rememberSaveable { mutableStateOf<String?>(null) }
    var sliderPosition by remember { mutableStateOf<Float?>(null) }

    // Tracks picture-in-picture mode and restores the orientation and brightness
    // the screen had once the player closes.
    DisposableEffect(activity) {
        // The picture-in-picture listener API exists only on ComponentActivity, so a plain
        // Activity gets just the initial read below.
        val owner = activity as? ComponentActivity
        val listener = Consumer<PictureInPictureModeChangedInfo> { inPip = it.isInPictureInPictureMode }

        // The flag is read once here because the listener only reports later changes.
        inPip = activity != null && activity.isInPictureInPictureMode
        owner?.addOnPictureInPictureModeChangedListener(listener)
        // Both values are taken before this screen changes anything, so onDispose can restore what
        // the user had.
        val previousOrientation = activity?.requestedOrientation
        val previousBrightness = window?.attributes?.screenBrightness
        baseBrightness = previousBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

        onDispose {
            owner?.removeOnPictureInPictureModeChangedListener(listener)
            if (activity != null && previousOrientation != null) {
                activity.requestedOrientation = previousOrientation
            }
            if (window != null && previousBrightness != null) {
                // A copy of the layout params is edited and assigned back, because the window
                // applies brightness only when its attributes are set again.
                val lp = window.attributes
                lp.screenBrightness = previousBrightness
                window.attributes = lp
            }
        }
    }
    // Full screen: the system bars hide while the player shows and come back as they were.
    DisposableEffect(window) {
        if (window == null) return@DisposableEffect onDispose { }
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        val types = WindowInsetsCompat.Type.systemBars()
        val priorBehavior = bars.systemBarsBehavior
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(types)
        SystemBarsRestoreEffect(bars, types, priorBehavior)
    }
    BackHandler {
        // An open options panel takes back first, then the lock; one more back leaves the player.
        if (panel != null) { panel = null; interaction.intValue++ }
        else if (locked) { locked = false }
        else onClose()
    }

    val settings = remember(context) { videoPreferences(context) }
    val bookmarks = remember(context) { context.getSharedPreferences("video_bookmarks", Context.MODE_PRIVATE) }
    // Every handler reads the toggles as stored at the last settings change.
    val options = remember(settingsRevision.intValue) { VideoToggle.entries.associateWith { settings.enabled(it) } }
    val playback = rememberPlayback(player)
    // Position, duration and seeking belong to this item only while it is the one playing.
    val current = playback.item?.mediaId == item.mediaId
    val duration = if (current) playback.duration else 0L
    val canSeek = current && duration > 0L && player.isCurrentMediaItemSeekable
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val canPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null &&
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    val title = item.mediaMetadata.title?.toString().orEmpty()

    // A new item (the queue moved on) gets its own bookmarks, delay and boost and starts without
    // the last one's segment; the same item after recreation keeps its marks.
    LaunchedEffect(item.mediaId) {
        // "Audio only" turned the picture off; the video screen turns it back on.
        if (C.TRACK_TYPE_VIDEO in player.trackSelectionParameters.disabledTrackTypes) player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
        positions.value = bookmarks.videoBookmarks(item.mediaId)
        val config = VideoAudio.config.takeIf { it.mediaId == item.mediaId }
        delayMs.intValue = config?.delayMs ?: settings.videoDelay(item.mediaId)
        volumeBoost.floatValue = config?.boost ?: 1f
        if (lastVideoId != item.mediaId) {
            // At a transition from another video the title shows by itself for a moment.
            if (lastVideoId != null) titleFlash = title
            lastVideoId = item.mediaId
            markA.value = null
            markB.value = null
            settingSegment.value = false
        }
    }
    LaunchedEffect(titleFlash) {
        if (titleFlash != null) {
            delay(2_500)
            titleFlash = null
        }
    }
    // The rotation the user picked applies; the default follows the sensor only while SENSOR is
    // on, and otherwise the system's auto-rotate setting.
    LaunchedEffect(activity, orientation.intValue, options[VideoToggle.SENSOR]) {
        activity?.requestedOrientation =
            if (orientation.intValue == ActivityInfo.SCREEN_ORIENTATION_SENSOR && options[VideoToggle.SENSOR] != true) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                orientation.intValue
            }
    }
    // The level the brightness drag saved comes back while SAVE_LIGHT is on; otherwise the window
    // keeps the brightness it had when the player opened.
    LaunchedEffect(window, options[VideoToggle.SAVE_LIGHT]) {
        val level = if (options[VideoToggle.SAVE_LIGHT] == true) settings.getFloat("window_brightness", baseBrightness) else baseBrightness
        window?.let { it.attributes = it.attributes.apply { screenBrightness = level } }
    }
    // The controls hide after the chosen seconds without interaction while the video plays; an
    // open menu, panel or sheet and a drag on the seek bar keep them.
    val hideSeconds = remember(settingsRevision.intValue) { VideoChoice.HIDE.read(settings) }
    LaunchedEffect(visible.value, interaction.intValue, playback.playing, panel, menuAtTop.value, sizeMenu.value, tracksOpen.value, sliderPosition) {
        if (visible.value && playback.playing && panel == null && menuAtTop.value == null && !sizeMenu.value &&
            !tracksOpen.value && sliderPosition == null
        ) {
            delay(hideSeconds * 1_000L)
            visible.value = false
        }
    }
    LaunchedEffect(seekFeedback.value, interaction.intValue) {
        if (seekFeedback.value != null) {
            delay(800)
            seekFeedback.value = null
        }
    }
    // With both marks set, playback returns to A each time it reaches B.
    LaunchedEffect(player, markA.value, markB.value) {
        val start = markA.value ?: return@LaunchedEffect
        val end = markB.value ?: return@LaunchedEffect
        while (true) {
            if (player.currentMediaItem?.mediaId == item.mediaId && player.currentPosition >= end) player.seekTo(start)
            delay(200)
        }
    }

    val audio = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val gestures = remember(options, player, item) {
        VideoGestureHandler(
            options, VideoChoice.DOUBLE.read(settings), player, item, gestureLabel, seekFeedback, interaction, visible,
            VideoChoice.FAST.read(settings) / 100f,
        )
    }
    val drags = remember(options, player, item, window) {
        VideoDragHandler(player, item, options, settings, dragPosition, gestureLabel, interaction, context, window, audio, volumeBoost)
    }
    val pinch = remember { PinchZoomGesture(zoom) }
    val touch = if (locked) {
        // While locked a tap only shows or hides the unlock button.
        Modifier.pointerInput(Unit) {
            detectTapGestures {
                visible.value = !visible.value
                interaction.intValue++
            }
        }
    } else {
        // The pinch comes first so it sees the pointers before the tap and drag handlers.
        (if (options[VideoToggle.PINCH] == true) Modifier.pointerInput(pinch) { awaitEachGesture { with(pinch) { invoke() } } } else Modifier)
            .pointerInput(gestures) { gestures(this) }
            .pointerInput(drags, drags)
    }
    val choosePanel: (VideoPanel) -> Unit = { chosen ->
        // The segment has no panel: it shows its button among the controls until it is cleared.
        if (chosen == VideoPanel.SEGMENT) settingSegment.value = true else panel = chosen
        interaction.intValue++
    }
    val closePanel: () -> Unit = {
        panel = null
        interaction.intValue++
    }
    val seekSeconds = remember(settingsRevision.intValue) { VideoChoice.SEEK.read(settings) }
    val longSeekSeconds = remember(settingsRevision.intValue) { VideoChoice.LONG_SEEK.read(settings) }

    @Composable
    fun optionsMenu(atTop: Boolean) = videoOptionsMenuContent(
        canSeek, canPip, choosePanel, player, onSwitchMode, activity, context, capture, menuAtTop, interaction, audioOpen,
        options, atTop,
    )

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false } },
            modifier = Modifier.fillMaxSize(),
            update = { configurePlayerView(player, sizeMode, zoom, surface, it) },
            onRelease = { it.player = null },
        )
        Box(Modifier.fillMaxSize().then(touch))
        if (current && playback.error != null) {
            Text(
                uiText(R.string.mp_khong_the_phat_video_e932b6a),
                Modifier.align(Alignment.Center).padding(24.dp),
                color = Color.White,
            )
        }
        // A gesture's own label wins over the seek feedback.
        val feedback = gestureLabel.value ?: seekFeedback.value?.let {
            uiText(if (it < 0) R.string.video_back_seconds else R.string.video_forward_seconds, abs(it))
        }
        if (feedback != null) {
            Text(
                feedback,
                Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        val flash = titleFlash
        if (flash != null && !visible.value && !inPip) {
            Text(
                flash,
                Modifier.align(Alignment.TopStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // With TRANSITION on the controls fade in and out; otherwise they show and hide at once.
        val fade = options[VideoToggle.TRANSITION] == true
        AnimatedVisibility(
            visible.value && !inPip,
            Modifier.fillMaxSize(),
            enter = if (fade) fadeIn() else EnterTransition.None,
            exit = if (fade) fadeOut() else ExitTransition.None,
        ) {
            Box(Modifier.fillMaxSize()) {
                if (locked) {
                    Box(Modifier.align(Alignment.CenterStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp)) {
                        VideoButton(Icons.Rounded.LockOpen, uiText(R.string.video_unlock)) {
                            locked = false
                            interaction.intValue++
                        }
                    }
                } else {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f))
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(4.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            VideoButton(Icons.Rounded.KeyboardArrowDown, uiText(R.string.mp_thu_nho_trinh_phat_26d4fdf), onClick = onClose)
                            Text(
                                title,
                                Modifier.weight(1f).padding(horizontal = 8.dp),
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            VideoButton(Icons.AutoMirrored.Rounded.PlaylistPlay, uiText(R.string.mp_danh_sach_ang_phat_324441d)) { queueOpen = true }
                            VideoButton(Icons.Rounded.Subtitles, uiText(R.string.video_subtitles)) { tracksOpen.value = true }
                            if (landscape) optionsMenu(true)
                        }
                        Row(
                            Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (options[VideoToggle.SEEK_BUTTONS] == true) {
                                VideoSeekButton(
                                    Icons.Rounded.FastRewind, uiText(R.string.video_back_seconds, seekSeconds), canSeek,
                                    { seekBackShort(seekSeconds, player, item, gestureLabel, seekFeedback, interaction) },
                                    { seekBackLong(longSeekSeconds, player, item, gestureLabel, seekFeedback, interaction) },
                                )
                            }
                            VideoButton(
                                if (playback.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                uiText(if (playback.playing) R.string.mp_tam_dung_b8d3bf3 else R.string.mp_phat_fea21a8),
                            ) {
                                player.togglePlayback()
                                interaction.intValue++
                            }
                            if (options[VideoToggle.SEEK_BUTTONS] == true) {
                                VideoSeekButton(
                                    Icons.Rounded.FastForward, uiText(R.string.video_forward_seconds, seekSeconds), canSeek,
                                    { seekForwardShort(seekSeconds, player, item, gestureLabel, seekFeedback, interaction) },
                                    { seekForwardLong(longSeekSeconds, player, item, gestureLabel, seekFeedback, interaction) },
                                )
                            }
                        }
                        if (settingSegment.value) {
                            TextButton(
                                {
                                    markSegment(player, duration, markA.value, context, markB, markA, settingSegment)
                                    interaction.intValue++
                                },
                                Modifier.align(Alignment.CenterHorizontally),
                                enabled = canSeek,
                            ) { segmentButtonText(markA.value, markB) }
                        }
                        // A drag on the surface or on the slider shows its target instead of the position.
                        val shown = sliderPosition ?: (dragPosition.value ?: playback.position).coerceIn(0L, duration).toFloat()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(timeLabel(shown.toLong()), color = Color.White, style = MaterialTheme.typography.labelMedium)
                            Slider(
                                shown,
                                { sliderPosition = it },
                                Modifier.weight(1f).padding(horizontal = 8.dp),
                                enabled = canSeek,
                                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                                onValueChangeFinished = {
                                    sliderPosition?.let { seekAndBump(player, duration, interaction, it.toLong()) }
                                    sliderPosition = null
                                },
                            )
                            Text(timeLabel(duration), color = Color.White, style = MaterialTheme.typography.labelMedium)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            VideoButton(Icons.Rounded.Lock, uiText(R.string.video_lock)) {
                                locked = true
                                interaction.intValue++
                            }
                            // The label names what the next tap does, as cycleOrientation steps.
                            val rotationLabel = when (orientation.intValue) {
                                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR -> R.string.mp_oi_huong_man_hinh_362f6be
                                ActivityInfo.SCREEN_ORIENTATION_LOCKED -> R.string.mp_bat_tu_xoay_a68197c
                                else -> R.string.video_lock_rotation
                            }
                            IconButton({ cycleOrientation(landscape, orientation, interaction) }, Modifier.size(44.dp)) {
                                rotationIcon(rotationLabel, orientation.intValue == ActivityInfo.SCREEN_ORIENTATION_LOCKED, orientation)
                            }
                            Box {
                                VideoButton(Icons.Rounded.FitScreen, uiText(R.string.video_size_title)) { sizeMenu.value = true }
                                DropdownMenu(sizeMenu.value, { sizeMenu.value = false }) {
                                    VideoSizeMode.entries.forEach { mode ->
                                        DropdownMenuItem(
                                            text = { Text(uiText(mode.title)) },
                                            onClick = { selectSizeMode(mode, sizeMode, zoom, sizeMenu, interaction) },
                                            leadingIcon = { if (mode == sizeMode.value) Icon(Icons.Rounded.Check, null) },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.weight(1f))
                            if (!landscape) optionsMenu(false)
                        }
                    }
                }
            }
        }
        when (panel) {
            VideoPanel.BOOKMARK -> VideoBookmarkPanel(
                positions.value,
                canSeek,
                { updateBookmarks(bookmarks, item, positions, positions.value + player.currentPosition.coerceIn(0L, duration)) },
                { updateBookmarks(bookmarks, item, positions, positions.value - it) },
                { seekAndBump(player, duration, interaction, it) },
                closePanel,
                Modifier.align(Alignment.TopCenter),
            )
            VideoPanel.TIPS -> VideoTips(closePanel, Modifier.fillMaxSize())
            else -> VideoOptionPanel(
                panel, player, duration, duration > 0L, settings, item.mediaId, delayMs.intValue,
                { delayChanged(item, options, settings, delayMs, it) },
                settingsRevision.intValue,
                { onSettingsChanged(settings, item, settingsRevision, volumeBoost, zoom) },
                closePanel,
            )
        }
    }
    if (tracksOpen.value) {
        VideoTracksSheet(player, { closeTracksThenSubtitle(onSubtitle, tracksOpen) }) {
            tracksOpen.value = false
            interaction.intValue++
        }
    }
    if (audioOpen.value) {
        AudioTrackDialog(player) {
            audioOpen.value = false
            interaction.intValue++
        }
    }
    if (queueOpen) {
        VideoQueuePanel(player, landscape) {
            queueOpen = false
            interaction.intValue++
        }
    }
}

// Seeks by [seconds] relative to the current position, only while this item is
// the one playing and it can be seeked.
internal fun seekBy(
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String?>,
    seekFeedback: MutableState<Int?>,
    interaction: MutableIntState,
    seconds: Int,
) {
    // Returns early when another item is playing, when the duration is not known yet (zero or
    // negative) or when the item cannot be seeked.
    if (player.currentMediaItem?.mediaId != item.mediaId || player.duration <= 0L || !player.isCurrentMediaItemSeekable) return
    // seconds * 1000L uses Long math. Example: position 5000 with seconds -10 gives -5000,
    // which is clamped to 0; position 118000 with +10 and duration 120000 gives 128000, which
    // is clamped to 120000.
    val target = (player.currentPosition + seconds * 1000L).coerceIn(0L, player.duration)
    player.seekTo(target)
    // Clearing the gesture label leaves only the seek feedback showing, and the interaction
    // bump counts the seek as user activity.
    gestureLabel.value = null
    seekFeedback.value = seconds
    interaction.intValue++
}

/*
 * Helpers behind a video player screen, each reading or writing Compose state holders passed in by
 * the caller, so every change shows on the next recomposition. They keep bookmark positions, wire
 * the options menu's callbacks, apply size mode and zoom to a PlayerView, step an A–B segment
 * through its states, wrap seekBy with signed offsets and cycle the requested screen orientation.
 * Several of them add one to the shared interaction counter after a user action, so code observing
 * it sees each tap as a new event.
 */

/**
 * Replaces the shown positions with the updated list, deduplicated and ascending, e.g. [30000,
 * 5000, 30000] becomes [5000, 30000], then stores that same list under the item's mediaId.
 * bookmarks must be non-null, or the !! throws after the state has already changed.
 */
private fun updateBookmarks(
    bookmarks: SharedPreferences?,
    item: MediaItem,
    positions: MutableState<List<Long>>,
    updated: List<Long>,
) {
    positions.value = updated.distinct().sorted()
    bookmarks!!.saveVideoBookmarks(item.mediaId, positions.value)
}

/**
 * Wires one copy of the options menu, top or bottom as chosen by atTop. menuAtTop records which
 * copy is open, with null meaning none, so opening one copy closes the other. The capture action
 * is passed only when the CAPTURE option is true, otherwise null.
 */
@Composable private fun videoOptionsMenuContent(
    canSeek: Boolean,
    canPip: Boolean,
    choosePanel: (VideoPanel) -> Unit,
    player: MediaController,
    onSwitchMode: () -> Unit,
    activity: Activity?,
    context: Context,
    capture: (() -> Unit)?,
    menuAtTop: MutableState<Boolean?>,
    interaction: MutableIntState,
    audioOpen: MutableState<Boolean>,
    options: Map<VideoToggle, Boolean>,
    atTop: Boolean,
) = VideoOptionsMenu(
    menuAtTop.value == atTop,
    { menuAtTop.value = atTop },
    {
        // Closing clears the open copy and counts as an interaction.
        menuAtTop.value = null
        interaction.intValue = interaction.intValue + 1
    },
    canSeek,
    canPip,
    choosePanel,
    {
        // Turns the video track off before closing the player
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()
        onSwitchMode()
    },
    {
        // Picture-in-picture needs API 26 and an activity; otherwise the tap does nothing.
        // runCatching turns a thrown exception into false, so a refused request and an error both
        // show the same toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
            val entered = runCatching {
                activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }.getOrDefault(false)
            if (!entered) {
                Toast.makeText(context, uiText(R.string.video_pip_unavailable), Toast.LENGTH_SHORT).show()
            }
        }
    },
    { audioOpen.value = true },
    capture?.takeIf { options[VideoToggle.CAPTURE] == true },
)

/**
 * Assigns the player only when the view holds a different one, so an unchanged player is not
 * reattached. Zoom scales the video surface equally on both axes, and the surface state becomes
 * null when that view is missing or is not a SurfaceView.
 */
private fun configurePlayerView(
    player: MediaController,
    sizeMode: MutableState<VideoSizeMode>,
    zoom: MutableFloatState,
    surface: MutableState<SurfaceView?>,
    playerView: PlayerView,
) {
    playerView.resizeMode = sizeMode.value.resizeMode
    if (playerView.player !== player) playerView.player = player
    playerView.videoSurfaceView.also { videoSurface ->
        videoSurface?.scaleX = zoom.floatValue
        videoSurface?.scaleY = zoom.floatValue
        surface.value = videoSurface as? SurfaceView
    }
}

/**
 * Each tap moves the segment along: with B set, both marks clear and segment setting ends; with no
 * start, A is marked; otherwise B is set only past A and playback jumps back to A, e.g. A=10000
 * and position 25000 give B=25000 and a seek to 10000. A position at or before A only shows a
 * toast. The position is clamped to [0, duration].
 */
private fun markSegment(
    player: MediaController,
    duration: Long,
    start: Long?,
    context: Context,
    markB: MutableState<Long?>,
    markA: MutableState<Long?>,
    settingSegment: MutableState<Boolean>,
) {
    val point = player.currentPosition.coerceIn(0L, duration)
    when {
        markB.value != null -> {
            markA.value = null
            markB.value = null
            settingSegment.value = false
        }
        start == null -> markA.value = point
        point > start -> {
            markB.value = point
            player.seekTo(start)
        }
        else -> Toast.makeText(context, uiText(R.string.video_b_after_a), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Checks the same order as markSegment, so the label names what the next tap will do.
 */
@Composable private fun segmentButtonText(start: Long?, markB: MutableState<Long?>) = Text(
    when {
        markB.value != null -> uiText(R.string.video_clear_segment)
        start != null -> uiText(R.string.video_set_b)
        else -> uiText(R.string.video_set_a)
    },
)

/**
 * The four seek helpers differ only in the step they pass to seekBy, negated for backward.
 */
private fun seekBackShort(
    seekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String?>,
    seekFeedback: MutableState<Int?>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, -seekSeconds)

private fun seekBackLong(
    longSeekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String?>,
    seekFeedback: MutableState<Int?>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, -longSeekSeconds)

private fun seekForwardShort(
    seekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String?>,
    seekFeedback: MutableState<Int?>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, seekSeconds)

private fun seekForwardLong(
    longSeekSeconds: Int,
    player: MediaController,
    item: MediaItem,
    gestureLabel: MutableState<String?>,
    seekFeedback: MutableState<Int?>,
    interaction: MutableIntState,
) = seekBy(player, item, gestureLabel, seekFeedback, interaction, longSeekSeconds)

// Cycles free rotation -> fixed orientation -> locked -> free rotation
private fun cycleOrientation(
    landscape: Boolean,
    orientation: MutableIntState,
    interaction: MutableIntState,
) {
    // From full sensor, the orientation is pinned opposite to the current one, so landscape
    // becomes portrait; any other value, including a pinned one, becomes locked.
    orientation.intValue = when (orientation.intValue) {
        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR ->
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ActivityInfo.SCREEN_ORIENTATION_LOCKED -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
    interaction.intValue = interaction.intValue + 1
}

/**
 * The rotate icon shows only under full sensor; every other state shows the lock icon, tinted
 * accent when rotationLocked.
 */
@Composable private fun rotationIcon(
    rotationLabel: Int,
    rotationLocked: Boolean,
    orientation: MutableIntState,
) = Icon(
    if (orientation.intValue == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
        Icons.Rounded.ScreenRotation
    } else {
        Icons.Rounded.ScreenLockRotation
    },
    uiText(rotationLabel),
    tint = if (rotationLocked) accent else Color.White,
)

/**
 * Resets zoom to 1, so the new resize mode starts unscaled, and closes the size menu.
 */
private fun selectSizeMode(
    mode: VideoSizeMode,
    sizeMode: MutableState<VideoSizeMode>,
    zoom: MutableFloatState,
    sizeMenu: MutableState<Boolean>,
    interaction: MutableIntState,
) {
    sizeMode.value = mode
    zoom.floatValue = 1f
    sizeMenu.value = false
    interaction.intValue = interaction.intValue + 1
}

/*
 * Helpers for a video player screen: seeks are clamped to the media's duration and counted, delay
 * and settings changes update Compose state and change VideoAudio.config only when its mediaId
 * matches the current item, and two 44dp buttons draw white icons dimmed when disabled. Callers
 * own all state holders passed in.
 */

private fun seekAndBump(
    player: MediaController,
    duration: Long,
    interactionCount: MutableIntState,
    position: Long,
) {
    // With duration 60000, a target of -5000 seeks to 0 and 70000 seeks to 60000; duration must
    // not be negative, since coerceIn throws on an empty range.
    player.seekTo(position.coerceIn(0, duration))
    // Counted after every seek, clamped or not.
    interactionCount.intValue += 1
}

private fun delayChanged(
    item: MediaItem,
    options: Map<VideoToggle, Boolean>,
    settings: SharedPreferences,
    delayMs: MutableIntState,
    value: Int,
) {
    delayMs.intValue = value
    val config = VideoAudio.config
    // The shared config is copied only when it belongs to this item, so another item's delay is
    // never overwritten.
    if (config.mediaId == item.mediaId) {
        VideoAudio.config = config.copy(delayMs = value)
    }
    // The delay is remembered per media item only when the user asked for it.
    if (options[VideoToggle.SAVE_DELAY] == true) {
        settings.edit().putInt("delay:" + item.mediaId, value).apply()
    }
}

private fun onSettingsChanged(
    settings: SharedPreferences,
    item: MediaItem,
    settingsRevision: MutableIntState,
    volumeBoost: MutableFloatState,
    zoom: MutableFloatState,
) {
    // Bumped first, so it changes whichever branches below run.
    settingsRevision.intValue += 1
    val config = VideoAudio.config
    // With boost off, local state and the matching item's shared config both return to 1f.
    if (!settings.enabled(VideoToggle.BOOST) && config.mediaId == item.mediaId) {
        volumeBoost.floatValue = 1f
        VideoAudio.config = config.copy(boost = 1f)
    }
    // Zoom resets whenever pinch is off, regardless of mediaId.
    if (!settings.enabled(VideoToggle.PINCH)) zoom.floatValue = 1f
}

private fun closeTracksThenSubtitle(
    onSubtitle: () -> Unit,
    tracksOpen: MutableState<Boolean>,
) {
    // Tracks close before onSubtitle runs, so the handler sees them closed.
    tracksOpen.value = false
    onSubtitle()
}

@Composable
private fun VideoSeekButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    click: () -> Unit,
    longClick: () -> Unit,
) {
    // combinedClickable adds long-press; the label lives in semantics while the icon's description
    // is null, so it is announced once.
    Box(
        modifier = Modifier
            .size(44.dp)
            .combinedClickable(
                enabled = enabled,
                role = Role.Button,
                onLongClick = longClick,
                onClick = click,
            )
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = Color.White.copy(if (enabled) 1f else .38f),
        )
    }
}

@Composable
fun VideoButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Here the Icon itself carries the label as its description.
    IconButton(onClick, Modifier.size(44.dp), enabled) {
        Icon(
            icon,
            label,
            tint = Color.White.copy(if (enabled) 1f else .38f),
        )
    }
}
