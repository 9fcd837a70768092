package com.taltatec.annu

import android.app.Activity
import android.content.Intent

import com.ma.track.network.webview.EventView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.StubServer

/**
 * The app's start (see README), not a test: the default test run leaves it out by its name. It
 * starts the server stand-ins, runs the manifest's launcher activity in Robolectric, follows each
 * activity it starts until the main looper is idle, and prints what happened.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            println("started ${intent.component!!.className} ${intent.extras?.keySet()?.associateWith { intent!!.extras!!.get(it) } ?: "{}"}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            val web = activity.findViewById<EventView>(R.id.web)
            runCatching { waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing } }
            web?.let { println("web view loads ${shadowOf(it).lastLoadedUrl}") }
            intent = shadowOf(activity).nextStartedActivity
        }
        runCatching { waitUntil(5_000) { StubServer.events.any { it["type"].asString == "open" } } }
        StubServer.startups.forEach { (token, device) -> println("tracker issued token $token for $device") }
        StubServer.pushTokens.forEach { (token, push) -> println("tracker got push token $push with token $token") }
        StubServer.events.forEach { println("tracker got event $it") }
    }
}
