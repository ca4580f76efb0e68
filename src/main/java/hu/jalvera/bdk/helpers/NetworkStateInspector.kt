/*
 * Keeps a Boolean connectivity listener informed for as long as the lifecycle owner it observes is
 * alive. On creation it registers a connectivity broadcast receiver below Android O, and otherwise
 * a network callback limited to internet-capable networks. On destruction it removes whichever one
 * it registered. Both helper wrappers forward to the same listener.
 */
package hu.jalvera.bdk.helpers

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import hu.jalvera.bdk.extension.getConnectivityManager

class NetworkStateInspector(private val context: Context, private val networkStateCallback: (Boolean) -> Unit): LifecycleObserver {

    private val callback = NetworkChangeCallback { networkStateCallback(it) }

    private val receiver = NetworkChangeReceiver { networkStateCallback(it) }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onLifecycleOwnerCreate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        else
            context.getConnectivityManager()?.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
    }

    /**
     * Uses the same SDK check as registration, so the object that gets removed is the one that was
     * registered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifecycleOwnerDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.unregisterReceiver(receiver)
        else context.getConnectivityManager()?.unregisterNetworkCallback(callback)
    }
}
