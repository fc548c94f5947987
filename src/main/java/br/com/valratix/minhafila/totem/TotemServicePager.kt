/*
 * Lays out one page of self-service buttons and routes a button tap. The caller passes services
 * already split into pages. HorizontalPagerPage picks the list at index, measures its space with
 * BoxWithConstraints to choose one or two columns and a button height, and renders the buttons as
 * a grid. Each tap goes to onServiceClick, which either hands the service id to the WhatsApp
 * question through shared MutableState or calls issueTicket directly. All flags and results live
 * in caller-owned MutableState holders, so a tap's writes recompose the caller, and issuingTicket
 * disables every button on the page while it is true.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The home screen's service pager: the page count, each page's button grid,
// and the click handling for a service button.
private fun servicePageCount(servicePages: List<List<TotemServiceOption>>): Int {
    // Returns the number of pre-split pages, so an empty list gives 0 pages.
    return servicePages.size
}

/**
 * Renders only the page at index. The caller supplies the services already split into pages and
 * keeps all the MutableState holders.
 */
@Composable
private fun HorizontalPagerPage(
    servicePages: List<List<TotemServiceOption>>,
    selfService: TotemSelfService?,
    accentColor: Color,
    liveAskWhatsapp: MutableState<Boolean>,
    session: TotemLoginResponse,
    scope: kotlinx.coroutines.CoroutineScope,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    currentScreen: TotemScreen?,
    nowLabel: String,
    issuingTicket: MutableState<Boolean>,
    whatsappCategoryId: MutableState<String?>,
    whatsappDialogOpen: MutableState<Boolean>,
    ticketError: MutableState<String>,
    ticket: MutableState<TotemTicket?>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerBusy: MutableState<Boolean>,
    printerError: MutableState<String>,
    index: Int
) {
    // index must be within servicePages, or this throws.
    val pageServices = servicePages[index]

    // BoxWithConstraints exposes the incoming maxWidth and maxHeight, which drive both the column
    // count and the row height below.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Two columns only in landscape and when there is more than one service.
        val columns = if (maxWidth > maxHeight && pageServices.size > 1) 2 else 1
        // The same 12dp spacing goes between rows and between buttons in a row, and the row gaps
        // are subtracted from the height below.
        val gap = 12.dp
        // Ceiling division: 5 services in 2 columns give (5 + 1) / 2 = 3 rows. The floor of 1
        // keeps an empty page from dividing by zero on the next line.
        val rows = ((pageServices.size + columns - 1) / columns).coerceAtLeast(1)
        // Each row's share of the height once the gaps between rows are taken out. For example,
        // 600dp across 3 rows with 12dp gaps gives (600 - 24) / 3 = 192dp.
        val availableHeight = (maxHeight - (gap * (rows - 1))) / rows
        // Clamps the share to 64dp at minimum. A single row may grow to 260dp, while several rows
        // are capped at 180dp, so the 192dp above becomes 180dp.
        val buttonHeight = availableHeight.coerceIn(64.dp, if (rows == 1) 260.dp else 180.dp)
        // Rows are spaced 12dp apart and centred vertically. When the clamped buttonHeight is
        // smaller than each row's share, the leftover height is split above and below the grid.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(gap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start
        ) {
            // The last chunk holds fewer than columns services when the count doesn't divide
            // evenly.
            pageServices.chunked(columns).forEach { rowServices ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every button on the page follows this rule. It is disabled while a ticket is
                    // being issued, and disabled when selfService is present and its enabled value
                    // is exactly false. A null selfService, or any enabled value other than false,
                    // leaves the buttons on.
                    rowServices.forEach { service ->
                        val enabled = !issuingTicket.value && (selfService == null || selfService.enabled != false)
                        // The click forwards the caller's holders unchanged, so whatever the tap
                        // produces lands in the caller's state.
                        Button(
                            onClick = {
                                service.onServiceClick(
                                    liveAskWhatsapp = liveAskWhatsapp,
                                    whatsappCategoryId = whatsappCategoryId,
                                    whatsappDialogOpen = whatsappDialogOpen,
                                    session = session,
                                    scope = scope,
                                    ticketError = ticketError,
                                    issuingTicket = issuingTicket,
                                    ticket = ticket,
                                    savedPrinter = savedPrinter,
                                    printerBusy = printerBusy,
                                    printerError = printerError,
                                    printerManager = printerManager,
                                    company = company,
                                    currentScreen = currentScreen,
                                    nowLabel = nowLabel
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(buttonHeight),
                            shape = MaterialTheme.shapes.medium,
                            enabled = enabled,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accentColor
                            )
                        ) {
                            // The computed height goes to the content as well as to the modifier.
                            ServiceButtonContent(service = service, buttonHeight = buttonHeight)
                        }
                    }
                    // Keeps a lone button in a short row at half width.
                    if (rowServices.size < columns) {
                        // For example, 3 services in 2 columns give rows [a, b] and [c]. The
                        // spacer takes the second weight, so c stays as wide as a.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Routes a service click either to the WhatsApp dialog or straight to issuing a ticket for this
 * service's id.
 */
private fun TotemServiceOption.onServiceClick(
    liveAskWhatsapp: MutableState<Boolean>,
    whatsappCategoryId: MutableState<String?>,
    whatsappDialogOpen: MutableState<Boolean>,
    session: TotemLoginResponse,
    scope: kotlinx.coroutines.CoroutineScope,
    ticketError: MutableState<String>,
    issuingTicket: MutableState<Boolean>,
    ticket: MutableState<TotemTicket?>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    printerBusy: MutableState<Boolean>,
    printerError: MutableState<String>,
    printerManager: BluetoothPrinterManager,
    company: TotemCompany?,
    currentScreen: TotemScreen?,
    nowLabel: String
) {
    // With the WhatsApp question on, no ticket is issued here. The category id is stored before
    // the dialog opens, so the dialog has it when it shows.
    if (liveAskWhatsapp.value) {
        whatsappCategoryId.value = id
        whatsappDialogOpen.value = true
    } else {
        // The service's id becomes categoryId, and printerError is passed as issueTicket's
        // printerMessage, so printer messages from issuing land in the page's error holder.
        issueTicket(
            session = session,
            scope = scope,
            ticketError = ticketError,
            issuingTicket = issuingTicket,
            ticket = ticket,
            savedPrinter = savedPrinter,
            printerBusy = printerBusy,
            printerMessage = printerError,
            printerManager = printerManager,
            company = company,
            screen = currentScreen,
            formattedTime = nowLabel,
            categoryId = id
        )
    }
}
