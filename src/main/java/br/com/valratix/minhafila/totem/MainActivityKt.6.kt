package br.com.valratix.minhafila.totem

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onLoadPrintersClick(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>
) {
    TotemHomeScreenloadPairedPrinters(
        printerManager = printerManager,
        bluetoothPermissionLauncher = bluetoothPermissionLauncher,
        pairedPrinters = pairedPrinters,
        printerMessage = printerMessage
    )
}

internal fun onPrintTestClick(
    scope: CoroutineScope,
    printerBusy: MutableState<Boolean>,
    printerMessage: MutableState<String>,
    session: TotemLoginResponse,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany,
    formattedTime: String,
    editablePrinter: MutableState<SavedBluetoothPrinter>
) {
    if (printerBusy.TotemHomeScreenLambda64()) return

    // printerBusy gets true before launch, so a second tap arriving before the coroutine runs hits
    // the guard above; nothing in this function sets it back.
    printerBusy.TotemHomeScreenLambda65(true)
    printerMessage.TotemHomeScreenLambda62("Enviando impressão de teste...")
    scope.launch {
        // printerBusy and printerMessage are handed to the coroutine, and formattedTime is the
        // string captured at click time.
        TotemHomeScreenPrintTest(
            session = session,
            printerManager = printerManager,
            company = company,
            formattedTime = formattedTime,
            editablePrinter = editablePrinter,
            printerMessage = printerMessage,
            printerBusy = printerBusy
        )
    }
}

@Composable
internal fun RowScope.PrintTestButtonContent(printerBusy: MutableState<Boolean>) {
    if (printerBusy.TotemHomeScreenLambda64()) {
        CircularProgressIndicator(
            modifier = Modifier.height(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Imprimir teste", fontWeight = FontWeight.Black)
    }
}

internal fun onWidthSelected(
    width: Int,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    // Only the working copy changes; nothing is stored until Save.
    editablePrinter.TotemHomeScreenLambda53(editablePrinter.TotemHomeScreenLambda52().copy(width = width))
    printerMessage.TotemHomeScreenLambda62("Largura alterada. Toque em Salvar para confirmar.")
}

@Composable
internal fun RowScope.WidthLabel(width: Int) {
    Text("$width mm", fontWeight = FontWeight.Black)
}

internal fun onCopiesSelected(
    quantity: Int,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    editablePrinter.TotemHomeScreenLambda53(editablePrinter.TotemHomeScreenLambda52().copy(quantity = quantity))
    printerMessage.TotemHomeScreenLambda62("Quantidade de vias alterada. Toque em Salvar para confirmar.")
}

@Composable
internal fun RowScope.CopiesLabel(quantity: Int) {
    // Only exactly 1 takes the singular, so 0 shows "0 vias".
    Text(
        text = if (quantity == 1) "1 via" else "$quantity vias",
        fontWeight = FontWeight.Black
    )
}

internal fun onPairedPrinterSelected(
    pairedPrinter: PairedBluetoothPrinter,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    // Name and address are replaced together while width and quantity are kept.
    editablePrinter.TotemHomeScreenLambda53(
        editablePrinter.TotemHomeScreenLambda52().copy(
            name = pairedPrinter.name,
            address = pairedPrinter.address
        )
    )
    printerMessage.TotemHomeScreenLambda62("Impressora selecionada. Toque em Salvar para confirmar.")
}

@Composable
internal fun RowScope.PairedPrinterItem(pairedPrinter: PairedBluetoothPrinter) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(pairedPrinter.name, fontWeight = FontWeight.Black)
        Text(pairedPrinter.address, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

internal fun onRemovePrinterClick(
    printerPreferences: TotemPrinterPreferences,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    printerPreferences.clear()
    // After clear, savedPrinter becomes whatever load returns for empty preferences, and the form
    // follows it.
    savedPrinter.TotemHomeScreenLambda50(printerPreferences.load())
    editablePrinter.TotemHomeScreenLambda53(savedPrinter.TotemHomeScreenLambda49())
    printerMessage.TotemHomeScreenLambda62("Impressora removida.")
}

internal fun onCancelSettingsClick(
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // Unsaved edits are discarded by reverting the working copy before closing.
    editablePrinter.TotemHomeScreenLambda53(savedPrinter.TotemHomeScreenLambda49())
    printerSettingsOpen.TotemHomeScreenLambda59(false)
}

internal fun onSaveSettingsClick(
    printerPreferences: TotemPrinterPreferences,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // An unconfigured printer is never persisted; the settings stay open so the user can pick one.
    if (!editablePrinter.TotemHomeScreenLambda52().configured) {
        printerMessage.TotemHomeScreenLambda62("Selecione uma impressora antes de salvar.")
        return
    }

    printerPreferences.save(editablePrinter.TotemHomeScreenLambda52())
    // Reloading after save makes savedPrinter hold what storage returns rather than the in-memory
    // edit.
    savedPrinter.TotemHomeScreenLambda50(printerPreferences.load())
    // The working copy restarts from the stored values, so later edits compare against what was
    // actually saved.
    editablePrinter.TotemHomeScreenLambda53(savedPrinter.TotemHomeScreenLambda49())
    printerMessage.TotemHomeScreenLambda62("Configuração da impressora salva.")
    printerSettingsOpen.TotemHomeScreenLambda59(false)
}

// Formats up to 11 digits as "(DD) NNNN-NNNN", or "(DD) NNNNN-NNNN" when there are 11 digits.
private fun formatTotemPhone(value: String): String {
    // Non-digit characters are dropped and anything past the 11th digit is discarded, so pasted
    // text with punctuation or extra digits still yields at most 11 digits.
    val digits = value.filter { it.isDigit() }.take(11)
    return when {
        digits.isEmpty() -> ""
        // While only the area code is being typed, the result stays open-ended, e.g. "1" gives
        // "(1".
        digits.length <= 2 -> "($digits"
        else -> {
            val area = digits.substring(0, 2)
            val number = digits.substring(2)
            if (number.length <= 4) {
                "($area) $number"
            } else {
                // The five-digit prefix applies only at exactly 11 digits, so the hyphen moves
                // while typing: "1198765" gives "(11) 9876-5", "11987654321" gives "(11)
                // 98765-4321", and "1132654321" gives "(11) 3265-4321".
                val splitAt = if (digits.length == 11) 5 else 4
                "($area) ${number.take(splitAt)}-${number.drop(splitAt)}"
            }
        }
    }
}
