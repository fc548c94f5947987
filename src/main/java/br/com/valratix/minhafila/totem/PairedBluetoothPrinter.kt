/*
 * Holds a paired Bluetooth printer's display name and its device address.
 */
package br.com.valratix.minhafila.totem

data class PairedBluetoothPrinter(
    val name: String,
    val address: String
)
