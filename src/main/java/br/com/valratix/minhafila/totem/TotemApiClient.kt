package br.com.valratix.minhafila.totem

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Cliente Retrofit para a API do totem.
 */
object TotemApiClient {

    /**
     * Retrofit requires this trailing slash; endpoint paths resolve against it.
     * The minhafila.api.base.url system property, when set, points the app at another queue service.
     */
    private val BASE_URL = System.getProperty("minhafila.api.base.url") ?: BuildConfig.API_BASE_URL

    private val logging = HttpLoggingInterceptor().apply {
        // BASIC logs only request and response lines, never headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Built once; every caller shares this instance.
     */
    val api: TotemApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TotemApi::class.java)
}
