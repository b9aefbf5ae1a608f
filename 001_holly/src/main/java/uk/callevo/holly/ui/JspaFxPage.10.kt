package uk.callevo.holly.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.net.ChannelFollow
import uk.callevo.holly.net.JspaFxLink

// ---- Settings: stutter ------------------------------------------------------

// The "Dark" row, read from the first channel's follow settings.
@Composable
private fun stutterRowsFirst(app: AppState) {
    val follows = app.client.follow.collectAsState()
    val rack = app.client.rack.collectAsState()
    // An empty follow list falls back to a default ChannelFollow, so the row still renders.
    val f = follows.value.getOrNull(0) ?: ChannelFollow()
    SettingsControlRow(
        label = "Dark",
        subtitle = "of each repeat",
    ) {
        stutterRowsContent(f, rack, app)
    }
}

// On while the first channel has a flash cap; toggling turns the cap off,
// or back on at 3 a second, on every channel of the rack.
@Composable
private fun stutterRowsToggle(app: AppState) {
    val follows = app.client.follow.collectAsState()
    val rack = app.client.rack.collectAsState()
    val f = follows.value.getOrNull(0) ?: ChannelFollow()
    // Only the first channel decides the checked state, so a toggle can overwrite differing caps
    // on the other channels with one value.
    val orig = f.stutterCapHz > 0.0
    SettingsToggleRow(
        label = "Flash cap",
        checked = orig,
        subtitle =
            if (orig) {
                "no more than ${f.stutterCapHz.toInt()} dark flashes a second"
            } else {
                "off: a fast stutter strobes"
            },
    ) {
        val rackState = stutterRowsRack(rack)
        // Flip from what the first channel showed: any positive cap turns off (0.0), otherwise set
        // 3.0.
        val cap = if (orig) 0.0 else 3.0
        // With zero channels the loop runs no times and nothing changes.
        for (i in 0 until rackState.channels) {
            app.client.setFollow(i, stutterCapHz = cap)
        }
    }
}

// One tab per layer of the link, then the chip that opens the add picker.
@Composable
private fun FlowRowScope.layerEditorContent(
    l: JspaFxLink,
    app: AppState,
    layerState: MutableState<String>,
    addingState: MutableState<Boolean>,
    e: JspaEffect,
) {
    // Tab labels count from 1. A tab shows selected only while the add picker is closed.
    l.layers.forEachIndexed { i, name ->
        LayerTab(
            label = "${i + 1} $name",
            colour = app.theme.colour(name),
            selected = layerValue(layerState) == name && !addingValue(addingState),
            onPick = {
                setLayerValue(layerState, name)
                setAddingValue(addingState, false)
            },
            onRemove = { app.client.setJspaFxLayer(e.id, name, false) },
        )
    }
    // The tag carries the effect id so each link's add chip can be told apart.
    Chip(
        label = "+ Add",
        selected = addingValue(addingState),
        trailingExpand = true,
        modifier = Modifier.testTag("jspa-layer-add-${e.id}"),
        onClick = { setAddingValue(addingState, !addingValue(addingState)) },
    )
}
