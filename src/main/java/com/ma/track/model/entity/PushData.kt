/*
 * Carries push notification ids that Gson maps from snake_case JSON keys, and copies them into a
 * Bundle.
 */
package com.ma.track.model.entity

import android.os.Bundle
import com.google.gson.annotations.SerializedName

internal data class PushData constructor(@SerializedName("funnel_id") var funnelId: Long?,
                                         @SerializedName("template_id") var templateId: Long?,
                                         @SerializedName("manually_sending_id") var manuallyId: Long?,
                                         @SerializedName("advertiser_id") var advertiserId: Long?) {

    /**
     * Starts with every id null, so until they are set importToBundle writes null for each key.
     */
    internal constructor(): this(null, null, null, null)

    /**
     * Each id is stored as a String under its JSON key name, so templateId 7 becomes "7" under
     * "template_id".
     */
    fun importToBundle(): Bundle {
        return Bundle().apply {
            putString("funnel_id", funnelId?.toString())
            putString("template_id", templateId?.toString())
            putString("manually_sending_id", manuallyId?.toString())
            putString("advertiser_id", advertiserId?.toString())
        }
    }
}
