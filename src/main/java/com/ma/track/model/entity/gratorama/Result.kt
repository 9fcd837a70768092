/*
 * Holds one player's account data: a required PlayerDTO plus optional nested bet and settings
 * objects, with bet limits, flags and dates kept as nullable strings.
 */
package com.ma.track.model.entity.gratorama

data class Result(
    val maxBet: String? = null,
    val isMobilePhoneActivated: String? = null,
    val playerDTO: PlayerDTO,
    val allowedBetsDTO : AllowedBetsDTO? = null,
    val minBet: String? = null,
    val playerSettingsDTO: PlayerSettingsDTO? = null,
    val isTermsAndConditions: String? = null,
    val previousLoginDate: String? = null,
    val majorVersion: String? = null
)
