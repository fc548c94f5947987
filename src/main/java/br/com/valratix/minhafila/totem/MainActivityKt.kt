package br.com.valratix.minhafila.totem

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Login screen helpers from MainActivity.kt: the field change handlers, the password visibility
// toggle, the login button content, the login click handler and a colour parser.
// Members of the other parts that this code uses:
//   private fun generateTechnicalUsername(deviceName: String): String
//   private fun readCompanyName(companyName: MutableState<String>): String
//   private fun readDeviceName(deviceName: MutableState<String>): String
//   private fun writeDeviceName(deviceName: MutableState<String>, s: String)
//   internal fun readPassword(password: MutableState<String>): String
//   private fun writePassword(password: MutableState<String>, s: String)
//   private fun readPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean
//   private fun writePasswordVisible(passwordVisible: MutableState<Boolean>, z: Boolean)
//   private fun readLoading(loading: MutableState<Boolean>): Boolean
//   internal fun writeLoading(loading: MutableState<Boolean>, z: Boolean)
//   internal fun writeErrorMessage(errorMessage: MutableState<String>, s: String)

private fun deviceNameChanged(deviceName: MutableState<String>, it: String) {
    writeDeviceName(deviceName, it)
}

private fun passwordChanged(password: MutableState<String>, it: String) {
    writePassword(password, it)
}

@Composable
private fun passwordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    TextButton(onClick = { writePasswordVisible(passwordVisible, !readPasswordVisible(passwordVisible)) }) {
        // The label names the action: "Ocultar" while the password is visible, "Mostrar" while it
        // is hidden.
        Text(if (readPasswordVisible(passwordVisible)) "Ocultar" else "Mostrar", fontWeight = FontWeight.Bold)
    }
}

private fun loginClick(
    scope: CoroutineScope,
    companyName: MutableState<String>,
    deviceName: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    loginContext: Context,
    onLoginSuccess: (String) -> Unit
) {
    val cleanCompanyName = readCompanyName(companyName).trim()
    val cleanDeviceName = readDeviceName(deviceName).trim()
    val technicalUsername = generateTechnicalUsername(cleanDeviceName)

    // The password is not trimmed. A password of only spaces is rejected here, but spaces around a
    // real password are kept and sent as typed.
    if (readCompanyName(companyName).trim().isBlank() || cleanDeviceName.isBlank() || readPassword(password).isBlank()) {
        writeErrorMessage(errorMessage, "Preencha o nome da empresa, o nome do dispositivo e a senha.")
        return
    }

    // The technical username derived from the device name must have at least 3 characters. This
    // check has its own message, separate from the empty-field one.
    if (technicalUsername.length < 3) {
        writeErrorMessage(errorMessage, "Informe um nome válido para o dispositivo.")
        return
    }

    // Loading is switched on and the old error is cleared before the task starts, so the spinner
    // shows and a stale message does not linger while the request runs.
    writeLoading(loading, true)
    writeErrorMessage(errorMessage, "")

    // The derived technical username goes in as deviceName, and the trimmed name as typed goes in
    // as rawDeviceName. The password is passed as its state holder, not as a value.
    scope.launch(
        block = totemLoginTask(
            companyName = cleanCompanyName,
            deviceName = technicalUsername,
            context = loginContext,
            rawDeviceName = cleanDeviceName,
            onLoginSuccess = onLoginSuccess,
            password = password,
            errorMessage = errorMessage,
            loading = loading
        )
    )
}

@Composable
private fun RowScope.loginButtonContent(loading: MutableState<Boolean>) {
    // While loading, the spinner replaces the label.
    if (readLoading(loading)) {
        CircularProgressIndicator(modifier = Modifier.height(22.dp), strokeWidth = 2.dp)
    } else {
        Text("Entrar", fontWeight = FontWeight.Black)
    }
}

private fun totemColor(value: String?, fallback: Color): Color {
    return try {
        // A null or blank value returns the fallback without parsing. Text that parseColor cannot
        // read throws, and that also ends in the fallback.
        if (!value.isNullOrBlank()) Color(AndroidColor.parseColor(value)) else fallback
    } catch (_: Exception) {
        fallback
    }
}
