/*
 * Lazily builds one shared Retrofit instance and hands the same instance to every caller. The
 * OkHttp client only allows TLS 1.2 with four ECDHE-ECDSA cipher suites and uses two-minute
 * timeouts. It follows no redirects and does not retry, so a 3xx response reaches BaseService as
 * an unsuccessful Result.Error. Headers are logged with AUTH masked, and Gson handles JSON in both
 * directions.
 */
package com.ma.track.network.retrofit

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitClient {
    private lateinit var retrofit: Retrofit
    fun getClient(baseUrl: String): Retrofit {

        // baseUrl only matters on the first call. If getClient("A") runs and then getClient("B"),
        // the second call still returns the client built for "A".
        if (!::retrofit.isInitialized) {
            // Passing only this spec to connectionSpecs leaves out cleartext connections. A server
            // that offers none of these four suites over TLS 1.2 will fail the handshake.
            val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
                )
                .build()
            val clientBuilder = OkHttpClient.Builder()
                .connectionSpecs(listOf(spec))
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)

            val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    HttpLoggingInterceptor.Logger.DEFAULT.log(maskAuthHeader(message))
                }
            })
            // HEADERS level logs no bodies, but the AUTH token would show without maskAuthHeader.
            loggingInterceptor.level =
                HttpLoggingInterceptor.Level.HEADERS

            clientBuilder.addInterceptor(loggingInterceptor)

            val gson = GsonBuilder()
                .setExclusionStrategies(object : ExclusionStrategy {
                    override fun shouldSkipField(f: FieldAttributes): Boolean {
                        // The match ignores case and looks for a substring, so fields such as
                        // hasPostData or HASPOSTDATAFLAG are left out of serialization and
                        // parsing.
                        return f.name.lowercase().contains("haspostdata")
                    }

                    override fun shouldSkipClass(clazz: Class<*>): Boolean {
                        return false
                    }
                }).setLenient()
                .serializeNulls()
                .create()

            // setLenient lets Gson accept loosely formed JSON. serializeNulls writes a null Kotlin
            // property as "key": null instead of leaving it out.
            retrofit = retrofit2.Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(clientBuilder.build())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }
        return retrofit
    }

    /**
     * At HEADERS level each header is logged as its own "Name: value" line. A line such as "auth:
     * abc123" matches the prefix regardless of case and is replaced, while every other line passes
     * through unchanged.
     */
    private fun maskAuthHeader(message: String): String =
        if (message.startsWith("AUTH:", ignoreCase = true)) "AUTH: ██" else message
}
