package connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import androidx.annotation.RequiresApi

/**
 * Joins a device's own access point from Android Q on: a Wi-Fi network request for the device's SSID
 * (or an SSID pattern), the process bound to that network while it lasts, released by unbind.
 */
class RemoteSetup(context: Context) {

    enum class Security { NONE }

    interface Listener {
        fun onNetworkAvailable(ssid: String)
        fun onNetworkUnavailable(error: Exception)
    }

    private val appContext = context.applicationContext
    private val connectivityManager by lazy { appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val wifiManager by lazy { appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<Listener>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectedSsid: String? = null
    private var failure: Exception? = null

    var savedSsid: String? = null
        private set
    var savedPassphrase: String? = null
        private set

    @RequiresApi(Build.VERSION_CODES.Q)
    fun connect(pattern: PatternMatcher, passphrase: String?, security: Security, bssid: String?,
                success: (String) -> Unit, error: () -> Unit) {
        // No SSID is passed, so the name joined is read from WifiManager once the network comes
        // up.
        request(WifiNetworkSpecifier.Builder().setSsidPattern(pattern), null, passphrase, success, error)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun connectBySsid(ssid: String, passphrase: String?, security: Security, bssid: String?,
                      success: (String) -> Unit, error: () -> Unit) {
        request(WifiNetworkSpecifier.Builder().setSsid(ssid), ssid, passphrase, success, error)
    }

    /** The listener hears how the current network request ends, at once if it has already ended. */
    fun requestNetwork(listener: Listener) {
        listeners.add(listener)
        // Replays the outcome: a connected SSID first, else a stored failure, else nothing until
        // the request ends.
        connectedSsid?.let { listener.onNetworkAvailable(it) } ?: failure?.let { listener.onNetworkUnavailable(it) }
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    /** Releases the device network: the process is unbound and the system returns to its own network. */
    fun unbind() {
        // Traffic returns to the default network before the request is dropped.
        connectivityManager.bindProcessToNetwork(null)
        // Unregistering the callback also releases the network request it was made with.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        connectedSsid = null
    }

    fun saveSsid(ssid: String) {
        savedSsid = ssid
    }

    fun savePassphrase(passphrase: String?) {
        savedPassphrase = passphrase
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun request(builder: WifiNetworkSpecifier.Builder, ssid: String?, passphrase: String?,
                        success: (String) -> Unit, error: () -> Unit) {
        // Any earlier request is dropped first, so only one device network is held at a time.
        unbind()
        // Clears the old failure so listeners added now don't hear it.
        failure = null
        passphrase?.let { builder.setWpa2Passphrase(it) }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(builder.build())
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding happens before anyone is told, so the app's sockets already go through
                // the device network.
                connectivityManager.bindProcessToNetwork(network)
                // WifiManager reports the SSID in quotes; trimming them gives the bare name.
                val joined = ssid ?: wifiManager.connectionInfo.ssid.trim('"')
                // Network callbacks arrive off the main thread, so state and listeners are touched
                // only on the main looper.
                mainHandler.post {
                    connectedSsid = joined
                    success(joined)
                    // A copy is iterated so a listener can unregister itself while being told.
                    listeners.toList().forEach { it.onNetworkAvailable(joined) }
                }
            }

            override fun onUnavailable() {
                mainHandler.post {
                    // A pattern request has no SSID, so the message names none.
                    val e = Exception("network ${ssid ?: ""} unavailable")
                    failure = e
                    error()
                    listeners.toList().forEach { it.onNetworkUnavailable(e) }
                }
            }
        }
        // Kept so unbind can unregister it.
        networkCallback = callback
        connectivityManager.requestNetwork(request, callback)
    }
}
