package br.com.valratix.minhafila.totem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
private fun TotemWhatsappDialog(
    accentColor: Color,
    onSkip: () -> Unit,
    onConfirm: (String, Boolean) -> Unit
) {
    val phoneField = remember { mutableStateOf(TextFieldValue("")) }
    val phone = phoneField.value.text
    val consent = remember { mutableStateOf(false) }
    val lastTouch = remember { mutableStateOf(System.currentTimeMillis()) }

    // Skips the dialog after 40 seconds without a new touch
    LaunchedEffect(lastTouch.value) {
        // Changing lastTouch restarts this effect and cancels the pending delay, so the countdown
        // always runs from the latest touch.
        delay(40_000)
        onSkip()
    }

    // Spaces, dashes or other formatting in the typed phone are dropped; only digits reach the
    // content.
    val digits = phone.filter { it.isDigit() }

    // Back press or an outside tap counts as skipping.
    Dialog(onDismissRequest = onSkip) {
        Surface(shape = MaterialTheme.shapes.large, color = Color.White) {
            TotemWhatsappDialogSurfaceContent(
                phoneField = phoneField,
                lastTouch = lastTouch,
                consent = consent,
                onSkip = onSkip,
                digits = digits,
                accentColor = accentColor,
                onConfirm = onConfirm
            )
        }
    }
}
