package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam

/** Two continuous parameters that read as one two-axis control. */
internal class PadPair(
    val x: EngineParam,
    val y: EngineParam,
    val name: String,
    val key: String,
    val main: Boolean = false,
    // Inverts the Y axis, so travel up the pad lowers the Y value.
    val flipY: Boolean = false,
)
