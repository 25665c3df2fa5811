/*
 * Hosts the TV's full-screen mirroring screen: it builds a GL surface and renderer, publishes them
 * through the companion object, and starts the AirPlay service in the foreground.
 * onMirroringStarted and onMirroringStopped switch between the idle screen (status text and
 * welcome background) and the video, and the isMirroring flag they set decides what the OK and
 * Back keys do. An auto-hiding button cycles the decoder's fit mode. While the activity lives,
 * global animation scales and always-on Wi-Fi scanning are set to off, and the earlier values are
 * kept in fields and written back in onDestroy.
 */
package com.quanedex.airplaytv

import android.app.AlertDialog
import android.content.Intent
import android.net.wifi.WifiManager
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quanedex.airplaytv.player.GLVideoRenderer
import com.quanedex.airplaytv.player.VideoDecoder
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    /**
     * Set by onMirroringStarted and onMirroringStopped; it picks between cycling the fit mode and
     * renaming for OK, and between disconnecting and exiting for a second Back.
     */
    private var isMirroring = false
    /**
     * Stays true for 2000 ms after a first Back press; a second press inside that window acts.
     */
    private var backPressedOnce = false
    private val backPressHandler = Handler(Looper.getMainLooper())
    /**
     * Kept separate so onDestroy can drop every FPS callback without touching the other handlers.
     */
    private val fpsHandler = Handler(Looper.getMainLooper())

    companion object {
        // Set in onCreate and cleared in onDestroy, so it is null whenever no activity is alive.
        var instance: MainActivity? = null

        // Holds the renderer built by the latest onCreate until onDestroy clears it.
        var pendingRenderer: GLVideoRenderer? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        // Runs before any UI is built, so the previous global settings are read before they are
        // overwritten with zero.
        disableBackgroundServices()

        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        )

        // The uncaught-exception handler and the native engine both write the trace here.
        val crashFile = File(getExternalFilesDir(null), "last_crash.txt")
        // The trace is read before the file is deleted, so each crash is shown once; later
        // launches show nothing until a new trace is written.
        if (crashFile.exists()) {
            AlertDialog.Builder(this)
                .setTitle("آخر تعطل")
                .setMessage(crashFile.readText())
                .setPositiveButton("حسناً", null)
                .show()
            crashFile.delete()
        }

        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        // Show current signal strength hint each time the waiting screen
        // appears — the user can act on it (move the TV closer to the router
        // if signal is poor, for instance) without having to navigate a menu.
        updateStatusTextWithNetworkHint()

        val fpsText = findViewById<TextView>(R.id.fpsText)
        fpsText.visibility = View.GONE

        val glSurfaceView = findViewById<GLSurfaceView>(R.id.glSurfaceView)
        // A GLES 2 context must be requested before setRenderer is called.
        glSurfaceView.setEGLContextClientVersion(2)
        val renderer = GLVideoRenderer()
        renderer.setGlSurfaceView(glSurfaceView)
        glSurfaceView.setRenderer(renderer)
        // With this mode the surface draws only when a render is requested, not in a continuous
        // loop.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        pendingRenderer = renderer

        // If the service already exists (started by BootReceiver or previous app launch),
        // give it the renderer right away so the SurfaceView is ready for frames.
        AirplayService.instance?.attachRenderer(renderer)

        val fitButton = findViewById<Button>(R.id.fitModeButton)
        val fitModes = listOf(
            VideoDecoder.FitMode.CONTAIN to "عرض: احتواء",
            VideoDecoder.FitMode.CROP to "عرض: ملء الشاشة",
            VideoDecoder.FitMode.STRETCH to "عرض: تمديد"
        )
        // Starts at 0 (CONTAIN); the first click moves to 1 (CROP), and a click from 2 wraps back,
        // since (2 + 1) % 3 = 0.
        var currentFitIndex = 0
        val handler = Handler(mainLooper)
        val hideButtonRunnable = Runnable {
            fitButton.visibility = View.GONE
        }

        fitButton.setOnClickListener {
            currentFitIndex = (currentFitIndex + 1) % fitModes.size
            val (mode, label) = fitModes[currentFitIndex]
            VideoDecoder.instance?.fitMode = mode
            fitButton.text = label
            showButtonTemporarily(fitButton, handler, hideButtonRunnable)
        }

        val fpsUpdater = object : Runnable {
            override fun run() {
                // Shows 0 when no decoder instance exists.
                val fps = VideoDecoder.instance?.lastFps ?: 0
                fpsText.text = "FPS: $fps"
                // Reposts itself every 500 ms until onDestroy removes it.
                fpsHandler.postDelayed(this, 500)
            }
        }
        // Starts the self-reposting 500 ms loop; the text is updated even while the view is
        // hidden.
        fpsHandler.post(fpsUpdater)

        // Tapping the video brings the fit button back for another 3 seconds.
        glSurfaceView.setOnClickListener {
            showButtonTemporarily(fitButton, handler, hideButtonRunnable)
        }

        // The button shows at launch and hides 3 seconds later unless it is touched.
        showButtonTemporarily(fitButton, handler, hideButtonRunnable)

        val serviceIntent = Intent(this, AirplayService::class.java)
        try {
            // From API 26 on, the service is started with startForegroundService; below that, with
            // plain startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            OnScreenLog.log("SERVICE START OK")
        } catch (e: Exception) {
            OnScreenLog.log("SERVICE ERROR: ${e.message}")
        }
    }

    /**
     * Removing the pending hide first restarts the 3000 ms countdown, so repeated taps keep the
     * button visible until 3 seconds after the last one.
     */
    private fun showButtonTemporarily(button: Button, handler: Handler, hideRunnable: Runnable) {
        button.visibility = View.VISIBLE
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 3000)
    }

    /**
     * The flag changes on the caller's thread, while the view changes run through runOnUiThread,
     * which runs them at once if already on the UI thread.
     */
    fun onMirroringStarted() {
        isMirroring = true
        runOnUiThread {
            statusText.visibility = View.GONE
            val welcomeBg = findViewById<ImageView>(R.id.welcomeBackground)
            welcomeBg.visibility = View.GONE
        }
    }

    fun onMirroringStopped() {
        isMirroring = false
        runOnUiThread {
            statusText.visibility = View.VISIBLE
            val welcomeBg = findViewById<ImageView>(R.id.welcomeBackground)
            welcomeBg.visibility = View.VISIBLE
            // Refreshes the Wi-Fi hint each time the idle screen comes back.
            updateStatusTextWithNetworkHint()
        }
    }

    /* ================= WI-FI SIGNAL HINT ================= */

    // Shows the base idle message, plus a hint if signal is weak enough
    // to explain potential mirroring freezes. Does NOT call Handler — it
    // just executes inline (called at most once per idle-screen transition).
    private fun updateStatusTextWithNetworkHint() {
        try {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val rssi = wm.connectionInfo?.rssi ?: 0
            val base = getString(R.string.waiting_text)
            // A known reading of -80 dBm or weaker counts as a weak signal.
            val hint = if (rssi != 0 && rssi <= -80) {
                base + "\n⚠️ إشارة الواي فاي ضعيفة على التلفزيون — قرّبه من الراوتر لتقليل التقطيع"
            } else base
            statusText.text = hint
        } catch (e: Exception) {
            // On failure the status text keeps whatever it showed before.
            android.util.Log.w("MainActivity", "updateStatusTextWithNetworkHint failed", e)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                showRenameDialog()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Catches OK and Enter key-downs at dispatch, before any focused view sees them; key-ups and
     * all other keys go on to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (isMirroring) {
                    // During mirroring: OK button cycles fit mode instead of opening rename dialog
                    val fitButton = findViewById<Button>(R.id.fitModeButton)
                    fitButton.performClick()
                } else {
                    showRenameDialog()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The name is stored under "device_name" and defaults to "Quanedex TV". Saving a blank or
     * unchanged name does nothing.
     */
    private fun showRenameDialog() {
        val prefs = getSharedPreferences("quanedex_prefs", MODE_PRIVATE)
        // The elvis fallback covers a stored value that comes back null.
        val currentName = prefs.getString("device_name", "Quanedex TV") ?: "Quanedex TV"

        val input = EditText(this).apply {
            setText(currentName)
            // Puts the caret at the end of the current name.
            setSelection(text.length)
        }

        AlertDialog.Builder(this)
            .setTitle("اسم الجهاز")
            .setView(input)
            .setPositiveButton("حفظ") { _, _ ->
                val newName = input.text.toString().trim()
                // The input is trimmed first, so "  Living Room " is saved as "Living Room" and an
                // all-space entry is ignored.
                if (newName.isNotEmpty() && newName != currentName) {
                    prefs.edit().putString("device_name", newName).apply()
                    restartAirplayService()
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun restartAirplayService() {
        val intent = Intent(this, AirplayService::class.java)
        stopService(intent)
        // Stops the service, then starts it again 500 ms later on the main looper.
        Handler(mainLooper).postDelayed({ startForegroundService(intent) }, 500)
    }

    /**
     * These defaults stay in place when a setting reads as null or the capture never ran.
     */
    private var previousAnimatorScale: String = "1"
    private var previousTransitionScale: String = "1"
    private var previousWindowScale: String = "1"
    private var previousWifiScanAlways = 1

    private fun disableBackgroundServices() {
        try {
            val resolver = contentResolver
            previousAnimatorScale = Settings.Global.getString(resolver, Settings.Global.ANIMATOR_DURATION_SCALE) ?: "1"
            previousTransitionScale = Settings.Global.getString(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE) ?: "1"
            previousWindowScale = Settings.Global.getString(resolver, Settings.Global.WINDOW_ANIMATION_SCALE) ?: "1"

            Settings.Global.putString(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, "0")
            Settings.Global.putString(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE, "0")
            Settings.Global.putString(resolver, Settings.Global.WINDOW_ANIMATION_SCALE, "0")

            // Turn off always-available Wi-Fi scanning; onDestroy puts back its earlier value.
            previousWifiScanAlways = Settings.Global.getInt(resolver, "wifi_scan_always_enabled", 1)
            // Writing global settings needs WRITE_SECURE_SETTINGS; a SecurityException is logged
            // and any writes made before it stay in place.
            Settings.Global.putInt(resolver, "wifi_scan_always_enabled", 0)
        } catch (e: SecurityException) {
            android.util.Log.w("MainActivity", "disableBackgroundServices: WRITE_SECURE_SETTINGS not granted, skipping")
        }
    }

    /**
     * Puts back the saved animation scales and Wi-Fi scanning setting.
     */
    private fun restoreBackgroundServices() {
        try {
            val resolver = contentResolver
            // Writes back whatever the fields hold, which are the "1" and 1 defaults if
            // disableBackgroundServices never captured values.
            Settings.Global.putString(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, previousAnimatorScale)
            Settings.Global.putString(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE, previousTransitionScale)
            Settings.Global.putString(resolver, Settings.Global.WINDOW_ANIMATION_SCALE, previousWindowScale)
            Settings.Global.putInt(resolver, "wifi_scan_always_enabled", previousWifiScanAlways)
        } catch (e: SecurityException) {
            android.util.Log.w("MainActivity", "restoreBackgroundServices: WRITE_SECURE_SETTINGS not granted, skipping")
        }
    }

    override fun onDestroy() {
        restoreBackgroundServices()
        // Stops the FPS loop; otherwise the reposting runnable would keep running and holding this
        // activity after it is destroyed.
        fpsHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // The static references are cleared so no code reaches this destroyed activity or its
        // renderer.
        instance = null
        pendingRenderer = null
        OnScreenLog.log("MAIN ACTIVITY DESTROYED")
    }

    /**
     * For example, Back at 0 s shows the toast and Back at 1.5 s acts; if the second press comes
     * at 2.5 s, the flag has been reset and it counts as a first press again.
     */
    override fun onBackPressed() {
        if (backPressedOnce) {
            if (isMirroring) {
                disconnectAndGoHome()
            } else {
                // finishAffinity closes every activity in this task, not just this one.
                finishAffinity()
            }
            return
        }

        backPressedOnce = true
        val message = if (isMirroring) "اضغط رجوع مرة ثانية لفصل الاتصال" else "اضغط رجوع مرة ثانية للخروج"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        backPressHandler.postDelayed({ backPressedOnce = false }, 2000)
    }

    private fun disconnectAndGoHome() {
        // Does nothing when no service instance exists; isMirroring is left unchanged here.
        AirplayService.instance?.disconnectClient()
    }
}
