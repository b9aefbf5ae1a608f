package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Mid grey lightening as the value rises. */
val LightGreyGradient: (Double) -> Color = { v ->
    grey(0.5 + 0.19999999999999996 * v)
}
