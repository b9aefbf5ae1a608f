package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.Releases

@Composable
private fun UpdatePanel(app: AppState, updater: AppUpdater) {
    val scope = rememberCoroutineScope()
    val state = app.update

    // Seeded from the updater, so a panel opened while an update is being applied shows it as working.
    var working by remember { mutableStateOf(updater.applying) }
    var problem by remember { mutableStateOf<String?>(null) }

    // The release state decides both the words shown and their tint.
    val (words, tint) = when (state) {
        is Releases.State.UpToDate -> "up to date" to Palette.success
        is Releases.State.Available -> "${state.name} is out" to Palette.warning
        is Releases.State.NotForThisMachine -> "a newer build is out, not for this machine" to Palette.dim
        is Releases.State.Failed -> "could not check" to Palette.dim
        else -> "checking\u2026" to Palette.dim
    }
    SettingsRows {
        row {
            SettingsNavRow("Updates", words, tint) {
                // Only an available release can be installed; in every other state a tap does
                // nothing.
                val available = state as? Releases.State.Available ?: return@SettingsNavRow
                // Checked and set before the coroutine is launched, so a second tap in the same
                // frame cannot start a second install.
                if (working) return@SettingsNavRow
                working = true
                problem = null
                scope.launch {
                    try {
                        updater.install(available)
                    } catch (e: Exception) {
                        // A null message leaves problem null, so such a failure shows no note.
                        problem = e.message
                    } finally {
                        // Runs on success, failure or cancellation, so the row never stays locked.
                        working = false
                    }
                }
            }
        }
    }
    (state as? Releases.State.Failed)?.let {
        SettingsNote("Could not ask the site: ${it.why}. Holly plays regardless; this only decides whether an update is offered.")
    }
    problem?.let { SettingsNote(it, Palette.warning) }
}
