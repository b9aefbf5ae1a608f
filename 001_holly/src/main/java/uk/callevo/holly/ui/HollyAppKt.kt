package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.callevo.holly.app.AppState

private val Dim: Color = Palette.dim

/**
 * The header bar: wordmark, run and transport chips, view toggles when wide,
 * the current notice, telemetry, the projector chip and the settings chip.
 */
@Composable
private fun Header(app: AppState, wide: Boolean) {
    val link by app.client.link.collectAsState()
    val rack by app.client.rack.collectAsState()
    val sources by app.client.sources.collectAsState()
    val t = app.client.telemetry
    // Added to the start padding so the wordmark clears the title-bar inset.
    val inset = LocalTitleBarInset.current
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(Palette.surface1)
            .then(LocalWindowDrag.current)
            .padding(start = 12.dp + inset.start, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText("HOLLY", style = Type.body.copy(color = Palette.primary, letterSpacing = 3.sp))
        if (link.connected) {
            Chip(if (rack.running) "ON" else "OFF", rack.running, compact = true,
                onClick = { app.client.setRunning(!rack.running) })
            // Channels that are loaded and have a transport; the button pauses all if any plays.
            val loaded = sources.indices.filter { sources[it].loaded && sources[it].hasTransport }
            val anyPlaying = loaded.any { sources[it].playing }
            TransportButton(anyPlaying, loaded.isNotEmpty()) {
                // The action uses the `loaded` and `anyPlaying` captured at the last composition,
                // so in a mixed state every channel is paused rather than toggled one by one.
                for (ch in loaded) {
                    if (anyPlaying) app.client.pause(ch) else app.client.play(ch)
                }
            }
            if (wide) {
                Spacer(Modifier.width(8.dp))
                // Shown when either library capability is advertised.
                if (link.can("clipLibrary") || link.can("presetLibrary"))
                    Chip("library", app.showClips, Modifier.testTag("show-clips"), compact = true,
                        onClick = { app.showClips = !app.showClips })
                Chip("audio", app.showBus, Modifier.testTag("show-bus"), compact = true,
                    onClick = { app.showBus = !app.showBus })
                Chip("master", app.showProgram, Modifier.testTag("show-program"), compact = true,
                    onClick = { app.showProgram = !app.showProgram })
                Chip("studio", app.showStudio, Modifier.testTag("show-studio"), compact = true,
                    onClick = { app.showStudio = !app.showStudio })
            }
        }
        // The weighted spacer takes the leftover width, pushing the notice, telemetry and
        // remaining chips to the end of the row.
        Spacer(Modifier.weight(1f))
        app.notice?.let { msg ->
            LaunchedEffect(msg) { delay(5_000); if (app.notice == msg) app.notice = null }
            BasicText(msg, style = Type.readout.copy(color = Palette.warning), maxLines = 1)
        }
        // Telemetry is read through `derivedStateOf`, with fps rounded to halves, so the
        // header only recomposes when the shown values change.
        if (link.connected) {
            // Truncates to the half below rather than rounding to nearest, so 59.7 gives 119 then
            // 59.5, and 59.4 gives 118 then 59.0.
            val fps by remember { derivedStateOf { ((t.fps * 2).toInt()) / 2.0 } }
            val dropped by remember { derivedStateOf { t.dropped } }
            BasicText(
                "fps ${fmt(fps, 1)}" + if (dropped > 0) "  $dropped dropped" else "",
                style = Type.readout.copy(color = Dim),
            )
            if (link.can("outputWindow"))
                Chip("PROJECTOR", rack.output, compact = true,
                    onClick = { app.client.setOutput(!rack.output) })
        }
        // Sits outside the connection check, so settings stay reachable while disconnected.
        Chip("settings", app.settingsOpen, compact = true, onClick = { app.settingsOpen = !app.settingsOpen })
    }
}
