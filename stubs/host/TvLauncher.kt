/*
 * The host's part of the start, not the app's code. Robolectric is this app's host here: it plays
 * the TV that launches the app. TvLauncher is the start command (mvn test -Dtest=TvLauncher); the
 * tests launch the app through LaunchedApp the same way.
 */
package com.quanedex.airplaytv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app as the TV's launcher starts it: MainActivity, then the AirplayService that it asked for
 * (under Robolectric, startForegroundService only records the intent).
 */
class LaunchedApp {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    var service: ServiceController<AirplayService> = startRequestedService()

    fun startRequestedService(): ServiceController<AirplayService> {
        val intent = shadowOf(app).nextStartedService
        check(intent?.component?.className == AirplayService::class.java.name) { "AirplayService was not started" }
        // Only onCreate runs here, unlike a device, where starting the service also delivers the
        // intent to onStartCommand; this never calls it.
        return Robolectric.buildService(AirplayService::class.java, intent).create()
    }

    fun close() {
        if (AirplayService.instance != null) service.destroy()
        if (MainActivity.instance != null) activity.pause().stop().destroy()
    }
}

/** Starts the app on a 960x540 TV screen, prints what the screen shows and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvLauncher {
    @Test
    fun start() {
        var log = ""
        OnScreenLog.setListener { log = it }
        val activity = LaunchedApp().activity.get()
        shadowOf(Looper.getMainLooper()).idle()

        val fitButton = activity.findViewById<Button>(R.id.fitModeButton)
        println("Screen: " + activity.findViewById<TextView>(R.id.statusText).text)
        println("Fit button: " + fitButton.text + if (fitButton.visibility == View.VISIBLE) " (shown)" else " (hidden)")
        println("On-screen log:\n" + log)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png")
    }
}
