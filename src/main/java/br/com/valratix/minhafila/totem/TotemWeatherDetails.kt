/*
 * Holds nullable weather fields for one place; Gson reads JSON key temperature_c into
 * temperatureC.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemWeatherDetails(
    val city: String? = null,
    val state: String? = null,
    @SerializedName("temperature_c") val temperatureC: Double? = null,
    val humidity: Int? = null,
    val description: String? = null
)
