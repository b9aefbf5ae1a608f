/*
 * Shows the pane for one chain's saved looks while app.looksOpen holds a chain index. Inspector
 * reads the client's rack state to check that index and to name the chain, then draws a title with
 * a close chip above the Looks list. Looks reads the client's library state and sends save, load
 * and delete requests to the client, always naming this chain or a look's id. Closing sets
 * looksOpen to null, so Inspector draws nothing and inspecting returns false.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** The pane shown while a chain's looks are open. */
@Composable
fun Inspector(app: AppState, modifier: Modifier = Modifier) {
    val rack by app.client.rack.collectAsState()
    // Only one case is handled: with looksOpen null the pane stays empty.
    when {
        app.looksOpen != null -> {
            // An index at or past chainCount draws nothing, e.g. chainCount 4 with looksOpen 5.
            val chain = app.looksOpen!!.takeIf { it < rack.chainCount } ?: return
            // The master chain is labelled MASTER whatever its index; others become letters by
            // index, so chain 0 is A and chain 2 is C.
            val name = if (chain == rack.masterChain) "MASTER" else "${'A' + chain}"
            Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Closing clears looksOpen, which hides this pane on the next composition.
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
        // The weighted spacer pushes the close chip to the row's right edge.
        Spacer(Modifier.weight(1f))
        Chip("close", false, compact = true, onClick = onClose)
    }
}

/** One chain's looks: a name to save this chain's look under, and the saved looks, each loaded
 *  onto this chain with a tap or deleted. */
@Composable
fun Looks(app: AppState, chain: Int, modifier: Modifier = Modifier) {
    val library by app.client.library.collectAsState()
    // The tint is used only for the divider line in each look's row.
    val tint = panelTint()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The draft lives in AppState, so the text typed here is kept across recompositions
            // and is shared by every chain's list.
            NameField(
                app.chainDraft, { app.chainDraft = it }, "new look",
                Modifier.weight(1f),
                onTyping = { app.typing = it },
            )
            Chip("save", tint = Palette.warning, modifier = Modifier.width(40.dp).testTag("look-save")) {
                // A blank name saves nothing; the draft clears once a save is sent.
                val name = app.chainDraft.trim()
                if (name.isNotEmpty()) {
                    app.client.saveChain(name, chain)
                    // The draft is cleared only after a non-blank name is sent; a blank draft is
                    // left as it is.
                    app.chainDraft = ""
                }
            }
        }
        if (library.chains.isEmpty()) {
            BasicText("none saved yet", style = Type.label.copy(color = Palette.faint))
        }
        // A look with an empty name shows its id instead, and its test tags are built from that
        // id.
        library.chains.forEach { look ->
            Row(
                Modifier.fillMaxWidth().height(22.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping a look's name loads it onto this chain.
                BasicText(
                    look.name.ifEmpty { look.id },
                    Modifier.testTag("look-${look.id}").clickable { app.client.loadChain(look.id, chain) },
                    style = Type.body.copy(color = Palette.ink.copy(alpha = 0.85f)),
                    maxLines = 1,
                )
                // This weighted line fills the gap so the delete chip sits at the right edge.
                Box(Modifier.weight(1f).height(1.dp).background(tint.copy(alpha = 0.3f)))
                Chip("x", modifier = Modifier.width(22.dp).testTag("look-delete-${look.id}"), tint = Palette.error) {
                    // The delete is sent at once, with no confirmation step.
                    app.client.deleteChain(look.id)
                }
            }
        }
    }
}
