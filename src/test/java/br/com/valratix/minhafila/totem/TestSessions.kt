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
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("minha_fila_totem_session", Context.MODE_PRIVATE)
        .edit().putString("session_json", Gson().toJson(session)).commit()
}

/** Waits until some node shows the text. */
internal fun ComposeTestRule.waitFor(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
