/*
 * Checks MainActivity through LaunchedApp: the waiting screen and service start, the weak Wi-Fi
 * hint threshold, system settings changed while the activity lives and restored on close, the FPS
 * updater stopping on destroy, and exit on a second back press. Signal strength is set before
 * launch, since the status text is checked right after it.
 */
package com.quanedex.airplaytv

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var launched: LaunchedApp? = null

    private fun launch() = LaunchedApp().also { launched = it }

    @After
    fun tearDown() {
        launched?.close()
    }

    /**
     * Reuses the current connection info or makes a new one, sets its RSSI and installs it on the
     * shadow WifiManager.
     */
    private fun setRssi(rssi: Int) {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifi.connectionInfo ?: ShadowWifiInfo.newInstance()
        shadowOf(info).setRssi(rssi)
        shadowOf(wifi).setConnectionInfo(info)
    }

    @Test
    fun launchShowsWaitingScreenAndStartsService() {
        setRssi(-50)
        val app = launch()
        val activity = app.activity.get()
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertEquals(activity.getString(R.string.waiting_text), status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.welcomeBackground).visibility)

        val fitButton = activity.findViewById<Button>(R.id.fitModeButton)
        assertEquals(View.VISIBLE, fitButton.visibility)
        // The fit-mode button shows at launch and hides after 3 s of main-looper time.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, fitButton.visibility)

        // Identity check: the running service is the very instance LaunchedApp created.
        assertTrue(AirplayService.instance === app.service.get())
    }

    @Test
    fun weakWifiHintShownAtMinus80AndNotAbove() {
        // The hint appears at exactly -80; at -79 the plain waiting text returns once
        // onMirroringStopped refreshes the status.
        setRssi(-80)
        val activity = launch().activity.get()
        val status = activity.findViewById<TextView>(R.id.statusText)
        assertTrue(status.text.toString().contains("إشارة الواي فاي ضعيفة"))

        setRssi(-79)
        activity.onMirroringStopped()
        shadowOf(activity.mainLooper).idle()
        assertEquals(activity.getString(R.string.waiting_text), status.text.toString())
    }

    @Test
    fun animationScalesAndWifiScanningOffWhileActivityLives() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val scales = listOf(
            Settings.Global.ANIMATOR_DURATION_SCALE,
            Settings.Global.TRANSITION_ANIMATION_SCALE,
            Settings.Global.WINDOW_ANIMATION_SCALE
        )
        scales.forEach { Settings.Global.putString(resolver, it, "0.5") }
        Settings.Global.putInt(resolver, "wifi_scan_always_enabled", 1)

        val app = launch()
        // While the activity lives, all three animation scales read 0 and always-on Wi-Fi scanning
        // is off; close restores the earlier 0.5 and 1.
        scales.forEach { assertEquals("0", Settings.Global.getString(resolver, it)) }
        assertEquals(0, Settings.Global.getInt(resolver, "wifi_scan_always_enabled"))

        app.close()
        scales.forEach { assertEquals("0.5", Settings.Global.getString(resolver, it)) }
        assertEquals(1, Settings.Global.getInt(resolver, "wifi_scan_always_enabled"))
    }

    @Test
    fun fpsUpdatesStopWhenTheActivityIsDestroyed() {
        val app = launch()
        val fpsText = app.activity.get().findViewById<TextView>(R.id.fpsText)
        shadowOf(app.activity.get().mainLooper).idleFor(Duration.ofSeconds(1))
        // No frames have been drawn, so the label shows 0 after the first second.
        assertEquals("FPS: 0", fpsText.text.toString())

        app.close()
        fpsText.text = ""
        // The label is blanked after close, so any later update would overwrite it; five quiet
        // seconds show that the periodic update was removed.
        shadowOf(app.activity.get().mainLooper).idleFor(Duration.ofSeconds(5))
        assertEquals("", fpsText.text.toString())
    }

    @Suppress("DEPRECATION")
    @Test
    fun backTwiceWhileIdleExits() {
        val activity = launch().activity.get()
        activity.onBackPressed()
        assertEquals("اضغط رجوع مرة ثانية للخروج", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // After 2.1 s the first press has expired, so this press counts as a first one again, and
        // only the third press, right after it, finishes.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(2100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
