package uk.callevo.holly.ui

/** Direction a chevron points. */
internal enum class ChevronWay { RIGHT, DOWN, LEFT }
