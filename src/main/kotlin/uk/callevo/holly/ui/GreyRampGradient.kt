package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

/** Grey ramp from black upwards. */
val GreyRampGradient: (Double) -> Color = { v ->
    grey(0.5 * v)
}
