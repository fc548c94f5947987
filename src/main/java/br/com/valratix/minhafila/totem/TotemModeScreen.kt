/*
 * Builds the totem home screen in Compose. A header's left side opens a dialog on long press, and
 * that dialog switches totem mode on or off. A badge replaces the round icon while the mode is on.
 * The mode lives in totemModeEnabled, which is seeded from and written back to the activity's
 * isTotemModeActive. A LaunchedEffect keyed on it calls the activity to start or stop lock task
 * and the totem window, and a BackHandler turns back presses into the dialog while the mode is on.
 * Printer state, such as the paired list, saved address, permission launcher and its messages, is
 * kept here as remembered state, while totemModeContent draws a panel that edits caller-owned
 * MutableState holders directly.
 */
package br.com.valratix.minhafila.totem

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Background colour of the root column. The dialog uses its own darker container colour instead.
 */
private val Ebony = Color(0xFF12131A)
/**
 * Accent colour shared by the clinic name and by the rings and glyph of the idle-mode icon.
 */
private val Mint = Color(0xFF3FD3A7)
/**
 * Plain name and description pair. TotemHomeScreen remembers one instance built with fixed text.
 */
private data class Pessoa(val nome: String, val descricao: String)

/**
 * From API 31 (S) the check is for BLUETOOTH_CONNECT. Below that it checks ACCESS_FINE_LOCATION
 * instead. The result is true only when the one permission for the running API level is granted.
 */
private fun Context.isBluetoothScanPermissionGranted(): Boolean {
    // SDK_INT is read at run time, so one build checks BLUETOOTH_CONNECT on newer devices and the
    // location permission on older ones.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so comparing with
        // GRANTED turns it into a plain boolean.
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
}

/**
 * The line is centred on y = size.height, so half the stroke falls below the composable's bounds.
 * drawBehind does not clip it. Width is in dp: a value of 2 on a density 2.0 screen draws 4 px.
 */
private fun Modifier.bottomBorder(strokeWidth: Int, color: Color) = drawBehind {
    // toPx runs inside the DrawScope and uses its density, so the dp-to-pixel conversion happens
    // at draw time.
    drawLine(
        color = color,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = strokeWidth.dp.toPx()
    )
}

