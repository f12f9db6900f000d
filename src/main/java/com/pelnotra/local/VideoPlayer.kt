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
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem

/**
 * The composable reads and drives the engine's shared player rather than owning its own, so seeks
 * here act on whatever PlayerEngine currently holds.
 */
@Composable
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
fun VideoPlayer(
    item: MediaItem,
    onClose: () -> Unit,
    onSwitchMode: () -> Unit,
    onOpenFull: ((String) -> Unit)? = null,
    onShowDetails: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // If the context is not an Activity, activity and window are null, and the picture-in-picture,
    // orientation and brightness handling below does nothing.
    val activity = context as? Activity
    val window = activity?.window

    // Reading .value inside composition recomposes this screen whenever PlayerEngine emits a
    // different player instance.
    val player = PlayerEngine.player.collectAsStateWithLifecycle().value

    var orientation by rememberSaveable { mutableIntStateOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR) }
    var sizeMode by rememberSaveable { mutableStateOf(VideoSizeMode.FIT) }
    var sizeMenu by rememberSaveable { mutableStateOf(false) }
    var tracksOpen by rememberSaveable { mutableStateOf(false) }
    var settingSegment by rememberSaveable { mutableStateOf(false) }
    var visible by rememberSaveable { mutableStateOf(true) }
    // Bumped on each user interaction with the controls (panel closed, seek).
    var interaction by rememberSaveable { mutableIntStateOf(0) }
    // Whether the control column (options + seek/speed) docks at the top edge.
    var menuAtTop by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // The single open options panel (null = closed).
    var panel by rememberSaveable { mutableStateOf<VideoPanel?>(null) }
    // While locked, back first unlocks before leaving the player.
    var locked by rememberSaveable { mutableStateOf(false) }
    // Picture-in-picture flag, kept in sync by the listener below.
    var inPip by rememberSaveable { mutableStateOf(false) }
    // Values from here on use remember, so they reset to their defaults when the activity is
    // recreated.
    var seekFeedback by remember { mutableStateOf<Int?>(null) }
    var dragPosition by remember { mutableStateOf<Long?>(null) }

    var positions by remember { mutableStateOf<List<Long>>(emptyList()) }
    var settingsRevision by remember { mutableIntStateOf(0) }
    var zoom by remember { mutableFloatStateOf(1f) }
    // The capture lambda reads surface through its delegate each time it runs, so it uses the
    // SurfaceView current at that moment even though the lambda is only rebuilt when context
    // changes.
    var surface by remember { mutableStateOf<SurfaceView?>(null) }
    // Grabs the current video frame; only available when hosted by MainActivity.
    val capture: (() -> Unit)? = remember(context) {
        (context as? MainActivity)?.let {
            { captureVideoFrame(context, surface, it::onFrameCaptured) }
        }
    }
    var delayMs by remember { mutableIntStateOf(0) }
    var volumeBoost by remember { mutableFloatStateOf(1f) }
    var titleFlash by remember { mutableStateOf<String?>(null) }
    // Brightness the window had when the player opened (-1 = system default).
    var baseBrightness by remember { mutableFloatStateOf(-1f) }

    // A/B loop marks (ms).
    var markA by rememberSaveable { mutableStateOf<Long?>(null) }
    var markB by rememberSaveable { mutableStateOf<Long?>(null) }

    // Audio-track picker and the queue sheet.
    var audioOpen by rememberSaveable { mutableStateOf(false) }
    var queueOpen by rememberSaveable { mutableStateOf(false) }
    var gestureLabel by remember { mutableStateOf<String?>(null) }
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
        baseBrightness = previousBrightness ?: -1f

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
    BackHandler {
        // An open options panel takes back first, then the lock; one more back leaves the player.
        if (panel != null) { panel = null; interaction++ }
        else if (locked) { locked = false }
        else onClose()
    }

    // Seeks by [seconds] relative to the current position, only while this item is
    // the one playing and it can be seeked.
    fun seekBy(seconds: Int) {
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
        gestureLabel = null
        seekFeedback = seconds
        interaction++
    }
}
