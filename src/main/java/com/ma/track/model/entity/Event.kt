/*
 * A loosely typed event record: nullable type, date and payload, and a required id.
 */
package com.ma.track.model.entity

data class Event(var type: String?, var date: String?, var data: Any?, var id: String)
