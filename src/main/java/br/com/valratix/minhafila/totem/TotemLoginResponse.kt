/*
 * Holds the login reply as Gson parses it, where nested sections come back as typed objects.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin adds a no-arg constructor; keys missing from the JSON leave
 * ok false and the rest null.
 */
data class TotemLoginResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val token: String? = null,
    @SerializedName("company_preset")
    val companyPreset: TotemCompanyPreset? = null,
    val company: TotemCompany? = null,
    val device: TotemDevice? = null,
    val screen: TotemScreen? = null,
    @SerializedName("self_service")
    val selfService: TotemSelfService? = null,
    val appearance: TotemAppearance? = null,
    val printer: TotemPrinter? = null
)
