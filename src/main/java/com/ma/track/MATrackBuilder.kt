/*
 * Holds the tracking setup for the whole process in one singleton, filled by chained setter calls.
 * startInit must come first: it stores the listener and event view and, when the listener is an
 * EventActivity, that activity and its package name. Later setters record the URL, the Facebook
 * key, the Firebase flags and the GDPR receiver. The getters read these settings, and build hands
 * control to the stored activity.
 */
package com.ma.track

import com.ma.track.network.webview.EventView
import com.ma.track.network.webview.GdprsReceiver
import com.ma.track.network.webview.IEventListener
import com.ma.track.network.webview.IGdprsJSCallback
import com.ma.track.tools.EventActivity

object MATrackBuilder {
    var mEventWebView: EventView? = null
    var listener: IEventListener? = null
    var mGdprsJSCallback: IGdprsJSCallback? = null
    var mGdprsReceiver: GdprsReceiver? = null
    var mActivity: EventActivity? = null
    private var mUrl: String = ""
    private var mKeyFB: String? = null
    private var mFireBaseAnalitics: Boolean = false
    private var enableFirebase: Boolean = true
    private var mAppId: String? = null

    fun startInit(eventListener: IEventListener, eventView: EventView): MATrackBuilder {
        this.mEventWebView = eventView
        this.listener = eventListener
        // The safe cast gives null for any other listener type, and then build and the resource-id
        // overload of enableFBLogging do nothing useful.
        mActivity = eventListener as? EventActivity
        // The app id is only taken over when the listener is an activity
        mActivity?.let { mAppId = it.packageName }
        return this
    }

    fun build() {
        // When startInit did not receive an EventActivity, this call does nothing.
        mActivity?.onPostCreate()
    }

    fun setUrl(url:String):MATrackBuilder {
        mUrl = url
        return this
    }

    fun enableFBLogging(key: String):MATrackBuilder {
        mKeyFB = key
        return this
    }

    fun enableFirebaseLogging():MATrackBuilder {
        // Together with the check in disableFirebase, this makes analytics and disabling Firebase
        // exclusive: whichever of the two is called second throws.
        if (!enableFirebase)
            throw IllegalStateException("Аналитика не будет работать при отключенном firebase")
        mFireBaseAnalitics = true
        return this
    }

    fun disableFirebase(): MATrackBuilder {
        if(mFireBaseAnalitics)
            throw IllegalStateException("Аналитика не будет работать при отключенном firebase")
        enableFirebase = false
        return this
    }

    fun enableFBLogging(key:Int):MATrackBuilder {
        // The key is read through the activity, so this needs startInit with an activity first;
        // without one the key becomes null and isFacebookEnable reports false.
        mKeyFB = mActivity?.getString(key)
        return this
    }

    fun trackGdpr(gdprsJSCallback: IGdprsJSCallback):MATrackBuilder {
        mGdprsJSCallback = gdprsJSCallback
        // This overload wraps the callback in a new receiver; the receiver overload below leaves
        // mGdprsJSCallback as it was.
        mGdprsReceiver = GdprsReceiver(gdprsJSCallback)
        return this
    }

    fun trackGdpr(gdprsCallback: GdprsReceiver):MATrackBuilder {
        mGdprsReceiver = gdprsCallback
        return this
    }

    fun getUrl() = mUrl

    fun getFBAppId() = mKeyFB

    fun isFacebookEnable() = mKeyFB != null

    fun isFirebaseAnalyticsEnable() = mFireBaseAnalitics

    fun isFirebaseEnable() = enableFirebase

    /**
     * Throws NullPointerException when startInit was never given an EventActivity.
     */
    fun getAppId() = mAppId!!

}
