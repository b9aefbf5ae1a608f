package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Mid grey darkening as the value rises. */
val DarkGreyGradient: (Double) -> Color = { v ->
    grey(0.5 + -0.2 * v)
}
