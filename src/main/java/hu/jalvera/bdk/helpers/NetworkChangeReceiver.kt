/*
 * Recomputes internet reachability on each broadcast by scanning every network the connectivity
 * manager knows, then tells the listener whether any of them advertises the internet capability.
 */
package hu.jalvera.bdk.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import hu.jalvera.bdk.extension.getConnectivityManager

class NetworkChangeReceiver(private val callback: (Boolean) -> Unit): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a connectivity manager the listener is not called at all.
        context.getConnectivityManager()?.let { connectivityManager ->
            val hasInternet: Boolean =
                connectivityManager.allNetworks.filter { network ->
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                    // A network whose capabilities come back null counts as having no internet.
                    networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                }.isNotEmpty()
            callback(hasInternet)
        }
    }
}
