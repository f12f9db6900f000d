/*
 * Turns a media source or edited cover into a bitmap sized near the requested edge. Each loader
 * takes a permit, checks the shared cache, and otherwise extracts and stores the result, null
 * included, so a repeat call skips the source. Audio and edited covers share one permit pool and
 * video has its own.
 */
package com.pelnotra.local

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Loads and memoises embedded cover art and video thumbnails: one small in-memory
 * LRU keyed by source + target edge, at most two audio extractions and one video
 * extraction at a time. Negative results are cached too, so art-less sources are
 * not re-opened on every request.
 */
object ArtworkCache {
    /**
     * Size is counted in bytes: a bitmap costs its allocation and a null result a nominal 256, so
     * negatives are cheap but can still be evicted.
     */
    private val cache = object : LruCache<String, ArtworkResult>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ArtworkResult): Int =
            value.bitmap?.allocationByteCount ?: 256
    }
    private val permits = Semaphore(2)
    private val videoPermits = Semaphore(1)

    suspend fun load(context: Context, uri: Uri, video: Boolean, pixels: Int): Bitmap? =
        withContext(Dispatchers.IO) {
            // The edge is part of the key, so one source asked for at 128 and 512 pixels is
            // decoded and cached twice.
            val key = "$uri:$video:$pixels"
            (if (video) videoPermits else permits).withPermit {
                // With two audio permits, two callers for one key can both miss and both extract;
                // the later put just replaces the earlier entry.
                val cached = cache.get(key)
                if (cached != null) cached.bitmap else {
                    val bitmap = localBitmap(context, uri, video, pixels)
                    cache.put(key, ArtworkResult(bitmap))
                    bitmap
                }
            }
        }

    /** Loads a user-edited cover by name. */
    suspend fun loadEdited(context: Context, name: String, pixels: Int): Bitmap? =
        withContext(Dispatchers.IO) {
            val key = "edited:$name:$pixels"
            permits.withPermit {
                val cached = cache.get(key)
                if (cached != null) cached.bitmap else {
                    val bitmap = loadEditedCover(context, name, pixels)
                    cache.put(key, ArtworkResult(bitmap))
                    bitmap
                }
            }
        }

    private fun localBitmap(context: Context, uri: Uri, video: Boolean, pixels: Int): Bitmap? =
        runCatching {
            val retriever = MediaMetadataRetriever()
            // The finally block frees the retriever even when setDataSource or extraction throws.
            try { extractFrame(retriever, context, uri, video, pixels) } finally { retriever.release() }
        }.getOrNull() ?: if (video) runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                context.contentResolver.loadThumbnail(uri, Size(pixels, (pixels * 9 / 16).coerceAtLeast(1)), null)
            else if (uri.authority == "media")
                @Suppress("DEPRECATION")
                MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, ContentUris.parseId(uri),
                    MediaStore.Video.Thumbnails.MINI_KIND, null)
            else null
        }.getOrNull() else null

    private fun extractFrame(
        retriever: MediaMetadataRetriever,
        context: Context,
        uri: Uri,
        video: Boolean,
        pixels: Int
    ): Bitmap? {
        retriever.setDataSource(context, uri)
        if (!video) return retriever.embeddedPicture?.decodeCover(pixels)
        // Duration is in milliseconds; a missing, unparseable or zero value returns null, and
        // 60000 ms leads to a seek at 30000000 µs.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        // Middle of the video, in microseconds.
        val timeUs = duration * 500
        val targetHeight = (pixels * 9 / 16).coerceAtLeast(1)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST,
                pixels,
                targetHeight
            )
        } else {
            val frame = retriever.getFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST
            ) ?: return null
            // Fits the frame without enlarging it: a 1920x1080 frame into 320x180 gets a scale of
            // about 1/6, while a smaller frame keeps scale 1.
            val scale = minOf(pixels / frame.width.toFloat(), targetHeight / frame.height.toFloat(), 1f)
            val width = (frame.width * scale).toInt().coerceAtLeast(1)
            val height = (frame.height * scale).toInt().coerceAtLeast(1)
            // createScaledBitmap can return its input, so the source is recycled only when a new
            // bitmap was made.
            Bitmap.createScaledBitmap(frame, width, height, true).also { if (it !== frame) frame.recycle() }
        }
    }

    private fun ByteArray.decodeCover(pixels: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, bounds)
        var sample = 1
        // Sample doubles while the long side exceeds twice the target: 3000 px for 500 stops at 4,
        // about 750 px; unreadable bounds leave 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > pixels * 2) sample *= 2
        return BitmapFactory.decodeByteArray(this, 0, size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
