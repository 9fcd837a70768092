/*
 * Exercises WebViewActivity in Robolectric: how its URL is formed from the gdprs or deeplink
 * extra, and which of the loader, page and internet-error views shows in each state. It also
 * covers back handling, file picking, fullscreen flags, the page's JavaScript bridge and the
 * Loader view. start() builds the activity with string extras and runs it to resumed, and tests
 * then drive the WebView's clients directly through its shadow. After each test the tracker's
 * event queue is drained so that no in-flight event is lost between tests.
 */
package com.taltatec.annu

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.ImageView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ma.loader.Loader
import com.ma.track.network.webview.EventReceiver
import com.ma.track.network.webview.EventView
import com.yandex.metrica.YandexMetrica

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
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
class WebScreenTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = StubServer.start()
    }

    @After
    fun drainQueue() = waitForTrackerQueue()

    private fun start(vararg extras: Pair<String, String>): ActivityController<WebViewActivity> {
        val intent = Intent()
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
    }

    private val Activity.web get() = findViewById<EventView>(R.id.web)
    private val Activity.swipe get() = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
    private val Activity.loader get() = findViewById<Loader>(R.id.progress_bar)

    @Test
    fun urlFormsForGdprsAndDeeplink() {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        // The operator name goes into mno with its space turned into an underscore. A deeplink is
        // appended as it is after the rd2 path.
        shadowOf(telephony).setNetworkOperatorName("Mega Net")
        val gdprs = start("gdprs" to "").get()
        assertEquals("https://tracker.example/rd2/R0oil/gdpr-s?language=en&mno=Mega_Net", shadowOf(gdprs.web).lastLoadedUrl)
        val deeplink = start("deeplink" to "abc?sub=1").get()
        assertEquals("https://tracker.example/rd2/abc?sub=1", shadowOf(deeplink.web).lastLoadedUrl)
    }

    @Test
    fun neitherShowsInternetErrorAndSwipeReloads() {
        // With neither extra the internet-error screen shows: the refresh layout is visible, the
        // page is invisible and there is no loader.
        val activity = start().get()
        assertEquals(View.VISIBLE, activity.swipe.visibility)
        assertEquals(View.INVISIBLE, activity.web.visibility)
        assertEquals(View.GONE, activity.loader.visibility)

        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // onRefresh runs without a swipe gesture. After a second the page is back and has been
        // reloaded once.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.swipe.visibility)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun acceptedGdprGoesStraightToTheGame() {
        RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE)
            .edit().putBoolean("gdprWasOpened", true).commit()
        // Only create() runs. With the GDPR already accepted, the activity starts MainActivity and
        // finishes without loading any URL.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("gdprs", "")).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun loadingContentAndErrorStates() {
        val activity = start("gdprs" to "").get()
        // Until the page finishes, the loader shows and the page stays gone. onPageFinished swaps
        // them and loads a javascript: URL into the page.
        assertEquals(View.VISIBLE, activity.loader.visibility)
        assertEquals(View.GONE, activity.web.visibility)
        val client = shadowOf(activity.web).webViewClient
        client.onPageFinished(activity.web, "https://tracker.example/rd2/R0oil/gdpr-s")
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.GONE, activity.loader.visibility)
        assertTrue(shadowOf(activity.web).lastLoadedUrl.startsWith("javascript:"))

        // An error for the main-frame request brings back the internet-error screen.
        client.onReceivedError(activity.web, MainFrameRequest, ErrorStub)
        assertEquals(View.VISIBLE, activity.swipe.visibility)
        assertEquals(View.INVISIBLE, activity.web.visibility)
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        val controller = start("deeplink" to "a")
        val activity = controller.get()
        // Back steps through the page history while the page can go back, and closes the activity
        // once it cannot.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedFileGoesToThePageAndCancelAnswersNull() {
        val activity = start("gdprs" to "").get()
        var picked: Array<Uri>? = null
        var answers = 0
        val chrome: WebChromeClient = shadowOf(activity.web).webChromeClient
        // Returning true means the activity takes the request. It starts ACTION_CHOOSER for a
        // result with request code 1001.
        assertTrue(chrome.onShowFileChooser(activity.web, { picked = it; answers++ }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val file = Uri.parse("content://files/1")
        // An OK result with data hands the page a one-element array holding that Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked!!.toList())

        chrome.onShowFileChooser(activity.web, { picked = it; answers++ }, null)
        // A cancel still answers the callback, with null, and answers shows exactly one answer per
        // chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers)
        assertEquals(null, picked)
    }

    @Test
    fun fullscreenFlagsAreReappliedWhileVisible() {
        val activity = start("gdprs" to "").get()
        // Cleared flags are set again within 1.5 s of looper time while the activity is visible.
        activity.window.decorView.systemUiVisibility = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(4870, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun gdprBridge() {
        val controller = start("gdprs" to "")
        val activity = controller.get()
        // The page's bridge is registered under the name Android. didShowGDPR and didShowAdv are
        // each reported as an event with that name, in call order.
        val android = shadowOf(activity.web).getJavascriptInterface("Android") as EventReceiver
        android.didShowGDPR()
        android.didShowAdv()
        assertEquals(listOf("didShowGDPR", "didShowAdv"), YandexMetrica.events.takeLast(2))

        android.declineGDPR()
        // The decline snackbar appears through the looper, so the looper is idled before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.decline_gdpr), snackbar.text.toString())

        // Accepting stores gdprWasOpened, which acceptedGdprGoesStraightToTheGame relies on, and
        // opens MainActivity.
        android.acceptGDPR()
        assertTrue(activity.getSharedPreferences("local", Context.MODE_PRIVATE).getBoolean("gdprWasOpened", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loaderShowsBallsOrCardsAndAnimates() {
        val activity = start("gdprs" to "").get()
        val ball = activity.loader.findViewById<ImageView>(com.ma.loader.R.id.ball)
        // By default the Loader shows the balls and hides the cards, and 400 ms of looper time
        // must turn the ball.
        assertEquals(View.VISIBLE, activity.loader.findViewById<View>(com.ma.loader.R.id.balls_container).visibility)
        assertEquals(View.GONE, activity.loader.findViewById<View>(com.ma.loader.R.id.cards_container).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNotEquals(0f, ball.rotation)
        // The duration scale is set to 1 while counting animators, then restored so other tests
        // keep their scale.
        val scale = ValueAnimator.getDurationScale()
        ValueAnimator.setDurationScale(1f)
        val turning = Loader(activity)
        val parent = activity.loader.parent as ViewGroup
        // Attaching a Loader starts one animator and detaching stops it, so the count falls by
        // one. Attaching it again brings the count back.
        parent.addView(turning)
        val running = ValueAnimator.getCurrentAnimationsCount()
        parent.removeView(turning)
        assertEquals(running - 1, ValueAnimator.getCurrentAnimationsCount())
        parent.addView(turning)
        assertEquals(running, ValueAnimator.getCurrentAnimationsCount())
        ValueAnimator.setDurationScale(scale)

        // Setting the loader attribute to 1 selects the cards layout.
        val cards = Loader(activity, Robolectric.buildAttributeSet().addAttribute(com.ma.loader.R.attr.loader, "1").build())
        assertEquals(View.GONE, cards.findViewById<View>(com.ma.loader.R.id.balls_container).visibility)
        assertEquals(View.VISIBLE, cards.findViewById<View>(com.ma.loader.R.id.cards_container).visibility)
    }

    /**
     * A main-frame GET with no headers, the kind of request whose error the test expects to bring
     * up the error screen.
     */
    private object MainFrameRequest : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://tracker.example/rd2/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a host lookup failure as the error.
     */
    private object ErrorStub : android.webkit.WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "host lookup"
    }
}
