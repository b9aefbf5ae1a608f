package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import uk.callevo.holly.app.AppState

@Composable
private fun Paired(
    app: AppState,
    surface: @Composable (chainCount: Int, modifier: Modifier) -> Unit,
    width: Dp,
    height: Dp,
) {
    val client = app.client
    val link by client.link.collectAsState()
    val rack by client.rack.collectAsState()
    val smallSide = MIX_COLUMN
    val block = 8.dp
    // Room the program card needs beside and under its picture.
    val side = 16.dp + smallSide + block
    // Height the program card needs under its picture: 4dp above and 16dp below the crossfader
    // row.
    val face = 4.dp + CROSSFADER_ROW + 16.dp
    // The program picture keeps to 16:9; the band never takes more than 45% of the height.
    val band = minOf(((width - block) * 0.6f - side) * 9f / 16f + face, height * 0.45f)
    // Derived back from band so that when the 45% cap wins, the picture narrows and stays 16:9.
    // Uncapped it equals (width - block) * 0.6 - side, so the program card takes 60% of the row
    // after the gap.
    val picture = (band - face) * 16f / 9f

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(block)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(band),
            horizontalArrangement = Arrangement.spacedBy(block),
        ) {
            // The library takes whatever width the program card leaves.
            LibraryCard(app, Modifier.weight(1f).fillMaxHeight(), across = true, tiles = 2)
            PanelCard(
                app.theme.colour("program"),
                Modifier.width(picture + side).fillMaxHeight(),
            ) { pairedContent(app, picture, client, surface, link) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(block),
        ) {
            for (col in 0..1) {
                val wanted = if (col == 0) app.views.first else app.views.second
                val shown = rack
                // Fall back to the first chain on the left and the master chain on the right.
                val chain = if (wanted < shown.chainCount) {
                    wanted
                } else if (col == 0) {
                    0
                } else {
                    shown.masterChain
                }
                // The fallback on the right can land on the master chain, which then takes the
                // master tint.
                val tint = app.theme.colour(if (chain == rack.masterChain) "master" else "channel")
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // If both columns show the open chain, both columns show the looks card.
                    if (app.looksOpen == chain) {
                        PanelCard(tint, Modifier.fillMaxWidth()) { pairedLooksOpenContent(app) }
                    }
                    // chain..chain limits the rack to that one chain.
                    Rack(app, showOne = chain..chain, compact = true) { pairedRackContent(app, col, chain) }
                }
            }
        }
    }
}
