package br.com.valratix.minhafila.totem

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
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
        val session = TotemLoginResponse(ok = true, token = "saved-token", company = TotemCompany(name = "Clínica Teste"))
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("minha_fila_totem_session", Context.MODE_PRIVATE)
            .edit().putString("session_json", Gson().toJson(session)).commit()

        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNodeWithText("Painel de", substring = true).assertExists()
            composeRule.onNodeWithText("Aguarde a chamada da sua senha na tela.").assertExists()
            composeRule.onNodeWithText("ACESSAR TOTEM").assertDoesNotExist()
        }
    }
}
