/*
 * Prints a fixed test ticket on the edited printer's address, using its paper width and copy count
 * and the session's cut and encoding settings, with auto-cut and CP860 as defaults when the
 * session has no printer config. The result message is then shown and the busy flag cleared.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.runtime.MutableState

internal suspend fun printTestTicket(
    session: TotemLoginResponse,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    formattedTime: String,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>,
    printerBusy: MutableState<Boolean>
) {
    val printerConfig = session.printer
    val printResult = printerManager.printTicket(
        address = editablePrinter.value.address,
        companyName = company?.name ?: "Minha Fila",
        screenName = "Impressora configurada",
        ticketCode = "T001",
        categoryName = "TESTE DE IMPRESSÃO",
        issuedAt = formattedTime,
        paperWidth = editablePrinter.value.paperWidth,
        copies = editablePrinter.value.copies,
        autoCut = printerConfig?.autoCut ?: true,
        characterEncoding = printerConfig?.characterEncoding ?: "CP860"
    )
    printerMessage.value = printResult.message
    printerBusy.value = false
}
