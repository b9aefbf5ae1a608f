package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.NarrowTab

/** Height reserved for the crossfader row below the program pane. */
private val CROSSFADER_ROW = 16.dp

/** The surface drawn for one pane slot. */
val LocalPaneSurface: ProvidableCompositionLocal<@Composable (slot: Int, modifier: Modifier) -> Unit> =
    compositionLocalOf<@Composable (slot: Int, modifier: Modifier) -> Unit> {
        { _, _ -> }
    }

@Composable
private fun NarrowTabs(app: AppState, paired: Boolean) {
    // Collected as state so the row recomposes when the link's grants change, adding or dropping
    // the clips tab.
    val link by app.client.link.collectAsState()
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear in NarrowTab's declaration order, minus any skipped below.
        for (tab in NarrowTab.entries) {
            // The library pane hides without the clipLibrary grant
            if (tab == NarrowTab.CLIPS && !link.can("clipLibrary")) continue
            // On a paired window A and B share the A tab
            if (paired && tab == NarrowTab.B) continue

            val tint = when (tab) {
                NarrowTab.CLIPS -> app.theme.colour("library")
                NarrowTab.MIX -> app.theme.colour("program")
                else -> app.theme.colour("channel")
            }
            // A paired window shows one tab for both channels, so its label names both.
            val label = if (paired && tab == NarrowTab.A) "A B" else tab.label
            // When paired, the A tab also lights while B is selected
            val lit = app.narrowTab == tab || (paired && tab == NarrowTab.A && app.narrowTab == NarrowTab.B)
            // The tint goes through LocalPanelTint, so anything drawn inside the tab item reads
            // it.
            CompositionLocalProvider(LocalPanelTint provides tint) {
                narrowTabItem(label, lit, this@Row, tab, app)
            }
        }
    }
}

/** The 16:9 frame sized to a window height — `(H - vertical padding - slot gap - crossfader)` × 16/9. */
private fun programWidthFor(height: Dp): Dp =
    (height - 8.dp * 2 - 4.dp - CROSSFADER_ROW) * 16f / 9f
