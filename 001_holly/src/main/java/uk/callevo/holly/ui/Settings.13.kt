package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.AudioInputOption

@Composable
private fun audioInputOffRow(
    listening: String,
    device: AudioInputDevice,
) {
    // Off is selected whenever listening is empty, so it also shows as selected before any input
    // was ever chosen.
    SettingsPickRow(
        title = "Off",
        selected = listening.isEmpty(),
        detail = null,
        indent = false,
    ) {
        device.stop()
    }
}

@Composable
private fun chooseInputRow(device: AudioInputDevice) {
    SettingsActionRow(
        title = "Choose an input",
        subtitle = "the browser asks first",
    ) {
        device.refreshInputs(request = true)
    }
}

@Composable
private fun audioInputOptionRow(
    listening: String,
    input: AudioInputOption,
    current: String?,
    device: AudioInputDevice,
    live: State<Boolean>,
    onsets: State<Long>,
) {
    // Both must hold: a matching id alone stays unselected while listening to another tab.
    val selected = listening == "input" && input.id == current
    SettingsPickRow(
        title = input.label,
        selected = selected,
        // Only the selected input shows its onset count.
        detail =
            if (selected) {
                if (live.value) "${onsets.value} onsets" else "silent"
            } else {
                null
            },
        indent = false,
    ) {
        device.listen("input", input.id)
    }
}

@Composable
private fun anotherTabRow(
    listening: String,
    device: AudioInputDevice,
    live: State<Boolean>,
    onsets: State<Long>,
) {
    SettingsPickRow(
        title = "Another tab",
        selected = listening == "tab",
        detail = if (listening == "tab") if (live.value) "${onsets.value} onsets" else "silent" else "Chrome and Edge",
        indent = false,
    ) {
        device.listen("tab")
    }
}

@Composable
private fun inputStatusRow(
    live: State<Boolean>,
    onsets: State<Long>,
) {
    // Reading both State values here recomposes this row when either changes; once live turns
    // false, the onset count is hidden behind "nothing arriving".
    SettingsValueRow(
        title = "Input",
        value = if (live.value) "listening, ${onsets.value} onsets" else "nothing arriving",
    )
}
