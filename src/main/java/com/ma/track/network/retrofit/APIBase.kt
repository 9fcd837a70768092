/*
 * Each read of apiRequest creates a new IServiceApi proxy on top of the single Retrofit instance
 * that RetrofitClient builds.
 */
package com.ma.track.network.retrofit

internal object APIBase {

    private const val BASE_URL = "https://tracker.example/matrack/api/v1.0/"

    val apiRequest: IServiceApi
        get() = RetrofitClient.getClient(BASE_URL)
            .create(IServiceApi::class.java)
}
