package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LibraryTab

// Library panel body: the tab's content inside a coloured panel card.
@Composable
private fun LibraryCardPanel(
    colourOf: (LibraryTab) -> Color, tab: LibraryTab, app: AppState,
    tiles: Int?, m: Modifier,
) {
    // The panel scrolls only for the audio tab: ClipGrid and SceneList own their own.
    PanelCard(colourOf(tab), m, scroll = tab == LibraryTab.AUDIO) {
        when (tab) {
            LibraryTab.CLIPS -> ClipGrid(app, Modifier.fillMaxHeight(), compact = true, columns = tiles)
            LibraryTab.SCENES -> SceneList(app, Modifier.fillMaxHeight())
            LibraryTab.AUDIO -> BusPanel(app)
        }
    }
}

// Library column: a header row with the tab chips, then the tab's content below it.
@Composable
private fun LibraryCardColumn(
    app: AppState, tab: LibraryTab, tiles: Int?,
    chips: @Composable (Modifier) -> Unit, linkDelegate: State<LinkState>,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Header: optional channel chips, the tab chips, then the refresh chip at the far end.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reading linkDelegate.value during composition makes this row recompose when the link
            // state changes, so the channel chips appear or vanish with it.
            if (linkDelegate.value.can("clipLibrary")) {
                ClipChannelChips(app)
                Spacer(Modifier.width(8.dp))
            }
            chips(Modifier.width(LIBRARY_TAB_W))
            // Takes the free space, pushing what follows to the far end.
            Spacer(Modifier.weight(1f))
            // Only the clips tab has a refresh chip; on other tabs the spacer leaves the far end
            // empty.
            if (tab == LibraryTab.CLIPS) ClipRefreshChip(app)
        }
        when (tab) {
            // weight(1f) gives the grid all the height left below the header row, so the grid
            // stays bounded and can scroll on its own. wrap24 is passed only here, not in the
            // panel variant.
            LibraryTab.CLIPS -> ClipGrid(app, Modifier.fillMaxWidth().weight(1f), compact = true, columns = tiles, wrap24 = true)
            LibraryTab.SCENES -> SceneList(app, Modifier.fillMaxWidth().weight(1f))
            // BusPanel gets no weight, so it takes its own height rather than filling the space
            // below the header.
            LibraryTab.AUDIO -> BusPanel(app)
        }
    }
}
