package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam

/** An R/G/B triple of engine params, with its display name and key. */
class ParamTriple(
    val r: EngineParam,
    val g: EngineParam,
    val b: EngineParam,
    val name: String,
    val key: String,
) {
    /** The three channels in display order. */
    val rows: List<EngineParam> get() = listOf(r, g, b)
}
