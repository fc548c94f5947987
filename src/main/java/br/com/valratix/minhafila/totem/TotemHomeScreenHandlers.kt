/*
 * Holds the handlers behind the totem home screen. Each one reads and writes MutableState holders
 * owned by the caller, through small get and set helpers. In the printer settings flow,
 * openPrinterSettings copies savedPrinter into editablePrinter. The select handlers change only
 * that copy. Save writes it through TotemPrinterPreferences and reloads it, while cancel and close
 * revert the copy to the saved printer. issueTicket calls the ticket API, shows the ticket, and
 * then prints it through BluetoothPrinterManager, retrying once. printerBusy is shared by the
 * print paths and blocks test prints and closing the settings while it is set. The remaining
 * helpers load paired printers behind the Android 12 permission check, toggle totem mode and
 * format phone numbers.
 */
package br.com.valratix.minhafila.totem

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

/**
 * Each helper pair below reads or writes one Compose state holder. Writing its value schedules
 * recomposition of any composable that read it.
 */
private fun getSavedPrinter(savedPrinter: MutableState<SavedBluetoothPrinter>) = savedPrinter.value

private fun setSavedPrinter(savedPrinter: MutableState<SavedBluetoothPrinter>, value: SavedBluetoothPrinter) {
    savedPrinter.value = value
}

/**
 * Unlike most helpers here this getter has no private modifier, so code outside this file can read
 * the working copy through it.
 */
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

/**
 * Public like setPrinterBusy below, so code outside this file can set the shared status text.
 */
fun setPrinterMessage(printerMessage: MutableState<String>, value: String) {
    printerMessage.value = value
}

private fun getPrinterBusy(printerBusy: MutableState<Boolean>) = printerBusy.value

/**
 * Within this file printerBusy is set back to false only in issueTicket's print paths.
 * onPrintTestClick hands the holder to printTestTicket.
 */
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
        !printerManager.isBluetoothAvailable() -> "Este tablet não possui Bluetooth."
        !printerManager.isBluetoothEnabled() -> "Ative o Bluetooth do tablet."
        getPairedPrinters(pairedPrinters).isEmpty() -> "Nenhuma impressora pareada foi encontrada."
        else -> ""
    }
    // The message is always written, so a successful reload replaces an earlier notice with an
    // empty string.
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

/**
 * Passing null empties the holder, and a freshly issued ticket replaces any earlier one.
 */
private fun setTicket(ticket: MutableState<TotemTicket?>, value: TotemTicket?) {
    ticket.value = value
}

private fun getIssuingTicket(issuingTicket: MutableState<Boolean>) = issuingTicket.value

private fun setIssuingTicket(issuingTicket: MutableState<Boolean>, value: Boolean) {
    issuingTicket.value = value
}

private fun getTicketError(ticketError: MutableState<String>) = ticketError.value

