/*
 * Wraps Retrofit calls so that callers get either the response body or null. safeApiResult turns
 * the response into a Result, and safeApiCall unwraps that Result and logs any failure.
 */
package com.ma.track.network.retrofit

import android.util.Log

import java.io.IOException

import retrofit2.Response

internal open class BaseService {
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, errorMsg: String): T? =
        when (val result = safeApiResult(call, errorMsg)) {
            is Result.Success -> {
                result.data
            }
            is Result.Error -> {
                // The failure is logged with the caller's errorMsg and then turned into null, so a
                // caller cannot tell which HTTP status came back.
                Log.e("BaseService", "$errorMsg:: Exception - ${result.exception}")
                null
            }
        }

    private suspend fun <T : Any> safeApiResult(
        call: suspend () -> Response<T>,
        errorMsg: String
    ): Result<T> {
        // Exceptions thrown by call are not caught here and reach the caller of safeApiCall. Only
        // a completed response with a non-2xx status becomes Result.Error.
        val response = call.invoke()

        return if (response.isSuccessful) Result.Success(response.body()!!)
        else Result.Error(IOException(errorMsg))
    }
}
