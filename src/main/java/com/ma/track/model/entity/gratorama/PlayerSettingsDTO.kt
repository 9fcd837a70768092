/*
 * Holds four optional player settings as strings, each defaulting to null.
 */
package com.ma.track.model.entity.gratorama

data class PlayerSettingsDTO(
    val defaultCardValue: String? = null,
    val music: String? = null,
    val sound: String? = null,
    val tips: String? = null
)
