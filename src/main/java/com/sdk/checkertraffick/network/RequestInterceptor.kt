package com.sdk.checkertraffick.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Asks the server for a JSON answer on every request.
 */
internal class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
