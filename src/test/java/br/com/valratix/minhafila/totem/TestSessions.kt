/*
 * Helpers for Robolectric tests of the totem. loginAtStandIn calls TotemApiClient.api.login and
 * throws through !! if body() is null. saveSession stores the session as Gson JSON under
 * session_json. waitFor hands the Compose clock to the test while it waits.
 */
package br.com.valratix.minhafila.totem

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

/** Logs in at the queue-service stand-in through the app's own client. */
internal fun loginAtStandIn(company: String, username: String, password: String): TotemLoginResponse = runBlocking {
    TotemApiClient.api.login(TotemLoginRequest(companyName = company, username = username, password = password)).body()!!
}

/** Saves a session where the app looks for one when it starts. */
internal fun saveSession(session: TotemLoginResponse) {
    // commit(), unlike apply(), writes before it returns, so a launch right after this sees the
    // stored JSON.
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("minha_fila_totem_session", Context.MODE_PRIVATE)
        .edit().putString("session_json", Gson().toJson(session)).commit()
}

/**
 * Waits until some node shows the text. The clock steps a frame at a time: left to advance by
 * itself, one idle wait can jump past a timed step (a ticket's 5 s clear) before the text is seen.
 */
internal fun ComposeTestRule.waitFor(text: String) {
    mainClock.autoAdvance = false
    waitUntil(15_000) {
        mainClock.advanceTimeByFrame()
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    // If waitUntil throws after 15 s, this line is not reached and the clock stays manual.
    mainClock.autoAdvance = true
}
