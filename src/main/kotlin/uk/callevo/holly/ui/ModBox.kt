package uk.callevo.holly.ui

/** The pad area a modulation sweeps, in pad travel (0..1 on each axis, y up). */
data class ModBox(val left: Double, val bottom: Double, val right: Double, val top: Double)
