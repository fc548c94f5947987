package br.com.valratix.minhafila.totem

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Ticket-issuing routine for the totem screen: it validates the session, calls the API,
// then prints the ticket and updates the screen state.
private fun issueTicket(
    session: TotemLoginResponse,
    scope: CoroutineScope,
    ticketError: MutableState<String>,
    issuingTicket: MutableState<Boolean>,
    ticket: MutableState<TotemTicket>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerBusy: MutableState<Boolean>,
    printerMessage: MutableState<String>,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    screen: TotemScreen?,
    formattedTime: String?,
    categoryId: String?,
    customerPhone: String?,
    customerConsent: Boolean?,
) {
    // The token is trimmed, and a blank one stops here before any request is sent.
    val token = session.token?.trim().orEmpty()
    if (token.isBlank()) {
        setTicketError(ticketError, "A sessão do Totem não foi encontrada.")
        return
    }

    // The flag is set before the coroutine starts, so a second tap during a request returns here
    // and no duplicate ticket is issued.
    if (readIssuingTicket(issuingTicket)) return

    setIssuingTicket(issuingTicket, true)
    setTicketError(ticketError, "")

    scope.launch {
        try {
            val response = TotemApiClient.api.issueTicket(
                bearerToken = "Bearer $token",
                body = TotemTicketRequest(
                    categoryId = categoryId,
                    customerPhone = customerPhone,
                    customerPhoneConsent = customerConsent,
                )
            )
            val body = response.body()

            // A 2xx reply still counts as a failure unless ok is true and a ticket is present.
            if (!response.isSuccessful || body == null || body.ok != true || body.ticket == null) {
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
                setTicketError(
                    ticketError,
                    parsedError
                        ?: body?.error
                        ?: "Não foi possível emitir a senha."
                )
                return@launch
            }

            val currentTicket = body.ticket
            // The ticket is shown before any printing, so it stays on screen when no printer is
            // set or printing fails.
            setTicket(ticket, currentTicket)

            if (!readSavedPrinter(savedPrinter).configured) {
                setPrinterMessage(
                    printerMessage,
                    "Senha gerada. Configure uma impressora Bluetooth para imprimir."
                )
                return@launch
            }

            setPrinterBusy(printerBusy, true)
            setPrinterMessage(printerMessage, "Enviando senha para a impressora...")

            val printerConfig = session.printer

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

            val secondResult = printOnce()
            setPrinterMessage(printerMessage, secondResult.message)
            setPrinterBusy(printerBusy, false)
        } catch (e: Exception) {
            val currentError = e.message
            setTicketError(
                ticketError,
                "Falha de comunicação: ${currentError ?: "erro não identificado"}"
            )
        } finally {
            // This runs on every exit, including the early return@launch paths and caught
            // exceptions, so the issuing flag is always cleared.
            setIssuingTicket(issuingTicket, false)
        }
    }
}

private suspend fun sendToPrinter(
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    screen: TotemScreen?,
    issuedTicket: TotemTicket,
    formattedTime: String?,
    printerConfig: TotemPrinter?,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
): BluetoothPrintResult {
    // The saved printer is read at each call, so the retry uses the current address, width and
    // copies.
    return printerManager.printTicket(
        address = readSavedPrinter(savedPrinter).address,
        companyName = company?.name ?: "Minha Fila",
        screenName = screen?.name ?: "Totem de Autoatendimento",
        ticketCode = issuedTicket.code ?: "",
        categoryName = issuedTicket.category?.name ?: "",
        issuedAt = formattedTime!!,
        paperWidth = readSavedPrinter(savedPrinter).paperWidth,
        copies = readSavedPrinter(savedPrinter).copies,
        autoCut = printerConfig?.autoCut ?: true,
        encoding = printerConfig?.characterEncoding ?: "CP860",
        destinationName = issuedTicket.destination?.name ?: ""
    )
}
