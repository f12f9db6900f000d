package com.pelnotra.local

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.media.MediaStoreStandIn
import stubs.media.SampleMedia

/**
 * Runs the app as the phone would, for tests: the stand-in media store over [folder] (with the
 * sample songs and video unless [samples] is false), the media permissions granted, PlaybackService
 * created and handed to Media3's bind, MainActivity built from the launcher intent.
 */
internal class AppHarness(val folder: File = Files.createTempDirectory("media").toFile(), samples: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()!!
    private val service = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        .let { Robolectric.buildService(PlaybackService::class.java, it).create() }
    var activityController: ActivityController<MainActivity>? = null
        private set
    val activity: MainActivity get() = activityController!!.get()

    init {
        // The native graphics runtime looks up its NIO classes on first use; done here once, on the
        // main thread, before image decoding on several background threads can race for it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        if (samples) SampleMedia.write(folder)
        MediaStoreStandIn.install(folder)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        // MediaController binds the session service; Robolectric hands that bind the service's own binder.
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(bind))
    }

    /** The running PlaybackService. */
    val playbackService: PlaybackService get() = service.get()

    /** The activity's MediaController once connected. */
    val controller: MediaController? get() = state<MediaController?>("controller")

    /** The library list MainActivity shows. */
    val files: List<LocalMedia> get() = activity.files

    /** Whether the library is still loading (a visible scan runs). */
    val loading: Boolean get() = state<Boolean>("loading")

    /**
     * Builds MainActivity from [intent] (the launcher's by default) up to RESUMED, then runs the main
     * looper until its scan ended and its controller connected.
     */
    fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        activityController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitUntil { !loading && controller?.isConnected == true }
        return activity
    }

    /** Closes the activity as leaving the app does (pause, stop, destroy). */
    fun stop() {
        activityController?.pause()?.stop()?.destroy()
        activityController = null
        idle()
    }

    /** Leaves the app and starts it again, as a new activity over the same storage. */
    fun restart(): MainActivity { stop(); return start() }

    /** Lets [millis] of app time pass on the main looper (runs posted work, compose frames, delays). */
    fun idle(millis: Long = 20) = idleMainLooper(millis)

    /** Idles the main looper until [done] holds; background work (scans, IO) runs in real time meanwhile. */
    fun waitUntil(timeoutMillis: Long = 60_000, done: () -> Boolean) {
        // Real time: Robolectric answers System.currentTimeMillis/nanoTime with the looper's clock.
        val end = Instant.now().plusMillis(timeoutMillis)
        while (true) {
            idle()
            if (done()) return
            check(Instant.now() < end) { "Timed out waiting (loading=${runCatching { loading }.getOrNull()}, controller=${runCatching { controller }.getOrNull()})" }
            Thread.sleep(5)
        }
    }

    /** Ends the activity and the service. */
    fun close() {
        stop()
        service.destroy()
    }

    /** A MainActivity state property (`by mutableStateOf`, e.g. "favorites") that the app keeps private. */
    @Suppress("UNCHECKED_CAST")
    fun <T> state(name: String): T = MainActivity::class.java.getDeclaredField("$name\$delegate")
        .apply { isAccessible = true }.get(activity).let { (it as androidx.compose.runtime.State<T>).value }
}
