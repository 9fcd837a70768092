/*
 * Lazily builds one Retrofit instance on the first call and returns that same instance on every
 * later call. The first call fixes the base URL, and later calls ignore their argument. The OkHttp
 * client underneath allows only TLS 1.2 with four ECDHE-ECDSA cipher suites, gives connect, read
 * and write each a two-minute timeout, and neither follows redirects nor retries failed
 * connections.
 */
package com.sdk.checkertraffick.network

import java.util.concurrent.TimeUnit

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Provides Retrofit client for working with REST API.
 */
internal object RetrofitClient {

    private lateinit var retrofit: Retrofit

    fun getClient(baseUrl: String): Retrofit {
        if (::retrofit.isInitialized.not()) {
            val spec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
                .build()

            val builder = OkHttpClient.Builder()
                .connectionSpecs(listOf(spec))
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)

            val interceptor = HttpLoggingInterceptor()
            // BODY level logs the URL, headers and body of each call, so the idfa query value
            // appears in the log.
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            builder.addInterceptor(interceptor)
            // Runs as a network interceptor, after the logging interceptor, so anything it adds to
            // the request is not shown in the log.
            builder.addNetworkInterceptor(RequestInterceptor())

            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit
    }
}
