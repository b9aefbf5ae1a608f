package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

// ── Settings view ─────────────────────────────────────────────────────────────

@Composable
fun SettingsView(app: AppState) {
    // Read once when the view enters composition; an unset preference defaults to the 24-hour
    // clock.
    var clock24 by remember {
        mutableStateOf(
            AndroidPrefs.prefs().getBoolean("holly_clock_24h", true),
        )
    }

    Scroll(modifier = Modifier.fillMaxSize(), padding = PaddingValues(0.dp)) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DividerSpace)) {

            AudioLinkSection(app)

            // ── Clock section ────────────────────────────────────────────
            SettingsDivider("CLOCK")
            SettingsValueRow("Display", if (clock24) "24-hour" else "12-hour")
            SettingsSwitchRow(
                label = "24-hour clock",
                sub = "Used for MFD time and all widgets",
                isOn = clock24,
            ) {
                // Update the state first so the rows recompose, then persist; apply() writes the
                // preference asynchronously.
                clock24 = it
                AndroidPrefs.prefs().edit().putBoolean("holly_clock_24h", it).apply()
            }
        }
    }
}

// ── Audio link section (configure where audio plays) ──────────────────────────

@Composable
private fun AudioLinkSection(app: AppState) {
    val audio = app.audioLinkState
    // A null link state counts as "off" for the pick rows, while the status label below shows "…"
    // for null.
    val mode = audio?.mode ?: "off"

    SettingsDivider("AUDIO LINK")
    // Status row: which speaker mode is in use.
    val modeLabel = when (audio?.mode) {
        "fixed" -> "fixed: ${audio.endpoint ?: "?"}"
        "auto" -> "${audio.streamers.size} speaker(s)"
        "off" -> "off"
        else -> "…"
    }
    SettingsValueRow("Speakers", modeLabel, valueColor = Green)
    // Follow a discovered JSPA speaker
    val fp = audio?.foundPlayers ?: emptyList()
    // A null or empty list hides the whole SPEAKERS section.
    if (fp.isNotEmpty()) {
        SettingsDivider("SPEAKERS")
        fp.forEach { room ->
            // Selected when the fixed endpoint points at this room's engine
            val here = mode == "fixed" && audio?.endpoint?.removePrefix("ws://")?.trimEnd('/') == room.engineAddress
            SettingsPickRow("JSPA: ${room.shown}", here, room.address) { app.followAudio(room.engineAddress) }
        }
    }
    // Address row: follow a typed host or host:port
    SettingsControlRow("Address") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            NameField(app.audioDraft, { app.audioDraft = it }, "host or host:port", Modifier.width(140.dp)) {
                app.typing = it
            }
            Chip("follow", selected = mode == "fixed", toggle = true, onClick = {
                if (app.audioDraft.isNotBlank()) {
                    app.followAudio(app.audioDraft.trim())
                }
            })
        }
    }
    // Manually entered url (radio pick)
    val manualUrl = audio?.manualUrl
    if (manualUrl != null) {
        // This row is marked selected only while the mode is "off".
        SettingsPickRow("manual: $manualUrl", audio?.mode == "off", null) { app.followAudio(manualUrl) }
    }
}
