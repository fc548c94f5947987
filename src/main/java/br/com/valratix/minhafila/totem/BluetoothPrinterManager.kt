/*
 * Prints queue tickets on a paired Bluetooth printer and lists the paired printers a user can
 * choose from. The permission and adapter checks gate each public call: isBluetoothEnabled reports
 * false and pairedPrinters an empty list when they fail. printTicket checks its preconditions and
 * opens an RFCOMM socket. It then writes ESC/POS bytes from buildTicketBytes once per copy and
 * waits before closing. Failures come back as a BluetoothPrintResult with a Portuguese message
 * instead of being thrown.
 */
package br.com.valratix.minhafila.totem

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BluetoothPrinterManager(private val context: Context) {
    /**
     * The default adapter is read again on every access, not cached, and null means the device has
     * no Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    fun hasConnectPermission(): Boolean {
        // Below Android 12 there is no BLUETOOTH_CONNECT runtime permission, so the check passes;
        // from Android 12 on the permission must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun isBluetoothAvailable(): Boolean = bluetoothAdapter != null

    fun isBluetoothEnabled(): Boolean {
        // Without the permission the adapter is not queried and Bluetooth is reported as off.
        if (!hasConnectPermission()) return false
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * Only bonded devices are listed, with no discovery. Null or blank names become "Impressora
     * Bluetooth", and sorting by the lowercased name makes the order ignore case.
     */
    fun pairedPrinters(): List<PairedBluetoothPrinter> {
        if (!hasConnectPermission()) return emptyList()
        return bluetoothAdapter
            ?.bondedDevices
            .orEmpty()
            .map { device ->
                PairedBluetoothPrinter(
                    name = device.name?.takeIf { it.isNotBlank() } ?: "Impressora Bluetooth",
                    address = device.address
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Runs on the IO dispatcher. The checks run in a fixed order (permission, adapter, enabled,
     * address), so the first one that fails chooses the message.
     */
    suspend fun printTicket(
        address: String,
        companyName: String,
        screenName: String,
        ticketCode: String,
        categoryName: String,
        issuedAt: String,
        paperWidth: Int,
        copies: Int,
        autoCut: Boolean,
        characterEncoding: String,
        destinationName: String = ""
    ): BluetoothPrintResult = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) {
            return@withContext BluetoothPrintResult(
                success = false,
                message = "Permissão Bluetooth não concedida."
            )
        }

        val adapter = bluetoothAdapter
            ?: return@withContext BluetoothPrintResult(
                success = false,
                message = "Bluetooth não disponível neste tablet."
            )

        if (!adapter.isEnabled) {
            return@withContext BluetoothPrintResult(
                success = false,
                message = "Ative o Bluetooth do tablet."
            )
        }

        if (address.isBlank()) {
            return@withContext BluetoothPrintResult(
                success = false,
                message = "Nenhuma impressora Bluetooth foi selecionada."
            )
        }

        // The socket is declared outside the try so that finally can close it even when connect
        // throws.
        var socket: BluetoothSocket? = null
        try {
            val device = adapter.getRemoteDevice(address)
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery is cancelled before connecting because an ongoing scan slows down RFCOMM
            // connections.
            adapter.cancelDiscovery()
            socket.connect()

            // Aguarda a impressora ficar pronta após a conexão.
            delay(PRINTER_WAKE_DELAY_MS)

            val outputStream = socket.outputStream
            var totalBytesWritten = 0
            // Copies are clamped to 1..3, so 0 or a negative value prints one copy and 5 prints
            // three. The ticket bytes are rebuilt for each copy.
            repeat(copies.coerceIn(1, 3)) {
                val ticketBytes = buildTicketBytes(
                    companyName = companyName,
                    screenName = screenName,
                    ticketCode = ticketCode,
                    categoryName = categoryName,
                    issuedAt = issuedAt,
                    paperWidth = paperWidth,
                    autoCut = autoCut,
                    characterEncoding = characterEncoding,
                    destinationName = destinationName
                )
                // Bytes go out in 512-byte chunks, each flushed and followed by a 20 ms pause. For
                // example, a 1200-byte ticket is sent as 512, 512 and 176 bytes with 60 ms of
                // pauses.
                ticketBytes.asList().chunked(PRINTER_CHUNK_BYTES).forEach { chunk ->
                    outputStream.write(chunk.toByteArray())
                    outputStream.flush()
                    delay(PRINTER_CHUNK_DELAY_MS)
                }
                // The total covers every copy, so the wait before closing grows with all the data
                // sent.
                totalBytesWritten += ticketBytes.size
            }

            // Aguarda a impressora processar todos os dados antes de fechar o socket.
            val closeDelay = (totalBytesWritten.toLong() * 2L + PRINTER_CLOSE_BASE_MS)
                .coerceAtMost(PRINTER_CLOSE_MAX_MS)
            // The wait is 2 ms per byte plus 1000 ms, capped at 3000 ms. 500 bytes wait 2000 ms,
            // while 1500 bytes would give 4000 ms and are capped at 3000 ms.
            delay(closeDelay)

            BluetoothPrintResult(true, "Senha impressa com sucesso.")
        } catch (error: Exception) {
            // The exception's own message is shown to the user, and the generic text is used only
            // when that message is null.
            BluetoothPrintResult(
                success = false,
                message = error.message ?: "Falha ao imprimir por Bluetooth."
            )
        } finally {
            // Errors from close are ignored so they cannot replace the result already produced.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Builds one ESC/POS ticket. The centred header is bold and double height, the ticket code is
     * printed large between dividers, and the details, feed and optional cut follow.
     */
    private fun buildTicketBytes(
        companyName: String,
        screenName: String,
        ticketCode: String,
        categoryName: String,
        issuedAt: String,
        paperWidth: Int,
        autoCut: Boolean,
        characterEncoding: String,
        destinationName: String = ""
    ): ByteArray {
        // A blank encoding means CP860, and a name that Charset.forName rejects falls back to
        // ISO-8859-1.
        val charset = runCatching {
            Charset.forName(characterEncoding.ifBlank { "CP860" })
        }.getOrElse { Charsets.ISO_8859_1 }
        // Only exactly 58 gives 32 columns, and any other value, such as 80 or 0, gives 48. The
        // width is used only for the divider length.
        val width = if (paperWidth == 58) 32 else 48
        val divider = "-".repeat(width)
        val output = ByteArrayOutputStream()

        output.write(byteArrayOf(ESC, 0x40)) // initialise
        output.write(byteArrayOf(ESC, 0x61, 0x01)) // centre
        output.write(byteArrayOf(ESC, 0x45, 0x01)) // emphasis on
        output.write(byteArrayOf(GS, 0x21, 0x01)) // double height
        output.write("${companyName.uppercase()}\n".toByteArray(charset))
        output.write("${screenName}\n".toByteArray(charset))
        output.write(byteArrayOf(GS, 0x21, 0x00, ESC, 0x45, 0x00)) // normal size, emphasis off
        output.write("\n$divider\n".toByteArray(charset))
        output.write(byteArrayOf(ESC, 0x45, 0x01)) // emphasis on
        output.write("".toByteArray(charset))
        output.write(byteArrayOf(GS, 0x21, 0x33)) // quadruple size for the code
        output.write("${ticketCode}\n".toByteArray(charset))
        output.write(byteArrayOf(GS, 0x21, 0x00)) // normal size
        output.write("$divider\n".toByteArray(charset))
        // Blank parts are dropped before joining. "Geral" and "10:30" give "Geral - 10:30", a
        // blank time gives just "Geral", and if both are blank the line is skipped.
        val categoryAndTime = listOf(categoryName.trim(), issuedAt.trim())
            .filter { it.isNotBlank() }
            .joinToString(" - ")
        output.write(byteArrayOf(ESC, 0x45, 0x00)) // emphasis off
        // The destination line appears only when it is non-blank, and it comes above the category
        // line.
        if (destinationName.isNotBlank()) {
            output.write("Local: ${destinationName.trim()}\n".toByteArray(charset))
        }
        if (categoryAndTime.isNotBlank()) {
            output.write("${categoryAndTime}\n".toByteArray(charset))
        }
        output.write("Aguarde sua chamada no painel.\n\n".toByteArray(charset))
        output.write(byteArrayOf(ESC, 0x61, 0x00)) // left again
        output.write(byteArrayOf(ESC, 0x64, 0x03)) // feed three lines
        output.write("\n\n".toByteArray(charset))

        // Without autoCut the paper is only fed and no cut command is sent.
        if (autoCut) {
            output.write(byteArrayOf(GS, 0x56, 0x42, 0x00)) // feed and cut
        }

        return output.toByteArray()
    }

    companion object {
        /**
         * This is the standard Serial Port Profile UUID, which serial-style RFCOMM printers
         * advertise.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val PRINTER_CHUNK_BYTES = 512
        private const val PRINTER_CHUNK_DELAY_MS = 20L

        /** Aguarda a impressora "acordar" após conexão Bluetooth. */
        private const val PRINTER_WAKE_DELAY_MS = 300L

        /** Tempo base de espera para a impressora processar todos os dados antes de fechar o socket. */
        private const val PRINTER_CLOSE_BASE_MS = 1000L

        /** Tempo máximo de espera da impressora após o envio — evita delays excessivos em tickets longos. */
        private const val PRINTER_CLOSE_MAX_MS = 3000L
    }
}
