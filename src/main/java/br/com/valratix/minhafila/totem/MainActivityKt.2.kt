package br.com.valratix.minhafila.totem

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Each helper pair below reads or writes one Compose state holder. Writing its value schedules
 * recomposition of any composable that read it.
 */
private fun getSavedPrinter(savedPrinter: MutableState<SavedBluetoothPrinter>) = savedPrinter.value

private fun setSavedPrinter(savedPrinter: MutableState<SavedBluetoothPrinter>, value: SavedBluetoothPrinter) {
    savedPrinter.value = value
}

fun getEditablePrinter(editablePrinter: MutableState<SavedBluetoothPrinter>) = editablePrinter.value

private fun setEditablePrinter(editablePrinter: MutableState<SavedBluetoothPrinter>, value: SavedBluetoothPrinter) {
    editablePrinter.value = value
}

private fun getPairedPrinters(pairedPrinters: MutableState<List<PairedBluetoothPrinter>>) = pairedPrinters.value

private fun setPairedPrinters(pairedPrinters: MutableState<List<PairedBluetoothPrinter>>, value: List<PairedBluetoothPrinter>) {
    pairedPrinters.value = value
}

private fun getPrinterSettingsOpen(printerSettingsOpen: MutableState<Boolean>) = printerSettingsOpen.value

private fun setPrinterSettingsOpen(printerSettingsOpen: MutableState<Boolean>, value: Boolean) {
    printerSettingsOpen.value = value
}

private fun getPrinterMessage(printerMessage: MutableState<String>) = printerMessage.value

fun setPrinterMessage(printerMessage: MutableState<String>, value: String) {
    printerMessage.value = value
}

private fun getPrinterBusy(printerBusy: MutableState<Boolean>) = printerBusy.value

fun setPrinterBusy(printerBusy: MutableState<Boolean>, value: Boolean) {
    printerBusy.value = value
}

private fun getTotemModeEnabled(totemModeEnabled: MutableState<Boolean>) = totemModeEnabled.value

private fun setTotemModeEnabled(totemModeEnabled: MutableState<Boolean>, value: Boolean) {
    totemModeEnabled.value = value
}

private fun getTotemModeDialogOpen(totemModeDialogOpen: MutableState<Boolean>) = totemModeDialogOpen.value

private fun setTotemModeDialogOpen(totemModeDialogOpen: MutableState<Boolean>, value: Boolean) {
    totemModeDialogOpen.value = value
}

// On Android 12+ the Bluetooth permissions are requested first; otherwise the paired printers are listed
// and a status message is set.
private fun loadPairedPrinters(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>
) {
    // Permissions are checked only on Android 12 and later; on older versions the paired printers
    // are read directly. When the permission is missing, the early return leaves both the list and
    // the message unchanged until a permission result arrives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !printerManager.hasConnectPermission()) {
        // Scan and connect are requested together in one prompt, so the result map can hold a
        // separate answer for each.
        bluetoothPermissionLauncher.launch(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        )
        return
    }

    // The list is stored before the message is chosen, so the empty check below reads the fresh
    // list and not the previous one.
    setPairedPrinters(pairedPrinters, printerManager.pairedPrinters())
    // The first matching condition wins: a missing adapter outranks a disabled one, which outranks
    // an empty list. An empty string clears any earlier message.
    val nextMessage = when {
        !printerManager.isBluetoothAvailable -> "Este tablet não possui Bluetooth."
        !printerManager.isBluetoothEnabled -> "Ative o Bluetooth do tablet."
        getPairedPrinters(pairedPrinters).isEmpty() -> "Nenhuma impressora pareada foi encontrada."
        else -> ""
    }
    setPrinterMessage(printerMessage, nextMessage)
}

private fun getLiveServices(liveServices: MutableState<List<TotemServiceOption>>) = liveServices.value

