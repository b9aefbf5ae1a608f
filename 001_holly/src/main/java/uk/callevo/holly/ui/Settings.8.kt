package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

@Composable
private fun previewPanes(app: AppState) {
    // Starts collapsed and is kept across recompositions.
    val open = remember { mutableStateOf(false) }
    // With no value set, the summary shows 30 fps and 640 px, but no chip below is selected,
    // because selection needs an exact match.
    val summary = "${app.client.mirrorFps ?: 30} fps, ${app.client.mirrorWidth ?: 640} px"
    SettingsFold("Preview panes", summary, open = open.value, onToggle = { open.value = !open.value }) {
        row {
            SettingsControlRow("Refresh rate", "To start seeing the screens around this one, put the same number on the pane.") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each chip passes the current width through unchanged, possibly null, so only
                    // the rate changes.
                    listOf(10, 15, 30).forEach { fps ->
                        Chip(fps.toString(), selected = app.client.mirrorFps == fps) { app.paneQuality(fps, app.client.mirrorWidth) }
                    }
                }
            }
        }
        row {
            SettingsControlRow("Width") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The width chips likewise keep the current rate.
                    listOf(320, 480, 640, 960).forEach { width ->
                        Chip(width.toString(), selected = app.client.mirrorWidth == width) { app.paneQuality(app.client.mirrorFps, width) }
                    }
                }
            }
        }
    }
}

@Composable
private fun zoomRow(zoom: AppZoom) {
    // Mention the detected screen scale when there is one.
    val note = buildString {
        append("Ctrl + and Ctrl \u2212 do the same, Ctrl 0 goes back to 100%.")
        zoom.detectedFrom?.let {
            append(" 100% already has this screen's scale in it, x${scaleText(zoom.detected)} from $it.")
        }
    }
    SettingsControlRow("Zoom", note) { ZoomChips(zoom) }
}
