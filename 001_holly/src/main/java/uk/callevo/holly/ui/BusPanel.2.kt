package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

val BUS_READOUTS = 140.dp

val BUS_SETTINGS = 150.dp

// One row per JSPA source: a learn chip for its lane and, once learned,
// a live bar and a button that clears the lane.
@Composable
private fun JspaLanes(app: AppState, names: List<String>, indexOf: (String) -> Int) {
    val state by app.client.audioLink.collectAsState()
    val lanes = state?.jspaLanes ?: emptyList()
    // A null link state counts as no lanes; then not even the header is drawn.
    if (names.isEmpty() || lanes.isEmpty()) return
    val t = app.client.telemetry
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        BasicText(
            "FROM JSPA",
            style = Type.label.copy(color = Palette.dim),
        )
        names.forEachIndexed { k, name ->
            val lane = lanes.getOrNull(k) ?: return@forEachIndexed
            // The bar is looked up by the source's own index, not by its lane position k.
            val index = indexOf(name)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    shortName(name),
                    modifier = Modifier.width(SETTING_LABEL),
                    style = Type.label,
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Tapping toggles learning for lane k, so a second tap while learning cancels
                    // it.
                    Chip(
                        when {
                            // Learning is checked first so that relearning a named lane shows the
                            // prompt.
                            lane.learning -> "move it in jspa…"
                            lane.name.isEmpty() -> "learn"
                            else -> lane.name
                        },
                        lane.learning,
                        Modifier.fillMaxWidth().height(16.dp).testTag("jspa-lane-$k"),
                        enabled = true,
                        compact = true,
                    ) { app.client.setJspaLane(k, !lane.learning) }
                    if (lane.name.isNotEmpty()) {
                        Canvas(Modifier.fillMaxWidth().height(3.dp)) {
                            jspaLanesDraw(t, index, this)
                        }
                    }
                }
                if (lane.name.isNotEmpty()) {
                    BasicText(
                        "x",
                        modifier = Modifier.clickable {
                            // Clearing also stops learning, so the lane falls back to "learn".
                            app.client.setJspaLane(k, false, clear = true)
                        },
                        style = Type.label.copy(color = Palette.dim),
                    )
                }
            }
        }
    }
}
