/*
 * Creates the service interface on each read, over one shared Retrofit instance.
 */
package com.sdk.checkertraffick.network

internal object APIBase {
    private const val BASE_URL = "https://api.traffic-service.example/api/v1.0/"

    val apiRequest: IServiceApi
        get() = RetrofitClient.getClient(BASE_URL).create(IServiceApi::class.java)
}
