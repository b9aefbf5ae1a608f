package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AppUpdater
import uk.callevo.holly.shell.EngineLog

/**
 * A null default means no account is provided, and AboutPage then shows the desktop-app rows.
 */
private val LocalAccount: ProvidableCompositionLocal<Account?> = staticCompositionLocalOf { null }
private val LocalAppUpdater: ProvidableCompositionLocal<AppUpdater?> = staticCompositionLocalOf { null }

@Suppress("SpreadOperator")
@Composable
private fun ThemePage(app: AppState) {
    // Each def lands in exactly one group, split by its section flag.
    val pairs = listOf("Panels" to CARD_DEFS.filter { it.section }, "Effects" to CARD_DEFS.filter { !it.section })
    for ((heading, defs) in pairs) {
        SettingsRowsLabel(heading)
        SettingsCard { themeCardContent(defs, app) }
    }
    if (app.theme.anyChanged) SettingsRows { themeRows(app, this) }
}

@Suppress("SpreadOperator")
@Composable
private fun KeysPage() {
    SettingsRows { keysRows(this) }
    SettingsNote("Dial: drag up and down, Shift for fine, double press for its default, the wheel in steps.")
    SettingsNote("Pad: press to go there; Shift drags from where it is, a fifth as far.")
}

@Suppress("SpreadOperator")
@Composable
private fun AboutPage(app: AppState, engineStatus: String, engineLog: EngineLog?) {
    // The State object itself is kept because aboutEngineRows takes it, while `link` below reads a
    // snapshot of it for this page.
    val linkDelegate = app.client.link.collectAsState()
    val link by linkDelegate
    val clipboard = LocalClipboardManager.current
    val uri = LocalUriHandler.current
    // remember keeps the copied flag across recompositions, and it is passed as State so the rows
    // can set it.
    val copiedDelegate = remember { mutableStateOf(false) }
    // An empty host counts as absent. With no host, "On" shows "this page" when connected,
    // otherwise null.
    val facts = listOf(
        "App" to "0.6 (d1b4011)",
        "Engine build" to (link.build ?: if (link.connected) "connected" else "no engine"),
        "Release" to link.release,
        "On" to (link.host?.takeIf { it.isNotEmpty() }
            ?: if (link.connected) "this page" else null),
        "Started" to engineStatus.ifEmpty { null },
        "Last refusal" to link.lastError,
    )

    val updater = LocalAppUpdater.current
    if (updater != null) UpdatePanel(app, updater)

    // Shown only when there is no account.
    if (LocalAccount.current == null) {
        SettingsRows { aboutUriRows(uri, this) }
        SettingsNote("The desktop app runs the engine on this machine: the full resolution, a projector window, MIDI and the audio link to JSPA.")
    }

    SettingsRows { aboutEngineRows(engineStatus, linkDelegate, facts, engineLog, clipboard, copiedDelegate, this) }
    link.lastError?.let {
        SettingsNote("Last refusal from the engine: $it", Palette.warning)
    }

    // The log section appears only for a log that is ours and has lines.
    if (engineLog != null && engineLog.ours && engineLog.lines.isNotEmpty()) {
        SettingsSection(app, "Engine log") { engineLogContent(engineLog) }
    }

    Box(Modifier.height(8.dp))
}
