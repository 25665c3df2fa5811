package com.quanedex.airplaytv.player

import com.quanedex.airplaytv.AirplayService

/**
 * JNI bridge to the native AirPlay engine (libairplay). The engine serves the phone and calls the
 * callbacks below on its own threads; they go to the running AirplayService.
 */
object NativeBridge {

    /**
     * Runs when the object is first used, so the library is loaded before any external call.
     */
    init {
        System.loadLibrary("airplay")
    }

    external fun setCrashLogPath(path: String)
    external fun start(deviceName: String, deviceId: String, rtspPort: Int, raopPort: Int)
    external fun stop()
    external fun disconnectClient()

    /**
     * Static, so the native engine can call these as static methods of the NativeBridge class.
     */
    @JvmStatic
    fun onClientConnected() {
        // With no service running, the callback is dropped.
        AirplayService.instance?.onClientConnected()
    }

    @JvmStatic
    fun onVideoNal(nal: ByteArray, presentationTimeUs: Long, width: Int, height: Int) {
        AirplayService.instance?.onVideoNal(nal, presentationTimeUs, width, height)
    }

    /** [isPcm]: raw 16-bit PCM; otherwise an AAC-ELD frame. */
    @JvmStatic
    fun onAudioFrame(data: ByteArray, isPcm: Boolean) {
        AirplayService.instance?.onAudioFrame(data, isPcm)
    }

    @JvmStatic
    fun onClientDisconnected() {
        AirplayService.instance?.onClientDisconnected()
    }
}
