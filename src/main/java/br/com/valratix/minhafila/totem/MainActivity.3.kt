package br.com.valratix.minhafila.totem

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home screen for a logged-in totem session. It polls the server for appearance and services,
 * shows the clock, weather and rotating footer, and issues and prints tickets through the WhatsApp
 * dialog. Printer settings are edited in a draft and saved only after a successful test.
 */
@Composable private fun TotemHomeScreen(session: TotemLoginResponse, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val printerManager = remember(context) { BluetoothPrinterManager(context) }
    val printerPreferences = remember(context) { TotemPrinterPreferences(context) }
    // The printer settings loaded from preferences. Tickets are always printed with these values,
    // never with the draft.
    var savedPrinter by remember { mutableStateOf(printerPreferences.load()) }
    // Working copy edited inside the printer dialog. Dismissing the dialog resets it to
    // savedPrinter, so unsaved choices are discarded.
    var draftPrinter by remember { mutableStateOf(savedPrinter) }
    var pairedPrinters by remember { mutableStateOf<List<String>>(emptyList()) }
    var printerDialogOpen by remember { mutableStateOf(false) }
    var printerMessage by remember { mutableStateOf("") }
    var printerBusy by remember { mutableStateOf(false) }
    val activity = context as? MainActivity
    // When the context is not a MainActivity, the switch still toggles locally but nothing is
    // persisted.
    var totemModeEnabled by remember { mutableStateOf(activity?.isTotemModeEnabled() ?: false) }
    var totemModeDialogOpen by remember { mutableStateOf(false) }
    // Printers are listed only if every requested permission was granted. An empty result map also
    // counts as all granted, because all() is true on an empty collection.
    val bluetoothPermissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.all { it }) pairedPrinters = printerManager.listPairedPrinters() else printerMessage = "Permissão Bluetooth negada."
    }
    val company = session.company
    val device = session.device
    val screen = session.screen

    val selfService = session.selfService
    // Keyed on the token so that a new session starts again from the login payload instead of the
    // previous session's polled values.
    var liveServices by remember(session.token) { mutableStateOf(selfService?.services ?: emptyList()) }
    var servicesLoaded by remember(session.token) { mutableStateOf(false) }
    var liveAskWhatsapp by remember(session.token) { mutableStateOf(selfService?.askWhatsapp == true) }
    var whatsappCategoryId by remember { mutableStateOf<String?>(null) }
    var whatsappDialogOpen by remember { mutableStateOf(false) }

    // Marks services as loaded after 5 s even if no poll has answered yet. The first poll only
    // runs after 10 s, so this keeps the screen from waiting on it.
    LaunchedEffect(session.token) { delay(5000); servicesLoaded = true }

    var liveAppearance by remember(session.token) { mutableStateOf(session.appearance) }
    var liveLogoUrl by remember(session.token) { mutableStateOf(company?.logoUrl ?: "") }
    var liveWeatherCity by remember(session.token) { mutableStateOf(screen?.weatherCity ?: "") }

    // Refreshes the session every 10 s. The delay comes first, so the login payload is shown for
    // the first 10 s. A blank token never polls.
    LaunchedEffect(session.token) {
        val sessionToken = session.token.orEmpty()
        if (sessionToken.isBlank()) return@LaunchedEffect

        while (true) {
            delay(10_000)
            try {
                val response = TotemApiClient.api.appearance("Bearer $sessionToken")
                val body = response.body()

                // An unauthorized or forbidden response ends the session and stops the loop. Any
                // other failure keeps polling.
                if (response.code() == 401 || response.code() == 403) {
                    onLogout()
                    return@LaunchedEffect
                }

                if (response.isSuccessful && body != null && body.ok) {
                    // Services and askWhatsapp are replaced only when the server sends them. A
                    // null keeps the last known value.
                    body.services?.let { liveServices = it }
                    body.askWhatsapp?.let { liveAskWhatsapp = it }
                    servicesLoaded = true
                    // Unlike services, a null logo or weather city clears the value. An empty city
                    // also stops the weather loop and clears the weather shown.
                    liveLogoUrl = body.logoUrl ?: ""
                    liveWeatherCity = body.weatherCity ?: ""
                }

                if (response.isSuccessful && body != null && body.ok && body.appearance != null) {
                    // Only the colours are taken from the poll. Header and footer settings
                    // (heights, messages, rotation) stay as they came at login. Before any
                    // appearance exists, the polled object is used whole.
                    liveAppearance = liveAppearance?.copy(
                        backgroundColor = body.appearance.backgroundColor,
                        textColor = body.appearance.textColor,
                        headerColor = body.appearance.headerColor,
                        headerTextColor = body.appearance.headerTextColor,
                        accentColor = body.appearance.accentColor,
                        numberColor = body.appearance.numberColor,
                        counterColor = body.appearance.counterColor,
                        footerColor = body.appearance.footerColor,
                        footerTextColor = body.appearance.footerTextColor,
                    ) ?: body.appearance
                }
            } catch (_: Exception) {
                // Mantém a aparência atual quando a API oscila por poucos segundos.
            }
        }
    }
    val appearance = liveAppearance
    val header = appearance?.header
    val footer = appearance?.footer

    val background = totemColor(appearance?.backgroundColor, Color(0xFFF1F5F9))
    val textColor = totemColor(appearance?.textColor, Color(0xFF475569))
    // The nested header and footer objects take precedence over the flat colour fields, and the
    // built-in colour is the last resort.
    val headerColor = totemColor(header?.backgroundColor ?: appearance?.headerColor, Color(0xFF0F2D4A))
    val headerText = totemColor(header?.textColor ?: appearance?.headerTextColor, Color.White)
    // With no footer colour configured, the footer matches the header.
    val footerColor = totemColor(footer?.backgroundColor ?: appearance?.footerColor, headerColor)
    val footerText = totemColor(footer?.textColor ?: appearance?.footerTextColor, Color.White)
    val accent = totemColor(appearance?.accentColor, Color(0xFF2563EB))
    val number = totemColor(appearance?.numberColor, Color(0xFF0F2D4A))

    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var weather by remember { mutableStateOf<TotemWeatherResponse?>(null) }

    val configuredWeatherCity = liveWeatherCity.trim()
    // Restarts whenever the configured city changes. A failed or unsuccessful request shows no
    // weather instead of stale data, and the next try comes after 15 min (900 000 ms).
    LaunchedEffect(configuredWeatherCity) {
        if (configuredWeatherCity.isBlank()) {
            weather = null
            return@LaunchedEffect
        }
        while (true) {
            try {
                val response = TotemApiClient.api.weather(configuredWeatherCity)
                weather = if (response.isSuccessful) response.body() else null
            } catch (_: Exception) {
                weather = null
            }
            delay(15 * 60 * 1000)
        }
    }

    // Ticks once per second. This drives the clock text and also recomposes the screen every
    // second.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Recomputed on every tick. The formatter is created inside remember, so no SimpleDateFormat
    // instance is shared across calls.
    val timeText = remember(now) {
        SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(now))
    }

    // Brazilian Portuguese weekday names are lowercase, so only the first letter of the formatted
    // text is raised to title case.
    val dateText = remember(now) {
        SimpleDateFormat("EEEE, dd 'de' MMMM", Locale("pt", "BR"))
            .format(Date(now))
            .replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase(Locale("pt", "BR")) else char.toString()
            }
    }

    // Frases do rodapé: placeholder carregado só quando a API não retornar frases.
    val footerMessages = (footer?.messages ?: emptyList())
        .filter { it.active != false && !it.message.isNullOrBlank() }
        .mapNotNull { it.message?.trim()?.takeIf(String::isNotBlank) }
        .ifEmpty {
            // Messages with active == null count as active, and blank ones are dropped. When
            // nothing is left, a single message is used, either the footer's own text or the
            // built-in sentence, so the list is never empty.
            listOf(footer?.message?.takeIf { it.isNotBlank() } ?: "Aguarde a chamada da sua senha na tela.")
        }

    // Resets to the first message when the list content changes. An equal list rebuilt on
    // recomposition keeps the index.
    var footerMessageIndex by remember(footerMessages) { mutableStateOf(0) }
    // Rotation interval is clamped to 15–60 s. For example, 5 becomes 15 and 90 becomes 60.
    val rotationSeconds = (footer?.rotationSeconds ?: 15).coerceIn(15, 60)
    LaunchedEffect(footerMessages, rotationSeconds) {
        footerMessageIndex = 0
        // With one message there is nothing to rotate, so no loop runs.
        if (footerMessages.size > 1) {
            while (true) {
                delay(rotationSeconds * 1000L)
                footerMessageIndex = (footerMessageIndex + 1) % footerMessages.size
            }
        }
    }

    var ticket by remember { mutableStateOf<TotemTicket?>(null) }
    var issuingTicket by remember { mutableStateOf(false) }
    var ticketMessage by remember { mutableStateOf("") }

    // The issued ticket is cleared 5 s after it appears. Because printerBusy is a key, the
    // countdown restarts when printing ends, so the ticket stays up for the whole print plus 5 s.
    LaunchedEffect(ticket?.id, printerBusy) {
        if (ticket != null && !printerBusy) {
            delay(5000)
            ticket = null
            ticketMessage = ""
        }
    }

    Column(Modifier.fillMaxSize().background(background)) {
        // Header height is clamped to 90–220 dp, with 132 dp by default.
        val headerHeight = (header?.height ?: 132).coerceIn(90, 220)

        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(headerHeight.dp)
                .background(headerColor)
                .padding(horizontal = 6.dp)
        ) {}

        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                Modifier.fillMaxWidth().fillMaxHeight(),
                shape = MaterialTheme.shapes.extraLarge,
                color = Color.White,
                tonalElevation = 3.dp,
                shadowElevation = 5.dp
            ) {}
        }

        // The footer is hidden only when enabled is explicitly false. A missing value shows it.
        if (footer?.enabled != false) {
            // Footer height is clamped to 36–120 dp, with 58 dp by default.
            val footerHeight = (footer?.height ?: 58).coerceIn(36, 120)

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(footerHeight.dp)
                    .background(footerColor)
                    .padding(horizontal = 30.dp),
                contentAlignment = Alignment.Center
            ) {
                // getOrElse covers the frame where the list has already shrunk but the index has
                // not yet been reset.
                Text(
                    footerMessages.getOrElse(footerMessageIndex) { footerMessages.first() },
                    color = footerText,
                    fontSize = (footer?.fontSize ?: 18).coerceIn(12, 40).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }

    // The category is captured and cleared before the coroutine starts. Without a pending
    // category, sending does nothing.
    if (whatsappDialogOpen) {
        TotemWhatsappDialog(
            accentColor = accent,
            onDismiss = {
                whatsappDialogOpen = false
                whatsappCategoryId = null
            },
            onSend = { digits, whatsappOptIn ->
                whatsappDialogOpen = false
                val categoryId = whatsappCategoryId
                whatsappCategoryId = null
                if (categoryId != null) {
                    scope.launch {
                        issuingTicket = true
                        ticketMessage = ""
                        try {
                            // The phone gets the +55 prefix only when digits were typed. Opting
                            // out sends a null phone.
                            val response = TotemApiClient.api.createTicket(
                                "Bearer ${session.token}",
                                TotemTicketRequest(
                                    categoryId = categoryId,
                                    whatsappOptIn = whatsappOptIn,
                                    phone = if (digits.isNotBlank()) "+55" + digits else null,
                                ),
                            )
                            if (response.isSuccessful && response.body() != null) {
                                val result = response.body()!!
                                ticket = result
                                // Setting printerBusy holds the ticket on screen, since the
                                // auto-clear effect waits for it to go false.
                                printerBusy = true
                                printerMessage = "Imprimindo senha..."
                                ticketMessage = printerMessage
                                printerManager.printTicket(
                                    printerName = savedPrinter.printerName,
                                    printerMac = savedPrinter.printerMac,
                                    companyName = company?.tradeName,
                                    ticketLabel = result.ticketNumber,
                                    categoryName = result.categoryName,
                                    priorityLabel = result.priorityLabel,
                                    date = screen?.currentDate,
                                    time = screen?.currentTime,
                                    qrCodeText = result.queueUrl ?: result.shareMessage ?: result.whatsappLink,
                                )
                                printerMessage = "Senha impressa com sucesso."
                                printerBusy = false
                                ticketMessage = printerMessage
                            } else {
                                ticket = null
                                ticketMessage = "Não foi possível emitir a senha."
                            }
                        } catch (error: IllegalStateException) {
                            ticket = null
                            printerBusy = false
                            printerMessage = error.message ?: "Erro ao imprimir."
                            ticketMessage = printerMessage
                        } catch (_: Exception) {
                            ticket = null
                            ticketMessage = "Falha ao conectar com o BuscaFila."
                        } finally {
                            // Runs on every path, so the issuing state is never left set.
                            issuingTicket = false
                        }
                    }
                }
            },
        )
    }

    if (totemModeDialogOpen) {
        Dialog(onDismissRequest = { totemModeDialogOpen = false }) {
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = Color.White,
                tonalElevation = 4.dp,
                shadowElevation = 8.dp,
            ) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Modo Totem", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)

                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Bloqueia o acesso ao app enquanto o modo Totem estiver ativo. O acesso é liberado somente mediante PIN do técnico.",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF64748B),
                        )
                        Switch(
                            checked = totemModeEnabled,
                            onCheckedChange = {
                                totemModeEnabled = it
                                activity?.setTotemModeEnabled(it)
                            },
                        )
                    }

                    HorizontalDivider(thickness = 1.dp, color = Color(0xFFE5E7EB))

                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Modo Kiosk replica o comportamento do atendente: ao criar senha, abre o WhatsApp via Intent e tenta abrir automaticamente a tela de envio sem clicar. Requer Android compatível com acessibilidade.",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF64748B),
                        )
                        // The kiosk preference is saved whether or not the accessibility service
                        // is on. When it is off, the switch only adds a prompt and opens the
                        // system settings.
                        Switch(
                            checked = savedPrinter.kioskEnabled,
                            onCheckedChange = { enabled ->
                                if (enabled && activity?.isKioskAccessibilityServiceEnabled() != true) {
                                    printerMessage = "Habilite o BuscaFila no acessibilidade do Android para ativar o Kiosk."
                                    activity?.openAccessibilitySettings()
                                }
                                val updated = savedPrinter.copy(kioskEnabled = enabled)
                                savedPrinter = updated
                                draftPrinter = updated
                                printerPreferences.save(updated)
                            },
                        )
                    }

                    TextButton(
                        onClick = {
                            activity?.openAccessibilitySettings()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Abrir acessibilidade do Android")
                    }
                    if (printerMessage.isNotBlank()) {
                        // The colour is decided from the service state at composition: green when
                        // enabled, amber otherwise.
                        Text(printerMessage, color = if (activity?.isKioskAccessibilityServiceEnabled() == true) Color(0xFF22C55E) else Color(0xFFF59E0B))
                    }

                    Button(onClick = { totemModeDialogOpen = false }, modifier = Modifier.align(Alignment.End)) {
                        Text("Fechar")
                    }
                }
            }
        }
    }

    if (printerDialogOpen) {
        // Dismissing drops the draft and unblocks the buttons.
        Dialog(onDismissRequest = { printerDialogOpen = false; printerBusy = false; draftPrinter = savedPrinter }) {
            Surface(shape = MaterialTheme.shapes.extraLarge, color = Color.White, tonalElevation = 4.dp, shadowElevation = 8.dp) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Bluetooth", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                    Button(
                        enabled = !printerBusy,
                        onClick = {
                            val missing = printerManager.requiredPermissions().filter {
                                // Only the permissions still missing are requested. When none are
                                // missing, paired printers are listed directly.
                                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                            }
                            if (missing.isEmpty()) pairedPrinters = printerManager.listPairedPrinters() else {
                                printerMessage = "Solicitando permissão Bluetooth..."
                                bluetoothPermissionsLauncher.launch(missing.toTypedArray())
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Procurar impressoras Bluetooth") }

                    if (pairedPrinters.isNotEmpty()) {
                        pairedPrinters.forEach { item ->
                            val selected = draftPrinter.printerName == item.substringBefore("\n")
                            Card(
                                onClick = {
                                    draftPrinter = draftPrinter.copy(
                                        enabled = true,
                                        printerName = item.substringBefore("\n"),
                                        printerMac = item.substringAfter("MAC: ", "")
                                    )
                                    printerMessage = ""
                                },
                                colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFE0F2FE) else Color.White),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(item, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }

                    TextButton(
                        enabled = !printerBusy,
                        onClick = { draftPrinter = draftPrinter.copy(enabled = false) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Nenhuma impressão") }

                    if (printerMessage.isNotBlank()) Text(printerMessage, color = if (printerBusy) accent else MaterialTheme.colorScheme.error)

                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        TextButton(onClick = { printerDialogOpen = false; printerBusy = false; printerMessage = "" }) { Text("Cancelar") }
                        Button(
                            enabled = !printerBusy && (!draftPrinter.enabled || draftPrinter.printerMac.isNotBlank()),
                            onClick = {
                                printerBusy = true
                                printerMessage = "Buscando impressora configurada..."
                                try {
                                    scope.launch {
                                        try {
                                            // With a printer name set, the connection is checked
                                            // and a test page printed before anything is saved. An
                                            // IllegalStateException from either keeps the dialog
                                            // open and leaves the saved settings unchanged.
                                            val selected = draftPrinter.printerName.isNotBlank()
                                            if (selected) {
                                                printerMessage = "Aguarde, conectando na impressora..."
                                                printerManager.checkConnection(draftPrinter.printerName, draftPrinter.printerMac)
                                                printerManager.printConnectionTest(
                                                    printerName = draftPrinter.printerName,
                                                    printerMac = draftPrinter.printerMac,
                                                    companyName = company?.tradeName,
                                                    date = screen?.currentDate,
                                                    time = screen?.currentTime,
                                                )
                                            }
                                            // Reached only when the test succeeded or no printer
                                            // was named.
                                            savedPrinter = draftPrinter
                                            printerPreferences.save(savedPrinter)
                                            printerDialogOpen = false
                                        } catch (error: IllegalStateException) {
                                            printerMessage = error.message ?: "Erro na impressora."
                                        } finally {
                                            printerBusy = false
                                        }
                                    }
                                } catch (error: IllegalStateException) {
                                    printerBusy = false
                                    printerMessage = error.message ?: "Erro na impressora."
                                }
                            }
                        ) { Text(if (printerBusy) "Conectando..." else "Salvar") }
                    }
                }
            }
        }
    }
}

/**
 * Asks for an optional WhatsApp number before the ticket is issued. onSend receives the 11 local
 * digits with opt-in true, or an empty string with false.
 */
@Composable private fun TotemWhatsappDialog(accentColor: Color, onDismiss: () -> Unit, onSend: (String, Boolean) -> Unit) {
    val context = LocalContext.current
    var rawPhone by remember { mutableStateOf("") }
    // Read once when the dialog opens. Clearing it through "Reiniciar" updates both the stored
    // flag and this state.
    var logBlocked by remember { mutableStateOf(BuscaFilaWhatsAppConfig.isWhatsappLogModalBlocked(context)) }
    val digits = rawPhone.filter(Char::isDigit).take(11)
    // Valid only with exactly 11 digits, the 2-digit area code plus a 9-digit mobile number.
    val phoneValid = digits.length == 11
    // Example: "11912345678" becomes "(11) 91234-5678", "119" becomes "(11) 9", and up to 2 digits
    // are shown as typed.
    fun formatPhone(value: String): String {
        val d = value.filter { it.isDigit() }.take(11)
        return when {
            d.length > 6 -> "(${d.take(2)}) ${d.drop(2).take(5)}-${d.drop(7)}"
            d.length > 2 -> "(${d.take(2)}) ${d.drop(2)}"
            else -> d
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = Color.White, shadowElevation = 10.dp, modifier = Modifier.fillMaxWidth(0.9f)) {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(Modifier.size(78.dp).background(Color(0xFF22C55E), CircleShape), contentAlignment = Alignment.Center) { Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(42.dp)) }
                Text("Você quer receber notificações da sua senha?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = Color(0xFF12131D), textAlign = TextAlign.Center)
                Text("Acompanhe sua fila pelo WhatsApp. Informe o número e veja os passos para abrir a conversa automaticamente.", style = MaterialTheme.typography.bodyMedium, color = Color(0xFF697386), textAlign = TextAlign.Center)
                // The field shows the formatted text but stores only digits. Edits come back
                // formatted, so the parentheses, space and dash are stripped again, and input is
                // capped at 11 digits.
                OutlinedTextField(
                    value = formatPhone(rawPhone), onValueChange = { rawPhone = it.filter(Char::isDigit).take(11) }, singleLine = true,
                    label = { Text("Seu WhatsApp") }, placeholder = { Text("(11) 91234-5678") },
                    leadingIcon = { Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) { Text("🇧🇷", style = MaterialTheme.typography.titleMedium); Text("+55", modifier = Modifier.padding(start = 4.dp), color = Color(0xFF697386)) } },
                    modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, enabled = !logBlocked, isError = digits.isNotEmpty() && !phoneValid,
                    supportingText = { Text(if (phoneValid) "Celular validado. A mensagem será enviada para +55$digits." else "Digite o DDD + número do celular.") }
                )
                if (logBlocked) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF7ED), MaterialTheme.shapes.medium).padding(12.dp)) {
                        Text("O envio assistido está em teste. Você pode emitir sua senha normalmente.", modifier = Modifier.weight(1f), color = Color(0xFF9A3412), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { BuscaFilaWhatsAppConfig.setWhatsappLogModalBlocked(context, false); rawPhone = ""; logBlocked = false }) { Text("Reiniciar") }
                    }
                }
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button enables with any digit, but an incomplete number is not sent. The
                    // field's error state is the only feedback.
                    Button(onClick = { if (!phoneValid) return@Button; onSend(digits, true) }, enabled = !logBlocked && digits.isNotEmpty(), modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = accentColor), shape = MaterialTheme.shapes.large) { Text("Continuar") }
                    // Opting out clears the typed number and sends no phone.
                    OutlinedButton(onClick = { rawPhone = ""; onSend("", false) }, enabled = !logBlocked, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) { Text("Não quero receber") }
                }
            }
        }
    }
}
