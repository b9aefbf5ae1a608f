package uk.callevo.holly.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import uk.callevo.holly.isMac

// The display-scale system: `factor` is the detected scale times the user's
// zoom, which is always one of STEPS' range and is persisted via `save`.
class AppZoom(
    val detected: Float,
    val detectedFrom: String?,
    initial: Float,
    private val save: (Float) -> Unit,
) {
    /**
     * A persisted value outside the STEPS range is clamped on load.
     */
    var zoom by mutableFloatStateOf(initial.coerceIn(STEPS.first(), STEPS.last()))
        private set

    val factor get() = detected * zoom

    fun set(z: Float) {
        zoom = z.coerceIn(STEPS.first(), STEPS.last())
        save(zoom)
    }

    fun step(by: Int) {
        // Tolerance absorbs float drift. A zoom between steps counts as the next step up: from
        // 0.85, step(-1) gives 0.80.
        val i = STEPS.indexOfFirst { it >= zoom - 0.001f }.let { if (it < 0) STEPS.lastIndex else it }
        set(STEPS[(i + by).coerceIn(0, STEPS.lastIndex)])
    }

    private val keys = ZoomKeyHandler(this)

    /** The zoom keys; true when the key event was one. */
    fun onKey(e: KeyEvent): Boolean = keys(e)

    companion object {
        val STEPS = listOf(0.67f, 0.75f, 0.80f, 0.90f, 1.00f, 1.10f, 1.25f, 1.50f, 1.75f, 2.00f)
    }
}

/**
 * Cmd / Ctrl +/- / 0 keyboard-shortcut handler. Returns true when it consumed
 * the key event.
 */
private class ZoomKeyHandler(private val zoom: AppZoom) : (KeyEvent) -> Boolean {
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
