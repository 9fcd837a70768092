/*
 * Retrofit declaration of the tracker endpoints, resolved against the base URL in APIBase. Each
 * method returns a Deferred, which works through the CoroutineCallAdapterFactory registered in
 * RetrofitClient. Request bodies are serialized by the Gson set up there, so fields whose names
 * contain "haspostdata" are dropped and null fields are written as JSON null.
 */
package com.ma.track.network.retrofit

import com.ma.track.model.entity.Event
import com.ma.track.model.entity.Token
import com.ma.track.model.entity.TrackResponse

import kotlinx.coroutines.Deferred

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

internal interface IServiceApi {

    //<editor-fold desc="Register Events">

    @GET("startup")
    fun getToken(
        @Query("idfa") idfa: String,
        @Query("idfv") idfv: String,
        @Query("app_build_number") number: Int?,
        @Query("app_version") version: String,
        @Query("screen_height") height: Int?,
        @Query("screen_width") width: Int?,
        @Query("locale") locale: String,
        @Query("app_id") appId: String,
        @Query("app_platform") platform: String,
        @Query("manufacturer") manufacture: String,
        @Query("model") model: String,
        @Query("os_version") versionOs: String,
        @Query("sdk_version") sdkVersion: String,
        @Query("country") country: String
    ): Deferred<Response<TrackResponse>>

    /**
     * The AUTH header carries the token, and the logging interceptor masks it. The Token body goes
     * out as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("push_token")
    fun sendPushToken(@Header("AUTH") token: String, @Body data: Token): Deferred<Response<TrackResponse>>

    /**
     * Several Event objects can be posted in one request, because the body is a JSON array.
     */
    @Headers("Content-Type: application/json")
    @POST("events")
    fun sendEvent(@Header("AUTH") token: String, @Body data: Array<Event>): Deferred<Response<TrackResponse>>
    //</editor-fold>
}
