/*
 * Checks the crash path end to end: an uncaught exception on a worker thread saves the trace to
 * last_crash.txt and starts CrashDisplayActivity with it, the next launch shows a saved trace in a
 * dialog and deletes the file, and the crash screen shows the extra.
 */
package com.quanedex.airplaytv

import android.content.Intent
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    companion object {
        // The app's handler chains to this one instead of ending the test JVM with System.exit(1).
        @BeforeClass
        @JvmStatic
        fun keepJvmAlive() {
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val crashFile get() = File(app.getExternalFilesDir(null), "last_crash.txt")

    @Test
    fun uncaughtExceptionSavesTraceAndOpensCrashScreen() {
        val thread = Thread { throw IllegalStateException("decoder exploded") }
        thread.start()
        // The uncaught-exception handler runs on the thread before it ends and join waits for that
        // end, so the file and the started intent exist when the assertions run.
        thread.join()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashDisplayActivity::class.java.name, intent.component!!.className)
        val trace = intent.getStringExtra("crash_text")!!
        assertTrue(trace.contains("IllegalStateException: decoder exploded"))
        // The saved file holds exactly the text passed to the crash screen.
        assertEquals(trace, crashFile.readText())
    }

    @Test
    fun nextLaunchShowsTheSavedTraceOnce() {
        crashFile.parentFile!!.mkdirs()
        crashFile.writeText("java.lang.IllegalStateException: decoder exploded")
        val app = LaunchedApp()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("java.lang.IllegalStateException: decoder exploded", shadowOf(dialog).message.toString())
        // Deleting the file after showing it keeps the dialog from appearing again on the
        // following launch.
        assertFalse(crashFile.exists())
        app.close()
    }

    @Test
    fun crashScreenShowsTheTrace() {
        val intent = Intent(app, CrashDisplayActivity::class.java).putExtra("crash_text", "trace text")
        val activity = Robolectric.buildActivity(CrashDisplayActivity::class.java, intent).setup().get()
        // The content frame's first child is the ScrollView set by setContentView, which holds the
        // TextView.
        val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        assertEquals("trace text", (scroll.getChildAt(0) as TextView).text.toString())
    }
}
