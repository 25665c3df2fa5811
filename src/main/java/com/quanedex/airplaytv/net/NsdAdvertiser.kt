package com.quanedex.airplaytv.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.quanedex.airplaytv.OnScreenLog

/**
 * Advertises two DNS-SD services on the local network: _airplay._tcp on rtspPort and _raop._tcp on
 * raopPort, both named after deviceName.
 */
class NsdAdvertiser(
    private val context: Context,
    private val deviceName: String = "Quanedex TV",
    private val rtspPort: Int = 7000,
    private val raopPort: Int = 5000
) {

    private val nsdManager: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * One listener per registerService call. NsdManager identifies a registration by its listener,
     * so stop() needs each one to unregister it.
     */
    private val listeners = mutableListOf<NsdManager.RegistrationListener>()

    fun start(deviceId: String) {
        registerAirplay(deviceId)
        registerRaop(deviceId)
    }

    private fun registerAirplay(deviceId: String) {
        val info = NsdServiceInfo().apply {
            serviceName = deviceName
            serviceType = "_airplay._tcp"
            port = rtspPort
            setAttribute("deviceid", deviceId)
            setAttribute("features", "0x5A7FFFF7,0x1E")
            setAttribute("model", "AppleTV5,3")
            setAttribute("srcvers", "220.68")
            setAttribute("pi", deviceId)
            setAttribute("vv", "2")
            setAttribute("acl", "0")
            setAttribute("flags", "0x4")
            setAttribute("osvers", "26.0")
            setAttribute("protovers", "1.0")
        }
        register(info)
    }

    private fun registerRaop(deviceId: String) {
        val info = NsdServiceInfo().apply {
            // The RAOP instance name is deviceId and deviceName joined by "@", e.g. "id@Quanedex TV"
            // with the default name.
            serviceName = "$deviceId@$deviceName"
            serviceType = "_raop._tcp"
            port = raopPort
            setAttribute("txtvers", "1")
            setAttribute("ch", "2")
            setAttribute("cn", "0,1,2,3")
            setAttribute("et", "0,3,5")
            setAttribute("sv", "false")
            setAttribute("tp", "UDP")
            setAttribute("sm", "false")
            setAttribute("ss", "16")
            setAttribute("sr", "44100")
            setAttribute("pw", "false")
            setAttribute("vn", "3")
            setAttribute("md", "0,1,2")
            setAttribute("vs", "220.68")
            setAttribute("am", "AppleTV3,2")
            setAttribute("fv", "76400.10")
        }
        register(info)
    }

    private fun register(info: NsdServiceInfo) {
        val listener = object : NsdManager.RegistrationListener {
            // reg.serviceName can differ from the requested name if that name was already taken on
            // the network.
            override fun onServiceRegistered(reg: NsdServiceInfo) {
                Log.i(TAG, "Registered ${info.serviceType} as ${reg.serviceName}")
                OnScreenLog.log("NSD OK: ${info.serviceType} registered as ${reg.serviceName}")
            }
            override fun onRegistrationFailed(si: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Failed to register ${si.serviceType}: $errorCode")
                OnScreenLog.log("NSD FAILED: ${si.serviceType} error=$errorCode")
            }
            override fun onServiceUnregistered(si: NsdServiceInfo) {}
            override fun onUnregistrationFailed(si: NsdServiceInfo, errorCode: Int) {}
        }
        // Stored before registerService so stop() still finds it if the registration callback has
        // not fired yet.
        listeners += listener
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Unregisters every service started so far. An exception from one listener is swallowed so the
     * rest are still unregistered, and the list is then emptied so start() can run again.
     */
    fun stop() {
        for (listener in listeners) {
            try {
                nsdManager.unregisterService(listener)
            } catch (e: Exception) {
            }
        }
        listeners.clear()
    }

    companion object {
        private const val TAG = "NsdAdvertiser"
    }
}
