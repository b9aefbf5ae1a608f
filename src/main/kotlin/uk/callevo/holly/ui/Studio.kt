/*
 * Builds the studio side panel from app state in one scrolling column: a header row with a close
 * chip, the rack limited to the master chain with inserts open, then the FX map. It collects the
 * client's rack flow so the panel recomposes when the rack changes, and the close chip sets
 * app.showStudio to false.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState

val STUDIO_WIDTH = 400.dp

/**
 * The studio column: a persistent, scrolling panel with a header and close
 * chip, followed by the master FX chain and the mapping display.
 */
@Composable
fun StudioColumn(app: AppState, modifier: Modifier) {
    // Each new rack value recomposes this column, so the master range passed below always follows
    // the current masterChain.
    val rack by app.client.rack.collectAsState()

    // Clip comes before background so the fill gets rounded corners, and padding comes after
    // verticalScroll so it scrolls with the content.
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surface1)
            .testTag("studio")
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all width left after the 22dp chip, pushing the chip to
            // the right edge.
            BasicText(
                "STUDIO",
                Modifier.weight(1f),
                Type.body.copy(color = Palette.dim, letterSpacing = 2.sp)
            )
            Chip("x", selected = false, modifier = Modifier.width(22.dp), mono = true,
                compact = true) { app.showStudio = false }
        }

        // Master legs: only the master chain's range is shown.
        Rack(
            app,
            channelRange = rack.masterChain..rack.masterChain, insertsOpen = true
        )

        JspaFxMap(app)
    }
}
