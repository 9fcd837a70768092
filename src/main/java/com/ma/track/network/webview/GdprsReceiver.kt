/*
 * Bridges a WebView page's JavaScript to native code: each @JavascriptInterface method logs its
 * own name under the GDPRS tag and forwards the call to the optional callback. When the callback
 * is null, the call is only logged.
 */
package com.ma.track.network.webview

import android.util.Log
import android.webkit.JavascriptInterface
import com.ma.track.tools.TAG_GDPRS

/**
 * Open, so subclasses can add more script-visible methods; WebView runs these methods on its
 * JavaScript bridge thread rather than the main thread.
 */
open class GdprsReceiver(val gdprsJSCallback: IGdprsJSCallback?) {

    @JavascriptInterface
    fun didShowGDPR() {
        Log.i(TAG_GDPRS, "didShowGDPR")
        gdprsJSCallback?.didShowGDPR()
    }

    @JavascriptInterface
    fun didShowAdv() {
        Log.i(TAG_GDPRS, "didShowAdv")
        gdprsJSCallback?.didShowAdv()
    }

    @JavascriptInterface
    fun acceptGDPR() {
        Log.i(TAG_GDPRS, "acceptGDPR")
        gdprsJSCallback?.acceptGDPR()
    }

    @JavascriptInterface
    fun declineGDPR() {
        Log.i(TAG_GDPRS, "declineGDPR")
        gdprsJSCallback?.declineGDPR()
    }
}
