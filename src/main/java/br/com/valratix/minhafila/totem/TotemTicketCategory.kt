/*
 * Holds the id, name and color of the category a ticket belongs to.
 */
package br.com.valratix.minhafila.totem

data class TotemTicketCategory(
    val id: String? = null,
    val name: String? = null,
    val color: String? = null
)
