/*
 * Queues analytics events and sends them one at a time to the tracking backend through Retrofit,
 * and also reports registration and deposit events to Facebook and Firebase Analytics when those
 * loggers exist. init must run first. It prepares DataSaver and starts the advertising-id fetch
 * that the TOKEN request waits on, and when no token is stored it queues a TOKEN event and
 * requests the FCM push token. sendEvent stamps each event and adds it to eventQueue, which calls
 * back into sendElement. sendElement sends on IO, then on Main either removes the event or calls
 * failSend. As a connectivity observer, it retries a failed push-token fetch once the connection
 * returns.
 */
package com.ma.track.network

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.ma.track.MATrackBuilder
import com.ma.track.model.BundleConverter
import com.ma.track.model.DataSaver
import com.ma.track.model.EventQueue
import com.ma.track.model.entity.DepositData
import com.ma.track.model.entity.EventSent
import com.ma.track.network.retrofit.TrackServiceRetrofit
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * The object lives for the whole process and keeps the loggers it builds from the context passed
 * to init.
 */
@SuppressLint("StaticFieldLeak")
object EventSender : Observer<Boolean>, EventQueue.SendNextElement {

    /**
     * Written only by onChanged; within this object it only decides whether a failed push-token
     * fetch is retried.
     */
    private var hasConnection = false

    /**
     * Created on first access with this object as its SendNextElement callback, so the queue hands
     * events back to sendElement.
     */
    val eventQueue by lazy {
        EventQueue(this)
    }

    /**
     * Stays null unless Facebook is enabled in init; every use goes through a null check that logs
     * NULL and skips the event.
     */
    var logger: AppEventsLogger? = null

    /**
     * Stays null unless Firebase Analytics is enabled in init; uses are null-checked the same way
     * as logger.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Any exception thrown in a coroutine launched with this handler is reported as a failed send.
     */
    val handler = CoroutineExceptionHandler { context, exception ->
        Log.e("CoroutineException", "Caught $exception")
        eventQueue.failSend()
    }

    /**
     * This is false from a failed FCM token fetch until a fetch succeeds. onChanged then retries the
     * fetch when the connection returns.
     */
    private var pushTokenSent = true

    /**
     * Cached advertising-id info; once it is set, later TOKEN sends reuse it instead of receiving
     * from idfaChannel again.
     */
    private var idfa: AdvertisingIdClient.Info? = null

    // Receives the advertising id fetched in init() for the TOKEN request, or null if the fetch failed
    private val idfaChannel = Channel<AdvertisingIdClient.Info?>()

    fun init(context: Context) {
        // DataSaver must be initialised before hasToken is read and before any send reads the
        // stored token.
        DataSaver.init(context)
        GlobalScope.launch(Dispatchers.Default + handler) {
            // The channel has no buffer, so this coroutine stays suspended until a TOKEN send
            // receives the value.
            idfaChannel.send(try { AdvertisingIdClient.getAdvertisingIdInfo(context) } catch (e: Exception) { null })
        }
        // The TOKEN event is added before the push-token fetch starts, so its add happens before
        // the PUSH_TOKEN add made by the fetch listener.
        if (!DataSaver.hasToken()) {
            sendEvent(EventSent(EventSent.Type.TOKEN))
            getFirebaseToken()
        }

        if (MATrackBuilder.isFacebookEnable()) {
            logger = AppEventsLogger.newLogger(context)
        }
        if (MATrackBuilder.isFirebaseAnalyticsEnable()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }
    }

    /*
    Блок аналитики
     */

    fun sendEvent(eventSent: EventSent) {
        Log.i("sendEvent", "sendEvent::${eventSent.type}")
        setEventIntoQueue(eventSent)
    }

    private fun setEventIntoQueue(eventSent: EventSent) {
        // Every event gets a fresh time and random id here, which replace any values the caller
        // set.
        eventSent.time = System.currentTimeMillis()
        eventSent.id = UUID.randomUUID().toString()
        eventQueue.add(eventSent)
    }

    override fun sendElement(event: EventSent) {
        Log.i("sendElement", "sendingEvents::eventSent")
        Log.e("sendElement", "eventType = ${event.type}")
        // The network call runs on IO, and the queue is then updated only from Main.
        GlobalScope.launch(Dispatchers.IO + handler) {
            val result = sendEventInRetrofit(event)
            GlobalScope.launch(Dispatchers.Main + handler) {
                when {
                    // For TOKEN, only a 200 result carries the token, which is stored before the
                    // event leaves the queue.
                    result.first == 200 && event.type == EventSent.Type.TOKEN -> {
                        DataSaver.saveToken(result.second)
                        eventQueue.remove()
                        Log.e("sendElement.launch", "${event.type} SENDING SUCCESS")
                    }
                    (result.second != "error" && result.second != "rejected") && event.type != EventSent.Type.TOKEN -> {
                        eventQueue.remove()
                        Log.e("sendElement.launch", "${event.type} SENDING SUCCESS")
                    }
                    // Reports a failed attempt to the queue, and the event is not removed.
                    result.second == "error" -> {
                        eventQueue.failSend()
                        Log.e("sendElement.launch", "${event.type} SENDING FAILED")
                        Log.e("sendElement.launch", result.toString())
                    }
                    // The event is dropped without retry.
                    result.second == "rejected" -> {
                        eventQueue.remove()
                        Log.e("sendElement.launch", "${event.type} SENDING FAILED, UUID ERROR")
                        Log.e("sendElement.launch", result.toString())
                    }
                    else -> {
                        // Reached only by a TOKEN result whose code is not 200 and whose text is
                        // neither error nor rejected, such as the 500 pair returned when the
                        // advertising id is missing.
                        eventQueue.failSend()
                        Log.e("sendElement.launch", "${event.type} SENDING FAILED")
                        Log.e("sendElement.launch", "else branch")
                    }
                }
            }
        }
    }

