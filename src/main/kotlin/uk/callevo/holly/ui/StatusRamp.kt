package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Eleven shades of one status colour, darkest first; s500 is the middle shade the palette shows. */
data class StatusRamp(
    val s950: Color,
    val s900: Color,
    val s800: Color,
    val s700: Color,
    val s600: Color,
    val s500: Color,
    val s400: Color,
    val s300: Color,
    val s200: Color,
    val s100: Color,
    val s50: Color,
)
