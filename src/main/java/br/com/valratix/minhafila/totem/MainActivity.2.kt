package br.com.valratix.minhafila.totem

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Login form of the totem screen: the title, the company, device and password fields,
// the error line and the sign-in button.
@Composable
private fun totemLoginContent(
    scope: CoroutineScope,
    loginContext: Context,
    onLoginSuccess: (companyName: String) -> Unit,
    companyName: MutableState<String>,
    deviceName: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth followed by widthIn(max = 520.dp) lets the form use the full width on
        // narrow screens but caps it at 520 dp on wide ones. A 1080 dp wide box minus 48 dp of
        // padding still gives a 520 dp column.
        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Minha Fila",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "Totem de Autoatendimento",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Entre com os dados cadastrados no painel da empresa.",
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(28.dp))

            OutlinedTextField(
                value = readCompanyName(companyName),
                onValueChange = { onCompanyNameChange(companyName, it) },
                label = { Text("Nome da empresa") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The placeholder is only a visual hint when the field is empty; it never writes
            // "Totem" into deviceName.
            OutlinedTextField(
                value = readDeviceName(deviceName),
                onValueChange = { onDeviceNameChange(deviceName, it) },
                label = { Text("Nome do totem") },
                placeholder = { Text("Totem") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Masking follows passwordVisible: true shows plain text, false shows the masked form.
            // The trailing toggle flips that state, and the field redraws on the next read.
            OutlinedTextField(
                value = readPassword(password),
                onValueChange = { onPasswordChange(password, it) },
                label = { Text("Senha do totem") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (readPasswordVisible(passwordVisible)) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { passwordVisibilityToggle(passwordVisible) },
                singleLine = true
            )

            // The error line appears only for a non-blank message; an empty or whitespace-only
            // message removes it together with its top padding.
            if (readErrorMessage(errorMessage).isNotBlank()) {
                Text(
                    text = readErrorMessage(errorMessage),
                    modifier = Modifier.padding(top = 14.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(22.dp))

            // The button is disabled while loading is true, so repeated taps cannot start a second
            // submitLogin before the current one clears loading.
            Button(
                onClick = {
                    submitLogin(
                        scope = scope,
                        companyName = companyName,
                        deviceName = deviceName,
                        password = password,
                        errorMessage = errorMessage,
                        loading = loading,
                        loginContext = loginContext,
                        onLoginSuccess = onLoginSuccess
                    )
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !readLoading(loading)
            ) {
                // Passing this hands the Button's row scope to buttonContent so the label can be
                // laid out inside the button.
                buttonContent(loading = loading, scope = this)
            }
        }
    }
}

private fun onCompanyNameChange(companyName: MutableState<String>, value: String) {
    writeCompanyName(companyName, value)
}
