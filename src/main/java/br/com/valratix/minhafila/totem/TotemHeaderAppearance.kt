/*
 * Describes the totem header's title, subtitle, colors and height, with Gson mapping the
 * snake_case JSON keys.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Logo, clock and date default to true when their keys are absent, but an explicit JSON null still
 * gives null.
 */
data class TotemHeaderAppearance(
    val title: String? = null,
    val subtitle: String? = null,
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    @SerializedName("show_logo") val showLogo: Boolean? = true,
    @SerializedName("show_clock") val showClock: Boolean? = true,
    @SerializedName("show_date") val showDate: Boolean? = true,
    val height: Int? = null
)
