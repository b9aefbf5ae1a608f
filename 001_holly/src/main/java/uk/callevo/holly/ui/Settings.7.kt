package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

/** Navigation rows for the audio, MIDI and JSPA FX pages, each summarising its page. */
private fun SettingsRowsScope.settingsRootRows(
    app: AppState,
    audio: State<*>,
    midi: State<MidiState>,
    go: (SettingsPage) -> Unit,
) {
    row { settingsRootAudioRow(app, audio) }
    row {
        // "no input" shows only when there are neither inputs nor bindings. Bindings alone still
        // give counts, such as "0 in, 2 bound".
        SettingsNavRow(
            "MIDI",
            if (midi.value.inputs.isEmpty() && midi.value.bindings.isEmpty()) "no input"
            else "${midi.value.inputs.size} in, ${midi.value.bindings.size} bound",
            onClick = remember(app) { { go(SettingsPage.MIDI) } },
        )
    }
    row {
        // Only routes that carry a JSPA effect count towards the summary.
        val fromJspa = app.client.mod.value.routes.count { it.jspa != null }
        SettingsNavRow(
            "JSPA FX",
            if (fromJspa == 0) "nothing routed" else "$fromJspa routes",
            onClick = remember(app) { { go(SettingsPage.JSPA_FX) } },
        )
    }
}

/** Navigation row for the theme page, noting whether anything differs from the shipped theme. */
@Composable
private fun settingsRootThemeRow(app: AppState, go: (SettingsPage) -> Unit) {
    SettingsNavRow(
        "Theme",
        if (app.theme.anyChanged) "changed here" else "as shipped",
        onClick = remember(app) { { go(SettingsPage.THEME) } },
    )
}

/** Mirror frame-rate choice; picking a rate keeps the current mirror width. */
@Composable
private fun settingsRootRateRow(app: AppState) {
    SettingsControlRow("Rate") {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (fps in listOf(12, 20, 30)) {
                // Keyed on fps so each chip keeps its own rate. The width is read when clicked, so
                // a width changed after composition is kept. A rate other than 12, 20 or 30 leaves
                // no chip selected.
                Chip(
                    fps.toString(),
                    app.client.mirrorFps == fps,
                    compact = true,
                    onClick = remember(app, fps) { { app.paneQuality(fps, app.client.mirrorWidth) } },
                )
            }
        }
    }
}
