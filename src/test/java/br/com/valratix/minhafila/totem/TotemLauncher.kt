/*
 * The empty compose rule attaches to the activity that ActivityScenario launches, so the test
 * reads MainActivity's own Compose tree without setting content. The login branch runs only when
 * the first screen shows ACESSAR TOTEM, so otherwise a single screen is printed.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import br.com.valratix.minhafila.totem.stub.QueueServiceStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command of README: starts the queue-service stand-in, launches MainActivity the way
 * Android does, with Robolectric as the Android host, and prints the texts that its first screen
 * shows; then logs in with the stand-in's sample data and prints the home screen. Not part of the
 * test suite.
 */
@RunWith(RobolectricTestRunner::class)
class TotemLauncher {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        // Started before the activity, so its requests find the server listening; repeat calls
        // return the same instance.
        QueueServiceStub.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitForIdle()
            println("== MinhaFila Totem: first screen")
            printScreen()
            if (composeRule.onAllNodes(hasText("ACESSAR TOTEM")).fetchSemanticsNodes().isNotEmpty()) {
                // hasSetTextAction narrows the match to editable nodes whose text includes the
                // label, for example "Empresa"; onNode fails if no node or several nodes match.
                composeRule.onNode(hasSetTextAction() and hasText("Empresa")).performTextInput("Clínica Teste")
                composeRule.onNode(hasSetTextAction() and hasText("Nome do aparelho")).performTextInput("Recepção 01")
                composeRule.onNode(hasSetTextAction() and hasText("Senha do painel")).performTextInput("1234")
                composeRule.onNode(hasText("ACESSAR TOTEM")).performClick()
                composeRule.waitUntil(10_000) { composeRule.onAllNodes(hasText("Painel de", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                // Moves the test clock one more second before printing, so anything timed within
                // that second has run.
                composeRule.mainClock.advanceTimeBy(1_000)
                println("== After logging in as Recepção 01 of Clínica Teste (password 1234)")
                printScreen()
            }
        }
    }

    private fun printScreen() {
        // Uses the unmerged tree so each node's own texts are listed. For each node its Text
        // values come first, then its EditableText if that is non-empty, and newlines become
        // spaces.
        composeRule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
            }
            .forEach { println("  ${it.replace('\n', ' ')}") }
    }
}
