package br.com.valratix.minhafila.totem

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Reformats the typed phone number, moves the cursor to the end and records the interaction time.
private fun onPhoneValueChange(
    value: TextFieldValue,
    phoneField: MutableState<TextFieldValue>,
    lastTouch: MutableState<Long>,
) {
    val raw = formatTotemPhone(value.text)
    // Formatting can change the text length, so the old selection could point inside or past the
    // new text. The cursor is collapsed at the end instead: a 13-character result gets
    // TextRange(13).
    phoneField.setPhoneField(TextFieldValue(raw, TextRange(raw.length)))
    lastTouch.setLastTouch(System.currentTimeMillis())
}

private fun onConsentToggle(consent: MutableState<Boolean>, lastTouch: MutableState<Long>) {
    // Flips whatever is stored now, unlike onConsentChange, which sets the given value.
    consent.setConsent(!consent.isConsentChecked())
    lastTouch.setLastTouch(System.currentTimeMillis())
}

private fun onConsentChange(consent: MutableState<Boolean>, lastTouch: MutableState<Long>, checked: Boolean) {
    consent.setConsent(checked)
    lastTouch.setLastTouch(System.currentTimeMillis())
}

private fun onConfirmClick(digits: String, consent: MutableState<Boolean>, onConfirm: (String, Boolean) -> Unit) {
    // Consent is read at click time, and confirming does not update the interaction time.
    onConfirm(digits, consent.isConsentChecked())
}

// Restart callbacks: recompose each screen with its changed flags updated.
internal fun restartMinhaFilaTotemApp(changed: Int, composer: Composer, loopChanged: Int) {
    // Setting the lowest bit of the changed flags makes the restarted call recompose instead of
    // skipping; the other restart functions do the same.
    MinhaFilaTotemApp(composer = composer, changed = updateChangedFlags(changed or 1))
}

internal fun restartTotemHomeScreen(
    session: TotemLoginResponse, onLogout: () -> Unit, changed: Int, composer: Composer, loopChanged: Int,
) {
    TotemHomeScreen(session, onLogout, composer, updateChangedFlags(changed or 1))
}

internal fun restartTotemLoginScreen(
    onLoginSuccess: (TotemLoginResponse) -> Unit, changed: Int, composer: Composer, loopChanged: Int,
) {
    TotemLoginScreen(onLoginSuccess, composer, updateChangedFlags(changed or 1))
}

internal fun restartTotemWhatsappDialog(
    successColor: Color, onSkip: () -> Unit, onConfirm: (String, Boolean) -> Unit,
    changed: Int, composer: Composer, loopChanged: Int,
) {
    TotemWhatsappDialog(successColor, onSkip, onConfirm, composer, updateChangedFlags(changed or 1))
}
