/*
 * Finds a video's smaller pixel dimension on the IO dispatcher and caches each result, keyed by id
 * and modification time.
 */
package com.pelnotra.local

import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object VideoResolution {
    /**
     * The cache holds up to 256 results, and a stored 0, meaning both sources failed, is reused
     * like any other value.
     */
    private val cache = LruCache<String, Int>(256)
    /**
     * Allows at most two concurrent lookups, cache checks included, and further callers suspend
     * here.
     */
    private val readers = Semaphore(2)

    // Returns the smaller side of the video; MediaStore first, then the metadata retriever as fallback.
    suspend fun read(context: Context, video: LocalMedia) = withContext(Dispatchers.IO) {
        val key = "${video.id}:${video.updatedAt}"
        readers.withPermit {
            cache.get(key) ?: run {
                // Only MediaStore URIs are queried for width and height columns, and a failing
                // query or empty cursor yields 0.
                var size = if (video.uri.authority == MediaStore.AUTHORITY) runCatching {
                    context.contentResolver.query(video.uri, arrayOf("width", "height"), null, null, null).use {
                        if (it?.moveToFirst() == true) minOf(it.getInt(0), it.getInt(1)) else 0
                    }
                }.getOrDefault(0) else 0
                // The retriever is released in finally even when setDataSource or extraction
                // throws, and runCatching then turns that failure into 0.
                if (size <= 0) size = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(context, video.uri)
                        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                        minOf(width, height)
                    } finally {
                        retriever.release()
                    }
                }.getOrDefault(0)
                size
            }.also { cache.put(key, it) }
        }
    }
}
