/*
 * Exercises ticket printing, printer settings and totem mode in MainActivity, with a shadowed
 * paired Bluetooth device acting as the printer. Before each test, pairPrinter starts
 * QueueServiceStub, grants the Bluetooth permissions, bonds one device and starts a daemon thread.
 * That thread copies everything the app writes to the device's socket into the shared `printed`
 * buffer. Tests read the buffer back through printedBytes and printedText, which wait briefly so
 * the reader thread can catch up. Totem-mode tests check lock task, keep-screen-on, hidden system
 * bars and the activity's own flag together through assertTotemMode.
 */
package br.com.valratix.minhafila.totem

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.valratix.minhafila.totem.stub.QueueServiceStub
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket

/** Printing, printer settings and totem mode, with Robolectric's Bluetooth shadows as the printer. */
@RunWith(RobolectricTestRunner::class)
class PrinterAndTotemModeTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, so each test
     * launches MainActivity itself.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The test and the app share the default adapter, so shadow changes made here (enabled state,
     * bonded devices) are what the app sees.
     */
    private val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The reader thread writes to this buffer and the test thread reads it, so every access
     * synchronizes on it.
     */
    private val printed = ByteArrayOutputStream()
    /**
     * Kept so that failedPrintIsRetriedOnce can close it and make it fail before the app connects.
     */
    private lateinit var pairedSocket: BluetoothSocket
    private lateinit var socket: ShadowBluetoothSocket

    @Before
    fun pairPrinter() {
        QueueServiceStub.ensureStarted()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(PRINTER)
        shadowOf(device).setName("Impressora POS")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The socket that the app will open; what it writes is read back here.
        pairedSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        socket = shadowOf(pairedSocket)
        // The sink yields, as an input stream, the bytes written to the socket's output stream.
        val sink = socket.outputStreamSink
        // The thread is a daemon so it never keeps the JVM alive, and it loops until the sink
        // reports end of stream or fails.
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (true) {
                // An IOException from the sink ends the loop the same way a negative count does.
                val count = try { sink.read(buffer) } catch (_: IOException) { break }
                if (count < 0) break
                // Only the first count bytes of the buffer are new, so only those are appended.
                synchronized(printed) { printed.write(buffer, 0, count) }
            }
        }
    }

    @Test
    fun issuedTicketIsPrintedOnTheSavedPrinter() {
        // This saves 58 mm paper and 1 copy; the separator check below depends on that width.
        TotemPrinterPreferences(context).save(SavedBluetoothPrinter("Impressora POS", PRINTER, 58, 1))
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Exames").performClick()
            composeRule.waitFor("Senha impressa com sucesso.")
            val text = printedText()
            // The code is an E followed by three digits, for the Exames service. It is kept to
            // check that the same code is shown on screen.
            val code = Regex("E\\d{3}").find(text)!!.value
            assertTrue(text.contains("CLÍNICA TESTE\nRecepção\n"))
            assertTrue(text.contains("Local: Sala 3\nExames - "))
            assertTrue(text.contains("Aguarde sua chamada no painel."))
            // On 58 mm paper the separator is exactly 32 dashes. The 33-dash check rules out a
            // longer line that merely contains 32.
            assertTrue(text.contains("\n" + "-".repeat(32) + "\n") && !text.contains("-".repeat(33)))
            // The last four bytes written must equal CUT.
            assertTrue(printedBytes().endsWith(CUT))
            composeRule.onNodeWithText(code).assertExists()
            // The ticket clears itself 5 s after printing ends.
            composeRule.mainClock.advanceTimeBy(5_500)
            composeRule.waitFor("RETIRE SUA SENHA")
        }
    }

    @Test
    fun failedPrintIsRetriedOnce() {
        TotemPrinterPreferences(context).save(SavedBluetoothPrinter("Impressora POS", PRINTER, 80, 1))
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        // Each read of the exception's message increments this counter, so it tracks how many
        // failures the app has surfaced.
        var attempts = 0
        // The printer's socket refuses to connect, and says why.
        pairedSocket.close()
        // Every connect attempt throws this exception. Its message getter both supplies the text
        // the screen shows and counts the read.
        socket.setConnectException(object : IOException() {
            override val message: String
                get() = "Impressora desligada.".also { attempts++ }
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Exames").performClick()
            composeRule.waitFor("Tentando imprimir novamente...")
            // After the first failure the retry notice is shown and the message has been read
            // once.
            assertEquals(1, attempts)
            // Advancing 900 ms lets the retry run. The second failure shows the message itself and
            // brings the count to 2.
            composeRule.mainClock.advanceTimeBy(900)
            composeRule.waitFor("Impressora desligada.")
            assertEquals(2, attempts)
        }
    }

    @Test
    fun printerSettingsAreChosenSavedAndKept() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrinterSettings()
            // Nothing picked yet: "Salvar" refuses.
            tap("Salvar")
            composeRule.waitFor("Selecione uma impressora antes de salvar.")
            tap("Impressora POS")
            tap("80 mm")
            tap("2 vias")
            tap("Imprimir teste")
            composeRule.waitFor("Senha impressa com sucesso.")
            val test = printedText()
            assertTrue(test.contains("T001") && test.contains("TESTE DE IMPRESSÃO"))
            // With 2 copies chosen, the test ticket code appears twice in the output.
            assertEquals(2, Regex("T001").findAll(test).count())
            tap("Salvar")
            // The dialog closing after Salvar, seen when the paper-width label disappears, is
            // taken as the sign that saving finished.
            composeRule.waitUntil(5_000) { composeRule.onAllNodes(hasText("Largura do papel")).fetchSemanticsNodes().isEmpty() }
        }
        // The stored printer reflects the choices made above: 80 mm and 2 copies, where the first
        // test's printer was saved with 58 mm and 1 copy.
        assertEquals(SavedBluetoothPrinter("Impressora POS", PRINTER, 80, 2), TotemPrinterPreferences(context).load())
        // After a restart the saved settings are shown again, and "Cancelar" drops an edit.
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrinterSettings()
            composeRule.onNodeWithText("Impressora selecionada").assertExists()
            tap("3 vias")
            tap("Cancelar")
            // Cancelar leaves the stored copies at 2 even though 3 was tapped.
            assertEquals(2, TotemPrinterPreferences(context).load().copies)
            openPrinterSettings()
            tap("Remover impressora")
            composeRule.waitFor("Impressora removida.")
        }
        assertFalse(TotemPrinterPreferences(context).load().configured)
    }

    @Test
    fun pairedListExplainsWhyItIsEmpty() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        // With no bonded devices the list is empty while Bluetooth is still on, which gives the
        // first explanation.
        shadowOf(adapter).setBondedDevices(emptySet())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openPrinterSettings()
            composeRule.waitFor("Nenhuma impressora pareada foi encontrada.")
            // Turning the adapter off changes the reason given on the next refresh.
            shadowOf(adapter).setEnabled(false)
            tap("Atualizar lista")
            composeRule.waitFor("Ative o Bluetooth do tablet.")
            // Without the permission, Android 12+ is asked for it; a refusal is told.
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
                .denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            tap("Atualizar lista")
            // Robolectric records the permission request instead of showing a dialog, so the test
            // reads the request and delivers a denial itself.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
                )
            }
            composeRule.waitFor("Permissão Bluetooth não concedida.")
        }
    }

    @Test
    fun printerBytesFollowTheConfig() = runBlocking {
        val manager = BluetoothPrinterManager(context)
        // The arguments are the address, company, service, code, location, time, 80 mm width, 5
        // copies, no automatic cut and the CP850 charset.
        val result = manager.printTicket(PRINTER, "Loja Centro", "Entrada", "C007", "Caixa", "10:30", 80, 5, false, "CP850")
        assertTrue(result.success)
        // The bytes are decoded with the same charset that was passed to printTicket, so accented
        // text compares correctly.
        val text = printedText(Charset.forName("CP850"))
        // Copies are clamped to 3, 80 mm paper has 48 columns, and no cut without auto_cut.
        assertEquals(3, Regex("C007").findAll(text).count())
        assertTrue(text.contains("LOJA CENTRO") && text.contains("Caixa - 10:30") && text.contains("-".repeat(48)))
        // This scans every adjacent byte pair for 0x1D 0x56, the first two bytes of CUT, so a cut
        // anywhere in the output fails the test.
        assertFalse(printedBytes().toList().windowed(2).contains(listOf(0x1D.toByte(), 0x56.toByte())))
    }

    @Test
    fun printFailuresSayWhy() = runBlocking {
        val manager = BluetoothPrinterManager(context)
        // This local helper blocks on each print and keeps only the result's message.
        fun print(address: String) = runBlocking {
            manager.printTicket(address, "Loja", "Entrada", "C001", "Caixa", "10:30", 58, 1, true, "CP860").message
        }
        // An empty address is rejected before Bluetooth is consulted.
        assertEquals("Nenhuma impressora Bluetooth foi selecionada.", print(""))
        shadowOf(adapter).setEnabled(false)
        assertEquals("Ative o Bluetooth do tablet.", print(PRINTER))
        // The adapter is still disabled here, yet the permission message is expected. The
        // expectations therefore require that the permission check comes before the enabled check.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Permissão Bluetooth não concedida.", print(PRINTER))
    }

    @Test
    fun totemModePinsTheTaskAndIsRestored() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openTotemModeDialog()
            composeRule.onNodeWithText("Ativar modo totem").performClick()
            composeRule.waitForIdle()
            scenario.onActivity { assertTotemMode(it, true) }
        }
        // A fresh launch must restore totem mode from what the previous launch stored.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertTotemMode(it, true) }
            openTotemModeDialog()
            composeRule.onNodeWithText("Ativo").assertExists()
            composeRule.onNodeWithText("Desativar modo").performClick()
            composeRule.waitForIdle()
            scenario.onActivity { assertTotemMode(it, false) }
        }
        // The third launch confirms that turning the mode off was also persisted.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertFalse(shadowOf(it).isLockTask) }
        }
    }

    @Test
    fun secondHomeScreenCanTurnTotemModeOn() {
        // No session is saved here. setContent replaces the activity's content with
        // TotemHomeScreen directly, and a long press on its company name opens the same dialog.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { TotemHomeScreen(it) } }
            composeRule.onNodeWithText("Clínica Exemplo").performTouchInput { longClick() }
            composeRule.onNodeWithText("Ativar modo totem").performClick()
            composeRule.waitForIdle()
            scenario.onActivity { assertTotemMode(it, true) }
        }
    }

    private fun assertTotemMode(activity: MainActivity, on: Boolean) {
        // Idling the main looper for 1 s lets posted window and lock-task changes take effect
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(on, shadowOf(activity).isLockTask)
        assertEquals(on, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The bars count as shown only when every system-bar type is requested visible. In totem
        // mode they must not all be visible.
        val barsShown = activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars()
        assertEquals(!on, barsShown == WindowInsets.Type.systemBars())
        assertEquals(on, activity.isTotemModeEnabled())
    }

    private fun tap(text: String) {
        // Scrolling first lets the click reach items below the fold in the scrolling settings
        // dialog.
        composeRule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun openTotemModeDialog() {
        // A long press on the header title opens the totem-mode dialog. The printer-settings entry
        // appearing confirms that it opened.
        composeRule.onNodeWithText("Minha Fila").performTouchInput { longClick() }
        composeRule.waitFor("Configurações da impressora")
    }

    private fun openPrinterSettings() {
        openTotemModeDialog()
        composeRule.onNodeWithText("Configurações da impressora").performClick()
        composeRule.waitFor("Configuração da impressora")
    }

    private fun printedBytes(): ByteArray {
        // The reader thread gets 200 ms to copy pending bytes before the snapshot is taken.
        Thread.sleep(200)
        return synchronized(printed) { printed.toByteArray() }
    }

    /**
     * CP860 is the default decoding. Tests that print with another charset pass it explicitly.
     */
    private fun printedText(charset: Charset = Charset.forName("CP860")) = String(printedBytes(), charset)

    /**
     * The size check keeps copyOfRange from getting a negative start index when the output is
     * shorter than the suffix.
     */
    private fun ByteArray.endsWith(end: ByteArray) = size >= end.size && copyOfRange(size - end.size, size).contentEquals(end)

    private companion object {
        // The same address is used for pairing in pairPrinter, for the saved preferences and for
        // direct printTicket calls.
        const val PRINTER = "00:11:22:33:44:55"
        val CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
    }
}
