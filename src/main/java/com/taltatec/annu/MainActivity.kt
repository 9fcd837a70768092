/*
 * Hosts the game screen in landscape immersive mode. It passes sound, music and vibration calls to
 * a Media helper and runs in-app donations through a BillingProcessor. Media starts in onResume
 * and stops in onPause, so audio only plays while the activity is in front. A donation goes from
 * donate into the billing flow and comes back through onActivityResult. onProductPurchased then
 * consumes it and tells the optional listener.
 */
package com.taltatec.annu

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.taltatec.annu.tools.Media

class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    /**
     * Built when the activity is constructed, before system services can be fetched. Its vibrator
     * is assigned later, in onCreate.
     */
    private val media = Media(this)
    var bp: BillingProcessor? = null
    var listener: OnProductPurchased? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        media.vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable.", Toast.LENGTH_LONG).show()
        }
        // Created even when the billing service is unavailable, since the toast above only warns.
        // After onCreate bp is non-null, and donate, onProductPurchased and onActivityResult rely
        // on that through !!.
        bp = BillingProcessor(this, this.resources.getString(R.string.billing_key), this)
        bp!!.initialize()
    }

    override fun onResume() {
        super.onResume()
        media.updateMusic()
        media.initSound()
    }

    override fun onPause() {
        super.onPause()
        media.stopMusic()
        media.releaseSound()
    }

    interface OnProductPurchased {
        fun onPurchase(id: String)
    }

    fun vibrate() {
        media.vibrate()
    }

    fun soundPlay() {
        media.soundPlay()
    }

    fun updateMusic() {
        media.updateMusic()
    }

    fun donate(productId: String) {
        bp!!.purchase(this, productId)
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onBillingInitialized() {
        Log.d("LOG", "On Billing Initialaized")
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Toast.makeText(this, "Thanks for Your donate. " + productId, Toast.LENGTH_LONG).show()
        // Consuming the product lets the same donation be bought again.
        bp!!.consumePurchase(productId)
        listener?.onPurchase(productId)
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the billing processor does not claim go on to the default handling.
        if (!bp!!.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }


}
