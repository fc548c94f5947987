/*
 * Holds the totem's colour settings as Gson reads them from JSON, with nested header and footer
 * appearance objects.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null. The colour keys are snake_case in JSON and are mapped through SerializedName.
 */
data class TotemAppearance(
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("text_color")       val textColor: String? = null,
    @SerializedName("header_color")     val headerColor: String? = null,
    @SerializedName("header_text_color") val headerTextColor: String? = null,
    @SerializedName("accent_color")     val accentColor: String? = null,
    @SerializedName("number_color")     val numberColor: String? = null,
    @SerializedName("counter_color")    val counterColor: String? = null,
    @SerializedName("footer_color")     val footerColor: String? = null,
    @SerializedName("footer_text_color") val footerTextColor: String? = null,
    val header: TotemHeaderAppearance? = null,
    val footer: TotemFooterAppearance? = null
)
