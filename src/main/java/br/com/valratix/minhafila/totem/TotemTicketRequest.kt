/*
 * Request body for issuing a ticket, with snake_case JSON keys; consent is a nullable Boolean, so
 * null stays distinct from false.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemTicketRequest(
    @SerializedName("category_id")
    val categoryId: String? = null,
    @SerializedName("customer_phone")
    val customerPhone: String? = null,
    @SerializedName("customer_consent")
    val customerConsent: Boolean? = null
)
