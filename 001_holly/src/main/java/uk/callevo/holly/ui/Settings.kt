package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.FoundRoom
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.ClipsFolder
import uk.callevo.holly.shell.EngineLog

/** The signed-in account; null when none is provided. */
val LocalAccount: ProvidableCompositionLocal<Account?> = staticCompositionLocalOf { null }

/** The self-updater; null when none is provided. */
val LocalAppUpdater: ProvidableCompositionLocal<AppUpdater?> = staticCompositionLocalOf { null }

/** The audio listener's live list of discovered rooms; null when none is provided. */
val LocalAudioRooms: ProvidableCompositionLocal<StateFlow<List<FoundRoom>>?> = staticCompositionLocalOf { null }

/** The local recordings folder; null when none is provided. */
val LocalClipsFolder: ProvidableCompositionLocal<ClipsFolder?> = staticCompositionLocalOf { null }

/** Which recording input picks the device list; null when none is provided. */
val LocalAudioInput: ProvidableCompositionLocal<AudioInputDevice?> = staticCompositionLocalOf { null }

/** Sections that open closed. */
val FOLDED_AT_FIRST = setOf<String>("Engine log", "Details")

private const val DESKTOP_PAGE = "https://desktop.example/"

/**
 * These copy the shared body and label styles, so typeface and colour follow the theme. Only size,
 * colour or letter spacing is overridden here.
 */
private val Value = Type.body.copy(fontSize = 12.sp)
private val Note = Type.body.copy(color = Palette.dim, fontSize = 11.sp)
private val FieldLabel = Type.label.copy(fontSize = 10.sp, letterSpacing = 1.2.sp)

/** Settings: shows the page that [AppState.settingsPage] selects. */
@Composable
fun Settings(
    app: AppState,
    engineStatus: String,
    engineLog: EngineLog?,
    modifier: Modifier = Modifier,
) {
    // Check for an update when Settings opens.
    val updater = LocalAppUpdater.current
    // Keyed on the updater, so the check runs again only when a different updater is provided.
    // With none, nothing runs and app.update keeps its old value. Leaving Settings cancels a check
    // still in flight.
    LaunchedEffect(updater) { updater?.let { app.update = it.check() } }
    Column(modifier = modifier) {
        // One page at a time.
        when (app.settingsPage) {
            SettingsPage.ROOT -> SettingsRoot(app)
            // With no signed-in account, the profile page renders nothing and the column stays
            // empty.
            SettingsPage.PROFILE -> LocalAccount.current?.let { ProfilePage(it) }
            SettingsPage.AUDIO -> AudioPage(app)
            SettingsPage.MIDI -> MidiPage(app)
            SettingsPage.JSPA_FX -> JspaFxPage(app)
            SettingsPage.THEME -> ThemePage(app)
            SettingsPage.KEYS -> KeysPage()
            SettingsPage.ABOUT -> AboutPage(app, engineStatus, engineLog)
        }
    }
}
