package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam

/** An amount/angle pair of engine params, with its key. */
class PolarPair(
    val amount: EngineParam,
    val angle: EngineParam,
    val key: String,
)
