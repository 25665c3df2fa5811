/*
 * Runs the whole app under Robolectric through LaunchedApp and checks advertising with a persisted
 * id, restart on rename, a mirroring session from NativeBridge callbacks to the renderer and
 * AudioTrack, back presses, fit-mode cycling and queue overflow. Codec registrations in setUp come
 * before the launch. Decoding runs on threads that the paused main looper does not drive, so
 * waitFor polls wall-clock time, while idle only advances the main looper for UI work.
 */
package com.quanedex.airplaytv

import android.content.Context
import android.content.DialogInterface
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quanedex.airplaytv.player.AudioDecoder
import com.quanedex.airplaytv.player.AudioPlayer
import com.quanedex.airplaytv.player.GLVideoRenderer
import com.quanedex.airplaytv.player.NativeBridge
import com.quanedex.airplaytv.player.SyncClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AirplayServiceTest {
    private lateinit var launched: LaunchedApp
    private val activity get() = launched.activity.get()
    private val nsd get() = shadowOf(launched.app.getSystemService(NsdManager::class.java))

    /**
     * The video output of 64 * 48 * 3 / 2 = 4608 bytes is one NV12 frame, 3072 bytes of Y and 1536
     * of UV; byte i is nal[i % nal.limit()], so a 6-byte NAL repeats every 6 bytes.
     */
    @Before
    fun setUp() {
        // The phone's stream stand-ins: a 64x48 NV12 picture whose bytes come from the NAL, and
        // AAC "decoded" to the same bytes as PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(1024, 64 * 48 * 3 / 2) { nal, frame ->
            while (frame.hasRemaining()) frame.put(nal.get(frame.position() % nal.limit()))
        })
        // The AAC output is the input copied unchanged, so the session test can find the text it
        // sent in the bytes AudioTrack plays.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, CodecConfig(512, 512) { aac, pcm -> pcm.put(aac) })
        launched = LaunchedApp()
    }

    @After
    fun tearDown() {
        launched.close()
    }

    /**
     * Null when nothing is registered under that name and type, which is how the tests check that
     * advertising stopped.
     */
    private fun registered(name: String, type: String) =
        nsd.getRegistrationListener(NsdServiceInfo().apply { serviceName = name; serviceType = type })

    /**
     * Runs main-looper tasks that fall due within ms; the default of 0 runs only those already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(ms))

    /**
     * Polls every 10 ms for up to 3 s; a condition that also sends input resends it on each poll,
     * and the final assert evaluates it once more.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    private fun assertWaitingScreen(visibility: Int) {
        assertEquals(visibility, activity.findViewById<TextView>(R.id.statusText).visibility)
        assertEquals(visibility, activity.findViewById<ImageView>(R.id.welcomeBackground).visibility)
    }

    @Test
    fun advertisesSavedNameWithAnIdKeptAcrossRestarts() {
        val airplay = registered("Quanedex TV", "_airplay._tcp")!!
        val id = String(nsd.getRegisteredServiceInfo(airplay)!!.attributes["deviceid"]!!)
        assertTrue(id.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertNotNull(registered("$id@Quanedex TV", "_raop._tcp"))
        assertNotNull(shadowOf(launched.service.get()).lastForegroundNotification)

        launched.service.destroy()
        assertNull(registered("Quanedex TV", "_airplay._tcp"))
        // A new service built on the same preferences must reuse the stored id, which shows in the
        // _raop._tcp name id@name.
        launched.service = Robolectric.buildService(AirplayService::class.java).create()
        assertNotNull(registered("$id@Quanedex TV", "_raop._tcp"))
    }

    @Test
    fun renameRestartsAdvertisingUnderTheNewName() {
        // DPAD_CENTER while not mirroring opens the rename dialog; idle(600) lets tasks posted
        // with a delay of up to 600 ms run after the confirm.
        fun rename(name: String) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle(600)
        }
        val shadowApp = shadowOf(launched.app)
        rename("  ")
        rename("Quanedex TV")
        assertNull(shadowApp.nextStoppedService)

        rename("Living Room")
        assertEquals(AirplayService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        launched.service.destroy()
        // After the app stops the service, the next instance advertises only the new name.
        launched.service = launched.startRequestedService()
        assertNotNull(registered("Living Room", "_airplay._tcp"))
        assertNull(registered("Quanedex TV", "_airplay._tcp"))
    }

    @Test
    fun mirroringSessionReachesTheDecodersAndTheScreen() {
        val view = CountingView(activity)
        // CountingView counts render requests, so a NAL that reaches the renderer as a frame shows
        // up as renders above zero.
        MainActivity.pendingRenderer!!.setGlSurfaceView(view)
        val played = StringBuffer()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.append(String(data)) }

        NativeBridge.onClientConnected()
        idle()
        assertWaitingScreen(View.GONE)

        // The NAL is resent until one decoded frame arrives, since decoding runs on other threads.
        waitFor {
            NativeBridge.onVideoNal(byteArrayOf(0, 0, 0, 1, 0x65, 0x42), 0, 64, 48)
            view.renders.get() > 0
        }
        // PCM is sent once and goes straight to AudioPlayer; AAC-ELD is resent until its decoded
        // copy and the PCM have both been played.
        NativeBridge.onAudioFrame("pcm16".toByteArray(), true)
        waitFor {
            NativeBridge.onAudioFrame("aac-eld".toByteArray(), false)
            played.contains("aac-eld") && played.contains("pcm16")
        }

        NativeBridge.onClientDisconnected()
        idle()
        assertWaitingScreen(View.VISIBLE)
        assertNull(AudioDecoder.instance)
        assertNull(AudioPlayer.instance)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backTwiceWhileMirroringDropsThePhone() {
        NativeBridge.onClientConnected()
        // The first press only shows the expected toast; the second, with no idle in between,
        // drops the phone but keeps the activity open.
        activity.onBackPressed()
        assertEquals("اضغط رجوع مرة ثانية لفصل الاتصال", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        idle()
        assertWaitingScreen(View.VISIBLE)
        assertNull(AudioDecoder.instance)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fitModeCyclesOnTheRenderer() {
        val button = activity.findViewById<Button>(R.id.fitModeButton)
        val renderer = MainActivity.pendingRenderer!!
        assertEquals(GLVideoRenderer.FitMode.CONTAIN, renderer.fitMode)
        button.performClick()
        assertEquals(GLVideoRenderer.FitMode.CROP, renderer.fitMode)
        assertEquals("عرض: ملء الشاشة", button.text.toString())

        NativeBridge.onClientConnected()
        // While mirroring, DPAD_CENTER advances the fit mode instead of opening the rename dialog;
        // the cycle runs CONTAIN, CROP, STRETCH and back to CONTAIN, and the button label follows
        // it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(GLVideoRenderer.FitMode.STRETCH, renderer.fitMode)
        assertEquals("عرض: تمديد", button.text.toString())
        button.performClick()
        assertEquals(GLVideoRenderer.FitMode.CONTAIN, renderer.fitMode)
        assertEquals("عرض: احتواء", button.text.toString())
    }

    @Test
    fun queueOverflowResyncsAndDropsStaleFrames() {
        val view = CountingView(activity)
        MainActivity.pendingRenderer!!.setGlSurfaceView(view)
        val nal = byteArrayOf(0, 0, 0, 1, 0x41, 0x42)
        waitFor {
            NativeBridge.onVideoNal(nal, 0, 64, 48)
            view.renders.get() > 0
        }
        // Lets frames still in flight settle before the render count and the resync mark are read.
        Thread.sleep(100)
        val drawn = view.renders.get()
        val before = SyncClock.lastResyncAtMs

        // Seven frames within the 40 ms delay overflow the queue (six at most).
        repeat(7) { NativeBridge.onVideoNal(nal, 0, 64, 48) }
        assertTrue(SyncClock.lastResyncAtMs > before)
        // No render in the next 300 ms shows that the queued stale frames were dropped rather than
        // drawn.
        Thread.sleep(300)
        assertEquals(drawn, view.renders.get())
    }
}

/** A GLSurfaceView that only counts the renders that the renderer asks for. */
class CountingView(context: Context) : GLSurfaceView(context) {
    val renders = AtomicInteger()

    /**
     * Only counts, so renders equals the number of submitFrame calls made while this view was set
     * on the renderer.
     */
    override fun requestRender() {
        renders.incrementAndGet()
    }
}
