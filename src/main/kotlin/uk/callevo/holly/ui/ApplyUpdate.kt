package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.Releases

/**
 * Run the apply, store the problem it reports, and clear `working` only when
 * there is one.
 */
internal suspend fun applyUpdate(
    updater: AppUpdater,
    s: Releases.State.Available,
    problem: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    problem.value = updater.apply(s)
    // On success working stays true; only a reported problem clears it.
    if (problem.value != null) working.value = false
}
