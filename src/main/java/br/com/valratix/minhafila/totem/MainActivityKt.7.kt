@file:JvmName("MainActivityKt")

package br.com.valratix.minhafila.totem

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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// WhatsApp opt-in dialog: phone field, consent checkbox and the skip/confirm actions.
@Composable
fun TotemWhatsappDialog(
    accentColor: Color,
    onConfirm: (whatsapp: String, consentComunicacao: Boolean) -> Unit,
    onSkip: () -> Unit,
) {
    var phoneField by remember { mutableStateOf(TextFieldValue("")) }
    var consent by remember { mutableStateOf(false) }
    var lastTouch by remember { mutableStateOf(System.currentTimeMillis()) }
    // The field only ever holds digits, so this mostly guards the initial value; an empty field
    // gives "" and leaves Confirm disabled.
    val digits: String = phoneField.text.filter { it.isDigit() }
    // Back presses and outside taps are ignored, so the only ways out are the two buttons'
    // callbacks.
    Dialog(onDismissRequest = { }) {
        Surface {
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
                OutlinedTextField(
                    value = phoneField,
                    onValueChange = { newValue: TextFieldValue ->
                        val digitsOnly: String = newValue.text.filter { it.isDigit() }
                        val cursor: Int = newValue.selection.end.coerceAtMost(digitsOnly.length)
                        phoneField = TextFieldValue(text = digitsOnly, selection = TextRange(cursor))
                        lastTouch = System.currentTimeMillis()
                    },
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
                        consent = !consent
                        lastTouch = System.currentTimeMillis()
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = consent,
                        onCheckedChange = { it: Boolean ->
                            consent = it
                            lastTouch = System.currentTimeMillis()
                        },
                    )
                    Text(
                        text = "Aceito receber avisos e novidades pelo WhatsApp",
                        color = Color(0xFF334155),
                        fontSize = 16.sp,
                    )
                }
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
                        onClick = { onConfirm(digits, consent) },
                        modifier = Modifier.weight(1f).height(58.dp),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                    ) {
                        Text("Confirmar")
                    }
                }
            }
        }
    }
}
