/*
 * Holds registration details with default values and can copy them into a Bundle.
 */
package com.ma.track.model.entity

import android.os.Bundle
import com.google.gson.annotations.Expose

data class RegistrationData(var inner_id: Long = -2, var currency: String? = null,
                            var language: String? = null, var mobile_phone: String? = null,
                            var email: String? = null) {

    @Expose(serialize = false)
    var hasPostData = false

    /**
     * Bundle keys use spaces instead of the property names, so mobile_phone goes under "mobile
     * phone"; an unset inner_id is written as -2.
     */
    fun importToBundle(): Bundle {
        return Bundle().apply {
            putLong("inner id", inner_id)
            putString("currency", currency)
            putString("language", language)
            putString("mobile phone", mobile_phone)
            putString("email", email)
            putBoolean("has post data", hasPostData)
        }
    }
}
