package com.pelnotra.local

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The playback engine. Runs as a [MediaSessionService] so music keeps playing (with
 * lock-screen / notification controls) when the app is backgrounded.
 */
class PlaybackService : MediaSessionService() {

    private lateinit var session: MediaSession
    /**
     * SupervisorJob keeps one failed history write or artwork fetch from cancelling the sleep
     * timer or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Online artwork fetch launched per track change; the old one is cancelled when the
    // track changes again.
    private var artworkJob: Job? = null

    // Serializes play counting on IO so rapid track changes are recorded in order.
    private val historyDispatcher =
        Dispatchers.IO.limitedParallelism(1)

    override fun onCreate() {
        super.onCreate()
        AudioEffects.load(this)

        val renderers = object : DefaultRenderersFactory(this) {
            // Float output is always disabled, ignoring the enableFloatOutput argument, and
            // EqualizerProcessor is the only processor passed to the sink.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(EqualizerProcessor()))
                .build()
        }
        // Prefer extension decoders, falling back to other decoders when one fails.
        renderers.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        renderers.setEnableDecoderFallback(true)

        val player = ExoPlayer.Builder(this, renderers)
            .build()
            .apply {
                // With handleAudioFocus true the player requests and abandons audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
                setHandleAudioBecomingNoisy(true) // pause when headphones unplug
            }

        // Tapping the media notification opens the app.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .build()

        // Sleep timer runs for the whole service lifetime; `released` stops it once the
        // service shuts down.
        scope.launch { SleepTimer.run(player) { !released } }

        // Listener state is per player, so it lives and dies with this service instance.
        player.addListener(object : Player.Listener {
            private val videoSettings = videoPreferences(applicationContext)
            private var audioSpeed = 1f
            private var videoPlayback = false
            private var counted = false

            override fun onPlayerError(error: PlaybackException) {
                // Surface the failure so "nothing plays" is diagnosable from logcat.
                Log.e("MusicPlayer", "Playback failed: ${error.errorCodeName}", error)
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                // Count a play only once playback actually starts.
                if (playing) recordCurrent()
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // A seek away to another track out of an audio track that was counted as
                // played is recorded as a skip.
                val oldItem = oldPosition.mediaItem ?: return
                // Items with no extras fail the == false test, so they are never recorded as
                // skips.
                if (reason == Player.DISCONTINUITY_REASON_SEEK &&
                    oldItem.mediaId != newPosition.mediaItem?.mediaId &&
                    oldItem.mediaMetadata.extras?.getBoolean("video") == false &&
                    counted
                ) {
                    scope.launch(historyDispatcher) {
                        runCatching { PlaybackHistory.skip(applicationContext, oldItem.mediaId) }
                    }
                }
            }

            private fun recordCurrent() {
                // At most one record per item until the next transition clears the flag.
                if (counted) return
                // Capture the item by value for the background write.
                val item = player.currentMediaItem ?: return
                // A missing extras bundle gives null, which is not false, so such items are never
                // counted.
                if (item.mediaMetadata.extras?.getBoolean("video") != false) return
                counted = true
                scope.launch(historyDispatcher) {
                    runCatching { PlaybackHistory.record(applicationContext, item.mediaId) }
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Cleared on every transition so each new item can be counted once.
                counted = false
                val videoId = mediaItem
                    ?.takeIf { it.mediaMetadata.extras?.getBoolean("video") == true }
                    ?.mediaId
                if (videoId != null) {
                    // Saved only when coming from audio, so consecutive videos don't overwrite the
                    // audio speed with a video speed.
                    if (!videoPlayback) audioSpeed = player.playbackParameters.speed
                    // A repeat or the same video with a subtitle attached keeps its boost and delay.
                    if (VideoAudio.config.mediaId != videoId) VideoAudio.config = VideoAudioConfig(
                        mediaId = videoId,
                        delayMs = videoSettings.videoDelay(videoId),
                    )
                    player.setPlaybackSpeed(videoSettings.videoSpeed(videoId))
                } else if (videoPlayback) {
                    // Leaving video restores the default config and the speed saved before the
                    // first video.
                    VideoAudio.config = VideoAudioConfig()
                    player.setPlaybackSpeed(audioSpeed)
                }
                // Updated only after the branches above, which read the previous value.
                videoPlayback = videoId != null
                // Transitions into an already-playing track count here; everything else
                // counts when playback actually begins.
                if (player.isPlaying) recordCurrent()

                // Fetch an online cover only when the artwork cache has none and
                // auto-download is enabled.
                artworkJob?.cancel()
                if (mediaItem != null) mediaItem.onlineCoverQuery()?.let { query ->
                    val prefs = getSharedPreferences("artwork", MODE_PRIVATE)
                    // The setting is checked here and again after the cache lookup, since it may
                    // change while the lookup runs.
                    if (!prefs.getBoolean("auto_download", true)) return@let
                    val itemUri = Uri.parse(mediaItem.mediaId)
                    // Kept so the next transition can cancel a fetch still running for this item.
                    artworkJob = scope.launch {
                        if (ArtworkCache.load(applicationContext, itemUri, false, 768) == null &&
                            prefs.getBoolean("auto_download", true)
                        ) {
                            OnlineArtwork.get(applicationContext, query, download = true)
                        }
                    }
                }
            }
        })
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Set before tearing the session/player down so the sleep timer stops; never reset,
    // as this service instance is dying.
    private var released = false

    override fun onDestroy() {
        // Must be set before the scope is cancelled, because the sleep timer's stop condition
        // reads it.
        released = true
        scope.cancel()
        SleepTimer.cancel()
        // Resets the shared video delay so it doesn't outlive this service.
        VideoAudio.config = VideoAudioConfig()
        // Releases the same player the session wraps.
        session.player.release()
        session.release()
        super.onDestroy()
    }
}
