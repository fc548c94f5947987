/*
 * Identifies the screen attached to a ticket by id and name.
 */
package br.com.valratix.minhafila.totem

data class TotemTicketScreen(
    val id: String? = null,
    val name: String? = null
)
