/*
 * Two-case outcome used by BaseService: Success holds non-null data, and Error holds the
 * exception.
 */
package com.ma.track.network.retrofit

internal sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
