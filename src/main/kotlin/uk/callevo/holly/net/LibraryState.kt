/*
 * Immutable snapshot of presets, chains and the current preset, all empty or null by default.
 */
package uk.callevo.holly.net

data class LibraryState(
    val presets: List<PresetEntry> = emptyList(),
    val preset: String? = null,
    val chains: List<PresetEntry> = emptyList(),
)
