/*
 * Robolectric unit tests for the tracker's rules: EventQueue ordering and retry, MessageParser's
 * reading of JSON and key=value data and of error responses, the Countries lookups, parcel and
 * value converters, and the advertising-id task. Most tests build the object directly and assert
 * on the values it returns. The queue test drives the retry by advancing the main looper's clock.
 */
package com.ma.track

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.webkit.ValueCallback

import com.ma.track.model.BundleConverter
import com.ma.track.model.EventQueue
import com.ma.track.model.UserProfilePinUp
import com.ma.track.model.entity.EventSent
import com.ma.track.model.entity.gratorama.CurrencyUtil
import com.ma.track.model.entity.gratorama.LanguageUtil
import com.ma.track.network.retrofit.TrackServiceRetrofit
import com.ma.track.tools.AdvertisingAsyncTask
import com.ma.track.tools.Countries
import com.ma.track.tools.MessageParser
import com.taltatec.annu.waitUntil

import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {

    @Test
    fun queueSendsOneAtATimeInTimeOrderAndRetriesTheHead() {
        val sent = mutableListOf<String>()
        val queue = EventQueue(object : EventQueue.SendNextElement {
            override fun sendElement(event: EventSent) {
                sent += event.id
            }
        })
        // late goes out at once because the queue is empty. The two events with the earlier value
        // 10, added while late is in flight, wait behind it.
        queue.add(EventSent(EventSent.Type.OPEN, null, 20, "late"))
        queue.add(EventSent(EventSent.Type.OPEN, null, 10, "early"))
        queue.add(EventSent(EventSent.Type.OPEN, null, 10, "early-second"))
        assertEquals(listOf("late"), sent)
        queue.remove()
        queue.add(EventSent(EventSent.Type.OPEN, null, 30, "last"))
        assertEquals(listOf("late", "early"), sent)
        // After a failure the head is not resent until exactly RETRY_DELAY_MS of looper time has
        // passed.
        queue.failSend()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EventQueue.RETRY_DELAY_MS - 1))
        assertEquals(2, sent.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        // The retry resends early, since nothing was removed and early is still the head.
        assertEquals(listOf("late", "early", "early"), sent)
        queue.remove()
        queue.remove()
        // Each remove sends the next head. early-second goes before last, and the two events tied
        // at 10 go in the order they were added.
        assertEquals(listOf("late", "early", "early", "early-second", "last"), sent)
    }

    @Test
    fun pushTokenEventWithoutTokenFailsBeforeAnyRequest() {
        // Both a missing bundle and an empty one are expected to fail with a NullPointerException.
        assertThrows(NullPointerException::class.java) {
            runBlocking { TrackServiceRetrofit.sendPushToken("token", EventSent(EventSent.Type.PUSH_TOKEN)) }
        }
        assertThrows(NullPointerException::class.java) {
            runBlocking { TrackServiceRetrofit.sendPushToken("token", EventSent(EventSent.Type.PUSH_TOKEN, Bundle())) }
        }
    }

    @Test
    fun parserReadsJsonAndKeyValueData() {
        // Data can be a JSON string, and a number inside it is read back as the text 5.
        val json = MessageParser().apply { setMessage("""{"url":"u","data":"{\"amount\":5}","response":"{\"ok\":1}"}""") }
        assertEquals("5", json["amount"])
        assertTrue(json.has("amount"))
        assertFalse(json.hasErrorOrEmpty())

        // In key=value data only the text between the first and second = is the value, so c gives
        // 2. b has no =, so it counts as absent.
        val pairs = MessageParser().apply { setMessage("""{"url":"u","data":"a=1&b&c=2=3"}""") }
        assertEquals("1", pairs["a"])
        assertEquals("2", pairs["c"])
        assertFalse(pairs.has("b"))
        // A missing key reads as not found rather than null.
        assertEquals("not found", pairs["b"])
        assertFalse(pairs.hasResponse())
        assertNull(pairs.getResponce())
    }

    @Test
    fun parserTellsErrorAndEmptyResponses() {
        fun errorOrEmpty(response: String) = MessageParser().apply { setMessage("""{"url":"u","response":$response}""") }.hasErrorOrEmpty()
        // A response counts as error-or-empty when it is empty or has a non-null error; text that
        // is not JSON does not count.
        assertTrue(errorOrEmpty(""""{\"error\":\"bad\"}""""))
        assertTrue(errorOrEmpty("\"\""))
        assertFalse(errorOrEmpty(""""{\"error\":null}""""))
        assertFalse(errorOrEmpty("\"not json\""))
        assertEquals(12L, MessageParser().apply {
            setMessage("""{"response":"{\"success\":true,\"type\":\"t\",\"url\":\"u\",\"uid\":12}"}""")
        }.getResponce()!!.uid)
    }

    @Test
    fun countriesAreFoundByEachKeyWithSpacesRemovedFromCodes() {
        // Initialising twice must not duplicate entries, which the single Bahamas result checks.
        repeat(2) { Countries.init(RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.countries)) }
        assertEquals(listOf("Bahamas"), Countries.findByCode("1242").map { it.country })
        // Stored codes lose their spaces, but queries are matched as given.
        assertTrue(Countries.findByCode("1 242").isEmpty())
        // One code can map to several countries.
        assertEquals(setOf("Russia", "Kazakhstan"), Countries.findByCode("7").map { it.country }.toSet())
        assertEquals("GBP", Countries.findByISO("GB")!!.currency)
        assertEquals("Germany", Countries.findByIsoID(276)!!.country)
        assertEquals("UA", Countries.findByCountryID(3)!!.ISO_Code)
        assertEquals("840", Countries.findByCountryName("United States")!!.iso)
        // Name lookup is case-sensitive.
        assertNull(Countries.findByCountryName("united states"))
        assertNull(Countries.findByIsoID(999))
    }

    @Test
    fun helpersConvertTheirValues() {
        val profile = UserProfilePinUp("Doe", "Jo", "US", "2000", "Женский", "NY", "+1", "j@d.x", "Main st")
        val parcel = Parcel.obtain()
        profile.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(profile, UserProfilePinUp.CREATOR.createFromParcel(parcel))
        profile.convertSexToEN()
        assertEquals("female", profile.sex)

        assertEquals("EUR", CurrencyUtil.getGratoramaCurrency(2).name)
        // An id with no currency gives the entry with id 0.
        assertEquals(0, CurrencyUtil.getGratoramaCurrency(9).id)
        assertEquals("fi", LanguageUtil.getGratoramaLanguage(29).name)
        assertEquals("unexpected", LanguageUtil.getGratoramaLanguage(11).name)

        val deposit = BundleConverter.getDepositData(Bundle().apply { putString("amount", "3") })
        // Missing deposit fields default to UNKNOWN.
        assertEquals(listOf("3", "UNKNOWN", "UNKNOWN"), listOf(deposit.amount, deposit.currency, deposit.payment_system))
        // A non-numeric id becomes null, and a numeric one becomes a Long.
        assertNull(BundleConverter.getPushData(Bundle().apply { putString("funnel_id", "x") }).funnelId)
        assertEquals(4L, BundleConverter.getPushData(Bundle().apply { putString("template_id", "4") }).templateId)
    }

    @Test
    fun advertisingTaskHandsOnTheDeviceId() {
        var id: String? = null
        AdvertisingAsyncTask(RuntimeEnvironment.getApplication()).apply {
            callback = ValueCallback { id = it }
            execute()
        }
        // The id arrives asynchronously, so the test waits for the callback before comparing the
        // id with the value read directly.
        waitUntil { id != null }
        assertEquals(
            com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).id, id
        )
    }
}
