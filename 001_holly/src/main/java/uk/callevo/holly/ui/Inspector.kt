package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** The pane shown while a chain's looks are open. */
@Composable
fun Inspector(app: AppState, modifier: Modifier = Modifier) {
    val rack by app.client.rack.collectAsState()
    when {
        app.looksOpen != null -> {
            // A stale index, left from before the rack lost chains, renders nothing rather than
            // reading past chainCount.
            val chain = app.looksOpen!!.takeIf { it < rack.chainCount } ?: return
            // The master chain is labelled MASTER; the others are lettered from A, so chain 2
            // shows as "C".
            val name = if (chain == rack.masterChain) "MASTER" else "${'A' + chain}"
            Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Clearing looksOpen closes this pane and makes inspecting() false.
                Title("$name  looks") { app.looksOpen = null }
                BasicText(
                    "A look is one chain's effects and settings, with no channel in it: " +
                        "one saved here drops onto any chain.",
                    style = Type.label,
                )
                Looks(app, chain)
            }
        }
    }
}

/** Whether an inspector exists for [app] to show. */
fun inspecting(app: AppState): Boolean = app.looksOpen != null

@Composable
private fun Title(text: String, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(text, style = Type.body)
        Spacer(Modifier.weight(1f))
        Chip("close", false, compact = true, onClick = onClose)
    }
}
