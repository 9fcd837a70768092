/*
 * Exposes a small bridge that page JavaScript can call; each method forwards its message unchanged
 * to eventJSCallback, and the optional second callback is handed to the GdprsReceiver base class.
 */
package com.ma.track.network.webview

import android.webkit.JavascriptInterface

class EventReceiver(
    val eventJSCallback: IEventJSCallback,
    gdprsJSCallback: IGdprsJSCallback? = null
) :
    GdprsReceiver(gdprsJSCallback) {

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun sendXHRMessage(message: String) {
        eventJSCallback.sendXHRMessage(message)
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun sendWebSocketMessage(message: String) {
        eventJSCallback.sendWebSocketMessage(message)
    }

    @JavascriptInterface
    fun sendUserInfo(message: String) {
        eventJSCallback.sendUserInfo(message)
    }

    @JavascriptInterface
    fun sendNullUser() {
        eventJSCallback.sendNullUser()
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun sendFetchMessage(message: String) {
        eventJSCallback.sendFetchMessage(message)
    }
}
