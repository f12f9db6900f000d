/*
 * STAND-IN for the Surface a device's SurfaceView holds (tests and the start only, never the app):
 * Robolectric's ShadowSurfaceView hands out a holder without a Surface (getSurface() and
 * getSurfaceFrame() are null), where a device's holder always has one. This one's holder is
 * Robolectric's, except that its Surface is an ImageReader's (16x16), a valid Surface in the native
 * graphics mode (@GraphicsMode(NATIVE)). The app's video frame capture and Media3's PlayerView,
 * which hands the surface to the session's player, see a Surface as on a device; PixelCopy of the
 * view stays Robolectric's own (it draws the view).
 */
package stubs.media

import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class SurfaceViewStandIn : ShadowSurfaceView() {
    /** Made on first use, so a SurfaceView whose holder is never asked for costs no ImageReader. */
    private val holderWithSurface: SurfaceHolder by lazy {
        val reader = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2)
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = reader.surface
            override fun getSurfaceFrame() = Rect(0, 0, reader.width, reader.height)
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holderWithSurface
}
