/*
 * Broadcast receiver that, on each delivered broadcast, recomputes the connection type from the
 * context and stores it in the shared NetworkHelper field.
 */
package com.velnedex.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bridge.NetworkHelper

class ConnectivityChangeReceiver :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NetworkHelper.connectionType = NetworkHelper.detectConnectionType(
            context
        )
    }

}
