/*
 * Receives the four consent and advert events that GdprsReceiver forwards from page scripts.
 */
package com.ma.track.network.webview

interface IGdprsJSCallback {
    fun didShowGDPR()
    fun didShowAdv()
    fun acceptGDPR()
    fun declineGDPR()
}
