/*
 * Callback interface taking one response as an Int paired with an optional String, the same shape
 * ITrackService returns.
 */
package com.ma.track.network

import kotlin.Pair

internal interface ITrackCallback {
    fun onResponse(response: Pair<Int, String?>)
}
