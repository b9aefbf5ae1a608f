/*
 * Immutable snapshot of mixer settings; defaults are crossfade 0.5, two levels of 1.0, blend mix
 * and an empty list of blends.
 */
package uk.callevo.holly.net

data class MixState(
    val crossfade: Double = 0.5,
    val levels: List<Double> = listOf(1.0, 1.0),
    val curve: Double = 0.0,
    val live: Boolean = false,
    val blend: String = "mix",
    val blends: List<String> = emptyList(),
    val curveApplies: Boolean = true,
)
