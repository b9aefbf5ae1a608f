package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.resolveKey
import uk.callevo.holly.shell.EngineLog

/** Muted label colour (palette token). */
private val Line = Palette.line
private val Dim = Palette.dim
/** A panel card / well: 6dp corners. */
private val PanelShape = RoundedCornerShape(6.dp)

/** Below this width the layout switches to its narrow form. */
val NARROW_BELOW = 1000.dp
private val TOP_CELL = 268.dp
private val LIBRARY_TAB_W = 72.dp
private val LIBRARY_TABS_ACROSS = 30.dp
private const val PAIRED_PROGRAM = 0.6f
private const val PAIRED_BAND_MAX = 0.45f
private val PAIRED_MIN_HEIGHT = 480.dp
private val PAIRED_CHANNELS = 720.dp
private val NARROW_SCENES_HEIGHT = 240.dp
private val CROSSFADER_ROW = 28.dp
/** The render surface shown inside a pane; null when none is supplied. */
val LocalPaneSurface = compositionLocalOf<(@Composable (Int, Modifier) -> Unit)?> { null }

@Composable
fun HollyApp(
    app: AppState,
    engineStatus: String = "",
    engineLog: EngineLog? = null,
    surface: (@Composable (Int, Modifier) -> Unit)? = null,
) {
    val link by app.client.link.collectAsState()
    // Root focus target for the global key handler.
    val focus = remember { FocusRequester() }
    // When settings closes, take root focus back so the key handler works again.
    LaunchedEffect(app.settingsOpen) {
        // Changing settingsOpen cancels this coroutine, so reopening settings within 400 ms skips
        // the reset below.
        if (!app.settingsOpen) {
            // requestFocus throws if the requester is not yet attached to a node; that failure is
            // swallowed.
            runCatching { focus.requestFocus() }  // grab root focus for the key handler
            // Return to the top-level list after a short delay, so the next Settings open
            // starts at the root rows.
            delay(400)
            app.settingsPage = SettingsPage.ROOT
        }
    }
    // The keys physically held down. The handler acts on key-DOWN only (so a key is ONE
    // tap per physical press) and reports auto-repeat to the keymap.
    val held = remember { mutableSetOf<Char>() }
    // Keyboard shortcuts — one global handler.
    val onKey = remember(held, app) {
        { e: KeyEvent ->
            val ch = e.utf16CodePoint.takeIf { it in 32..126 }?.toChar()?.lowercaseChar()
            when {
                // Only printable ASCII (32..126) reaches the keymap, lowercased, so Shift+A and a
                // share one held entry. Other keys return false and stay unconsumed for other
                // handlers.
                ch == null -> false
                // Release: clear the physical hold only. Never act on key-up, and never
                // consume it.
                e.type == KeyEventType.KeyUp -> { held.remove(ch); false }
                // Event types other than down and up are ignored.
                e.type != KeyEventType.KeyDown -> false
                else -> {
                    val isRepeat = !held.add(ch)  // already held ⇒ auto-repeat
                    // Ctrl, Meta and Alt all collapse into the single ctrl flag.
                    val ctrl = e.isCtrlPressed || e.isMetaPressed || e.isAltPressed
                    val action = resolveKey(ch, ctrl, isRepeat, app.typing)
                    when {
                        // The result of perform decides whether the key event is consumed.
                        action != null -> app.perform(action)
                        else -> false
                    }
                }
            }
        }
    }
    // focusRequester must precede focusable so it targets this node's focus. onKeyEvent then sees
    // keys while this box or a child holds focus.
    BoxWithConstraints(Modifier.fillMaxSize().background(Palette.surface0).focusRequester(focus).focusable()
        .onKeyEvent(onKey),
    ) {
        HollyAppBoxContent(surface, app, engineStatus, link, engineLog, this)
    }
}
