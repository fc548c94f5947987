/*
 * Describes one service a customer can pick; every field is nullable and defaults to null, and
 * display_order maps to displayOrder.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemServiceOption(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val prefix: String? = null,
    val color: String? = null,
    @SerializedName("display_order")
    val displayOrder: Int? = null
)
