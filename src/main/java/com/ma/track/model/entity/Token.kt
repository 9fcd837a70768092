/*
 * Wraps a token string that is read from and written to the JSON key "token".
 */
package com.ma.track.model.entity

import com.google.gson.annotations.SerializedName

data class Token(@SerializedName("token") val value: String)
