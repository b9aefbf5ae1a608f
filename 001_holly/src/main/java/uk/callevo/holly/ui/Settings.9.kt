package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlin.math.roundToInt
import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.ClipsFolder
import uk.callevo.holly.shell.Releases

/** Rows of the top-level settings list; the zoom, mirror and clips rows appear only when available. */
private fun SettingsRowsScope.settingsRows(zoom: AppZoom?, clips: ClipsFolder?, app: AppState, linkDelegate: State<LinkState>) {
    fun linkState(): LinkState = linkDelegate.value
    row { SettingsNavRow("Account", "Not signed in", Palette.orange) { navigate(app, SettingsPage.ROOT) } }
    if (linkState().can("mirror")) row { Switch("Mirror", "I06", app.linking.mirroring, onChange = { app.linking.setMirroring(it) }) }
    // Shows the factor to one decimal place: 1.25 becomes 12.5, rounds to 13, and displays as
    // "1.3x". Tapping this row resets the zoom instead of opening a page.
    zoom?.let { row { SettingsNavRow("Zoom", "${(it.factor * 10).roundToInt() / 10f}x") { it.reset() } } }
    row { SettingsNavRow("Keys", "performance keys") { navigate(app, SettingsPage.KEYS) } }
    clips?.let {
        row {
            // The path is collected as state, so the row's subtitle follows each change to the
            // chosen folder.
            val path by it.path.collectAsState()
            SettingsNavRow("Clips folder", shortPath(path)) { it.choose() }
        }
    }
}

/** Rows of the lower settings list: a pending update, the desktop app offer when signed out, and the about entry. */
private fun SettingsRowsScope.aboutRows(app: AppState, account: Account?) {
    (app.update as? Releases.State.Available)?.let { u ->
        row { SettingsNavRow("Update", "${u.name} is out", Palette.warning) { navigate(app, SettingsPage.ABOUT) } }
    }
    // A null account means signed out. This offer and the update row both lead to the about page.
    if (account == null) row { SettingsNavRow("Get the desktop app", "Mac and Linux") { navigate(app, SettingsPage.ABOUT) } }
    row { SettingsNavRow("About", "0.6") { navigate(app, SettingsPage.ABOUT) } }
}

private fun signOutAndClose(account: Account, sure: MutableState<Boolean>) { sure.value = false; account.signOut() }
