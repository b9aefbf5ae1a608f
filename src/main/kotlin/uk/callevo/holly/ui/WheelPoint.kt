package uk.callevo.holly.ui

/** A point on the colour wheel: the shared [master] level and the chromatic offset [x]/[y]. */
data class WheelPoint(val master: Double, val x: Double, val y: Double)
