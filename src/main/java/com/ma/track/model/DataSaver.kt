/*
 * Keeps the tracker's state between launches in one private SharedPreferences file: the start-up
 * token, a registration flag, a first-deposit flag and the last partner id. The advertising id is
 * held only in memory. getDeviceInfo combines that id with package, screen, locale and build
 * values into a DeviceInfo. savePartner reads the partner from MATrackBuilder's URL and, when it
 * has changed, hands a SWITCH_PARTNER event to EventSender.
 */
package com.ma.track.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.edit
import androidx.core.os.bundleOf

import com.ma.track.MATrackBuilder
import com.ma.track.model.entity.DeviceInfo
import com.ma.track.model.entity.EventSent
import com.ma.track.network.EventSender
import com.ma.track.tools.DEFAULT_MOBILE_OS
import com.ma.track.tools.SHARED_DEPOSIT
import com.ma.track.tools.SHARED_PREF_NAME
import com.ma.track.tools.SHARED_REGISTRATION
import com.ma.track.tools.SHARED_TOKEN
import com.ma.track.tools.VERSION_EVENT_SDK

import java.util.Locale

/**
 * The SDK's persistent state, kept in the SHARED_PREF_NAME preferences; init must run first.
 */
@SuppressLint("StaticFieldLeak")
object DataSaver {
    /**
     * Only the application context is stored, so the singleton never holds on to an activity.
     */
    private lateinit var context: Context
    private var idfa: String? = null

    /**
     * Looked up on each access; the platform hands back the same instance for the same name.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun hasToken() = preferences.contains(SHARED_TOKEN)

    fun saveToken(token: String) = preferences.edit { putString(SHARED_TOKEN, token) }

    /**
     * A missing token reads as an empty string, so callers use hasToken to tell the two cases
     * apart.
     */
    fun getToken(): String = preferences.getString(SHARED_TOKEN, "")!!

    fun setIdfa(idfa: String?) {
        this.idfa = idfa
    }

    fun getDeviceInfo(): DeviceInfo {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val metrics = context.resources.displayMetrics
        val locale = Locale.getDefault()
        // A missing advertising id, ANDROID_ID or version name becomes an empty string, so each
        // text field is non-null.
        return DeviceInfo(
            idfa ?: "",
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            packageInfo.versionCode,
            packageInfo.versionName ?: "",
            metrics.heightPixels,
            metrics.widthPixels,
            locale.toString(),
            context.packageName,
            DEFAULT_MOBILE_OS,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE,
            VERSION_EVENT_SDK,
            locale.country
        )
    }

    fun registrate() = preferences.edit { putBoolean(SHARED_REGISTRATION, true) }

    /**
     * True only on the first call ever; the deposit flag is stored by that call.
     */
    fun isFirstDeposit(): Boolean {
        if (preferences.getBoolean(SHARED_DEPOSIT, false)) return false
        preferences.edit { putBoolean(SHARED_DEPOSIT, true) }
        return true
    }

    /**
     * The partner is the path segment after "rd2/" in the tracker URL, e.g. R0oil in
     * .../rd2/R0oil/gdpr-s. When it differs from the stored one, SWITCH_PARTNER reports the old one.
     */
    fun savePartner() {
        // A URL with fewer than two path segments gives null, and the method returns without
        // storing or sending anything.
        val partner = Uri.parse(MATrackBuilder.getUrl()).pathSegments.getOrNull(1) ?: return
        val previous = preferences.getString(Partner.KEY.string, null)
        // The first partner ever seen is only stored, and a repeat of the stored one sends
        // nothing.
        if (previous != null && previous != partner) {
            EventSender.sendEvent(EventSent(EventSent.Type.SWITCH_PARTNER, bundleOf(Partner.KEY.string to previous)))
        }
        preferences.edit { putString(Partner.KEY.string, partner) }
    }
}
