package br.com.valratix.minhafila.totem

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private fun openPrinterSettings(
    totemModeDialogOpen: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter?>,
    editablePrinter: MutableState<SavedBluetoothPrinter?>,
    printerSettingsOpen: MutableState<Boolean>,
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pairedPrinters: MutableState<List<SavedBluetoothPrinter>>,
    printerMessage: MutableState<String?>
) {
    // The totem mode dialog is closed before the settings open, so only one of the two dialogs is
    // shown at a time.
    setTotemModeDialogOpen(totemModeDialogOpen, false)
    // Edits go to a copy that starts from the saved printer, so the saved choice changes only when
    // the edit is saved.
    setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
    setPrinterSettingsOpen(printerSettingsOpen, true)
    // The paired printer list is reloaded each time the settings open, so printers paired since
    // the last visit show up.
    loadPairedPrinters(printerManager, bluetoothPermissionLauncher, pairedPrinters, printerMessage)
}

private fun closePrinterSettings(
    printerBusy: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter?>,
    editablePrinter: MutableState<SavedBluetoothPrinter?>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // Unsaved edits are discarded; the dialog stays open while a print job is running.
    if (!isPrinterBusy(printerBusy)) {
        setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
        setPrinterSettingsOpen(printerSettingsOpen, false)
    }
}

private fun closeTotemModeDialog(totemModeDialogOpen: MutableState<Boolean>) {
    setTotemModeDialogOpen(totemModeDialogOpen, false)
}

private fun toggleTotemMode(
    activity: MainActivity?,
    totemModeEnabled: MutableState<Boolean>,
    totemModeDialogOpen: MutableState<Boolean>
) {
    val nextValue = !isTotemModeEnabled(totemModeEnabled)
    // When there is no activity, only the state flips and the dialog still closes.
    activity?.applyTotemMode(nextValue)
    setTotemModeEnabled(totemModeEnabled, nextValue)
    setTotemModeDialogOpen(totemModeDialogOpen, false)
}

@Composable
private fun RowScope.TotemModeToggleLabel(totemModeEnabled: MutableState<Boolean>) {
    // The label names the action the toggle will take, not the current mode: "Desativar" while
    // totem mode is on.
    Text(
        text = if (isTotemModeEnabled(totemModeEnabled)) "Desativar" else "Ativar",
        fontWeight = FontWeight.Black
    )
}

@Composable
private fun PrinterSettingsSurface(
    editablePrinter: MutableState<SavedBluetoothPrinter?>,
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    session: TotemLoginResponse,
    company: TotemCompany,
    formattedTime: String,
    printerBusy: MutableState<Boolean>,
    pairedPrinters: MutableState<List<SavedBluetoothPrinter>>,
    printerMessage: MutableState<String?>,
    printerPreferences: TotemPrinterPreferences,
    savedPrinter: MutableState<SavedBluetoothPrinter?>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // The surface takes 92% of the available height, e.g. about 736dp on an 800dp screen.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .widthIn(max = 620.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color.White,
        shadowElevation = 12.dp
    ) {
        PrinterSettingsContent(
            editablePrinter = editablePrinter,
            printerManager = printerManager,
            bluetoothPermissionLauncher = bluetoothPermissionLauncher,
            scope = scope,
            session = session,
            company = company,
            formattedTime = formattedTime,
            printerBusy = printerBusy,
            pairedPrinters = pairedPrinters,
            printerMessage = printerMessage,
            printerPreferences = printerPreferences,
            savedPrinter = savedPrinter,
            printerSettingsOpen = printerSettingsOpen
        )
    }
}
