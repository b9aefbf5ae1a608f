package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.AudioInputDevice

// The audio input this surface can capture from, if any; null when the engine listens on its own machine.
private val LocalAudioInput = staticCompositionLocalOf<AudioInputDevice?> { null }

/**
 * The audio input settings: what the local input device is listening to and which input it uses,
 * together with the engine's live lamp and onset count for that input.
 */
@Composable
private fun AudioInSection(app: AppState) {
    val settings = app.client.audioInput.collectAsState()
    val device = LocalAudioInput.current
    // Without a device, these read as empty strings and an empty list, and problem stays null, so
    // the rows and notes below still render.
    val listening = (device?.listening?.collectAsState())?.value ?: ""
    val current = (device?.device?.collectAsState())?.value ?: ""
    val inputs = (device?.inputs?.collectAsState())?.value ?: emptyList()
    val problem = (device?.problem?.collectAsState())?.value
    val telemetry = app.client.telemetry
    // Keyed on telemetry, so a new telemetry object rebuilds both derived values. A missing input
    // reads as not live with zero onsets.
    val live = remember(telemetry) { derivedStateOf { telemetry.input?.live ?: false } }
    val onsets = remember(telemetry) { derivedStateOf { telemetry.input?.onsets ?: 0L } }

    // Runs again whenever the composition-local device changes, and does nothing when it is null.
    LaunchedEffect(device) { device?.refreshInputs(false) }

    SettingsRowsLabel("Listen")
    SettingsRows { audioInRows(device, inputs, listening, current, live, onsets, settings, app, this) }
    problem?.let { SettingsNote(it, Palette.warning) }
    // The null device is tested first, so the engine-side note wins whatever listening holds.
    SettingsNote(when {
        device == null -> "This engine opens its own input on its machine."
        listening == "tab" ->
            "Chrome asks which tab: tick \"Also share tab audio\". engine.example/app in another tab drives this one."
        else -> "A soundcard's line in works as it is. For this machine's own sound (a player app), route it to a loopback input such as BlackHole and choose that. Tempo and the bar come from the clock: TAP it."
    })
}

/**
 * This engine's MIDI inputs, and the controls bound to them.
 */
@Composable
private fun MidiPage(app: AppState) {
    val midi = app.client.midi.collectAsState()
    val rack = app.client.rack.collectAsState()

    SettingsRowsLabel("Inputs")
    SettingsRows { midiInputRows(midi, this) }

    SettingsRowsLabel("Bound")
    SettingsRows { midiBoundRows(midi, rack, app, this) }

    SettingsNote("To bind a control: press a dial's + , choose learn, then move the control.")
}
