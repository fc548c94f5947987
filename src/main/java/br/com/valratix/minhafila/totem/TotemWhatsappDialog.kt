/*
 * Asks a totem user for an optional WhatsApp number and communication consent, then reports the
 * result through callbacks. TotemWhatsappDialog owns the phone text, the consent flag and the
 * last-interaction time as remembered state and passes these holders to the surface content. The
 * content's handlers write back through small MutableState extension functions. Every edit of the
 * phone or the consent refreshes the interaction time, which restarts a 40-second timer that calls
 * onSkip. Confirm sends only the phone's digits plus the consent flag and needs at least 10
 * digits, while skip, back, an outside tap and the timeout all end in onSkip.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState

/**
 * The dialog never hides itself. It stays composed until the caller stops showing it in response
 * to onSkip or onConfirm.
 */
@Composable
internal fun TotemWhatsappDialog(
    accentColor: Color,
    onSkip: () -> Unit,
    onConfirm: (String, Boolean) -> Unit
) {
    // Held as a TextFieldValue rather than a String so the handler can place the cursor after
    // reformatting.
    val phoneField = remember { mutableStateOf(TextFieldValue("")) }
    // Reading the text during composition means each edit recomposes this function and recomputes
    // digits.
    val phone = phoneField.value.text
    val consent = remember { mutableStateOf(false) }
    // Starts at first composition, so the 40-second countdown runs even if the user never touches
    // the dialog.
    val lastTouch = remember { mutableStateOf(System.currentTimeMillis()) }

    // Skips the dialog after 40 seconds without a new touch
    LaunchedEffect(lastTouch.value) {
        // Changing lastTouch restarts this effect and cancels the pending delay, so the countdown
        // always runs from the latest touch.
        delay(40_000)
        // Runs once per lastTouch value. If the caller keeps the dialog shown after this, onSkip
        // is not called again until another interaction changes lastTouch.
        onSkip()
    }

    // Spaces, dashes or other formatting in the typed phone are dropped; only digits reach the
    // content.
    val digits = phone.filter { it.isDigit() }

    // Back press or an outside tap counts as skipping.
    Dialog(onDismissRequest = onSkip) {
        // A white surface in the theme's large shape holds all the dialog content.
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

// Reformats the typed phone number, moves the cursor to the end and records the interaction time.
private fun onPhoneValueChange(
    value: TextFieldValue,
    phoneField: MutableState<TextFieldValue>,
    lastTouch: MutableState<Long>,
) {
    // The whole new text, including the latest keystroke or paste, goes through formatTotemPhone
    // before it is stored.
    val formattedPhone = formatTotemPhone(value.text)
    // Formatting can change the text length, so the old selection could point inside or past the
    // new text. The cursor is collapsed at the end instead: a 13-character result gets
    // TextRange(13).
    phoneField.setPhoneField(TextFieldValue(formattedPhone, TextRange(formattedPhone.length)))
    // Typing counts as activity, which restarts the inactivity timer.
    lastTouch.setLastTouch(System.currentTimeMillis())
}

/**
 * Called by the row's clickable, which supplies no checked value.
 */
private fun onConsentToggle(consent: MutableState<Boolean>, lastTouch: MutableState<Long>) {
    // Flips whatever is stored now, unlike onConsentChange, which sets the given value.
    consent.setConsent(!consent.isConsentChecked())
    lastTouch.setLastTouch(System.currentTimeMillis())
}

/**
 * Called by the checkbox's own callback, which passes the new checked state.
 */
private fun onConsentChange(consent: MutableState<Boolean>, lastTouch: MutableState<Long>, checked: Boolean) {
    consent.setConsent(checked)
    lastTouch.setLastTouch(System.currentTimeMillis())
}

/**
 * digits is the value computed at the last composition and captured by the click lambda. It is not
 * re-read from the field.
 */
private fun onConfirmClick(digits: String, consent: MutableState<Boolean>, onConfirm: (String, Boolean) -> Unit) {
    // Consent is read at click time, and confirming does not update the interaction time.
    onConfirm(digits, consent.isConsentChecked())
}

// WhatsApp opt-in dialog: phone field, consent checkbox and the skip/confirm actions.
@Composable
private fun TotemWhatsappDialogSurfaceContent(
    phoneField: MutableState<TextFieldValue>,
    lastTouch: MutableState<Long>,
    consent: MutableState<Boolean>,
    onSkip: () -> Unit,
    digits: String,
    accentColor: Color,
    onConfirm: (whatsapp: String, consentComunicacao: Boolean) -> Unit,
) {
    // Content is centred, and the text field and both rows fill the width inside the 24dp padding.
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Quer ser avisado pelo WhatsApp?",
            color = Color(0xFF0F2D4A),
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Informe seu WhatsApp com DDD. \u00c9 opcional.",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF475569),
            fontSize = 17.sp,
            textAlign = TextAlign.Center,
        )
        // Every edit goes through onPhoneValueChange, so the field always shows the formatted
        // text. The phone keyboard type only picks the keyboard, so digits are filtered
        // separately.
        OutlinedTextField(
            value = phoneField.value,
            onValueChange = { onPhoneValueChange(it, phoneField, lastTouch) },
            modifier = Modifier.padding(top = 18.dp).fillMaxWidth(),
            textStyle = TextStyle(
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            placeholder = { Text("(00) 00000-0000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        // The whole row toggles consent, so tapping the label works as well as tapping the
        // box.
        Row(
            modifier = Modifier.padding(top = 14.dp).fillMaxWidth().clickable {
                onConsentToggle(consent, lastTouch)
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checkbox and row read the same consent holder, so tapping either one keeps the box
            // in step.
            Checkbox(
                checked = consent.isConsentChecked(),
                onCheckedChange = { onConsentChange(consent, lastTouch, it) },
            )
            Text(
                text = "Aceito receber avisos e novidades pelo WhatsApp",
                color = Color(0xFF334155),
                fontSize = 16.sp,
            )
        }
        // Both buttons share the row evenly through weight(1f) and are 58dp tall.
        Row(
            modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Skipping reports neither the number nor the consent choice.
            OutlinedButton(
                onClick = onSkip,
                modifier = Modifier.weight(1f).height(58.dp),
            ) {
                Text("Pular")
            }
            // Confirm needs at least DDD plus the number.
            val enabled: Boolean = digits.length >= 10
            Button(
                onClick = { onConfirmClick(digits, consent, onConfirm) },
                modifier = Modifier.weight(1f).height(58.dp),
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = accentColor),
            ) {
                Text("Confirmar")
            }
        }
    }
}

// The holders' value accessors that the dialog's handlers use.
private fun MutableState<TextFieldValue>.setPhoneField(value: TextFieldValue) {
    this.value = value
}

private fun MutableState<Long>.setLastTouch(value: Long) {
    this.value = value
}

private fun MutableState<Boolean>.setConsent(value: Boolean) {
    this.value = value
}

/**
 * Reading through this during composition, as the Checkbox does, subscribes the caller to consent
 * changes.
 */
private fun MutableState<Boolean>.isConsentChecked(): Boolean = value
