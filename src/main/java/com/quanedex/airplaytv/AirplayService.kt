/*
 * Runs the receiver as a foreground service: onCreate starts the native engine under the stored
 * name and a persisted id, advertises them, and attaches a video decoder when MainActivity already
 * has a renderer. NativeBridge reaches the service through the companion instance, so it is set
 * first in onCreate and cleared last in onDestroy. Each connection gets fresh audio objects, and
 * the media singletons are released on disconnect and on destroy.
 */
package com.quanedex.airplaytv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.quanedex.airplaytv.net.NsdAdvertiser
import com.quanedex.airplaytv.player.AudioDecoder
import com.quanedex.airplaytv.player.AudioPlayer
import com.quanedex.airplaytv.player.GLVideoRenderer
import com.quanedex.airplaytv.player.NativeBridge
import com.quanedex.airplaytv.player.VideoDecoder
import kotlin.random.Random

/**
 * Foreground service that runs the native AirPlay engine under the saved device name, advertises
 * it on the network, and hands the phone's video and audio to the decoders.
 */
class AirplayService : Service() {

    companion object {
        private const val CHANNEL_ID = "airplay"
        private const val NOTIFICATION_ID = 1
        private const val RTSP_PORT = 7000
        private const val RAOP_PORT = 5000

        // Set in onCreate and cleared in onDestroy, so it is null whenever no service runs.
        var instance: AirplayService? = null
    }

    private var advertiser: NsdAdvertiser? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before NativeBridge.start, so a callback that comes right after start is not dropped
        // by NativeBridge's null check on instance.
        instance = this
        startForeground(NOTIFICATION_ID, buildNotification())

        val prefs = getSharedPreferences("quanedex_prefs", MODE_PRIVATE)
        val deviceName = prefs.getString("device_name", "Quanedex TV") ?: "Quanedex TV"
        // Made once and kept, so phones see the same receiver after every restart.
        val deviceId = prefs.getString("device_id", null)
            ?: (1..6).joinToString(":") { "%02X".format(Random.nextInt(256)) }
                .also { prefs.edit().putString("device_id", it).apply() }

        // The id above is six random bytes, each zero-padded to two uppercase hex digits (10 gives
        // 0A) and joined by colons, 17 characters in all; it is written only when none is stored.
        NativeBridge.start(deviceName, deviceId, RTSP_PORT, RAOP_PORT)
        advertiser = NsdAdvertiser(this, deviceName, RTSP_PORT, RAOP_PORT).also { it.start(deviceId) }
        OnScreenLog.log("AIRPLAY SERVICE STARTED: $deviceName ($deviceId)")

        // Without a renderer, onVideoNal drops NALs for as long as VideoDecoder.instance is null.
        MainActivity.pendingRenderer?.let { attachRenderer(it) }
    }

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    fun attachRenderer(renderer: GLVideoRenderer) {
        // The old decoder is released before it is replaced, so only one VideoDecoder feeds a
        // renderer.
        VideoDecoder.instance?.release()
        VideoDecoder.instance = VideoDecoder(renderer)
    }

    fun disconnectClient() {
        // The engine drops the phone, then reports it gone through onClientDisconnected.
        NativeBridge.disconnectClient()
    }

    /* ================= ENGINE CALLBACKS (engine threads) ================= */

    fun onClientConnected() {
        // Clears audio left by an earlier client, for a reconnect that came without a disconnect
        // callback.
        releaseAudio()
        AudioDecoder.instance = AudioDecoder()
        AudioPlayer.instance = AudioPlayer()
        OnScreenLog.log("CLIENT CONNECTED")
        MainActivity.instance?.onMirroringStarted()
    }

    fun onVideoNal(nal: ByteArray, presentationTimeUs: Long, width: Int, height: Int) {
        val decoder = VideoDecoder.instance ?: return
        decoder.configure(width, height)
        decoder.feed(nal, presentationTimeUs)
    }

    fun onAudioFrame(data: ByteArray, isPcm: Boolean) {
        // Before a connection or after a disconnect both instances are null, and the frame is
        // dropped.
        if (isPcm) AudioPlayer.instance?.feed(data) else AudioDecoder.instance?.feed(data)
    }

    fun onClientDisconnected() {
        VideoDecoder.instance?.release()
        releaseAudio()
        OnScreenLog.log("CLIENT DISCONNECTED")
        MainActivity.instance?.onMirroringStopped()
    }

    private fun releaseAudio() {
        // Each field is nulled after its release, so frames still arriving on engine threads hit
        // the null checks in onAudioFrame instead of a released object.
        AudioDecoder.instance?.release()
        AudioDecoder.instance = null
        AudioPlayer.instance?.release()
        AudioPlayer.instance = null
    }

    override fun onDestroy() {
        advertiser?.stop()
        NativeBridge.stop()
        VideoDecoder.instance?.release()
        VideoDecoder.instance = null
        releaseAudio()
        instance = null
        super.onDestroy()
    }
}
