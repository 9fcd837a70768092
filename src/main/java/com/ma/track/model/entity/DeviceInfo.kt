package com.ma.track.model.entity

/**
 * The values the TOKEN start-up request sends, in the order of IServiceApi.getToken.
 */
data class DeviceInfo(
    val idfa: String,
    val idfv: String,
    val number: Int?,
    val version: String,
    val height: Int?,
    val width: Int?,
    val locale: String,
    val appId: String,
    val platform: String,
    val manufacture: String,
    val model: String,
    val versionOs: String,
    val sdkVersion: String,
    val country: String
)
