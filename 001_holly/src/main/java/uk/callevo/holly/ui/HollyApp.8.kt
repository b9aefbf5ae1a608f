package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** Minimum width at which the paired layout is used. */
private val PAIRED_CHANNELS = 352.dp

/** Minimum height at which the paired layout is used. */
private val PAIRED_MIN_HEIGHT = 600.dp

@Composable
private fun BoxWithConstraintsScope.NarrowContent(
    app: AppState,
    surface: @Composable (Int, Modifier) -> Unit,
) {
    // Read once from the box so both branches size the program from its full height; with 800dp,
    // portrait passes it 320dp.
    val screenHeight = maxHeight
    // Order matters: a box wide and tall enough goes paired even when it is also landscape.
    when {
        // Enough room in both directions: program and pages side by side.
        maxWidth >= PAIRED_CHANNELS && maxHeight >= PAIRED_MIN_HEIGHT -> {
            Paired(app, surface, maxWidth, maxHeight)
        }
        // The comparison is strict, so a square box falls through to the portrait column.
        maxWidth > maxHeight -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Landscape: the program column scrolls if it does not fit the height.
            Column(Modifier.weight(0.42f).fillMaxHeight().verticalScroll(rememberScrollState())) { NarrowProgram(app, surface, screenHeight) }
            // The 8dp gap comes off first, so 700dp of width gives the program about 290dp and the
            // pages about 402dp.
            NarrowPages(app, Modifier.weight(0.58f).fillMaxHeight())
        }
        else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Portrait: the program gets 40% of the height, the pages take the rest.
            NarrowProgram(app, surface, screenHeight * 0.4f)
            NarrowPages(app, Modifier.fillMaxWidth().weight(1f))
        }
    }
}
