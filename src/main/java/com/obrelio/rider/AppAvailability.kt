/*
 * Decides whether a blocking screen should cover the app, using the paused and notice states of
 * availability, and keeps those states fresh by polling. A launched effect refreshes once, clears
 * the checking flag, then keeps refreshing every 10 s while paused or every 30 s otherwise. The
 * effect restarts whenever the availability instance or the retry counter changes. The Boolean
 * result tells the caller whether this screen is currently covering the app.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Returns true while this screen covers the app (first check pending or app paused). */
@Composable
fun AppAvailabilityScreen(availability: AppAvailability, appName: String): Boolean {
    val paused by availability.paused.collectAsState()
    val notice by availability.notice.collectAsState()
    // Incremented by the maintenance screen's button; as a LaunchedEffect key, each increment
    // cancels the polling loop and restarts it with an immediate refresh.
    var attempts by remember { mutableStateOf(0) }
    // Keyed on availability, so a new instance shows the spinner again until its first refresh
    // finishes; a retry does not reset it.
    var checking by remember(availability) { mutableStateOf(true) }
    LaunchedEffect(availability, attempts) {
        availability.refresh()
        checking = false
        while (true) {
            // Reads paused.value rather than the collected state so each wait uses the latest
            // value, for example 10 s between checks while paused and 30 s otherwise.
            delay(if (availability.paused.value != null) 10_000L else 30_000L)
            availability.refresh()
        }
    }
    // The app is usable here, so only a pending notice is drawn, as a dialog over the caller's
    // content.
    if (paused == null && !checking) {
        notice?.let {
            MaterialTheme {
                AlertDialog(
                    onDismissRequest = { availability.dismiss() },
                    confirmButton = { TextButton(onClick = { availability.dismiss() }, content = okText) },
                    title = { Text("Notice") },
                    text = { Text(it) }
                )
            }
        }
        return false
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // A null paused value at this point means the first check is still running, so a
            // spinner is shown.
            if (paused == null) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            else Box(Modifier.fillMaxSize().safeDrawingPadding(), Alignment.Center) {
                // Width is capped at 420 dp and the column scrolls so the message fits on both
                // wide and short screens.
                Column(Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(28.dp), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
                    Text(appName, style = MaterialTheme.typography.labelLarge)
                    Text("Under maintenance", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                    Text(paused ?: "", textAlign = TextAlign.Center)
                    Button(onClick = { attempts++ }, content = checkAgainText)
                }
            }
        }
    }
    return true
}

/**
 * The delivery server's availability answer: a pause message that covers the app, a notice to
 * dismiss, and the features ("location", "voice") that are switched off. Any response that carries
 * an "app_availability" object updates it too.
 */
class AppAvailability(private val fetch: suspend () -> JsonObject) {
    val paused = MutableStateFlow<String?>(null)
    val notice = MutableStateFlow<String?>(null)
    private var blockedFeatures = emptySet<String>()
    private var dismissed = ""

    suspend fun refresh() {
        runCatching { fetch() }
    }

    fun observe(action: String, json: JsonObject) {
        val answer = if (action == "app_availability") json else json["app_availability"] as? JsonObject ?: return
        paused.value = answer.text("message").ifBlank { "The app is paused." }.takeIf { answer.flag("paused") }
        blockedFeatures = (answer["blocked"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty()
        notice.value = answer.text("notice").takeIf { it.isNotBlank() && it != dismissed }
    }

    fun dismiss() {
        dismissed = notice.value.orEmpty()
        notice.value = null
    }

    fun blocked(feature: String) = feature in blockedFeatures
}
