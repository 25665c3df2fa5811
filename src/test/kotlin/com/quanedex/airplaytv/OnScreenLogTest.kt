/*
 * Checks that OnScreenLog delivers on the main thread, keeps only the newest 4000 characters, and
 * replays them to a newly set listener.
 */
package com.quanedex.airplaytv

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnScreenLogTest {

    @Test
    fun keepsNewest4000CharsAndReplaysThemToANewListener() {
        var shown = ""
        var onMainThread = false
        OnScreenLog.setListener {
            shown = it
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
        }
        shown = ""
        repeat(50) { OnScreenLog.log("line $it " + "x".repeat(90)) }
        assertEquals("", shown)

        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onMainThread)
        assertEquals(4000, shown.length)
        assertTrue(shown.endsWith("line 49 " + "x".repeat(90) + "\n"))

        var replayed = ""
        OnScreenLog.setListener { replayed = it }
        assertEquals(shown, replayed)
        OnScreenLog.setListener(null)
    }
}
