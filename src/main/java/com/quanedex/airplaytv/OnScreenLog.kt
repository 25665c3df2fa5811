package com.quanedex.airplaytv

import android.os.Handler
import android.os.Looper

/**
 * Simple on-screen log buffer.
 * Any call to log() appends a line and passes the whole buffer to the listener on the main thread.
 */
object OnScreenLog {
    private val builder = StringBuilder()
    /**
     * This is not synchronized. Only the main-thread post reads it, but setListener writes it from
     * whichever thread calls it.
     */
    private var listener: ((String) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(l: ((String) -> Unit)?) {
        listener = l
        // flush existing buffer
        val text = synchronized(builder) { builder.toString() }
        if (text.isNotEmpty() && l != null) {
            // Replays the existing buffer right away, so a new listener sees earlier lines.
            l.invoke(text)
        }
    }

    fun log(line: String) {
        val text = synchronized(builder) {
            builder.append(line).append("\n")
            // Keep memory bounded
            if (builder.length > 4000) {
                // Trims from the front to keep the newest 4000 chars. For example, 4100 chars
                // become the last 4000.
                builder.delete(0, builder.length - 4000)
            }
            builder.toString()
        }
        mainHandler.post {
            listener?.invoke(text)
        }
    }
}
