package com.quanedex.airplaytv

import android.app.Application
import android.content.Intent
import android.util.Log
import com.quanedex.airplaytv.player.NativeBridge
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class QuanedexApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Tell the native AirPlay engine where to write crash details.
        try {
            // The native engine writes here, in external files. MainActivity reads this same path
            // on its next launch.
            val nativeCrashFile = File(getExternalFilesDir(null), "last_crash.txt")
            NativeBridge.setCrashLogPath(nativeCrashFile.absolutePath)
        } catch (_: Throwable) {
            // Never crash at startup over this
        }

        // Saved before it is replaced, so the handler below can chain to it afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Single handler for ALL uncaught exceptions — covers onCreate, onBackPressed,
        // and every other code path regardless of where the exception originates.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val message = "Thread: ${thread.name}\n\n$sw"

                Log.e("QuanedexCrash", message)

                // Write synchronously so the trace is on disk even if the
                // crash-viewer Activity itself then fails to display it.
                try {
                    File(getExternalFilesDir(null), "last_crash.txt").writeText(message)
                } catch (_: Exception) {}

                val intent = Intent(applicationContext, CrashDisplayActivity::class.java)
                intent.putExtra("crash_text", message)
                // CLEAR_TASK starts the viewer in a fresh task, replacing the crashed one.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } catch (_: Exception) {
                // Crash-viewer itself failed — fall back to default handler
            }

            // Give Android a moment to actually start the new Activity, then
            // hand over to the previous default handler, or exit if there is none.
            Thread.sleep(200)
            defaultHandler?.uncaughtException(thread, throwable)
                ?: System.exit(1)
        }
    }
}
