/*
 * Lays out the printer settings panel from state holders owned by the caller and passes each
 * button press to a named handler function together with the states that handler receives. Choices
 * of printer, paper width and copies are handed over with editablePrinter. That value drives the
 * selected-printer card, the highlighted buttons and the test print. printerBusy gates every
 * control. printerMessage is shared by all handlers and drawn as one coloured line near the
 * bottom. The paired-device buttons are built from pairedPrinters, which is also passed to the
 * refresh handler.
 */
package br.com.valratix.minhafila.totem

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

// Printer settings section of the totem home screen: paired printer choice,
// paper width, number of copies and the save / cancel actions.
@Composable
fun printerSettingsContent(
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    session: TotemLoginResponse,
    company: TotemCompany?,
    formattedTime: String,
    printerBusy: MutableState<Boolean>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>,
    printerPreferences: TotemPrinterPreferences,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // The content can be taller than a tablet screen in landscape, so the whole section scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        // The title row holds an icon tile and the heading, 12dp apart and centred vertically
        // against each other.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile is a fixed 44dp square with a light fill in the theme's large shape, and
            // the emoji is centred inside it.
            Box(
                modifier = Modifier
                    .width(44.dp)
                    .height(44.dp)
                    .background(Color(0xFFE0F2FE), MaterialTheme.shapes.large),
                contentAlignment = Alignment.Center
            ) {
                Text("🖨️", fontSize = 22.sp)
            }
            Text("Configuração da impressora", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color(0xFF0F2D4A))
        }
        Text(
            "Selecione uma impressora que já esteja pareada nas configurações Bluetooth do tablet.",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF64748B),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )

        // The card shows the printer held in editablePrinter, which may not have been saved yet.
        if (editablePrinter.value.configured) {
            // Modifier order matters here. The top padding sits outside the card, then the border
            // and background are drawn in the large shape, and the final 14dp padding insets the
            // text inside them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .border(1.dp, Color(0xFF99F6E4), MaterialTheme.shapes.large)
                    .background(Color(0xFFF0FDFA), MaterialTheme.shapes.large)
                    .padding(14.dp)
            ) {
                Text("Impressora selecionada", fontWeight = FontWeight.Black, color = Color(0xFF0F766E), fontSize = 11.sp)
                Text(editablePrinter.value.name, fontWeight = FontWeight.Black, color = Color(0xFF0F2D4A), fontSize = 17.sp, modifier = Modifier.padding(top = 4.dp))
                // The address appears under the name because it is the field matched against the
                // paired list below to pick the highlighted entry.
                Text(editablePrinter.value.address, color = Color(0xFF64748B), fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }

        // Every control here checks printerBusy, so nothing can change the printer, width or
        // copies while a print is running.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
        ) {
            // The refresh is given the permission launcher so it can ask for Bluetooth access. The
            // list here shows only devices already paired in the system settings.
            OutlinedButton(
                onClick = {
                    onLoadPrintersClick(printerManager, bluetoothPermissionLauncher, pairedPrinters, printerMessage)
                },
                enabled = !printerBusy.value,
                modifier = Modifier.weight(1f)
            ) { Text("Atualizar lista") }

            // The test print passes editablePrinter, the values still being edited, so a printer,
            // width or copy count can be tried before Salvar. The button appears only once a
            // printer has been chosen.
            if (editablePrinter.value.configured) {
                // Both buttons in this row carry weight(1f), so they split it in half. When this
                // button is absent, the refresh button fills the whole width. Its handler also
                // receives scope, session, company and formattedTime, and its label comes from
                // PrintTestButtonContent, which reads printerBusy.
                Button(
                    onClick = {
                        onPrintTestClick(scope, printerBusy, printerMessage, session, printerManager, company, formattedTime, editablePrinter)
                    },
                    enabled = !printerBusy.value,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0891B2))
                ) { PrintTestButtonContent(printerBusy) }
            }
        }

        // The width and copy sections sit in one column, so a single 22dp gap separates them from
        // the buttons above.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
        ) {
            Text("Largura do papel", fontWeight = FontWeight.Black, color = Color(0xFF0F2D4A), fontSize = 14.sp)
            // Each width button takes weight(1f), so the two options split the row evenly.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                // Only 58 and 80 are offered. If the current paperWidth holds any other value,
                // neither button is highlighted until one is tapped.
                listOf(58, 80).forEach { width ->
                    val selected = editablePrinter.value.paperWidth == width
                    // Width, copy and printer selections receive only editablePrinter and the
                    // message state, not printerPreferences. Only Salvar and "Remover impressora"
                    // are handed the preferences store.
                    Button(
                        onClick = { onWidthSelected(width, editablePrinter, printerMessage) },
                        enabled = !printerBusy.value,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selected) Color(0xFF0F766E) else Color(0xFFE2E8F0),
                            contentColor = if (selected) Color.White else Color(0xFF0F2D4A)
                        )
                    ) { WidthLabel(width) }
                }
            }

            // This label needs its own 18dp top padding because it sits directly under the width
            // row in the same column.
            Text(
                "Quantidade de vias",
                modifier = Modifier.padding(top = 18.dp),
                fontWeight = FontWeight.Black,
                color = Color(0xFF0F2D4A),
                fontSize = 14.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                // The copy count is limited to 1–3 here. A copies value outside that range shows
                // no selected button.
                listOf(1, 2, 3).forEach { count ->
                    val selected = editablePrinter.value.copies == count
                    // The copy buttons follow the same pattern as the width buttons. Three
                    // equal-weight buttons pass the tapped count to onCopiesSelected, and
                    // CopiesLabel draws each label.
                    Button(
                        onClick = { onCopiesSelected(count, editablePrinter, printerMessage) },
                        enabled = !printerBusy.value,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selected) Color(0xFF0F766E) else Color(0xFFE2E8F0),
                            contentColor = if (selected) Color.White else Color(0xFF0F2D4A)
                        )
                    ) { CopiesLabel(count) }
                }
            }
        }

        Text(
            "Dispositivos pareados",
            modifier = Modifier.padding(top = 22.dp),
            fontWeight = FontWeight.Black,
            color = Color(0xFF0F2D4A),
            fontSize = 14.sp
        )
        // An empty list gets an explanatory text instead of buttons. This is the state until a
        // refresh finds paired devices.
        if (pairedPrinters.value.isEmpty()) {
            Text(
                "Nenhuma impressora pareada encontrada. Faça o pareamento nas configurações Bluetooth do Android e toque em Atualizar lista.",
                modifier = Modifier.padding(top = 10.dp),
                color = Color(0xFF64748B),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        } else {
            // This column puts 8dp between the 54dp device buttons. It does not scroll by itself,
            // so a long list relies on the outer vertical scroll of the whole panel.
            Column(
                modifier = Modifier.padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A printer is highlighted by matching address, not name, so two devices with the
                // same name are told apart. If the current address is not in the list, nothing is
                // highlighted.
                pairedPrinters.value.forEach { printer ->
                    val selected = editablePrinter.value.address == printer.address
                    // A tap passes the whole PairedBluetoothPrinter to onPairedPrinterSelected
                    // together with editablePrinter and printerMessage. PairedPrinterItem draws
                    // the button's content.
                    Button(
                        onClick = { onPairedPrinterSelected(printer, editablePrinter, printerMessage) },
                        enabled = !printerBusy.value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selected) Color(0xFF0F766E) else Color(0xFFE2E8F0),
                            contentColor = if (selected) Color.White else Color(0xFF0F2D4A)
                        )
                    ) { PairedPrinterItem(printer) }
                }
            }
        }

        // A blank message shows no text at all. The colour below depends on Portuguese words in
        // the message, so rewording messages in the helpers changes how they are coloured.
        if (printerMessage.value.isNotBlank()) {
            // The message is read once into a local, so both contains checks and the drawn text
            // use the same value.
            val message = printerMessage.value
            // Example: "Impressora selecionada" contains "selecionada" and is drawn green.
            // "IMPRESSO COM SUCESSO" also matches because case is ignored. Text containing neither
            // word, such as "Falha ao imprimir", is drawn amber.
            Text(
                message,
                modifier = Modifier.padding(top = 16.dp),
                // Success and selection messages in green, everything else as a warning
                color = if (!message.contains("sucesso", ignoreCase = true) &&
                    !message.contains("selecionada", ignoreCase = true)
                ) Color(0xFFB45309) else Color(0xFF15803D),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // SpaceBetween pushes the first child, the remove button or its spacer, to the left and
        // the Cancel/Salvar group to the right.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
        ) {
            // Removal is offered only while a printer is configured. It receives
            // printerPreferences together with both savedPrinter and editablePrinter.
            if (editablePrinter.value.configured) {
                OutlinedButton(
                    onClick = { onRemovePrinterClick(printerPreferences, savedPrinter, editablePrinter, printerMessage) },
                    enabled = !printerBusy.value
                ) { Text("Remover impressora") }
            } else {
                // With only one child, SpaceBetween would place the Cancel/Save group at the
                // start. This 1 dp spacer keeps that group pushed to the right edge when there is
                // no remove button.
                Spacer(Modifier.width(1.dp))
            }
            // Cancel and Salvar are grouped 10dp apart so they always sit together at the right
            // end.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel receives savedPrinter, editablePrinter and printerSettingsOpen, but not
                // printerPreferences.
                OutlinedButton(
                    onClick = { onCancelSettingsClick(savedPrinter, editablePrinter, printerSettingsOpen) },
                    enabled = !printerBusy.value
                ) { Text("Cancelar") }
                // Salvar receives both the edited and the saved printer states, the preferences
                // store, the message state and printerSettingsOpen.
                Button(
                    onClick = {
                        onSaveSettingsClick(printerPreferences, editablePrinter, printerMessage, savedPrinter, printerSettingsOpen)
                    },
                    enabled = !printerBusy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))
                ) { Text("Salvar") }
            }
        }
    }
}