private fun setTicketError(ticketError: MutableState<String>, value: String) {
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

// Ticket-issuing routine for the totem screen: it validates the session, calls the API,
// then prints the ticket and updates the screen state.
internal fun issueTicket(
    session: TotemLoginResponse,
    scope: CoroutineScope,
    ticketError: MutableState<String>,
    issuingTicket: MutableState<Boolean>,
    ticket: MutableState<TotemTicket?>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerBusy: MutableState<Boolean>,
    printerMessage: MutableState<String>,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    screen: TotemScreen?,
    formattedTime: String,
    categoryId: String?,
    customerPhone: String? = null,
    customerConsent: Boolean? = null,
) {
    // The token is trimmed, and a blank one stops here before any request is sent.
    val token = session.token?.trim().orEmpty()
    if (token.isBlank()) {
        setTicketError(ticketError, "A sessão do Totem não foi encontrada.")
        return
    }

    // The flag is set before the coroutine starts, so a second tap during a request returns here
    // and no duplicate ticket is issued.
    if (getIssuingTicket(issuingTicket)) return

    setIssuingTicket(issuingTicket, true)
    // Any error from a previous attempt is cleared before the request starts.
    setTicketError(ticketError, "")

    scope.launch {
        try {
            // The token goes into a Bearer authorization header. categoryId, customerPhone and
            // customerConsent are sent as given and may each be null, the last two by default.
            val response = TotemApiClient.api.issueTicket(
                authorization = "Bearer $token",
                request = TotemTicketRequest(
                    categoryId = categoryId,
                    customerPhone = customerPhone,
                    customerConsent = customerConsent,
                )
            )
            // The body can be null and is checked together with the status below.
            val body = response.body()

            // A 2xx reply still counts as a failure unless ok is true and a ticket is present.
            if (!response.isSuccessful || body == null || body.ok != true || body.ticket == null) {
                // Reading the error body may throw or return null. Both cases leave errorText
                // null, and the next step then yields no parsed error.
                val errorText = try {
                    response.errorBody()?.string()
                } catch (_: Exception) {
                    null
                }
                // The error body is read with the same shape as a success reply. Its error text
                // wins over body.error, then the fixed message. Failures of reading or parsing
                // fall through to null.
                val parsedError = try {
                    Gson().fromJson(errorText, TotemTicketResponse::class.java)?.error
                } catch (_: Exception) {
                    null
                }
                // For example, a 400 with an error body carrying error "X" shows "X". A 200 with
                // ok false and error "Y" has no error body, so it shows "Y". A reply with neither
                // shows the fixed text.
                setTicketError(
                    ticketError,
                    parsedError
                        ?: body?.error
                        ?: "Não foi possível emitir a senha."
                )
                return@launch
            }

            // The failure check above returned whenever the ticket was null, so a ticket is
            // present here.
            val currentTicket = body.ticket
            // The ticket is shown before any printing, so it stays on screen when no printer is
            // set or printing fails.
            setTicket(ticket, currentTicket)

            // The saved printer is read when the ticket comes back, not when the issue tap
            // happened.
            if (!getSavedPrinter(savedPrinter).configured) {
                setPrinterMessage(
                    printerMessage,
                    "Senha gerada. Configure uma impressora Bluetooth para imprimir."
                )
                return@launch
            }

            // The busy flag is raised only once a ticket exists and a printer is configured, and
            // it is lowered on both the success and the retry path below.
            setPrinterBusy(printerBusy, true)
            setPrinterMessage(printerMessage, "Enviando senha para a impressora...")

            // The session's printer settings may be null. sendToPrinter then falls back to auto
            // cut and CP860.
            val printerConfig = session.printer

            // The local function closes over the issued ticket and the time string, so both
            // attempts print identical content.
            suspend fun printOnce(): BluetoothPrintResult {
                return sendToPrinter(
                    printerManager = printerManager,
                    company = company,
                    screen = screen,
                    issuedTicket = currentTicket,
                    formattedTime = formattedTime,
                    printerConfig = printerConfig,
                    savedPrinter = savedPrinter,
                )
            }

            val firstResult = printOnce()

            // On success the printer's own message is shown and no retry happens.
            if (firstResult.success) {
                setPrinterMessage(printerMessage, firstResult.message)
                setPrinterBusy(printerBusy, false)
                return@launch
            }

            // One retry after a short pause when the first print fails.
            setPrinterMessage(printerMessage, "Tentando imprimir novamente...")
            // There is only one retry, 800 ms after the first failure. The second result's message
            // is shown whether it succeeded or not.
            delay(800)

            // The retry reuses the same ticket, so a failed print never requests a second ticket
            // from the API.
            val secondResult = printOnce()
            setPrinterMessage(printerMessage, secondResult.message)
            setPrinterBusy(printerBusy, false)
        } catch (e: Exception) {
            // Exceptions from the request and from either print attempt end up here. The message
            // is the exception text, or the fixed fallback when it has none.
            setTicketError(
                ticketError,
                "Falha de comunicação: ${e.message ?: "erro não identificado"}"
            )
        } finally {
            // This runs on every exit, including the early return@launch paths and caught
            // exceptions, so the issuing flag is always cleared.
            setIssuingTicket(issuingTicket, false)
        }
    }
}

/**
 * Builds one print job from the issued ticket and the saved printer, and returns the manager's
 * result unchanged.
 */
private suspend fun sendToPrinter(
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    screen: TotemScreen?,
    issuedTicket: TotemTicket,
    formattedTime: String,
    printerConfig: TotemPrinter?,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
): BluetoothPrintResult {
    // The saved printer is read at each call, so the retry uses the current address, width and
    // copies.
    return printerManager.printTicket(
        address = getSavedPrinter(savedPrinter).address,
        companyName = company?.name ?: "Minha Fila",
        screenName = screen?.name ?: "Totem de Autoatendimento",
        ticketCode = issuedTicket.code ?: "",
        categoryName = issuedTicket.category?.name ?: "",
        issuedAt = formattedTime,
        paperWidth = getSavedPrinter(savedPrinter).paperWidth,
        copies = getSavedPrinter(savedPrinter).copies,
        autoCut = printerConfig?.autoCut ?: true,
        characterEncoding = printerConfig?.characterEncoding ?: "CP860",
        destinationName = issuedTicket.destination?.name ?: ""
    )
}

/**
 * Opens the printer settings so they start from the saved printer and a freshly loaded paired
 * list.
 */
internal fun openPrinterSettings(
    totemModeDialogOpen: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>,
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>
) {
    // The totem mode dialog is closed before the settings open, so only one of the two dialogs is
    // shown at a time.
    setTotemModeDialogOpen(totemModeDialogOpen, false)
    // Edits go to a copy that starts from the saved printer, so the saved choice changes only when
    // the edit is saved.
    setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
    // The settings are marked open before loading, so a permission prompt started by the load
    // appears over the open settings.
    setPrinterSettingsOpen(printerSettingsOpen, true)
    // The paired printer list is reloaded each time the settings open, so printers paired since
    // the last visit show up.
    loadPairedPrinters(printerManager, bluetoothPermissionLauncher, pairedPrinters, printerMessage)
}

/**
 * Closes the printer settings only when no print is running.
 */
internal fun closePrinterSettings(
    printerBusy: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // Unsaved edits are discarded; the dialog stays open while a print job is running.
    if (!getPrinterBusy(printerBusy)) {
        // The copy is reverted before the dialog closes, so reopening never shows half-made edits.
        setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
        setPrinterSettingsOpen(printerSettingsOpen, false)
    }
}

private fun closeTotemModeDialog(totemModeDialogOpen: MutableState<Boolean>) {
    setTotemModeDialogOpen(totemModeDialogOpen, false)
}

/**
 * Flips totem mode, applies it to the activity when there is one, and closes the totem mode
 * dialog.
 */
internal fun toggleTotemMode(
    activity: MainActivity?,
    totemModeEnabled: MutableState<Boolean>,
    totemModeDialogOpen: MutableState<Boolean>
) {
    // The next value comes from the state holder, not from the activity, so both stay in step only
    // while every change goes through here.
    val nextValue = !getTotemModeEnabled(totemModeEnabled)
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
        text = if (getTotemModeEnabled(totemModeEnabled)) "Desativar" else "Ativar",
        fontWeight = FontWeight.Black
    )
}

