package uk.callevo.holly.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LibraryTab

@Composable
private fun LibraryCard(app: AppState, modifier: Modifier, across: Boolean = false, tiles: Int? = null) {
    // Collected as state so the tab list is rebuilt when the link's capabilities change.
    val link by app.client.link.collectAsState()
    val tabs = buildList {
        if (link.can("clipLibrary")) add(LibraryTab.CLIPS)
        if (link.can("presetLibrary")) add(LibraryTab.SCENES)
        // Audio is a tab only when the card is laid out across.
        if (across) add(LibraryTab.AUDIO)
    }
    // A stored tab that is not on offer falls back to the first tab without being overwritten, so
    // it comes back once it is offered again. With no tabs (neither capability and not across),
    // the card draws nothing.
    val tab = (app.libraryTab.takeIf { it in tabs } ?: tabs.firstOrNull()) ?: return
    // Keyed on app only, and the theme is read on each call, so a theme change still shows.
    val colourOf: (LibraryTab) -> Color = remember(app) {
        { t ->
            app.theme.colour(
                when (t) {
                    LibraryTab.CLIPS -> "library"
                    LibraryTab.SCENES -> "scenes"
                    LibraryTab.AUDIO -> "bus"
                }
            )
        }
    }
    val tabChips: @Composable (Modifier) -> Unit = { chipModifier ->
        Row(chipModifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEachIndexed { i, t ->
                if (i > 0) Text("/", color = app.theme.inkFaint, fontSize = 11.sp, maxLines = 1, softWrap = false)
                val selected = t == tab
                Text(
                    when (t) { LibraryTab.CLIPS -> "Media"; LibraryTab.SCENES -> "Scenes"; LibraryTab.AUDIO -> "Audio" },
                    color = if (selected) colourOf(t) else app.theme.inkFaint,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.clickable { app.selectLibraryTab(t) }.padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
    }
    val page: @Composable (Modifier) -> Unit = { pageModifier ->
        libraryCardPage(colourOf, tab, app, tiles, pageModifier)
    }
    if (across) {
        // The chips sit in a fixed-height row across the card, with the selected
        // tab's page below.
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth().height(LIBRARY_TABS_ACROSS),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips fill the fixed-height row, so the row height, not the text, sets the
                // page's top.
                tabChips(Modifier.weight(1f).fillMaxHeight())
            }
            // The page takes all the height left under the chip row.
            page(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        PanelCard(colourOf(tab), modifier) { libraryCardPanel(tab, app, tiles, tabChips, link) }
    }
}

@Composable
private fun Narrow(app: AppState, surface: @Composable (Int?, Modifier) -> Unit) {
    // The padding comes before the constraints, so narrowContent measures the space inside it.
    BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) { narrowContent(app, surface) }
}
