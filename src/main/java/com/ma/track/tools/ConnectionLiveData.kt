/*
 * Publishes whether the device has an internet-capable network. It registers a ConnectivityManager
 * callback when the first observer becomes active and removes it when the last one leaves.
 */
package com.ma.track.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

/**
 * True while a network with internet is available; watched only while observed.
 */
class ConnectionLiveData(context: Context) : LiveData<Boolean>() {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue is used because network callbacks need not run on the main thread.
        override fun onAvailable(network: Network) = postValue(true)

        override fun onLost(network: Network) = postValue(false)
    }

    override fun onActive() {
        // Seeds the current state on start, so new observers do not wait for a callback.
        value = connectivityManager.activeNetworkInfo?.isConnected == true
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
    }

    override fun onInactive() = connectivityManager.unregisterNetworkCallback(callback)
}
