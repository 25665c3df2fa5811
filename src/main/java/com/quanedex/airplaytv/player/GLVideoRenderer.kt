/*
 * Hands frames from the decoder's drain thread to the GL thread through one slot: submitFrame
 * replaces the pending frame under frameLock and asks for a render, and onDrawFrame takes and
 * clears it, so only the newest frame is uploaded. onSurfaceCreated must build the program and
 * both textures before any draw, and onSurfaceChanged stores the surface size that quadScale
 * weighs against the video size. Later draws repeat the last picture under the current fit mode,
 * and only draws with a new frame count towards lastFps.
 */
package com.quanedex.airplaytv.player

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the NV12 frames that VideoDecoder submits: a Y texture and an interleaved UV texture,
 * turned into RGB by the fragment shader, on a quad that the fit mode scales within the surface.
 */
class GLVideoRenderer : GLSurfaceView.Renderer {

    enum class FitMode { CONTAIN, CROP, STRETCH }

    /**
     * Read on the GL thread at every draw, so a change made from another thread shows on the next
     * redraw without needing a new frame.
     */
    @Volatile var fitMode = FitMode.CONTAIN
    @Volatile var lastFps = 0
        private set

    /**
     * stride and sliceHeight are the padded row length and row count of the Y plane; width and
     * height are the visible part inside them.
     */
    private class Frame(
        val yData: ByteBuffer, val uvData: ByteBuffer,
        val stride: Int, val sliceHeight: Int, val width: Int, val height: Int,
    )

    private val frameLock = Any()
    private var pendingFrame: Frame? = null
    private var glSurfaceView: GLSurfaceView? = null

    private var program = 0
    private var positionHandle = 0
    private var texCoordHandle = 0
    private var scaleHandle = 0
    private val textures = IntArray(2)
    private var surfaceWidth = 1
    private var surfaceHeight = 1
    private var videoWidth = 0
    private var videoHeight = 0
    private val texCoords = floatBuffer(8)
    /**
     * A full clip-space quad in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right); position(0) rewinds after put so GL reads from the first vertex.
     */
    private val positions = floatBuffer(8).apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0) }

    private var framesThisSecond = 0
    private var fpsWindowStartMs = 0L

    fun setGlSurfaceView(view: GLSurfaceView) {
        glSurfaceView = view
    }

    /** Called on VideoDecoder's drain thread; keeps only the newest frame for the GL thread. */
    fun submitFrame(yData: ByteBuffer, uvData: ByteBuffer, stride: Int, sliceHeight: Int, width: Int, height: Int) {
        synchronized(frameLock) {
            pendingFrame = Frame(yData, uvData, stride, sliceHeight, width, height)
        }
        // Called outside the lock; several requests before one draw still lead to a single upload
        // of the newest frame.
        glSurfaceView?.requestRender()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
        scaleHandle = GLES20.glGetUniformLocation(program, "uScale")

        // textures[0] holds Y and textures[1] UV; clamp-to-edge and non-mipmap filters let
        // non-power-of-two sizes be sampled in OpenGL ES 2.0.
        GLES20.glGenTextures(2, textures, 0)
        for (texture in textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        // The program stays current because nothing else switches programs, so onDrawFrame sets
        // only uScale and the attributes.
        GLES20.glUseProgram(program)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "yTexture"), 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uvTexture"), 1)
        // Rows are read unpadded; with the default alignment of 4, a 62-byte row would be read as
        // 64 bytes and shear the picture.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // A new context starts with empty textures, so drawing waits until the next frame is
        // uploaded.
        videoWidth = 0
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Taken and cleared under the lock, then uploaded outside it, so GL work never holds
        // frameLock against submitFrame.
        val frame = synchronized(frameLock) { pendingFrame.also { pendingFrame = null } }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (frame != null) {
            upload(frame)
            countFrame()
        }
        if (videoWidth == 0) return

        val (scaleX, scaleY) = quadScale(videoWidth, videoHeight, surfaceWidth, surfaceHeight)
        GLES20.glUniform2f(scaleHandle, scaleX, scaleY)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Scale of the full-screen quad on x and y: CONTAIN fits the whole picture (bars on the other
     * axis), CROP fills the surface (the overflow falls outside clip space), STRETCH fills it as is.
     */
    fun quadScale(videoWidth: Int, videoHeight: Int, surfaceWidth: Int, surfaceHeight: Int): Pair<Float, Float> {
        // ratio is the video aspect over the surface aspect. 1920x1080 on 1440x1080 gives 1.778 /
        // 1.333 = 1.333: CONTAIN yields (1, 0.75) and CROP (1.333, 1). On 2520x1080 it is 0.762:
        // CONTAIN (0.762, 1), CROP (1, 1.3125). A ratio of exactly 1 gives (1, 1) in every mode.
        val ratio = (videoWidth.toFloat() / videoHeight) / (surfaceWidth.toFloat() / surfaceHeight)
        return when (fitMode) {
            FitMode.STRETCH -> 1f to 1f
            FitMode.CONTAIN -> if (ratio > 1f) 1f to 1f / ratio else ratio to 1f
            FitMode.CROP -> if (ratio > 1f) ratio to 1f else 1f to 1f / ratio
        }
    }

    private fun upload(frame: Frame) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        // Y goes up as stride by sliceHeight bytes; UV as stride/2 by sliceHeight/2 two-byte
        // texels, one U,V pair each, so its rows are also stride bytes long. For 64x48 that is
        // 3072 and 1536 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frame.stride, frame.sliceHeight, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.yData)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, frame.stride / 2, frame.sliceHeight / 2, 0,
            GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frame.uvData)

        // Crop the stride and slice-height padding off; image row 0 is the top of the quad.
        val right = frame.width.toFloat() / frame.stride
        // Example: width 60 in a stride of 64 gives right = 0.9375; height 40 in a sliceHeight of
        // 48 gives bottom = 0.833.
        val bottom = frame.height.toFloat() / frame.sliceHeight
        texCoords.put(floatArrayOf(0f, bottom, right, bottom, 0f, 0f, right, 0f)).position(0)
        videoWidth = frame.width
        videoHeight = frame.height
    }

    private fun countFrame() {
        val now = SystemClock.elapsedRealtime()
        // lastFps changes only when a counted frame closes the window, so it keeps its value while
        // no frames arrive; the frame that closes a window counts towards the new one.
        if (now - fpsWindowStartMs >= 1000) {
            lastFps = framesThisSecond
            framesThisSecond = 0
            fpsWindowStartMs = now
        }
        framesThisSecond++
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            uniform vec2 uScale;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = vec4(aPosition * uScale, 0.0, 1.0);
                vTexCoord = aTexCoord;
            }
        """

        // NV12 (BT.601, video range) to RGB: luminance holds Y; luminance-alpha holds U in r, V in a.
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D yTexture;
            uniform sampler2D uvTexture;
            void main() {
                float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);
                vec4 uv = texture2D(uvTexture, vTexCoord);
                float u = uv.r - 0.5;
                float v = uv.a - 0.5;
                gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);
            }
        """

        private fun floatBuffer(size: Int): FloatBuffer =
            ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
}
