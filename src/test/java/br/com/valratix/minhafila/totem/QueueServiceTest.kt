/*
 * Drives MainActivity's login, home screen, polling refresh and ticket issuing end to end against
 * QueueServiceStub. The stub is kept in `stub` so tests can inspect the tickets it issued. Session
 * persistence is observed through the "minha_fila_totem_session" shared preferences under
 * session_json. Tests that begin logged in call loginAtStandIn and saveSession before launching,
 * sometimes altering the session first (emptied services, replaced token, unknown service) to
 * steer the app into a case. Polling, footer rotation, ticket clearing and the dialog timeout all
 * depend on time, which the tests drive by advancing the compose main clock.
 */
package br.com.valratix.minhafila.totem

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.valratix.minhafila.totem.stub.QueueServiceStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log in, the home screen, its live refresh and issuing tickets, against the queue-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class QueueServiceTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var stub: QueueServiceStub
    /**
     * This is re-read on each access and points at the same preferences file the app writes, so it
     * reflects changes made during the test.
     */
    private val preferences
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("minha_fila_totem_session", Context.MODE_PRIVATE)

    @Before
    fun startStandIn() {
        // ensureStarted returns the QueueServiceStub instance whose recorded tickets the tests
        // inspect.
        stub = QueueServiceStub.ensureStarted()
    }

    @Test
    fun loginReachesHomeAndIsKept() {
        ActivityScenario.launch(MainActivity::class.java).use {
            field("Empresa").performTextInput("Clínica Teste")
            field("Nome do aparelho").performTextInput("Recepção 01")
            // The username is derived from the device name: "Recepção 01" becomes "recepcao.01",
            // with the accent dropped, the text lowercased and the space replaced by a dot.
            composeRule.onNodeWithText("Usuário gerado automaticamente: recepcao.01").assertExists()
            field("Senha do painel").performTextInput("1234")
            composeRule.onNodeWithText("ACESSAR TOTEM").performClick()
            composeRule.waitFor("Atendimento Geral")
        }
        // A successful login must leave a stored session.
        assertNotNull(preferences.getString("session_json", null))
        // A restart opens straight on the home screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitFor("Exames")
        }
        // Without a session, the company and device come back prefilled.
        preferences.edit().remove("session_json").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            field("Empresa").assert(hasText("Clínica Teste"))
            field("Nome do aparelho").assert(hasText("Recepção 01"))
        }
    }

    @Test
    fun refusedLoginShowsTheServersErrorAndStays() {
        ActivityScenario.launch(MainActivity::class.java).use {
            field("Empresa").performTextInput("Clínica Teste")
            field("Nome do aparelho").performTextInput("Recepção 01")
            field("Senha do painel").performTextInput("errada")
            composeRule.onNodeWithText("ACESSAR TOTEM").performClick()
            composeRule.waitFor("Usuário ou senha inválidos.")
            // After a refused login the button is enabled again, so the user can retry.
            composeRule.onNodeWithText("ACESSAR TOTEM").assertIsEnabled()
            // performTextInput appends, so the company becomes "Clínica Teste Nenhuma". The stub
            // does not know that company and returns a different error.
            field("Empresa").performTextInput(" Nenhuma")
            composeRule.onNodeWithText("ACESSAR TOTEM").performClick()
            composeRule.waitFor("Empresa não encontrada.")
        }
        // Neither refused login may store a session.
        assertNull(preferences.getString("session_json", null))
    }

    @Test
    fun homeScreenShowsHeaderServicesAndFooter() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitFor("⛅ 24°C Parcialmente nublado")
            composeRule.onNodeWithText("São Paulo - SP").assertExists()
            composeRule.onNodeWithText("Minha Fila").assertExists()
            composeRule.onNodeWithText("Painel de\nAtendimento").assertExists()
            // The clock text changes with real time, so this custom matcher accepts any text node
            // that is exactly two digits, a colon and two digits.
            composeRule.onNode(SemanticsMatcher("HH:mm") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) }
            }).assertExists()
            composeRule.onNodeWithText("RETIRE SUA SENHA").assertExists()
            listOf("Atendimento Geral", "Exames", "Preferencial").forEach { composeRule.onNodeWithText(it).assertExists() }
            composeRule.onNodeWithText("Bem-vindo à Clínica Teste.").assertExists()
        }
    }

    @Test
    fun footerRotationIsClampedToFifteenSeconds() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitFor("Bem-vindo à Clínica Teste.")
            // The company asks for 5 s; the footer waits 15 s.
            composeRule.mainClock.advanceTimeBy(6_000)
            composeRule.onNodeWithText("Bem-vindo à Clínica Teste.").assertExists()
            // At 16 s in total, past the 15 s minimum, the footer has moved to its next message.
            composeRule.mainClock.advanceTimeBy(10_000)
            composeRule.waitFor("Mantenha seus documentos em mãos.")
        }
    }

    @Test
    fun pollTakesTheServicesFromAppearance() {
        val session = loginAtStandIn("Clínica Teste", "recepcao.01", "1234")
        // Emptying the saved services leaves the home screen with nothing to show until the first
        // poll. Meanwhile an indeterminate progress indicator is expected.
        saveSession(session.copy(selfService = session.selfService?.copy(services = emptyList())))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            composeRule.onNodeWithText("Atendimento Geral").assertDoesNotExist()
            // Advancing 10.5 s must be enough for a poll to run and supply the services.
            composeRule.mainClock.advanceTimeBy(10_500)
            composeRule.waitFor("Atendimento Geral")
        }
    }

    @Test
    fun unauthorizedPollEndsTheSession() {
        val session = loginAtStandIn("Clínica Teste", "recepcao.01", "1234")
        // The services still come from the saved session. The first poll then sends this replaced
        // token, and the test expects it to return the app to login and clear the stored session.
        saveSession(session.copy(token = "revogado"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitFor("Atendimento Geral")
            composeRule.mainClock.advanceTimeBy(10_500)
            composeRule.waitFor("ACESSAR TOTEM")
        }
        assertNull(preferences.getString("session_json", null))
    }

    @Test
    fun tappingAServiceIssuesAndShowsItsTicket() {
        saveSession(loginAtStandIn("Clínica Teste", "recepcao.01", "1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Exames").performClick()
            composeRule.waitFor("SUA SENHA É")
            // The stub records each issued ticket as a JSON object. Its code must be the one
            // displayed.
            val issued = stub.issuedTickets.last()
            composeRule.onNodeWithText(issued.get("code").asString).assertExists()
            composeRule.onNodeWithText("Local: Sala 3").assertExists()
            // No printer is saved in this test, so the screen shows a configuration hint instead
            // of printing.
            composeRule.onNodeWithText("Senha gerada. Configure uma impressora Bluetooth para imprimir.").assertExists()
            // Tapping Exames must send that service's id as the ticket category.
            assertEquals("svc-exames", issued.getAsJsonObject("category").get("id").asString)
            // With no printer, the ticket clears itself after 5 s.
            composeRule.mainClock.advanceTimeBy(5_500)
            composeRule.waitFor("RETIRE SUA SENHA")
        }
    }

    @Test
    fun refusedTicketShowsTheServersError() {
        val session = loginAtStandIn("Clínica Teste", "recepcao.01", "1234")
        // This service id is unknown to the stub, so issuing fails and the server's message is
        // shown instead of a ticket.
        val gone = TotemServiceOption(id = "svc-removido", name = "Serviço antigo")
        saveSession(session.copy(selfService = session.selfService?.copy(services = listOf(gone))))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Serviço antigo").performClick()
            composeRule.waitFor("Serviço não encontrado.")
            composeRule.onNodeWithText("SUA SENHA É").assertDoesNotExist()
        }
    }

    @Test
    fun whatsappDialogSendsTheConfirmedPhone() {
        saveSession(loginAtStandIn("Loja Centro", "totem.loja", "abcd"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Caixa").performClick()
            composeRule.waitFor("Quer ser avisado pelo WhatsApp?")
            // The field formats as you type: 11 digits become "(11) 98765-4321", while the request
            // carries the raw digits.
            phoneField().performTextInput("11987654321")
            phoneField().assert(hasText("(11) 98765-4321"))
            composeRule.onNodeWithText("Aceito receber avisos e novidades pelo WhatsApp").performClick()
            composeRule.onNodeWithText("Confirmar").performClick()
            composeRule.waitFor("SUA SENHA É")
        }
        val issued = stub.issuedTickets.last()
        assertEquals("11987654321", issued.get("customer_phone").asString)
        assertEquals(true, issued.get("customer_consent").asBoolean)
    }

    @Test
    fun whatsappDialogRules() {
        saveSession(loginAtStandIn("Loja Centro", "totem.loja", "abcd"))
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Trocas").performClick()
            composeRule.waitFor("Quer ser avisado pelo WhatsApp?")
            // Nine digits are too few; ten (a landline) are enough.
            phoneField().performTextInput("113265432")
            composeRule.onNodeWithText("Confirmar").assertIsNotEnabled()
            phoneField().performTextInput("1")
            phoneField().assert(hasText("(11) 3265-4321"))
            composeRule.onNodeWithText("Confirmar").assertIsEnabled()
            // "Pular" issues without a phone.
            composeRule.onNodeWithText("Pular").performClick()
            composeRule.waitFor("SUA SENHA É")
            // Skipping sends customer_phone as JSON null rather than leaving it out.
            assertTrue(stub.issuedTickets.last().get("customer_phone").isJsonNull)
            composeRule.mainClock.advanceTimeBy(5_500)
            composeRule.waitFor("Trocas")
            // 40 s without a touch count as "Pular".
            val before = stub.issuedTickets.size
            composeRule.onNodeWithText("Trocas").performClick()
            composeRule.waitFor("Quer ser avisado pelo WhatsApp?")
            // 40.5 s passes the 40 s idle limit.
            composeRule.mainClock.advanceTimeBy(40_500)
            composeRule.waitFor("SUA SENHA É")
            assertEquals(before + 1, stub.issuedTickets.size)
        }
    }

    /**
     * This matches the editable node whose text equals the label, which separates the form fields
     * from plain text.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        composeRule.onNode(hasSetTextAction() and hasText(label))

    /**
     * This assumes the phone dialog has the only editable node on screen.
     */
    private fun phoneField(): SemanticsNodeInteraction = composeRule.onNode(hasSetTextAction())
}