/**
 * All screen state is created with remember, so it survives recomposition but starts over if this
 * composable leaves the composition. The OptIn covers combinedClickable, which the header's long
 * press uses.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TotemHomeScreen(activity: MainActivity) {
    val pessoa = remember { Pessoa("Totem", "Emitir ticket") }
    // remember keeps one BluetoothPrinterManager for this composable's lifetime, so every
    // pairedPrinters call below goes to the same instance instead of a new one per recomposition.
    val printerManager = remember { BluetoothPrinterManager(activity) }
    // Read once at first composition. Within this function only the permission callback replaces
    // it, and only after a grant.
    var pairedPrinters by remember { mutableStateOf(printerManager.pairedPrinters()) }
    // getString can return null, so the elvis maps a missing key to "". An empty string therefore
    // means no printer saved. The preference is read only on first composition, so later writes to
    // it are not picked up here.
    var savedPrinter by remember { mutableStateOf(activity.getSharedPreferences("totem_printer", Context.MODE_PRIVATE).getString("mac", "") ?: "") }
    // This is a draft copy of savedPrinter for the settings editor. It is reset to the saved value
    // each time the settings are opened.
    var editablePrinter by remember { mutableStateOf(savedPrinter) }
    var printerSettingsOpen by remember { mutableStateOf(false) }
    // Seeded from the activity's flag. Every toggle writes back to that flag, so the two stay in
    // step.
    var totemModeEnabled by remember { mutableStateOf(activity.isTotemModeActive) }
    // Decides whether the AlertDialog at the bottom is composed at all. The header long press sets
    // it to true, and so does the back key while the mode is on. Both dialog buttons and any
    // dismissal set it to false.
    var totemModeDialogOpen by remember { mutableStateOf(false) }
    // Empty until the permission launcher returns. After that it holds either the grant text or
    // the denial text.
    var printerMessage by remember { mutableStateOf("") }
    // Access counts as granted only if every requested permission came back true. An empty result
    // map also counts as granted, because all on an empty collection is true.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val granted = permissions.values.all { it }
        // The if is used as an expression. In the grant branch the paired list is refreshed as a
        // side effect, and then the branch's last line, the string, becomes the new message.
        printerMessage = if (granted) {
            // The paired list is re-read only after a grant. Denial leaves the previous list in
            // place.
            pairedPrinters = printerManager.pairedPrinters()
            "Permissão concedida. Você pode procurar impressoras pareadas."
        } else {
            "Permissão Bluetooth negada. Permita para localizar a impressora."
        }
    }

    // This is keyed on totemModeEnabled, so it runs on first composition as well as on every
    // toggle. With the mode off at start, it calls stopLockTask and stopTotemModeWindow once. The
    // LOLLIPOP guard is there because lock task mode starts at API 21. Pinning comes before the
    // screen-on and hidden bars on enable, and unpinning comes before restoring them on disable.
    LaunchedEffect(totemModeEnabled) {
        // Below API 21 neither pinning nor the window calls run, although the flag and the badge
        // still change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (totemModeEnabled) {
                activity.startLockTask()
                activity.startTotemModeWindow()
            } else {
                activity.stopLockTask()
                activity.stopTotemModeWindow()
            }
        }
    }

    // This only intercepts back while totem mode is on, and it opens the confirmation dialog
    // instead of leaving. With the mode off, back keeps its default behaviour.
    BackHandler(enabled = totemModeEnabled) {
        totemModeDialogOpen = true
    }

    // background comes before padding in the chain, so the Ebony fill covers the whole screen. The
    // 16dp side padding and 18dp top and bottom padding only inset the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ebony)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween puts the title block at the left edge and the icon group at the right edge,
        // whatever their widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // As on the main header, a long press on the left side opens the totem mode dialog.
            Column(modifier = Modifier.combinedClickable(onClick = { }, onLongClick = { totemModeDialogOpen = true })) {
                // FontWeight.Black is the heaviest weight, which sets the clinic name above the
                // smaller grey subtitle.
                Text(
                    text = "Clínica Exemplo",
                    color = Mint,
                    fontWeight = FontWeight.Black,
                    fontSize = 20.sp
                )
                // Subtitle in a fixed grey, smaller and lighter than the clinic name.
                Text(
                    text = "Totem de autoatendimento",
                    color = Color(0xFF9CA3AF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Groups the icons 8dp apart. The warning circle is always present, and the second
            // slot changes with totem mode.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A 36dp box with an 18dp corner radius is a full circle. clip comes before
                // background and border, so both follow the round outline.
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.Transparent)
                        .border(1.dp, Color(0xFF3C4452), RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Yellow exclamation mark, centred in the circle by the Box's
                    // contentAlignment.
                    Text(
                        text = "!",
                        color = Color(0xFFFACC15),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                }
                // The badge replaces the round icon only while totem mode is on. Both render in
                // the same slot.
                if (totemModeEnabled) {
                    // The first padding acts as an outer margin and the second as inner spacing
                    // around the text. Swapping their order would change the pill's size. A 999.dp
                    // corner is clamped to half the height, which gives fully rounded ends.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .background(Color(0xFFFDEEF0), RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        // Dot and label sit next to each other with no spacing between them,
                        // centred vertically.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 6dp square with a 6dp radius is clamped to 3dp, half its side, so
                            // the dot draws as a circle.
                            Box(
                                modifier = Modifier
                                    .width(6.dp)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFFFF6F8A))
                            )
                            Text(
                                text = "MODO TOTEM",
                                color = Color(0xFF7A1E2C),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                } else {
                    // Same 36dp circle as the warning icon, but filled dark green and outlined in
                    // Mint.
                    Box(
                        modifier = Modifier
                            .width(36.dp)
                            .height(36.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFF1A2E2A))
                            .border(1.dp, Mint, RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A 28dp inner ring with 14dp corners is again a circle. Centring it in
                        // the 36dp box leaves (36 - 28) / 2 = 4dp between the two outlines on each
                        // side.
                        Box(
                            modifier = Modifier
                                .width(28.dp)
                                .height(28.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .border(1.5.dp, Mint, RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Mint ♂ glyph, centred in the inner ring.
                            Text(
                                text = "♂",
                                color = Mint,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        
    }

    // Any dismissal (outside tap, back, or the dismiss button) only closes the dialog and never
    // changes the mode.
    if (totemModeDialogOpen) {
        // title is null, so the lock badge, heading and description are all drawn inside text, in
        // one column with 10dp gaps.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { totemModeDialogOpen = false },
            tonalElevation = 8.dp,
            containerColor = Color(0xFF0B0F18),
            title = null,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The header group uses tighter 6dp spacing than the outer column's 10dp.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // In 0x283FD3A7 the first byte, 0x28, is alpha, about 16% opacity over
                            // Mint's RGB. That puts the lock on a faint tint of the accent.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0x283FD3A7))
                                    .padding(horizontal = 6.dp, vertical = 4.dp)
                            ) { Text("🔒", fontSize = 16.sp, color = Color(0xFFCFEAE5)) }
                            Text(
                                text = "Modo Totem",
                                fontWeight = FontWeight.Black,
                                color = Color(0xFFEAF1F8),
                                fontSize = 18.sp
                            )
                        }
                        // Shown in both states, unlike the numbered steps below.
                        Text(
                            text = "Mantém a tela ligada e bloqueia botões do dispositivo.",
                            color = Color(0xFFB9C8D8),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // This spacer adds to the 10dp spacedBy gaps on either side of it. With the
                    // steps shown, the header and the steps end up 10 + 2 + 10 = 22dp apart.
                    Spacer(modifier = Modifier.height(2.dp))

                    // The setup steps appear only when the dialog would enable the mode.
                    if (!totemModeEnabled) {
                        // The four steps are joined with \n into a single Text, so they are laid
                        // out and wrapped as one block.
                        Text(
                            text = "1. Ao ativar, o app ficará em tela cheia e manterá ligada.\n" +
                                "2. Feche um aplicativo no botão apps (framework).\n" +
                                "3. Arraste para cima o aplicativo do totem até fixá-lo.\n" +
                                "4. O botão recentes ficará desabilitado.",
                            color = Color(0xFFB0B8C5),
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        totemModeEnabled = !totemModeEnabled
                        activity.isTotemModeActive = totemModeEnabled
                        if (totemModeEnabled) {
                            // The Toast text reflects the state after the flip above. The
                            // LaunchedEffect then reacts to the new value and starts or stops lock
                            // task and the window settings.
                            Toast.makeText(activity, "Modo totem iniciado", Toast.LENGTH_SHORT).show()
                        } else {
                            // Both Toasts use the activity as context and the short duration, and
                            // either one is shown before the dialog flag is cleared below.
                            Toast.makeText(activity, "Modo totem desativado", Toast.LENGTH_SHORT).show()
                        }
                        totemModeDialogOpen = false
                    },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = if (totemModeEnabled) {
                            // This colour is read from the state before the tap: red when the
                            // button will disable the mode, green when it will enable it.
                            Color(0xFFE05763)
                        } else {
                            Color(0xFF1E8E7E)
                        },
                        contentColor = Color(0xFFF6F9FF)
                    )
                ) {
                    // The label reads the same pre-tap state as the colour, so it names the action
                    // the tap will perform.
                    Text(if (totemModeEnabled) "Desativar modo totem" else "Ativar modo totem")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { totemModeDialogOpen = false },
                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFFCFE8E2)
                    )
                ) {
                    // The same button reads "Fechar" when the mode is on and "Cancelar" when it is
                    // off. It does the same thing in both cases.
                    Text(if (totemModeEnabled) "Fechar" else "Cancelar")
                }
            }
        )
    }
}

// Totem mode panel: title, status, hint, printer settings and the close/toggle buttons.
@Composable
internal fun totemModeContent(
    printerManager: BluetoothPrinterManager,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    totemModeEnabled: MutableState<Boolean>,
    totemModeDialogOpen: MutableState<Boolean>,
    savedPrinter: MutableState<SavedBluetoothPrinter>,
    editablePrinter: MutableState<SavedBluetoothPrinter>,
    printerSettingsOpen: MutableState<Boolean>,
    pairedPrinters: MutableState<List<PairedBluetoothPrinter>>,
    printerMessage: MutableState<String>,
    activity: MainActivity?,
) {
    // Takes MutableState holders rather than values, so every write here lands in the caller's
    // state and triggers its recomposition.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Lock icon and title block sit 12dp apart, aligned on their vertical centres.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A 28sp emoji serves as the panel's icon.
            Text(text = "🔒", fontSize = 28.sp)
            Column {
                Text(
                    text = "Modo Totem",
                    color = Color(0xFF0F2D4A),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
                // Reading totemModeEnabled.value here subscribes this composable to the caller's
                // state, so a toggle anywhere recolours and relabels the status.
                Text(
                    text = if (totemModeEnabled.value) "Ativo" else "Inativo",
                    color = if (totemModeEnabled.value) Color(0xFF15803D) else Color(0xFF64748B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The hint follows the same flag. It describes the active mode when on and invites
        // activation when off.
        Text(
            text = if (totemModeEnabled.value) {
                "A tela permanece ligada e as barras de navegação do Android ficam ocultas."
            } else {
                "Ative para manter o aplicativo em tela cheia e sempre disponível para retirada de senhas."
            },
            modifier = Modifier.padding(top = 18.dp),
            color = Color(0xFF475569),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // Opening the settings closes this dialog first. It also copies savedPrinter into the
        // draft, discarding any unsaved edits from an earlier session.
        OutlinedButton(
            onClick = {
                openPrinterSettings(
                    totemModeDialogOpen, savedPrinter, editablePrinter, printerSettingsOpen,
                    printerManager, bluetoothPermissionLauncher, pairedPrinters, printerMessage
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
        ) {
            Text(text = "Configurações da impressora")
        }
        // Action row sits 12dp under the settings button, and its two buttons share it equally
        // through weight.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Closing only writes false into the caller's dialog flag and leaves totemModeEnabled
            // untouched.
            OutlinedButton(
                onClick = { totemModeDialogOpen.value = false },
                content = { Text("Fechar") },
                modifier = Modifier.weight(1f)
            )
            // Same toggle as the dialog's confirm button: flip the state, apply it through the
            // activity (lock task, screen on, system bars), close. It shows no Toast.
            Button(
                onClick = { toggleTotemMode(activity, totemModeEnabled, totemModeDialogOpen) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (totemModeEnabled.value) Color(0xFFB91C1C) else Color(0xFF0F766E)
                )
            ) {
                // Each button gets half the row through weight(1f), so longer labels wrap to at
                // most two lines and then end with an ellipsis.
                Text(
                    if (totemModeEnabled.value) "Desativar modo" else "Ativar modo totem",
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
