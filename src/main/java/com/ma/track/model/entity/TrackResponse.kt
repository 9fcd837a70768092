/*
 * Holds a tracking reply's token, status and description, and any of them may be null.
 */
package com.ma.track.model.entity

internal data class TrackResponse(val token: String?, val status: String?,
                                  val description: String?)
