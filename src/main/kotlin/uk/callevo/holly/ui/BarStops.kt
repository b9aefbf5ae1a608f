package uk.callevo.holly.ui

import androidx.compose.ui.graphics.Color

// The meters' discrete gradient stops; `lower` is optional.
internal class BarStops(
  val upper: Array<Pair<Float, Color>>,
  val lower: Array<Pair<Float, Color>>? = null,
)
