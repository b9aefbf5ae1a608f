package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.net.ClipMatches

// Trim row of the audio link section: nudges the trim in 5 ms steps, and
// offers a reset chip only while the trim is off zero.
@Composable
private fun AudioTrimRow(a: AudioLinkState?, app: AppState) {
    SettingsControlRow("Trim") {
        // With no link, the trim reads as zero and the buttons still send values from it.
        val trim = a?.trimMs ?: 0.0
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The step is added to the trim read at composition, so taps before the next
            // recomposition all send the same value.
            Chip("-5", selected = false, enabled = true, onClick = { app.trimAudio(trim - 5.0) })
            BasicText(
                fmt(trim, 0) + " ms",
                Modifier.width(48.dp),
                style = Value.copy(fontFamily = FontFamily.Monospace),
            )
            Chip("+5", selected = false, enabled = true, onClick = { app.trimAudio(trim + 5.0) })
            if (trim != 0.0) {
                Chip("0", selected = false, enabled = true, onClick = { app.trimAudio(0.0) })
            }
        }
    }
}

// Shown once a link is up: engine, endpoint without the scheme and trailing
// slashes, and the tempo it reports.
@Composable
private fun AudioLinkedRow(a: AudioLinkState) {
    SettingsValueRow(
        "Linked",
        "${a.engine} at ${a.endpoint.removePrefix("ws://").trimEnd('/')}, ${fmt(a.bpm, 1)} bpm",
    )
}

// One row per channel whose clip follows a sample; channels are lettered A, B, C.
private fun SettingsRowsScope.followRows(matches: State<List<ClipMatches>>) {
    matches.value.forEachIndexed { ch, m ->
        val s = m.sample ?: return@forEachIndexed
        row {
            // The sample number is shown from one, so audio 0 reads "follows 1".
            SettingsValueRow("${'A' + ch} follows ${m.audio + 1}", s.name)
        }
    }
}
