package uk.callevo.holly

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import uk.callevo.holly.ui.AppZoom

/**
 * Cmd / Ctrl +/- / 0 keyboard-shortcut handler. Returns true when it consumed
 * the key event.
 */
class ZoomKeyHandler(private val zoom: AppZoom) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Cmd on macOS, Ctrl elsewhere.
        val mod = if (isMac) e.isMetaPressed else e.isCtrlPressed
        // Key-up is ignored, so one press zooms once. Returning false leaves the event to other
        // handlers.
        if (e.type != KeyEventType.KeyDown || !mod) return false
        return when (e.key) {
            // Equals is included so the unshifted plus key works.
            Key.Equals, Key.Plus, Key.NumPadAdd -> { zoom.step(+1); true }
            Key.Minus, Key.NumPadSubtract -> { zoom.step(-1); true }
            // Zero resets the scale to 1 rather than stepping.
            Key.Zero, Key.NumPad0 -> { zoom.set(1f); true }
            else -> false
        }
    }
}
