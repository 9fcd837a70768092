package com.ma.track.model

/**
 * KEY names the previous partner id, in the SWITCH_PARTNER event and in the preferences.
 */
enum class Partner(val string: String) {
    KEY("old_partner_id")
}
