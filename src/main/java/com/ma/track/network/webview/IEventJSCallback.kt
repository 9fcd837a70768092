/*
 * Declares the native receiver for page-reported user info, a missing user, and fetch, XHR and
 * WebSocket messages; the last three may throw InterruptedException.
 */
package com.ma.track.network.webview

interface IEventJSCallback {
    fun sendUserInfo(message: String)
    fun sendNullUser()
    @Throws(InterruptedException::class)
    fun sendFetchMessage(message: String)
    @Throws(InterruptedException::class)
    fun sendXHRMessage(message: String)
    @Throws(InterruptedException::class)
    fun sendWebSocketMessage(message: String)
}
