package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioInputSettings
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.AudioInputOption

private val Value: TextStyle = TextStyle()

@Composable
private fun onsetsThresholdButtons(app: AppState, s: AudioInputSettings) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lower the trigger threshold to fire on softer hits. Step 0.5.
        Chip("-", onClick = { app.client.setAudioInput(threshold = s.threshold - 0.5) })
        // The monospace font and fixed width keep the "+" chip from shifting as the digits change.
        BasicText(
            fmt(s.threshold, 1),
            style = Value.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.width(36.dp),
        )
        // This sends an absolute value built from the threshold shown at composition, so 3.0
        // becomes 3.5.
        Chip("+", onClick = { app.client.setAudioInput(threshold = s.threshold + 0.5) })
    }
}

@Composable
private fun onsetsRow(app: AppState, s: AudioInputSettings) {
    SettingsControlRow("Onsets at", "lower fires on softer hits") {
        onsetsThresholdButtons(app, s)
    }
}

private fun SettingsRowsScope.audioInRows(
    device: AudioInputDevice?,
    inputs: List<AudioInputOption>,
    listening: String,
    current: String,
    live: State<Double?>,
    onsets: State<Int>,
    settingsState: State<AudioInputSettings?>,
    app: AppState,
) {
    // Rows for the known input device and its selectable inputs.
    if (device != null) {
        row { SettingsValueRow("Currently listening", listening, valueColor = Accent) }
        // Entries labelled "an input" or with id "default" are left out, so only named inputs get
        // their own rows.
        val named = inputs.filter { it.label != "an input" && it.id != "default" }
        // With no named inputs left, one row stands in for the device itself and is always shown
        // as selected.
        if (named.isEmpty()) {
            row {
                SettingsValueRow(
                    "${device.name}",
                    "built-in default",
                    leadingDot = LevelGreen,
                    selected = true,
                )
            }
        }
        named.forEach { d ->
            row {
                // Selection is matched by label against current, not by id.
                val isSel = d.label == current
                SettingsValueRow(
                    d.label,
                    if (isSel) "listening" else "row-only",
                    valueColor = if (isSel) Accent else null,
                    leadingDot = if (isSel) LevelGreen else SwatchMuted,
                    selected = isSel,
                )
            }
        }
        row {
            val b = live.value
            SettingsValueRow(
                "${device.name} level",
                when {
                    // A live level takes precedence; without one, nonzero onsets show the
                    // listening text, otherwise "off".
                    b != null -> "${fmt(b, 1)} dB"
                    (onsets.value != 0) -> listening
                    else -> "off"
                },
                valueColor = if (b != null) LevelClip else null,
            )
        }
    } else {
        row {
            val b = live.value
            SettingsValueRow(
                "Waiting for audio service",
                when {
                    (onsets.value != 0) && b != null -> "${fmt(b, 1)} dB"
                    (onsets.value != 0) -> "hooked"
                    else -> "off"
                },
                valueColor = if (b != null) LevelClip else null,
            )
        }
    }
    // Null settings fall back to defaults, so the toggle and threshold rows still render.
    val s = settingsState.value ?: AudioInputSettings()
    row {
        SettingsToggleRow(
            "Onset detection", "emit onset events to host",
            checked = s.onsetEnabled,
            onToggle = {
                app.client.setAudioInput(enabled = !s.onsetEnabled)
            },
        )
    }
    row { onsetsRow(app, s) }
}

@Composable
private fun midiInputRow(name: String) =
    SettingsValueRow(name, "open")

private fun SettingsRowsScope.midiRows(midi: State<MidiState>) {
    // With no inputs, only this message row appears, because the loop below adds none.
    if (midi.value.inputs.isEmpty()) {
        row {
            androidx.compose.material3.Text(
                "No MIDI input device found.",
                color = FgMuted,
                style = androidx.compose.ui.text.TextStyle(
                    fontFamily = PlexMono,
                    fontSize = androidx.compose.ui.unit.TextUnit(11f, androidx.compose.ui.unit.TextUnitType.Sp),
                ),
                modifier = androidx.compose.ui.Modifier.padding(14.dp),
            )
        }
    }
    midi.value.inputs.forEach { name ->
        row { midiInputRow(name) }
    }
}
