package br.com.valratix.minhafila.totem

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

fun scrollToServicePage() {
    pagerScope.launch {
        // The target is capped at servicePages.size, so repeated calls stop advancing once that
        // index is reached. With 3 service pages, a call from page 3 animates to 3 again.
        pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(servicePages.size))
    }
}

fun scrollToFirstPage() {
    pagerScope.launch {
        pagerState.animateScrollToPage(0)
    }
}

@Composable
fun RowScope.ServiceButtonContent(
    service: TotemServiceOption,
    buttonHeight: Dp
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val title = service.name.orEmpty().uppercase()
        // Longer names get a smaller font so they still fit the button
        var titleSize = (buttonHeight.value * 0.24f).coerceIn(22f, 46f).toInt()
        when {
            title.length > 28 -> titleSize -= 10
            title.length > 18 -> titleSize -= 6
        }

        Text(
            text = title,
            fontSize = titleSize.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = (titleSize * 1.12f).sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )

        // Blank descriptions count as absent, so no empty padded line is added under the title.
        val description = service.description?.takeIf { it.isNotBlank() }
        if (description != null) {
            Text(
                text = description,
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = if (buttonHeight > 140.dp) 19.sp else 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

fun onServiceClick(selfService: TotemSelfService?) {
    // Issuing waits for the WhatsApp dialog; the category is kept so either confirm callback
    // issues for the same service.
    if (liveAskWhatsapp) {
        whatsappCategoryId = selfService?.categoryId
        whatsappDialogOpen = true
    } else {
        issueTicket(selfService?.categoryId)
    }
}

@Composable
fun RowScope.IssueButtonLabel() {
    if (issuingTicket) {
        CircularProgressIndicator(
            modifier = Modifier.height(25.dp),
            color = Color.White,
            strokeWidth = 3.dp
        )
    } else {
        // A null or blank label falls back to the default text.
        val label = selfService?.buttonLabel.takeIf { !it.isNullOrBlank() } ?: "Retire sua senha"
        Text(
            text = label.uppercase(),
            fontSize = 40.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 46.sp
        )
    }
}

fun resetTicketState() {
    ticket = null
    ticketError = ""
}

fun onWhatsappConfirmed() {
    // The dialog is closed before issuing, so it is already gone while issuingTicket is shown.
    whatsappDialogOpen = false
    issueTicket(whatsappCategoryId)
}

fun onWhatsappPhoneConfirmed(phone: String, consent: Boolean) {
    whatsappDialogOpen = false
    issueTicket(whatsappCategoryId, phone, consent)
}

fun closeTotemModeDialog() {
    totemModeDialogOpen = false
}

@Composable
fun TotemPrinterDialog(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    totemModeEnabled: Boolean,
    totemModeDialogOpen: Boolean,
    savedPrinter: SavedPrinter?,
    editablePrinter: SavedPrinter?,
    printerSettingsOpen: Boolean,
    pairedPrinters: List<BluetoothDevice>,
    printerMessage: String?,
    activity: MainActivity
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color.White,
        shadowElevation = 12.dp
    ) {
        PrinterDialogContent(
            printerManager = printerManager,
            bluetoothPermissionLauncher = bluetoothPermissionLauncher,
            totemModeEnabled = totemModeEnabled,
            totemModeDialogOpen = totemModeDialogOpen,
            savedPrinter = savedPrinter,
            editablePrinter = editablePrinter,
            printerSettingsOpen = printerSettingsOpen,
            pairedPrinters = pairedPrinters,
            printerMessage = printerMessage,
            activity = activity
        )
    }
}
