/*
 * STAND-IN for the embedded picture a device's MediaMetadataRetriever reads from a file's tag (tests
 * and the start only, never the app): Robolectric's ShadowMediaMetadataRetriever has metadata and
 * frames but no pictures. The stand-in media store hands each file's tag picture to it.
 */
package stubs.media

import android.media.MediaMetadataRetriever
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@Implements(MediaMetadataRetriever::class)
class EmbeddedPictureStandIn : ShadowMediaMetadataRetriever() {
    private var source: DataSource? = null

    override fun setDataSource(dataSource: DataSource) {
        source = dataSource
        super.setDataSource(dataSource)
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = source?.let(pictures::get)

    companion object {
        private val pictures = ConcurrentHashMap<DataSource, ByteArray>()

        /** Sets (or, for null, clears) the picture that the file behind [source] holds. */
        fun setPicture(source: DataSource, picture: ByteArray?) {
            if (picture == null) pictures.remove(source) else pictures[source] = picture
        }
    }
}
