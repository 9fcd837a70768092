/*
 * End-to-end Robolectric tests that start WebViewActivity or call EventSender directly, then check
 * what StubServer received: start-up requests with device info, push tokens and tracked events.
 * The server runs for the whole class and is cleared before each test. Each test ends by waiting
 * for the tracker queue to empty, so no event leaks into the next one. events and data read the
 * server's record by event type, and data also requires that exactly one event of that type
 * arrived. Several tests stop and restart the server and advance the main looper past the retry
 * delay to show that failed sends are repeated.
 */
package com.ma.track

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper

import androidx.core.os.bundleOf

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.ma.track.firebase.EventFirebaseMessagingService
import com.ma.track.model.DataSaver
import com.ma.track.model.Partner
import com.ma.track.model.UserProfileVulkan
import com.ma.track.model.entity.EventSent
import com.ma.track.model.entity.RegistrationData
import com.ma.track.network.EventSender
import com.ma.track.network.webview.EventWebViewClient
import com.ma.track.tools.VERSION_EVENT_SDK
import com.taltatec.annu.R
import com.taltatec.annu.SplashActivity
import com.taltatec.annu.WebViewActivity
import com.taltatec.annu.waitForTrackerQueue
import com.taltatec.annu.waitUntil

import java.time.Duration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import kotlinx.coroutines.channels.Channel

