package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.EngineClient

/**
 * Height of the crossfader row beneath the deck pane; at 0.dp it takes no vertical space.
 */
private val CROSSFADER_ROW = 0.dp

// ---------------------------------------------------------------------------------------------
// Paired main view
// ---------------------------------------------------------------------------------------------

/**
 * Mixer column beside a column holding the deck pane and the crossfader.
 */
@Composable
private fun pairedMainRow(
    app: AppState,
    picture: Dp,
    engineClient: EngineClient,
    linkDelegate: androidx.compose.runtime.State<LinkState>,
    surface: @Composable (Int, Modifier) -> Unit,
) {
    // Reading the value during composition makes this row recompose whenever the link state
    // changes.
    val link = linkDelegate.value
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MixColumn(app, Modifier.fillMaxHeight())
        // The pane and crossfader share the picture width, so the mixer column takes only what is
        // left of the row.
        Column(
            modifier = Modifier.width(picture),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Pane(engineClient, 0, null, link.session, Modifier.fillMaxWidth(), surface, app.settingsOpen)
            Crossfader(app, Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Inspector / view-choice widgets
// ---------------------------------------------------------------------------------------------

@Composable
private fun pairedInspector(app: AppState) = Inspector(app)

@Composable
private fun pairedViewChoice(app: AppState, side: Int, row: Int) =
    ViewChoice(app, side, row)

@Composable
private fun viewChoiceChip(app: AppState, rackDelegate: androidx.compose.runtime.State<RackState>, side: Int, row: Int, shown: Int) {
    // Reading the value here recomposes the chip when the rack, and so the master chain, changes.
    val rack = rackDelegate.value
    // The master chain is labelled "M"; other rows are lettered from 'A'.
    val label = if (row == rack.masterChain) "M" else ('A' + row).toString()
    // Row 2 shows as "C" unless it is the master chain. Its tag, "view-1-2" on side 1, is unique
    // per side and row.
    Chip(
        label = label,
        selected = row == shown,
        modifier = Modifier.width(30.dp).testTag("view-$side-$row"),
    ) { app.view(side, row) }
}
