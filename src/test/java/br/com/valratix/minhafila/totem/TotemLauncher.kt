package br.com.valratix.minhafila.totem

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command of README: launches MainActivity the way Android does, with Robolectric as
 * the Android host, and prints the texts that its first screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class TotemLauncher {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitForIdle()
            println("== MinhaFila Totem: first screen")
            printScreen()
        }
    }

    private fun printScreen() {
        composeRule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
            }
            .forEach { println("  $it") }
    }
}
