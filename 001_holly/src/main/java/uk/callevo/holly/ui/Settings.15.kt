package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.EngineLog
import uk.callevo.holly.shell.Releases

// The about page's engine log: its last 14 lines, one line each, in readout type.
@Composable
private fun AboutPageLines(log: EngineLog) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(Palette.surface0)
            .padding(8.dp),
    ) {
        // Fewer than 14 lines shows them all; maxLines keeps a long line from wrapping.
        for (line in log.lines.takeLast(14)) {
            BasicText(line, style = Type.readout.copy(color = Palette.dim), maxLines = 1)
        }
    }
}

// The update panel's rows: the running version, then an update action when a release is available.
private fun updatePanelRows(
    state: Releases.State,
    words: String,
    tint: Color,
    updater: AppUpdater,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    settingsRowScope: SettingsRowsScope,
) {
    settingsRowScope.row {
        SettingsValueRow("Holly 0.6", words, tint)
    }
    // Any state other than Available shows only the version row.
    val available = state as? Releases.State.Available ?: return
    settingsRowScope.row {
        SettingsActionRow(
            title = if (working.value) "Updating…" else "Update to ${available.name}",
            subtitle = when {
                // Size is whole megabytes rounded down, so 15,728,640 bytes reads "15 MB" and
                // anything under 1 MB reads "0 MB".
                !updater.canApply -> "this copy cannot replace itself"
                else -> "${available.bytes / (1024 * 1024)} MB; Holly quits, is replaced and starts again"
            },
            enabled = updater.canApply && !working.value,
            onRun = remember(updater, scope, available) {
                {
                    // Both flags are rechecked here so a repeat tap, or an update already
                    // applying, never launches a second install.
                    if (!working.value && !updater.applying) {
                        // Set before launching, so a tap before the coroutine starts still sees
                        // it.
                        working.value = true
                        problem.value = null
                        scope.launch { installUpdate(updater, available, problem, working) }
                    }
                }
            },
        )
    }
}
