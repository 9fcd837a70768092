/*
 * Defines callbacks for showing content or an error, loading an injection string, and handing over
 * a file-chooser result callback.
 */
package com.ma.track.network.webview

import android.net.Uri
import android.webkit.ValueCallback

interface IEventListener {
    fun showContent()
    fun showError()
    fun loadInjection(injection: String)

    fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>)
}
