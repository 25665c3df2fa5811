/*
 * Checks quadScale for 16:9 video on a wider and a narrower surface, and that submitted frames
 * request renders and feed lastFps.
 */
package com.quanedex.airplaytv.player

import android.os.Looper
import com.quanedex.airplaytv.CountingView
import com.quanedex.airplaytv.player.GLVideoRenderer.FitMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GLVideoRendererTest {
    private val renderer = GLVideoRenderer()

    private fun scale(mode: FitMode, surfaceWidth: Int, surfaceHeight: Int): Pair<Float, Float> {
        renderer.fitMode = mode
        val (x, y) = renderer.quadScale(1920, 1080, surfaceWidth, surfaceHeight)
        // Rounded to three decimals so exact comparisons work; 1 / 0.7619 = 1.3125 rounds up to
        // 1.313.
        return Math.round(x * 1000) / 1000f to Math.round(y * 1000) / 1000f
    }

    @Test
    fun fitModeScalesTheQuad() {
        // 16:9 on 4:3: the picture is wider than the surface.
        assertEquals(1f to 0.75f, scale(FitMode.CONTAIN, 1440, 1080))
        assertEquals(1.333f to 1f, scale(FitMode.CROP, 1440, 1080))
        assertEquals(1f to 1f, scale(FitMode.STRETCH, 1440, 1080))
        // 16:9 on 21:9: the picture is narrower than the surface.
        assertEquals(0.762f to 1f, scale(FitMode.CONTAIN, 2520, 1080))
        assertEquals(1f to 1.313f, scale(FitMode.CROP, 2520, 1080))
        assertEquals(1f to 1f, scale(FitMode.STRETCH, 2520, 1080))
    }

    @Test
    fun submittedFramesAreRenderedAndCounted() {
        val view = CountingView(RuntimeEnvironment.getApplication())
        renderer.setGlSurfaceView(view)
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 1920, 1080)
        // Buffers for a 64-byte stride and 48 rows, with a visible 60x40 inside, so upload crops
        // the padding.
        val y = ByteBuffer.allocateDirect(64 * 48)
        val uv = ByteBuffer.allocateDirect(64 * 24)
        fun drawFrames(count: Int) = repeat(count) {
            renderer.submitFrame(y, uv, 64, 48, 60, 40)
            renderer.onDrawFrame(null)
            renderer.onDrawFrame(null) // a redraw without a new frame is not counted
        }

        drawFrames(25)
        // One render request per submitFrame; the extra redraws request nothing.
        assertEquals(25, view.renders.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawFrames(1)
        // Robolectric's SystemClock follows the paused looper, so after 1 s the next counted frame
        // closes the window and publishes the 25 earlier frames.
        assertEquals(25, renderer.lastFps)
    }
}
