/*
 * Checks that MainActivity's first screen depends on whether saveSession stored a session before
 * launch: the login form without one, the home screen with one.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun withoutSessionTheLoginScreenShows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("MinhaFila Totem").assertExists()
            composeRule.onNodeWithText("Empresa").assertExists()
            composeRule.onNodeWithText("Nome do aparelho").assertExists()
            composeRule.onNodeWithText("Senha do painel").assertExists()
            composeRule.onNodeWithText("ACESSAR TOTEM").assertExists()
        }
    }

    @Test
    fun withSavedSessionTheHomeScreenShows() {
        // A session with only ok, a token and a company name is enough to open the home screen. No
        // login call is made.
        val session = TotemLoginResponse(ok = true, token = "saved-token", company = TotemCompany(name = "Clínica Teste"))
        saveSession(session)

        ActivityScenario.launch(MainActivity::class.java).use {
            // The header text spans two lines, so it is matched by substring.
            composeRule.onNodeWithText("Painel de", substring = true).assertExists()
            composeRule.onNodeWithText("Aguarde a chamada da sua senha na tela.").assertExists()
            // The login button being absent proves that login was skipped.
            composeRule.onNodeWithText("ACESSAR TOTEM").assertDoesNotExist()
        }
    }
}
