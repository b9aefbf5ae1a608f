package uk.callevo.holly.ui

/** Utility glyph kinds. */
internal enum class ChipIcon { PRESETS, MORE, RESET, CLOSE }
