/*
 * Turns Bundles into the registration, deposit and push entity objects. Registration keys contain
 * spaces, while deposit and push keys use underscores. Each missing value falls back to a default:
 * zero or false, a fixed string, or null.
 */
package com.ma.track.model

import android.os.Bundle

import com.ma.track.model.entity.DepositData
import com.ma.track.model.entity.PushData
import com.ma.track.model.entity.RegistrationData

object BundleConverter {
    fun getRegistrationData(bundle: Bundle): RegistrationData =
            RegistrationData().apply {
                // A missing "inner id" yields 0L, and a missing "has post data" yields false.
                inner_id = bundle.getLong("inner id")
                currency = bundle.getString("currency")
                language = bundle.getString("language")
                mobile_phone = bundle.getString("mobile phone")
                email = bundle.getString("email")
                hasPostData = bundle.getBoolean("has post data")
            }

    fun getDepositData(bundle: Bundle) =
            DepositData().apply {
                // Absent deposit fields become "0" or "UNKNOWN" rather than null.
                amount = bundle.getString("amount") ?: "0"
                currency = bundle.getString("currency") ?: "UNKNOWN"
                payment_system = bundle.getString("payment_system") ?: "UNKNOWN"
            }

    internal fun getPushData(bundle: Bundle?) =
            PushData().apply {
                // The ids arrive as strings; a null bundle, a missing key or non-numeric text such
                // as "12a" gives null.
                funnelId = bundle?.getString("funnel_id")?.toLongOrNull()
                templateId = bundle?.getString("template_id")?.toLongOrNull()
                manuallyId = bundle?.getString("manually_sending_id")?.toLongOrNull()
                advertiserId = bundle?.getString("advertiser_id")?.toLongOrNull()
            }
}
