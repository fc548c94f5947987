/*
 * Outcome of a ticket request: ok defaults to false, while the other fields default to null.
 */
package br.com.valratix.minhafila.totem

data class TotemTicketResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val ticket: TotemTicket? = null
)
