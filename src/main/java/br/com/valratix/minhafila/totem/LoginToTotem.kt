/*
 * Sends the typed password to the totem login endpoint and reports the outcome through Compose
 * state. Success stores the company and device names in preferences, then hands the response to
 * the callback; failure sets a display error, and the loading flag is cleared either way.
 */
package br.com.valratix.minhafila.totem

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

internal suspend fun loginToTotem(
    cleanCompanyName: String,
    technicalUsername: String,
    loginContext: Context,
    cleanDeviceName: String,
    onLoginSuccess: (TotemLoginResponse) -> Unit,
    passwordState: MutableState<String>,
    errorMessageState: MutableState<String>,
    loadingState: MutableState<Boolean>
) {
    try {
        val response = TotemApiClient.api.login(
            request = TotemLoginRequest(
                companyName = cleanCompanyName,
                username = technicalUsername,
                password = passwordState.value
            )
        )
        val body = response.body()
        // Success needs a 2xx status, ok set to true and a non-blank token.
        if (response.isSuccessful && body?.ok == true && !body.token.isNullOrBlank()) {
            totemPreferences(loginContext).edit()
                .putString("last_company_name", cleanCompanyName)
                .putString("last_device_name", cleanDeviceName)
                .apply()

            onLoginSuccess(body)
        } else {
            val errorBody = try {
                Gson().fromJson(response.errorBody()?.string(), TotemLoginResponse::class.java)
            } catch (_: Exception) {
                null
            }
            // The error text comes from the parsed error body first, then the body's own error,
            // then a fixed fallback.
            errorMessageState.value = errorBody?.error ?: body?.error ?: "Não foi possível entrar no Totem."
        }
    } catch (exception: Exception) {
        errorMessageState.value = "Falha de comunicação: ${exception.message ?: "erro não identificado"}"
    } finally {
        loadingState.value = false
    }
}
