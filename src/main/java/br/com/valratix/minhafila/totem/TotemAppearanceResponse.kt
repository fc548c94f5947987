package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

// ── Body recebido (resposta do backend) ──────────────────────────────────────
data class TotemAppearanceResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val appearance: TotemAppearance? = null,
    @SerializedName("logo_url")    val logoUrl: String? = null,
    @SerializedName("weather_city") val weatherCity: String? = null,
    val services: List<TotemServiceOption>? = null,
    @SerializedName("ask_whatsapp") val askWhatsapp: Boolean? = null
)
