/*
 * Holds one screen's identity and settings parsed from JSON, with entry_mode and weather_city
 * mapped to camelCase properties.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemScreen(
    val id: String? = null,
    val name: String? = null,
    val segment: String? = null,
    @SerializedName("entry_mode") val entryMode: String? = null,
    @SerializedName("weather_city") val weatherCity: String? = null
)
