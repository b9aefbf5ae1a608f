package uk.callevo.holly.ui

/** Pad travel along each axis. */
data class PadTravel(val x: Double, val y: Double)
