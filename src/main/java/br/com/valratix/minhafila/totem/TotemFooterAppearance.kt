/*
 * Describes the totem footer: one message or a rotating message list, with colors and sizes read
 * from snake_case JSON keys.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * With a default on every parameter, Kotlin emits a no-arg constructor, so Gson leaves enabled
 * true when its key is absent.
 */
data class TotemFooterAppearance(
    val enabled: Boolean? = true,
    val mode: String? = null,
    val message: String? = null,
    val messages: List<TotemFooterMessage>? = null,
    @SerializedName("rotation_seconds") val rotationSeconds: Int? = null,
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    val height: Int? = null,
    @SerializedName("font_size") val fontSize: Int? = null
)
