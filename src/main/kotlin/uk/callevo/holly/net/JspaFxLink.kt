/*
 * Groups rows, loaded indices, unslotted names, named values and layers under one id; starts
 * enabled with both Hz thresholds zero.
 */
package uk.callevo.holly.net

data class JspaFxLink(
    val id: String,
    val on: Boolean = true,
    val rows: List<JspaFxRow> = emptyList(),
    val loaded: List<Int> = emptyList(),
    val noSlot: List<String> = emptyList(),
    val sets: List<Pair<String, Double>> = emptyList(),
    val layers: List<String> = emptyList(),
    val onBelowHz: Double = 0.0,
    val onAboveHz: Double = 0.0,
)
