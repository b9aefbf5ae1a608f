package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

// ---------- responsive shell ----------

// Wide layout: a column holding the top row (clip library, bus and Program) over the rack row, with the
// studio column at the right edge when it's shown.
@Composable private fun Wide(app: AppState, surface: @Composable (Int, Modifier) -> Unit) {
    // Collected here so capability changes recompose the library check and the Program panel.
    val link by app.client.link.collectAsState()
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The clip library is only shown when the engine offers a clip or preset library.
        val clipsShown = app.showClips && (link.can("clipLibrary") || link.can("presetLibrary"))
        // Weighted, this column gets whatever width the fixed-width studio column leaves.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // The top row is left out entirely when none of its cards is shown.
            if (clipsShown || app.showBus || app.showProgram) Row(Modifier.fillMaxWidth().height(TOP_CELL), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The clip library takes the row's spare width at full height.
                if (clipsShown) LibraryCard(app, Modifier.weight(1f).fillMaxHeight())
                // Fixed width, never weighted: the readouts, plus the settings while the bus is open.
                if (app.showBus) {
                    // The if binds everything after it, so a closed bus is BUS_READOUTS + 16.dp
                    // and an open one adds BUS_SETTINGS + 10.dp more.
                    val busWidth = BUS_READOUTS + 16.dp + if (app.busOpen) BUS_SETTINGS + 10.dp else 0.dp
                    PanelCard(app.theme.colour("bus"), Modifier.width(busWidth).fillMaxHeight()) { busPanelContent(app) }
                }
                // Without the library column a spacer takes the spare width, keeping the Program at the right.
                if (!clipsShown) Spacer(Modifier.weight(1f))
                // No width is given, so the Program card is as wide as its content.
                if (app.showProgram) PanelCard(app.theme.colour("program"), Modifier.fillMaxHeight()) { programPanel(app, app.client, surface, link) }
            }
            // The bottom row takes the remaining height: the rack, and the inspector beside it when open.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val rackRows by app.client.rack.collectAsState()
                // The rack scrolls vertically within its share of the row.
                Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) { Rack(app, focusRange = if (app.showStudio) 0 until rackRows.channels else null) }
                if (inspecting(app)) {
                    // Tinted by whether the open look is the master chain or a channel.
                    val rackNow by app.client.rack.collectAsState()
                    // With no look open this is null and the card falls back to Palette.dim;
                    // otherwise the look is compared with the rack's master chain.
                    val about = app.looksOpen?.let { if (it == rackNow.masterChain) "master" else "channel" }
                    PanelCard(about?.let { app.theme.colour(it) } ?: Palette.dim, Modifier.width(340.dp).fillMaxHeight(), stretch = true) { inspectorContent(app) }
                }
            }
        }
        if (app.showStudio) StudioColumn(app, Modifier.width(STUDIO_WIDTH).fillMaxHeight())
    }
}
