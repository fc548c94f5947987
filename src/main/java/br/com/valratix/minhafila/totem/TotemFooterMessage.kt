/*
 * One footer message, with active defaulting to true when omitted.
 */
package br.com.valratix.minhafila.totem

data class TotemFooterMessage(
    val message: String? = null,
    val active: Boolean? = true
)
