/*
 * Provides small pieces of the totem home screen: two helpers that start pager scrolls in a
 * coroutine, the content of a service button, and the dialog surface that wraps the totem mode
 * content. The scroll helpers only launch work on the scope they are given, so they return before
 * any scroll finishes. The service button sizes its title from the button height and then shrinks
 * it for long names. The dialog adds only a white, width-capped, elevated surface and passes every
 * state holder unchanged to totemModeContent.
 */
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The scroll is delegated to scrollToNextPage inside a new coroutine, so a caller outside a
 * suspend context can trigger it and this function returns at once.
 */
fun scrollToServicePage(pagerScope: CoroutineScope, pagerState: PagerState, servicePages: List<List<TotemServiceOption>>) {
    pagerScope.launch {
        scrollToNextPage(pagerState, servicePages)
    }
}

/**
 * animateScrollToPage suspends until the animation ends, which is why it runs in a launched
 * coroutine and not in the caller's thread.
 */
fun scrollToFirstPage(pagerScope: CoroutineScope, pagerState: PagerState) {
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
        // A null name becomes an empty title, and the length checks below measure the uppercased
        // string.
        val title = service.name.orEmpty().uppercase()
        // Longer names get a smaller font so they still fit the button
        var titleSize = (buttonHeight.value * 0.24f).coerceIn(22f, 46f).toInt()
        // The 22 to 46 range is applied before the cut, so the cut can go below 22: a 100dp button
        // gives 24, which falls to 18 for a 20-character title; an 80dp button gives 22 (raised
        // from 19), which falls to 12 for a 30-character title.
        when {
            title.length > 28 -> titleSize -= 10
            title.length > 18 -> titleSize -= 6
        }

        // Line height stays at 1.12 times the font size, e.g. 24sp text gets about 26.9sp lines,
        // and text beyond three lines ends in an ellipsis.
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
            // The description font depends only on the button height: above 140dp it is 19sp,
            // otherwise 15sp. It is limited to one line.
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

@Composable
fun TotemPrinterDialog(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    totemModeEnabled: MutableState<Boolean>,
    totemModeDialogOpen: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>,
    activity: MainActivity?
) {
    // The surface fills the available width up to 520dp, so it spans narrow screens but does not
    // stretch on wide tablets.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color.White,
        shadowElevation = 12.dp
    ) {
        // Every state holder is forwarded as is, so changes made inside the content reach the same
        // holders the caller owns.
        totemModeContent(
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
