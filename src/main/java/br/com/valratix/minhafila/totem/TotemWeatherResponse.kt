/*
 * Holds a reply with text fields, an icon and optional weather details, all nullable except ok.
 */
package br.com.valratix.minhafila.totem

/**
 * The ok field defaults to false when not set.
 */
data class TotemWeatherResponse(
    val ok: Boolean = false,
    val title: String? = null,
    val subtitle: String? = null,
    val content: String? = null,
    val extra: String? = null,
    val icon: String? = null,
    val weather: TotemWeatherDetails? = null
)