    /**
     * Selects the Retrofit call by event type, passing the stored token, and returns the pair of
     * code and text that sendElement interprets.
     */
    suspend fun sendEventInRetrofit(eventSent: EventSent): Pair<Int, String> {
        return when (eventSent.type) {
            EventSent.Type.TOKEN -> {
                // A retry reuses the id received before; a failed fetch waits for the next init.
                idfa = idfa ?: idfaChannel.receive()
                idfa?.let {
                    // The advertising id is stored in DataSaver before the device info for the
                    // token request is built.
                    DataSaver.setIdfa(it.id)
                    TrackServiceRetrofit.getToken(DataSaver.getDeviceInfo())
                } ?: Pair(500, "IDFA не получен")
            }
            EventSent.Type.PUSH_TOKEN -> {
                TrackServiceRetrofit.sendPushToken(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.OPEN -> {
                TrackServiceRetrofit.sendOpenEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.OPEN_NATIVE -> {
                TrackServiceRetrofit.sendOpenNativeEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.AUTHORIZATION -> {
                TrackServiceRetrofit.sendAuthorizationEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.REGISTRATION -> {
                // The backend call finishes first, and the Firebase and Facebook events below are
                // logged whatever its result.
                val result = TrackServiceRetrofit.sendRegistrationEvent(DataSaver.getToken(), eventSent)
                // logEvent returns Unit, so the let branch runs whenever firebaseAnalytics is
                // non-null, and only a null instance logs NULL.
                firebaseAnalytics?.logEvent(
                    FirebaseAnalytics.Event.SIGN_UP, bundleOf(FirebaseAnalytics.Param.METHOD to "sign_up")
                )?.let {
                    Log.i("TEST_FIREBASE_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION  ::  REGISTRATION")
                } ?: Log.i("TEST_FIREBASE_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION  ::  NULL")

                logger?.let {
                    Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION")
                    it.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION)
                } ?: Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION  ::  NULL")

                result
            }
            EventSent.Type.DEPOSIT -> {
                val result = TrackServiceRetrofit.sendDepositEvent(DataSaver.getToken(), eventSent)
                // Missing arguments give a default DepositData. A non-numeric amount sends a null
                // VALUE: "10.5" becomes 10.5, "abc" becomes null.
                val depositData: DepositData = eventSent.arguments?.let {
                    BundleConverter.getDepositData(it)
                } ?: DepositData()
                firebaseAnalytics?.logEvent(
                    FirebaseAnalytics.Event.PURCHASE, bundleOf(FirebaseAnalytics.Param.METHOD to "purchase",
                        FirebaseAnalytics.Param.VALUE to depositData.amount.toDoubleOrNull(), FirebaseAnalytics.Param.CURRENCY to depositData.currency)
                )?.let {
                    Log.i("TEST_FIREBASE_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION  ::  DEPOSIT")
                } ?: Log.i("TEST_FIREBASE_EVENT", "AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION  ::  NULL")

                // The first deposit is logged to Facebook as a purchase, and later deposits as a
                // subscription.
                if (DataSaver.isFirstDeposit()) {
                    logger?.let {
                        Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_PURCHASED")
                        it.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED)
                    } ?: Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_PURCHASED  ::  NULL")
                } else {
                    logger?.let {
                        Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_SUBSCRIBE")
                        it.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE)
                    } ?: Log.i("TEST_FB_EVENT", "AppEventsConstants.EVENT_NAME_SUBSCRIBE  ::  NULL")
                }

                result
            }
            EventSent.Type.PLACE_BET -> {
                TrackServiceRetrofit.sendPlaceBetEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.OPEN_PUSH -> {
                TrackServiceRetrofit.sendOpenPushEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.WITHDRAWAL -> {
                TrackServiceRetrofit.sendWithdrawalEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.CLOSE -> {
                TrackServiceRetrofit.sendCloseEvent(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.SWITCH_PARTNER -> {
                TrackServiceRetrofit.sendSwitchPartner(DataSaver.getToken(), eventSent)
            }
            EventSent.Type.UPDATE_PROFILE -> {
                TrackServiceRetrofit.sendUpdateProfile(DataSaver.getToken(), eventSent)
            }
            else -> {
                // For a non-TOKEN type, sendElement treats this pair as success because its text
                // is neither error nor rejected, so the event is removed.
                Pair(500, "Непредусмотренный тип события")
            }
        }
    }

    override fun onChanged(isConnected: Boolean) {
        hasConnection = isConnected
        Log.i("hasConnection", hasConnection.toString())
        // Only the transition to connected matters here, and a fetch is retried only after an
        // earlier failure.
        if (hasConnection) {
            if (!pushTokenSent) {
                getFirebaseToken()
            }
        }
    }

    /*
    Блок работы с FCM
     */
    private fun getFirebaseToken() {
        // When Firebase is disabled nothing is fetched and pushTokenSent keeps its current value.
        if (MATrackBuilder.isFirebaseEnable()) {
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.instanceId.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val bundle = Bundle()
                    // A successful task is taken to carry a non-null result.
                    bundle.putString("push_token", task.result!!.token)
                    sendEvent(EventSent(EventSent.Type.PUSH_TOKEN, bundle))
                    // Set after the PUSH_TOKEN event is queued; it says the fetch succeeded, not
                    // that the backend accepted the token.
                    pushTokenSent = true
                } else {
                    // Look into task.getException() for details
                    pushTokenSent = false
                }
            }
        }
    }
}
