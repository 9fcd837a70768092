/*
 * Runs SplashActivity and AppPipe against StubServer to check where a launch leads and how the
 * traffic source is fetched, reported and stored. launch() waits until the splash has started
 * WebViewActivity and reported a new AppMetrica profile. It then returns the started intent, whose
 * "gdprs" or "deeplink" extra shows the chosen page. The server starts once per class, and each
 * test first clears its records, the reported profiles and the deferred link.
 */
package com.taltatec.annu

import android.content.Context

import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sdk.checkertraffick.AppPipe
import com.sdk.checkertraffick.network.model.SourceResponse
import com.yandex.metrica.YandexMetrica

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StubServer.start()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clear() {
        StubServer.clear()
        YandexMetrica.profiles.clear()
        AppLinkData.deferredTargetUrl = null
    }

    @After
    fun noLink() {
        AppLinkData.deferredTargetUrl = null
    }

    /** Waits for the splash's source check too (a 404 reports an empty profile), so none runs into the next test. */
    private fun launch(): android.content.Intent {
        // Counting profiles first lets the wait tell this launch's report apart from earlier ones.
        val reported = YandexMetrica.profiles.size
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null && YandexMetrica.profiles.size > reported }
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        return started
    }

    private fun source(idfa: String): SourceResponse? {
        var answer: SourceResponse? = null
        // checkSource answers asynchronously. The observer is never removed, and the wait runs the
        // main looper until the first answer arrives.
        AppPipe().checkSource(app, idfa).observeForever { answer = it }
        waitUntil { answer != null }
        return answer
    }

    @Test
    fun launchWithoutLinksOpensGdprsPage() {
        assertEquals("", launch().getStringExtra("gdprs"))
    }

    @Test
    fun launchWithoutStoreServicesSkipsTheSourceCheck() {
        // Any uncaught exception on any thread is caught here, so a failure in background work
        // fails the assertion instead of the run.
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        AdvertisingIdClient.servicesAvailable = false
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
            // Gives background work 300 ms to fail after the next screen has started.
            Thread.sleep(300)
        } finally {
            // These are restored in finally, so later tests see the services and the normal
            // handler even if the wait fails.
            AdvertisingIdClient.servicesAvailable = true
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(null, crash)
        assertEquals(emptyList<String>(), StubServer.sourceRequests)
    }

    @Test
    fun launchReportsTheTrafficSourceToAppMetrica() {
        val idfa = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        StubServer.attributions[idfa] = mapOf("utm_source" to "fb", "utm_medium" to "cpc")
        launch()
        assertEquals(mapOf("utm_source" to "fb", "utm_medium" to "cpc"), YandexMetrica.profiles.single().attributes)
        assertEquals(listOf(idfa), StubServer.sourceRequests)
    }

    @Test
    fun savedLinkOpensDeeplink() {
        // A link saved under id in local_update wins over the deferred link.
        app.getSharedPreferences("local_update", Context.MODE_PRIVATE).edit().putString("id", "saved?s=1").commit()
        AppLinkData.deferredTargetUrl = "https://fb.example/?id=other"
        assertEquals("saved?s=1", launch().getStringExtra("deeplink"))
    }

    @Test
    fun deferredLinkOpensDeeplinkAndIsSaved() {
        // id is percent-encoded twice. One decode gives camp%3Fsub%3D7, and the next gives
        // camp?sub=7.
        AppLinkData.deferredTargetUrl = "https://fb.example/app?id=camp%253Fsub%253D7"
        assertEquals("camp?sub=7", launch().getStringExtra("deeplink"))
        // The link is saved asynchronously, so the test waits for it. A later deferred link
        // without an id still opens the saved one.
        waitUntil { app.getSharedPreferences("local_update", Context.MODE_PRIVATE).getString("id", null) == "camp?sub=7" }
        AppLinkData.deferredTargetUrl = "https://fb.example/app?target=none"
        assertEquals("camp?sub=7", launch().getStringExtra("deeplink"))
    }

    @Test
    fun deferredLinkWithoutIdOpensGdprs() {
        AppLinkData.deferredTargetUrl = "https://fb.example/app?target=none"
        assertEquals("", launch().getStringExtra("gdprs"))
    }

    @Test
    fun sourceIsAskedOnceThenServedFromStore() {
        StubServer.attributions["known"] = mapOf("utm_source" to "ads", "utm_term" to "cards")
        // Keys the server does not send come back as null fields. The second call is served from
        // storage after the server has forgotten the id, so only one request is made.
        assertEquals(SourceResponse("ads", null, "cards"), source("known"))
        StubServer.attributions.clear()
        assertEquals(SourceResponse("ads", null, "cards"), source("known"))
        assertEquals(listOf("known"), StubServer.sourceRequests)
    }

    @Test
    fun failedSourceCheckGivesEmptyAnswerAndStoresNothing() {
        // An unknown id gets the default empty answer and nothing is stored, so the second call
        // asks the server again and gets the late answer.
        assertEquals(SourceResponse(), source("unknown"))
        StubServer.attributions["unknown"] = mapOf("utm_source" to "late")
        assertEquals("late", source("unknown")!!.utm_source)
        assertEquals(listOf("unknown", "unknown"), StubServer.sourceRequests)
    }
}
