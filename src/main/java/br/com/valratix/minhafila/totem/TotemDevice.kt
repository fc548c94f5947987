/*
 * Identifies a totem device by id, name and username, all optional.
 */
package br.com.valratix.minhafila.totem

data class TotemDevice(
    val id: String? = null,
    val name: String? = null,
    val username: String? = null
)
