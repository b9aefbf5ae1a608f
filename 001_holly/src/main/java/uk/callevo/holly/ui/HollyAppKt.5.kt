package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LibraryTab
import uk.callevo.holly.net.EngineClient

/** Wide layout row: the mix column on the left, then the program column holding the pane
 *  with the crossfader below it. */
@Composable
private fun wideRow(
    app: AppState,
    client: EngineClient,
    surface: @Composable (Int, Modifier) -> Unit,
    linkDelegate: State<LinkState>,
) {
    // Reading the state here ties this row's recomposition to changes in link, whose session is
    // handed to the pane below.
    val link by linkDelegate
    Row(
        Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MixColumn(app, Modifier.fillMaxHeight())
        // Program column: pane on top, crossfader below it.
        Column(
            Modifier.width(programWidthFor(TOP_CELL)),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Pane(client, 0, null, link.session, Modifier.fillMaxWidth(), surface, app.settingsOpen)
            Crossfader(app, Modifier.fillMaxWidth().height(CROSSFADER_ROW))
        }
    }
}

/** The inspector slot of the wide layout. */
@Composable
private fun wideInspector(app: AppState) {
    Inspector(app)
}

/** Library tab chips, one per tab, shown only when there is more than one tab. */
@Composable
private fun libraryCardTabs(
    tabs: List<LibraryTab>,
    colourOf: (LibraryTab) -> Color,
    tab: LibraryTab,
    app: AppState,
    m: Modifier,
) {
    // With zero or one tab nothing is drawn, so a single-tab library shows no chip row.
    if (tabs.size > 1) {
        tabs.forEach { t ->
            CompositionLocalProvider(LocalPanelTint provides colourOf(t)) {
                // The click lambda is remembered by app and tab ordinal, so recomposition reuses
                // it unless one of those changes. The test tag uses the lowercased tab name,
                // matching the label.
                Chip(
                    label = t.name.lowercase(), selected = tab == t,
                    modifier = m.testTag("library-${t.name.lowercase()}"),
                    outlined = true,
                    onClick = remember(app, t.ordinal) { { app.libraryTab = t } },
                )
            }
        }
    }
}