private fun setLiveServices(liveServices: MutableState<List<TotemServiceOption>>, value: List<TotemServiceOption>) {
    liveServices.value = value
}

private fun getServicesLoaded(servicesLoaded: MutableState<Boolean>) = servicesLoaded.value

private fun setServicesLoaded(servicesLoaded: MutableState<Boolean>, value: Boolean) {
    servicesLoaded.value = value
}

private fun getLiveAskWhatsapp(liveAskWhatsapp: MutableState<Boolean>) = liveAskWhatsapp.value

private fun setLiveAskWhatsapp(liveAskWhatsapp: MutableState<Boolean>, value: Boolean) {
    liveAskWhatsapp.value = value
}

private fun getWhatsappCategoryId(whatsappCategoryId: MutableState<String?>) = whatsappCategoryId.value

private fun setWhatsappCategoryId(whatsappCategoryId: MutableState<String?>, value: String?) {
    whatsappCategoryId.value = value
}

private fun getWhatsappDialogOpen(whatsappDialogOpen: MutableState<Boolean>) = whatsappDialogOpen.value

private fun setWhatsappDialogOpen(whatsappDialogOpen: MutableState<Boolean>, value: Boolean) {
    whatsappDialogOpen.value = value
}

private fun getLiveAppearance(liveAppearance: MutableState<TotemAppearance>) = liveAppearance.value

private fun setLiveAppearance(liveAppearance: MutableState<TotemAppearance>, value: TotemAppearance) {
    liveAppearance.value = value
}

private fun getLiveLogoUrl(liveLogoUrl: MutableState<String?>) = liveLogoUrl.value

private fun setLiveLogoUrl(liveLogoUrl: MutableState<String?>, value: String?) {
    liveLogoUrl.value = value
}

private fun getLiveWeatherCity(liveWeatherCity: MutableState<String>) = liveWeatherCity.value

private fun setLiveWeatherCity(liveWeatherCity: MutableState<String>, value: String) {
    liveWeatherCity.value = value
}

private fun getCurrentTime(currentTime: MutableState<Long>) = currentTime.value

private fun setCurrentTime(currentTime: MutableState<Long>, value: Long) {
    currentTime.value = value
}

private fun getWeatherData(weatherData: MutableState<TotemWeatherResponse>) = weatherData.value

private fun setWeatherData(weatherData: MutableState<TotemWeatherResponse>, value: TotemWeatherResponse) {
    weatherData.value = value
}

private fun getFooterMessageIndex(footerMessageIndex: MutableState<Int>) = footerMessageIndex.value

private fun setFooterMessageIndex(footerMessageIndex: MutableState<Int>, value: Int) {
    footerMessageIndex.value = value
}

private fun getTicket(ticket: MutableState<TotemTicket?>) = ticket.value

private fun setTicket(ticket: MutableState<TotemTicket?>, value: TotemTicket?) {
    ticket.value = value
}

private fun getIssuingTicket(issuingTicket: MutableState<Boolean>) = issuingTicket.value

private fun setIssuingTicket(issuingTicket: MutableState<Boolean>, value: Boolean) {
    issuingTicket.value = value
}

private fun getTicketError(ticketError: MutableState<String?>) = ticketError.value

private fun setTicketError(ticketError: MutableState<String?>, value: String?) {
    ticketError.value = value
}

// Called with the Bluetooth permission result: refreshes the paired printers and reports a denied permission.
fun onPermissionResult(
    printerManager: BluetoothPrinterManager,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>,
    result: Map<String, Boolean>
) {
    // The list is refreshed even when permission was denied. The result map is not read; the grant
    // is checked again through the manager instead.
    setPairedPrinters(pairedPrinters, printerManager.pairedPrinters())
    // An empty message here also clears an earlier denial notice once permission is granted.
    setPrinterMessage(
        printerMessage,
        if (printerManager.hasConnectPermission()) "" else "Permissão Bluetooth não concedida."
    )
}
