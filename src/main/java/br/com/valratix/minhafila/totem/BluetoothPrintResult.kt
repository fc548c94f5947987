package br.com.valratix.minhafila.totem

/**
 * What a print attempt ended with: the message is shown on the screen either way.
 */
data class BluetoothPrintResult(
    val success: Boolean,
    val message: String
)