import okhttp3.OkHttpClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StubServer.start()
    }

    @Before
    fun clearServer() {
        StubServer.clear()
        // Tests that make the push-token fetch fail set this back themselves; resetting it here
        // keeps one such test from affecting the next.
        FirebaseInstanceId.serverReachable = true
    }

    @After
    fun drainQueue() = waitForTrackerQueue()

    private fun events(type: String) = StubServer.events.filter { it["type"].asString == type }

    private fun data(type: String): JsonObject = events(type).single()["data"].asJsonObject

    /**
     * By default the activity starts with an empty gdprs extra; tests pass deeplink to choose the
     * partner path.
     */
    private fun startWeb(extra: String = "gdprs", value: String = ""): ActivityController<WebViewActivity> =
        Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra(extra, value)).setup()

    private fun startedWithToken(): ActivityController<WebViewActivity> {
        val web = startWeb()
        // Waiting for a push token as well as open makes sure the start-up and its follow-up
        // requests have finished before the test goes on.
        waitUntil { events("open").isNotEmpty() && StubServer.pushTokens.isNotEmpty() }
        return web
    }

    @Test
    fun startUpSendsDeviceInfoOnceAndSavesToken() {
        val web = startedWithToken()
        // Exactly one start-up was made. Its key is the token handed out, and its value holds the
        // device fields sent.
        val (token, device) = StubServer.startups.entries.single()
        assertEquals(token, DataSaver.getToken())
        assertEquals(token, events("open").single()["auth"].asString)
        assertEquals("com.taltatec.annu", device["app_id"])
        assertEquals("Android", device["app_platform"])
        assertEquals(VERSION_EVENT_SDK, device["sdk_version"])
        assertTrue(device["idfa"]!!.isNotBlank())

        web.pause().stop().destroy()
        // A second launch reuses the saved token: there is no new start-up request, and the next
        // open carries the same auth.
        startWeb()
        waitUntil { events("open").size == 2 }
        assertEquals(1, StubServer.startups.size)
        assertEquals(token, events("open")[1]["auth"].asString)
    }

    @Test
    fun pushTokensReachTheTrackerAndStayOutOfTheLog() {
        val logged = mutableListOf<String>()
        val okhttpLog = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // The handler collects what is logged under the OkHttpClient logger name while the app
        // starts.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(okhttpLog)
        startedWithToken()
        Logger.getLogger(OkHttpClient::class.java.name).removeHandler(okhttpLog)
        val token = DataSaver.getToken()
        assertEquals(FirebaseInstanceId.token, StubServer.pushTokens[token])
        assertTrue(logged.any { it.contains("push_token") })
        // The request is logged by name, but neither the push token nor the tracker token appears
        // in the log.
        assertFalse(logged.any { it.contains(FirebaseInstanceId.token) || it.contains(token) })

        // A renewed Firebase token replaces the stored push token for the same tracker token.
        Robolectric.setupService(EventFirebaseMessagingService::class.java).onNewToken("renewed")
        waitUntil { StubServer.pushTokens[token] == "renewed" }
    }

    @Test
    fun activityEventsOpenClosePushAndNative() {
        val web = startWeb(extra = "deeplink", value = "partner1?x=1")
        waitUntil { events("open").isNotEmpty() }
        web.pause().stop()
        waitUntil { events("close").isNotEmpty() }
        // No user info reached the client, so close carries a null balance.
        assertTrue(data("close")["balance"].isJsonNull)

        val pushed = Robolectric.buildActivity(
            WebViewActivity::class.java, Intent().putExtra("gdprs", "").putExtra("message_id", "m-7")
        ).setup()
        // After the pause and resume, an open_push event must arrive carrying the intent's
        // message_id.
        pushed.pause().resume()
        waitUntil { events("open_push").isNotEmpty() }
        assertEquals("m-7", data("open_push")["message_id"].asString)

        // startGame reports open_native and finishes this activity.
        pushed.get().startGame(Intent(pushed.get(), WebViewActivity::class.java))
        waitUntil { events("open_native").isNotEmpty() }
        assertTrue(pushed.get().isFinishing)
        // Six seconds is past the five-second queue retry, so a resent open_push would show up
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, events("open_push").size)
    }

    @Test
    fun sentEventsCarryTheirBodies() {
        startedWithToken()
        FacebookAndFirebase.enable()
        EventSender.sendEvent(EventSent(EventSent.Type.REGISTRATION,
            RegistrationData(42, "USD", "en", "+100", "a@b.c").importToBundle()))
        EventSender.sendEvent(EventSent(EventSent.Type.AUTHORIZATION, RegistrationData(43).importToBundle()))
        EventSender.sendEvent(EventSent(EventSent.Type.DEPOSIT,
            bundleOf("amount" to "10", "currency" to "EUR", "payment_system" to "card")))
        EventSender.sendEvent(EventSent(EventSent.Type.WITHDRAWAL, bundleOf("amount" to "5")))
        EventSender.sendEvent(EventSent(EventSent.Type.PLACE_BET, bundleOf("bet" to "2")))
        EventSender.sendEvent(EventSent(EventSent.Type.SWITCH_PARTNER, bundleOf(Partner.KEY.string to "p0")))
        EventSender.sendEvent(EventSent(EventSent.Type.UPDATE_PROFILE, Bundle().apply {
            putParcelable("UserProfile", UserProfileVulkan("neo", "n@m.x", "", "+1", "male", "1999", "US"))
        }))
        // update_profile is sent last, so its arrival means every earlier event has been
        // delivered.
        waitUntil { events("update_profile").isNotEmpty() }

        assertEquals(42, data("registration")["inner_id"].asLong)
        assertEquals("a@b.c", data("registration")["email"].asString)
        assertFalse(data("registration").has("hasPostData"))
        assertEquals(43, data("authorization")["inner_id"].asLong)
        assertEquals("card", data("deposit")["payment_system"].asString)
        assertEquals("5", data("withdrawal")["amount"].asString)
        assertEquals("2", data("place_bet")["bet"].asString)
        assertEquals("p0", data("switch_partner")[Partner.KEY.string].asString)
        assertEquals("neo", data("update_profile")["user_name"].asString)
        // Events reach the server in the order they were sent.
        val types = StubServer.events.map { it["type"].asString }
        assertEquals(listOf("registration", "authorization", "deposit", "withdrawal", "place_bet",
            "switch_partner", "update_profile"), types.subList(types.indexOf("registration"), types.size))
    }

    @Test
    fun startUpThatFailsIsSentAgain() {
        // Anything already buffered in EventSender's private idfaChannel is taken out first, so
        // this start-up begins from an empty channel.
        val idfaChannel = EventSender::class.java.getDeclaredField("idfaChannel").apply { isAccessible = true }.get(null) as Channel<*>
        while (idfaChannel.tryReceive().isSuccess) Unit
        StubServer.stop()
        startWeb()
        // The real-time pause and the looper run let the first start-up attempt fail while the
        // server is down.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        StubServer.start()
        // Each round advances the looper clock by five seconds, which is enough for a due retry to
        // run.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); events("open").isNotEmpty() }
        // The retried start-up was the only one, and its token is the one saved.
        assertEquals(StubServer.startups.keys.single(), DataSaver.getToken())
    }

    @Test
    fun failedSendStaysQueuedAndGoesAgain() {
        startedWithToken()
        StubServer.stop()
        EventSender.sendEvent(EventSent(EventSent.Type.PLACE_BET, bundleOf("bet" to "1")))
        EventSender.sendEvent(EventSent(EventSent.Type.PLACE_BET, bundleOf("bet" to "2")))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        StubServer.start()
        // Restarting the server alone sends nothing; the events wait for the retry delay.
        assertTrue(events("place_bet").isEmpty())
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); events("place_bet").size == 2 }
        // Both retried events arrive in their original order.
        assertEquals(listOf("1", "2"), events("place_bet").map { it["data"].asJsonObject["bet"].asString })
    }

    @Test
    fun rejectedEventIsDropped() {
        startedWithToken()
        // With a token the server does not know, the event is rejected and not retried, unlike a
        // send that failed to connect.
        DataSaver.saveToken("unknown")
        EventSender.sendEvent(EventSent(EventSent.Type.PLACE_BET, bundleOf("bet" to "lost")))
        waitForTrackerQueue()
        DataSaver.saveToken(StubServer.startups.keys.single())
        EventSender.sendEvent(EventSent(EventSent.Type.PLACE_BET, bundleOf("bet" to "kept")))
        waitUntil { events("place_bet").isNotEmpty() }
        // data requires a single place_bet, so only the second event reached the server.
        assertEquals("kept", data("place_bet")["bet"].asString)
    }

    @Test
    fun registrationAndDepositsPersistAndLogAnalytics() {
        startedWithToken()
        FacebookAndFirebase.enable()
        AppEventsLogger.logged.clear()
        FirebaseAnalytics.logged.clear()
        EventSender.sendEvent(EventSent(EventSent.Type.REGISTRATION, RegistrationData(1).importToBundle()))
        EventSender.sendEvent(EventSent(EventSent.Type.DEPOSIT, bundleOf("amount" to "1")))
        EventSender.sendEvent(EventSent(EventSent.Type.DEPOSIT, bundleOf("amount" to "2")))
        waitForTrackerQueue()
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("app settings", Context.MODE_PRIVATE)
        // The registration and the first deposit leave these two flags set in the app settings
        // file.
        assertTrue(preferences.getBoolean("shared is registrated", false))
        assertTrue(preferences.getBoolean("shared is deposited", false))
        // isFirstDeposit is false now because the first deposit already stored the flag.
        assertFalse(DataSaver.isFirstDeposit())
        // The first deposit logs PURCHASED to Facebook and the second logs SUBSCRIBE, while
        // Firebase logs PURCHASE for both.
        assertEquals(listOf(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, AppEventsConstants.EVENT_NAME_PURCHASED,
            AppEventsConstants.EVENT_NAME_SUBSCRIBE), AppEventsLogger.logged)
        assertEquals(listOf(FirebaseAnalytics.Event.SIGN_UP, FirebaseAnalytics.Event.PURCHASE, FirebaseAnalytics.Event.PURCHASE),
            FirebaseAnalytics.logged.map { it.first })
    }

    @Test
    fun pushTokenFetchIsRetriedWhenTheNetworkReturns() {
        FirebaseInstanceId.serverReachable = false
        startWeb()
        waitUntil { events("open").isNotEmpty() }
        assertTrue(StubServer.pushTokens.isEmpty())
        FirebaseInstanceId.serverReachable = true
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Replaying a loss and return on every registered network callback is what triggers the
        // new push-token fetch.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        waitUntil { StubServer.pushTokens.isNotEmpty() }
    }

    @Test
    fun anotherPartnerSendsSwitchWithThePreviousOne() {
        // first?sub=1 and first/other share the partner first, so only the move to second sends a
        // switch, and that switch carries first.
        startWeb(extra = "deeplink", value = "first?sub=1").pause().stop()
        startWeb(extra = "deeplink", value = "first/other").pause().stop()
        startWeb(extra = "deeplink", value = "second?sub=2").pause().stop()
        waitUntil { events("switch_partner").isNotEmpty() }
        assertEquals("first", data("switch_partner")[Partner.KEY.string].asString)
    }

    @Test
    fun pageMessagesBecomeEvents() {
        val web = startedWithToken()
        val listener = FakeListener()
        val client = EventWebViewClient(web.get(), listener)
        // Registration takes the inner id 77 from the successful response and the currency from
        // the key=value data.
        client.sendXHRMessage("""{"url":"/api/registration","data":"email=a@b.c&currency=USD","response":"{\"success\":true,\"type\":\"t\",\"url\":\"u\",\"uid\":77}"}""")
        client.sendFetchMessage("""{"url":"/api/deposit","data":"{\"amount\":\"9\",\"currency\":\"USD\",\"payment_system\":\"visa\"}","response":"{}"}""")
        // A plain-text response such as ok is not an error, so the bet is reported with every data
        // key, game included.
        client.sendWebSocketMessage("""{"url":"/ws/place_bet","data":"bet=3&game=dice","response":"ok"}""")
        // An error response here and an empty response on the next line both stop their events.
        client.sendXHRMessage("""{"url":"/api/withdrawal","data":"amount=1","response":"{\"error\":\"no money\"}"}""")
        client.sendXHRMessage("""{"url":"/api/authorization","data":"inner id=5","response":""}""")
        // This balance is what close reports below.
        client.sendUserInfo("""{"id":1,"balance":250}""")
        client.close()
        waitUntil { events("close").isNotEmpty() }

        assertEquals(77, data("registration")["inner_id"].asLong)
        assertEquals("USD", data("registration")["currency"].asString)
        assertEquals("visa", data("deposit")["payment_system"].asString)
        assertEquals("dice", data("place_bet")["game"].asString)
        assertTrue(events("withdrawal").isEmpty() && events("authorization").isEmpty())
        assertEquals(250, data("close")["balance"].asInt)

        // Finishing a page injects the asset script, which holds bridge calls such as
        // sendXHRMessage, and shows the content.
        client.onPageFinished(web.get().findViewById(R.id.web), "https://tracker.example/")
        assertTrue(listener.injected.startsWith("javascript:") && listener.injected.contains("sendXHRMessage"))
        assertTrue(listener.content)
    }

    @Test
    fun pushMessageShowsNotificationThatReopensTheActivity() {
        startWeb()
        val service = Robolectric.setupService(EventFirebaseMessagingService::class.java)
        val manager = service.getSystemService(NotificationManager::class.java)
        fun push(id: String): Intent {
            service.onMessageReceived(RemoteMessage(mapOf("message_id" to id, "title" to "Hi", "body" to "News"), null))
            // single() after each push shows that a new message replaces the earlier notification
            // instead of adding one.
            return shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        }
        push("m-1")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Hi", shadowOf(notification).contentTitle)
        assertEquals("News", shadowOf(notification).contentText)
        val opened = push("m-2")
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        assertEquals("m-2", opened.getStringExtra("message_id"))

        // With no current activity, the notification opens SplashActivity instead.
        MATrackBuilder.mActivity = null
        assertEquals(SplashActivity::class.java.name, push("m-3").component!!.className)
    }

    /**
     * Turns Firebase logging on once and gives EventSender an analytics instance for the test
     * application.
     */
    private object FacebookAndFirebase {
        fun enable() {
            if (!MATrackBuilder.isFirebaseAnalyticsEnable()) MATrackBuilder.enableFirebaseLogging()
            EventSender.firebaseAnalytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        }
    }

    /**
     * Records the injected script and whether content was shown; the other callbacks do nothing.
     */
    private class FakeListener : com.ma.track.network.webview.IEventListener {
        var injected = ""
        var content = false
        override fun showContent() { content = true }
        override fun showError() {}
        override fun loadInjection(injection: String) { injected = injection }
        override fun uploadFiles(filePathCallback: android.webkit.ValueCallback<Array<Uri>>) {}
    }
}
