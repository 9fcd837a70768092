/*
 * Describes an event by its type, optional Bundle arguments, timestamp and id, and lets events be
 * sorted by time.
 */
package com.ma.track.model.entity

import android.os.Bundle

data class EventSent(val type: Type, var arguments: Bundle?, var time: Long, var id: String): Comparable<EventSent> {

    constructor(type: Type): this(type, null, 0, "")

    constructor(type: Type, arguments: Bundle?): this(type, arguments, 0, "")

    /**
     * Compares only by time, so two events with equal times return 0 even if their type, arguments
     * or id differ.
     */
    override fun compareTo(other: EventSent): Int {
        return this.time.compareTo(other.time)
    }

    enum class Type {
        TOKEN, PUSH_TOKEN,
        OPEN, OPEN_NATIVE, OPEN_PUSH,
        AUTHORIZATION, REGISTRATION, DEPOSIT, PLACE_BET, CLOSE, WITHDRAWAL, SWITCH_PARTNER, UPDATE_PROFILE
    }
}
