/*
 * Hosts the tracker's WebView and forwards lifecycle moments to EventSender. A subclass must call
 * onPostCreate itself, because it is not the framework's onPostCreate(Bundle) override.
 * Connectivity is observed from onResume to onStop, and partner data is saved on each stop. A
 * launch intent carrying a push message ID triggers one open-push event, and back presses step
 * through WebView history before leaving.
 */
package com.ma.track.tools

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.facebook.FacebookSdk
import com.ma.track.MATrackBuilder
import com.ma.track.R
import com.ma.track.model.DataSaver
import com.ma.track.model.entity.EventSent
import com.ma.track.network.EventSender
import com.ma.track.network.webview.EventView

open class EventActivity : AppCompatActivity() {

    /**
     * Created lazily, on the first onResume.
     */
    private val connectionLiveData: ConnectionLiveData by lazy { ConnectionLiveData(this) }

    fun onPostCreate() {

        // EventSender is initialised first so the later setup and events have a sender to use.
        EventSender.init(this)

        MATrackBuilder.getFBAppId()?.let { FacebookSdk.setApplicationId(it) }

        MATrackBuilder.mEventWebView?.let { view ->
            view.init()
            view.loadUrl(MATrackBuilder.getUrl())
        }

        // use closes the raw resource stream after the table is loaded.
        resources.openRawResource(R.raw.countries).use { Countries.init(it) }

    }

    /**
     * Records the native-open event before launching, then finishes so Back cannot return here.
     */
    fun startGame(intent: Intent) {
        EventSender.sendEvent(EventSent(EventSent.Type.OPEN_NATIVE))
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        MATrackBuilder.mEventWebView?.update()
        // EventSender is the observer and is removed in onStop, so each resume/stop pair registers
        // it once.
        connectionLiveData.observe(this, EventSender)

        if (checkPushParam()) {
            val messageID = intent?.getStringExtra(PUSH_ID)
            val extras = Bundle().apply { putString(PUSH_ID, messageID) }
            EventSender.sendEvent(EventSent(EventSent.Type.OPEN_PUSH, extras))
            // Removing the extra stops a later onResume with the same intent from sending the push
            // event again.
            intent.removeExtra(PUSH_ID)
        }

    }

    override fun onStop() {
        super.onStop()

        connectionLiveData.removeObserver(EventSender)
        MATrackBuilder.mEventWebView?.stop()
        DataSaver.savePartner()
    }

    override fun onBackPressed() {
        MATrackBuilder.mEventWebView?.let { view ->
            if (view.canGoBack()) {
                view.goBack()
            } else {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    private fun checkPushParam(): Boolean {
        // A null intent counts as no push.
        return intent?.hasExtra(PUSH_ID) ?: false

    }
}
