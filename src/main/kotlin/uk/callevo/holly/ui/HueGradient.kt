package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Hue gradient. */
val HueGradient: (Double) -> Color = { v -> hueColour(v) }
