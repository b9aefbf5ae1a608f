package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** The rack view selector for [side]: one button per mixer channel, then one for the
 *  master chain. Each button is tinted with the theme's master or channel colour. */
@Composable
private fun ViewChoice(app: AppState, side: Int, shown: Int) {
    // Collected as state so the row is rebuilt whenever the channel count changes.
    val rack by app.client.rack.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Channel views come first as 0 until channels, with masterChain appended last; with zero
        // channels only the master button remains.
        for (view in (0 until rack.channels) + rack.masterChain) {
            val colour = app.theme.colour(if (view == rack.masterChain) "master" else "channel")
            // The tint reaches ViewChoiceButton through LocalPanelTint rather than as an argument,
            // and applies to this one button only.
            CompositionLocalProvider(LocalPanelTint provides colour) {
                ViewChoiceButton(view, shown, side, app, rack)
            }
        }
    }
}

/** The program panel for the narrow layout; [maxPicture] caps the size of the picture. */
@Composable
private fun NarrowProgram(
    app: AppState,
    surface: @Composable (Int, Modifier) -> Unit,
    maxPicture: Dp,
) {
    val link by app.client.link.collectAsState()
    PanelCard(app.theme.colour("program"), Modifier.fillMaxWidth()) {
        NarrowProgramContent(app, maxPicture, surface, link)
    }
}

/** The pages area for the narrow layout, laid out against the space it is given. */
@Composable
private fun NarrowPages(app: AppState, modifier: Modifier) {
    val link by app.client.link.collectAsState()
    val rack by app.client.rack.collectAsState()
    BoxWithConstraints(modifier) {
        // Passing the BoxWithConstraints scope lets the content read the bounds measured from
        // modifier.
        NarrowPagesContent(app, rack, link, this)
    }
}
