/*
 * Holds printer settings; configured is true only when both name and address are non-blank.
 */
package br.com.valratix.minhafila.totem

data class SavedBluetoothPrinter(
    val name: String = "",
    val address: String = "",
    val paperWidth: Int = 80,
    val copies: Int = 1
) {
    val configured: Boolean
        get() = name.isNotBlank() && address.isNotBlank()
}
