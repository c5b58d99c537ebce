/*
 * Maps current connectivity to a NetworkType value string and caches it in connectionType, which
 * holds NONE until detectConnectionType first runs and then keeps its latest result.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import app.network.NetworkType

object NetworkHelper {

    var connectionType: String = NetworkType.NONE.value

    fun detectConnectionType(context: Context?): String {
        // A null context gives a null manager, so both flags fall to false and NONE results.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val wifiConnected = manager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnectedOrConnecting ?: false
        val mobileConnected = manager?.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnectedOrConnecting ?: false

        // Wi-Fi wins when both are up.
        val type = when {
            wifiConnected -> NetworkType.WIFI.value
            mobileConnected -> NetworkType.CELLULAR.value
            else -> NetworkType.NONE.value
        }

        connectionType = type
        return type
    }
}
