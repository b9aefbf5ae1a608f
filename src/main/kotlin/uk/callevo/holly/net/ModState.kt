package uk.callevo.holly.net

import kotlin.math.abs

/**
 * Every query filters the routes list again on each call. In depthAt, enabled depths 0.6 and -0.7
 * give 1.3, which is capped to 1.0. No matching enabled route gives 0.0.
 */
data class ModState(
    val routes: List<ModRoute> = emptyList(),
    val capacity: Int = 0,
    val lanes: List<String> = emptyList(),
    val triggers: List<String> = emptyList(),
    val modes: List<String> = emptyList(),
    val lfoRates: List<Double> = emptyList(),
    val lfoBeats: List<Double> = emptyList(),
    val randomEvery: String? = null,
) {
    /** Routes targeting `key` at slot `at` — several routes can
     *  target one control. */
    fun routesFor(at: SlotAddress, key: String): List<ModRoute> =
        routes.filter { it.at == at && it.key == key }

    /** Every route at one slot address. */
    fun routesIn(at: SlotAddress): List<ModRoute> = routes.filter { it.at == at }

    /** Effective modulation depth at one control: the summed |depth|
     *  across enabled routes, capped at 1. */
    fun depthAt(at: SlotAddress, key: String): Double =
        routesFor(at, key)
            .filter { it.enabled }
            .sumOf { abs(it.depth) }
            .coerceAtMost(1.0)
}
