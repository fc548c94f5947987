/*
 * Models an issued ticket, nesting its category, screen and destination objects; every field is
 * nullable and defaults to null.
 */
package br.com.valratix.minhafila.totem

import com.google.gson.annotations.SerializedName

data class TotemTicket(
    val id: String? = null,
    val number: Int? = null,
    val code: String? = null,
    val prefix: String? = null,
    val status: String? = null,
    val category: TotemTicketCategory? = null,
    val screen: TotemTicketScreen? = null,
    val destination: TotemTicketDestination? = null,
    @SerializedName("issued_at")
    val issuedAt: String? = null
)
