package com.sdk.checkertraffick.network

import com.sdk.checkertraffick.network.model.SourceResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Both values go as query parameters named "app-id" and "idfa"; Gson decodes the body into
 * SourceResponse.
 */
internal interface IServiceApi {

    /**
     * That method has a basic functionality for checking install source of application.
     * You should send application id and advertising id, then server returns a [SourceResponse]
     *
     * @param app_id Application id.
     * @param idfa Advertising id of device, that user using.
     */
    @GET("source")
    fun getSource(
        @Query("app-id") app_id: String,
        @Query("idfa") idfa: String
    ): Single<SourceResponse>
}
