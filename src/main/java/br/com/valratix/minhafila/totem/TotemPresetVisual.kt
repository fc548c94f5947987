/*
 * Describes a preset's visual settings, mapping snake_case JSON keys to fields that stay null when
 * the key is absent.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Gson reads assets and surfaces into untyped maps, where JSON numbers come back as Double and
 * nested objects as maps, so readers must cast values themselves.
 */
data class TotemPresetVisual(
    @SerializedName("theme_key")
    val themeKey: String? = null,
    @SerializedName("fallback_key")
    val fallbackKey: String? = null,
    @SerializedName("login_background_key")
    val loginBackgroundKey: String? = null,
    @SerializedName("panel_background_key")
    val panelBackgroundKey: String? = null,
    @SerializedName("onboarding_background_key")
    val onboardingBackgroundKey: String? = null,
    @SerializedName("company_identity_enabled")
    val companyIdentityEnabled: Boolean? = null,
    val assets: Map<String, Any?>? = null,
    val surfaces: Map<String, Any?>? = null
)
