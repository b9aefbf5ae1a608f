package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Red saturating with the value. */
val SaturatedRedGradient: (Double) -> Color = { v ->
    saturated(SWATCH_RED, v)
}
