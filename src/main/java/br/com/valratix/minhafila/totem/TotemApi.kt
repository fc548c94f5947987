/*
 * Declares the Retrofit endpoints the totem calls: login, appearance and ticket issuing with an
 * Authorization header, and a weather lookup by city. Each returns the raw Response, so callers
 * check status and body themselves, and appearance sends the app version header by default.
 */
package br.com.valratix.minhafila.totem

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface TotemApi {
    @POST("totem/auth/login")
    suspend fun login(@Body request: TotemLoginRequest): Response<TotemLoginResponse>

    @GET("totem/appearance")
    suspend fun appearance(
        @Header("Authorization") authorization: String,
        @Header("X-App-Version") appVersion: String = BuildConfig.VERSION_NAME
    ): Response<TotemAppearanceResponse>

    @GET("modules/content/external-weather")
    suspend fun weather(@Query("city") city: String): Response<TotemWeatherResponse>

    @POST("totem/tickets")
    suspend fun issueTicket(
        @Header("Authorization") authorization: String,
        @Body request: TotemTicketRequest
    ): Response<TotemTicketResponse>
}
