/*
 * Fetches the device advertising ID off the main thread, because the Play services lookup must not
 * run there, and hands it to a caller-supplied callback. The callback must be assigned before
 * execute(), or the background step fails. Any lookup failure is caught and reported by delivering
 * a null ID. isRunning is set on the worker thread and cleared in onPostExecute on the main
 * thread.
 */
package com.ma.track.tools

import android.content.Context
import android.os.AsyncTask
import android.webkit.ValueCallback

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

class AdvertisingAsyncTask(private val context: Context) : AsyncTask<Void, Void, Any>() {
    var isRunning = false
    lateinit var callback: ValueCallback<String>

    override fun doInBackground(vararg params: Void?) {
        isRunning = true

        var adInfo: AdvertisingIdClient.Info? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var advertId: String? = null
        // A null adInfo makes the !! throw; the catch turns that into a null advertId.
        try {
            advertId = adInfo!!.id
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs on the background thread, so a receiver that touches UI must switch threads itself.
        callback.onReceiveValue(advertId)
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        isRunning = false
    }
}
