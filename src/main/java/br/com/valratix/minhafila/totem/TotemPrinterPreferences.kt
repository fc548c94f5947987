/*
 * Keeps one Bluetooth printer choice in a private SharedPreferences file, and normalizes both
 * writes and reads so that width is always 58 or 80 and copies always 1 to 3.
 */
package br.com.valratix.minhafila.totem

import android.content.Context

class TotemPrinterPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("telaflow_totem_printer", Context.MODE_PRIVATE)

    fun load(): SavedBluetoothPrinter {
        // Any stored width other than 58, such as 72, reads as 80; copies are clamped, so 5 reads
        // as 3 and 0 as 1.
        val paperWidth = preferences.getInt("paper_width", 80)
        return SavedBluetoothPrinter(
            name = preferences.getString("bluetooth_name", "") ?: "",
            address = preferences.getString("bluetooth_address", "") ?: "",
            paperWidth = if (paperWidth == 58) 58 else 80,
            copies = preferences.getInt("copies", 1).coerceIn(1, 3)
        )
    }

    /**
     * Uses apply, which writes to disk in the background.
     */
    fun save(printer: SavedBluetoothPrinter) {
        preferences.edit()
            .putString("bluetooth_name", printer.name)
            .putString("bluetooth_address", printer.address)
            .putInt("paper_width", if (printer.paperWidth == 58) 58 else 80)
            .putInt("copies", printer.copies.coerceIn(1, 3))
            .apply()
    }

    /**
     * Removes only the four keys that load reads, so the next load returns empty name and address,
     * width 80 and one copy.
     */
    fun clear() {
        preferences.edit()
            .remove("bluetooth_name")
            .remove("bluetooth_address")
            .remove("paper_width")
            .remove("copies")
            .apply()
    }
}
