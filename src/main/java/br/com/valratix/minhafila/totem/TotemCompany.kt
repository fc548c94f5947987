package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

// ── Modelos ──────────────────────────────────────────────────────────────────
data class TotemCompany(
    val id: String? = null,
    val name: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    val code: String? = null
)
