package uk.callevo.holly.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.LinkState
import uk.callevo.holly.shell.EngineLog

// Below this width the narrow layout is used; at or above it the wide one.
private val NARROW_BELOW = 600.dp

/**
 * Reading this outside a provider throws, so only code composed inside hollyAppBody may use it.
 */
private val LocalPaneSurface = compositionLocalOf<@Composable (Int, Modifier) -> Unit> { error("HollyBody not composed") }

// The app body: header and the panes, with settings in a slide-out drawer.
@Composable
private fun BoxWithConstraintsScope.hollyAppBody(
    surface: @Composable (Int, Modifier) -> Unit,
    app: AppState,
    engineStatus: String,
    link: State<LinkState>,
    engineLog: EngineLog,
) {
    // Below the threshold the narrow layout is used; at or above it the wide one.
    // Re-evaluated whenever the available width changes.
    val wide = maxWidth >= NARROW_BELOW
    // Pass the whole draw area as one haze source.
    val haze = rememberHazeState()

    // Everything below, including Header, can read the surface lambda without it being passed
    // down.
    CompositionLocalProvider(LocalPaneSurface provides surface) {
        // Only this column is a haze source; the drawer is drawn after it, outside, and is not
        // part of the source.
        Column(Modifier.fillMaxSize().hazeSource(haze)) {
            Header(app, wide)
            // No engine: the panes are replaced by one page showing the reason.
            if (!link.value.connected) {
                NoEngine(link.value.lastError, engineStatus)
            } else if (wide) {
                Wide(app, surface)
            } else {
                Narrow(app, surface)
            }
        }
    }

    // Settings is one slide-out drawer shared by both layouts.
    // When the page is nested, the drawer gets a back action to its parent page.
    val page = app.settingsPage
    // The drawer gets the same haze state as the column.
    AppDrawer(
        title = page.title,
        open = app.settingsOpen,
        onClose = { app.settingsOpen = false },
        hazeState = haze,
        onBack = page.parent?.let { up -> { app.settingsPage = up } }
    ) {
        // Weight bounds the height before scrolling applies, and the padding sits inside the
        // scrolled content.
        Settings(app, engineStatus, engineLog, Modifier.weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp))
    }
}

// The bus panel shown in the wide layout.
@Composable
private fun wideBusPanel(app: AppState) {
    BusPanel(app)
}
