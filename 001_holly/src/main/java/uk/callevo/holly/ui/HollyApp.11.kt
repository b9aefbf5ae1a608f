package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.LinkState
import uk.callevo.holly.app.NarrowTab
import uk.callevo.holly.app.RackState

/** Width from which the two channel racks sit side by side. */
private val PAIRED_CHANNELS = 600.dp

/** Fixed height of the scenes card on the Mix page. */
private val NARROW_SCENES_HEIGHT = 160.dp

/**
 * The narrow layout's page: an optional inspect card and the selected tab's
 * panels in a scrolling column, above the tab bar.
 */
@Composable
private fun BoxWithConstraintsScope.narrowPagesContent(
    app: AppState,
    rackDelegate: State<RackState>,
    linkDelegate: State<LinkState>,
) {
    // For example, a 599dp width gives single racks and a 600dp width gives paired racks.
    val paired = maxWidth >= PAIRED_CHANNELS
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight gives this column only the height left after the tab bar, so the page scrolls
        // while the tab bar stays in place.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (inspecting(app)) {
                PanelCard(Palette.dim, modifier = Modifier.fillMaxWidth()) {
                    narrowInspectPanel(app)
                }
            }
            when (app.narrowTab) {
                // Tabs A and B share a branch: when paired, either tab shows both channels side by
                // side.
                NarrowTab.A, NarrowTab.B ->
                    if (paired) Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Rack(
                            app,
                            modifier = Modifier.weight(1f),
                            channelRange = 0..0,
                            showClipInfo = true,
                        )
                        Rack(
                            app,
                            modifier = Modifier.weight(1f),
                            channelRange = 1..1,
                            showClipInfo = true,
                        )
                    } else {
                        // With one rack, tab A shows channel 0 and tab B shows channel 1.
                        Rack(
                            app,
                            channelRange = if (app.narrowTab == NarrowTab.A) 0..0 else 1..1,
                            showClipInfo = true,
                        )
                    }
                NarrowTab.MIX -> {
                    // A one-element range, so only the masterChain channel is shown.
                    Rack(app, channelRange = rackDelegate.value.masterChain..rackDelegate.value.masterChain,
                        showClipInfo = true)
                    // The scenes card appears only when the link reports the "presetLibrary"
                    // capability.
                    if (linkDelegate.value.can("presetLibrary")) {
                        PanelCard(
                            app.theme.colour("scenes"),
                            modifier = Modifier.fillMaxWidth().height(NARROW_SCENES_HEIGHT),
                        ) { narrowScenesPanel(app) }
                    }
                    PanelCard(app.theme.colour("bus"), modifier = Modifier.fillMaxWidth()) {
                        narrowBusPanel(app)
                    }
                }
                NarrowTab.CLIPS -> PanelCard(app.theme.colour("library"), modifier = Modifier.fillMaxWidth()) {
                    narrowClipsPanel(app)
                }
            }
        }
        // The tab bar sits outside the scrolling column. It also receives the paired flag computed
        // from the same width.
        NarrowTabs(app, paired)
    }
}
