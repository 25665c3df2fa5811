/*
 * Builds its screen in code: one white TextView holding the intent's trace inside a black
 * ScrollView, so a long trace can be scrolled.
 */
package com.quanedex.airplaytv

import android.graphics.Color
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the trace of the crash that QuanedexApplication's handler caught ("crash_text" extra).
 */
class CrashDisplayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply {
            // A missing extra shows an empty screen instead of failing.
            text = intent.getStringExtra("crash_text") ?: ""
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(text)
        })
    }
}
