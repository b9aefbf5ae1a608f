package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color
import uk.callevo.holly.ui.themes.Status

/**
 * Fixed colours: the status swatches taken from [Status], plus the surface,
 * line and text shades.
 */
object Palette {
    /**
     * These getters read Status on every access; the shades below are fixed when the object loads.
     */
    val success: Color get() = Status.success.s500
    val warning: Color get() = Status.warning.s500
    val error: Color get() = Status.error.s500
    val info: Color get() = Status.info.s500

    val primary = Color(0xFFF0338D)
    val surface0 = Color(0xFF08080A)
    val surface1 = Color(0xFF0E0E11)
    val line = Color(0xFF23232A)
    val lane = Color(0xFFF59E0B)
    val ink = Color(0xFFD4D4D8)
    val dim = Color(0xFF8A8A93)
    val faint = Color(0xFF52525B)
}
