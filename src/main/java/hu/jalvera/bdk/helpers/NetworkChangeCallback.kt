/*
 * Adapts connectivity callbacks to one Boolean listener: a network becoming available reports
 * true, and a network being lost reports false.
 */
package hu.jalvera.bdk.helpers

import android.net.ConnectivityManager
import android.net.Network

class NetworkChangeCallback(private val callback: (Boolean) -> Unit) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        callback(true)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        callback(false)
    }
}
