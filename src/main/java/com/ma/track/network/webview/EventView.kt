/*
 * A WebView subclass that configures itself for the tracking page and connects page events to the
 * listener held by MATrackBuilder. init must run first, because it assigns the lateinit fields
 * that update and stop read. update opens the EventWebViewClient, registers the "Android" bridge,
 * installs the client, and sends file-chooser requests to the listener. stop closes the client and
 * puts default clients back in place.
 */
package com.ma.track.network.webview

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ma.track.MATrackBuilder

class EventView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    private lateinit var eventListener: IEventListener
    private lateinit var eventWebViewClient: EventWebViewClient

    fun init() {
        // init requires MATrackBuilder.listener to be set; if it is null, eventListener stays
        // unassigned and the next line throws UninitializedPropertyAccessException.
        MATrackBuilder.listener?.let {
            eventListener = it
        }

        eventWebViewClient = EventWebViewClient(context, eventListener)

        this.overScrollMode = View.OVER_SCROLL_NEVER

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // 자바스크립트 허용
        this.settings.javaScriptEnabled = true

        this.settings.domStorageEnabled = true

        // Appends the marker to whatever agent string is current, so each call to init adds it
        // again.
        this.settings.userAgentString =
            this.settings.userAgentString + " MobileAppClient/Android/0.9"
        Log.i("TEST2", "user agent = " + settings.userAgentString)
        this.settings.allowFileAccessFromFileURLs = true
        this.settings.allowUniversalAccessFromFileURLs = false
        this.settings.javaScriptCanOpenWindowsAutomatically = true
        this.settings.loadWithOverviewMode = true
        this.settings.useWideViewPort = true

        this.isFocusableInTouchMode = true

        // 웹뷰 디버깅 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
            // builds.
            WebView.setWebContentsDebuggingEnabled(
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content, and third-party
            // cookies are accepted for this view only.
            this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(this, true)
        }
    }

    fun update() {
        eventWebViewClient.open()
        // Page script reaches EventReceiver as window.Android, and eventWebViewClient also serves
        // as the IEventJSCallback that receives its messages.
        addJavascriptInterface(
            EventReceiver(eventWebViewClient, MATrackBuilder.mGdprsJSCallback),
            "Android"
        )
        webViewClient = eventWebViewClient
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A null callback returns false, so WebView cancels the chooser itself; returning
                // true makes the listener responsible for invoking the callback.
                eventListener.uploadFiles(filePathCallback ?: return false)

                return true
            }
        }
    }

    fun stop() {
        eventWebViewClient.close()
        // Default clients detach the event client and listener from later page callbacks.
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()
    }
}
