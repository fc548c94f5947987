/*
 * Wraps only the name of the destination attached to a ticket.
 */
package br.com.valratix.minhafila.totem

data class TotemTicketDestination(
    val name: String? = null
)
