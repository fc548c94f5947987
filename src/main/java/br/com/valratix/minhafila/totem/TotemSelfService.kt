/*
 * Holds one self-service configuration parsed from JSON, including its enabled flag, texts,
 * prefix, category and whether to ask for WhatsApp; services defaults to an empty list, not null.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemSelfService(
    val id: String? = null,
    val enabled: Boolean? = null,
    val title: String? = null,
    val instruction: String? = null,
    @SerializedName("button_label") val buttonLabel: String? = null,
    val prefix: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    val services: List<TotemServiceOption> = emptyList(),
    @SerializedName("ask_whatsapp") val askWhatsapp: Boolean? = null
)
