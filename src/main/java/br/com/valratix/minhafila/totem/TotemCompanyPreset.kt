/*
 * Holds a company preset parsed from JSON, with Gson mapping the snake_case keys to these
 * camelCase properties and nesting the visual settings.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so an absent key stays null, and communication keeps its
 * untyped values as parsed.
 */
data class TotemCompanyPreset(
    val key: String? = null,
    val version: Int? = null,
    val name: String? = null,
    val description: String? = null,
    @SerializedName("segment_key") val segmentKey: String? = null,
    @SerializedName("subsegment_key") val subsegmentKey: String? = null,
    @SerializedName("communication_key") val communicationKey: String? = null,
    @SerializedName("communication_fallback_key") val communicationFallbackKey: String? = null,
    val communication: Map<String, Any?>? = null,
    val visual: TotemPresetVisual? = null
)
