package uk.callevo.holly.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** The text styles: prose, small labels, and monospace readouts that keep their width as digits change. */
object Type {
    val body = TextStyle(color = Palette.ink, fontSize = 13.sp)
    val label = TextStyle(color = Palette.dim, fontSize = 11.sp)
    val readout = TextStyle(color = Palette.ink, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    val mono = TextStyle(color = Palette.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
