/*
 * Checks that ArtworkCache keeps a miss for each URI and size. A video whose shadowed source
 * reports a 2000 ms duration but no frame loads as null. Frames added afterwards leave that answer
 * unchanged at size 160, while size 320 still finds one.
 */
package com.pelnotra.local

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ArtworkCacheTest {
    @Test
    fun aMissIsCachedSoTheSourceIsNotOpenedAgain() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://media/external/video/media/4711")
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        assertNull(ArtworkCache.load(context, uri, true, 160))
        // The middle frame turns up later: the cached miss still answers for the same size.
        val frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
        // 1_000_000 µs is half the 2000 ms duration, and the same frame is registered at both
        // 160×90 and 320×180.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000, 160, 90, frame)
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000, 320, 180, frame)
        assertNull(ArtworkCache.load(context, uri, true, 160))
        assertNotNull(ArtworkCache.load(context, uri, true, 320))
    }
}