/**
 * Frames the printer settings content in a white, elevated surface at most 620dp wide, forwarding
 * every holder unchanged.
 */
@Composable
internal fun PrinterSettingsSurface(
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
        printerSettingsContent(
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

/**
 * Uses the same path as opening the settings, so without Bluetooth permission on Android 12 and
 * later this only shows the permission prompt.
 */
internal fun onLoadPrintersClick(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>
) {
    loadPairedPrinters(
        printerManager = printerManager,
        bluetoothPermissionLauncher = bluetoothPermissionLauncher,
        pairedPrinters = pairedPrinters,
        printerMessage = printerMessage
    )
}

/**
 * Starts a test print from the working copy, so a printer chosen but not yet saved can be tested.
 */
internal fun onPrintTestClick(
    scope: CoroutineScope,
    printerBusy: MutableState<Boolean>,
    printerMessage: MutableState<String>,
    session: TotemLoginResponse,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    formattedTime: String,
    editablePrinter: MutableState<SavedBluetoothPrinter>
) {
    // The guard reads the busy holder it is given, so a tap while another print has set that
    // holder does nothing.
    if (getPrinterBusy(printerBusy)) return

    // printerBusy gets true before launch, so a second tap arriving before the coroutine runs hits
    // the guard above; nothing in this function sets it back.
    setPrinterBusy(printerBusy, true)
    setPrinterMessage(printerMessage, "Enviando impressão de teste...")
    scope.launch {
        // printerBusy and printerMessage are handed to the coroutine, and formattedTime is the
        // string captured at click time.
        printTestTicket(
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

/**
 * While busy the button shows a 20dp spinner in place of its label, so the user sees the test
 * print running.
 */
@Composable
internal fun RowScope.PrintTestButtonContent(printerBusy: MutableState<Boolean>) {
    if (getPrinterBusy(printerBusy)) {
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
    setEditablePrinter(editablePrinter, getEditablePrinter(editablePrinter).copy(paperWidth = width))
    // The status line tells the user that the width change is not stored yet.
    setPrinterMessage(printerMessage, "Largura alterada. Toque em Salvar para confirmar.")
}

@Composable
internal fun RowScope.WidthLabel(width: Int) {
    Text("$width mm", fontWeight = FontWeight.Black)
}

/**
 * Like the width handler, this changes only the working copy and leaves the stored printer
 * untouched until Save.
 */
internal fun onCopiesSelected(
    quantity: Int,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    setEditablePrinter(editablePrinter, getEditablePrinter(editablePrinter).copy(copies = quantity))
    setPrinterMessage(printerMessage, "Quantidade de vias alterada. Toque em Salvar para confirmar.")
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
    setEditablePrinter(
        editablePrinter,
        getEditablePrinter(editablePrinter).copy(
            name = pairedPrinter.name,
            address = pairedPrinter.address
        )
    )
    setPrinterMessage(printerMessage, "Impressora selecionada. Toque em Salvar para confirmar.")
}

/**
 * Shows the printer name above its address in smaller text, both left-aligned across the full row
 * width.
 */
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

/**
 * Deletes the stored printer and resets both the saved printer and the working copy. The settings
 * dialog stays open.
 */
internal fun onRemovePrinterClick(
    printerPreferences: TotemPrinterPreferences,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>
) {
    // Preferences are cleared before loading, so the load below reads the emptied storage.
    printerPreferences.clear()
    // After clear, savedPrinter becomes whatever load returns for empty preferences, and the form
    // follows it.
    setSavedPrinter(savedPrinter, printerPreferences.load())
    setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
    setPrinterMessage(printerMessage, "Impressora removida.")
}

/**
 * Closes the settings without saving. Unlike closePrinterSettings, this ignores printerBusy and
 * closes even while a print runs.
 */
internal fun onCancelSettingsClick(
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // Unsaved edits are discarded by reverting the working copy before closing.
    setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
    setPrinterSettingsOpen(printerSettingsOpen, false)
}

/**
 * Persists the working copy and closes the settings, but only when a printer has been selected.
 */
internal fun onSaveSettingsClick(
    printerPreferences: TotemPrinterPreferences,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerMessage: MutableState<String>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>
) {
    // An unconfigured printer is never persisted; the settings stay open so the user can pick one.
    if (!getEditablePrinter(editablePrinter).configured) {
        setPrinterMessage(printerMessage, "Selecione uma impressora antes de salvar.")
        return
    }

    printerPreferences.save(getEditablePrinter(editablePrinter))
    // Reloading after save makes savedPrinter hold what storage returns rather than the in-memory
    // edit.
    setSavedPrinter(savedPrinter, printerPreferences.load())
    // The working copy restarts from the stored values, so later edits compare against what was
    // actually saved.
    setEditablePrinter(editablePrinter, getSavedPrinter(savedPrinter))
    setPrinterMessage(printerMessage, "Configuração da impressora salva.")
    // The settings close only after a successful save. The validation return above leaves them
    // open.
    setPrinterSettingsOpen(printerSettingsOpen, false)
}

// Formats up to 11 digits as "(DD) NNNN-NNNN", or "(DD) NNNNN-NNNN" when there are 11 digits.
internal fun formatTotemPhone(value: String): String {
    // Non-digit characters are dropped and anything past the 11th digit is discarded, so pasted
    // text with punctuation or extra digits still yields at most 11 digits.
    val digits = value.filter { it.isDigit() }.take(11)
    return when {
        // No digits at all, including an empty input or one with only punctuation, gives an empty
        // string.
        digits.isEmpty() -> ""
        // While only the area code is being typed, the result stays open-ended, e.g. "1" gives
        // "(1".
        digits.length <= 2 -> "($digits"
        else -> {
            // With at least three digits, the first two are the area code and the rest form the
            // number.
            val area = digits.substring(0, 2)
            val number = digits.substring(2)
            // Up to four number digits get no hyphen, e.g. "119876" gives "(11) 9876".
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
