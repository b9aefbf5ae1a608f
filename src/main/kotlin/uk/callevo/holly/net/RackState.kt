/*
 * Holds one rack snapshot whose nested lists are indexed by channel, then slot; lookups return
 * defaults when indexes are out of range.
 */
package uk.callevo.holly.net

/**
 * A snapshot of the rack.
 */
data class RackState(
    val channels: Int = 0,
    val chainCount: Int = 0,
    val masterChain: Int = -1,
    val chainEnabled: List<Boolean> = emptyList(),
    val slots: Int = 0,
    val effects: List<String> = emptyList(),
    val chain: List<List<String>> = emptyList(),
    val bypass: List<List<Boolean>> = emptyList(),
    val luts: List<List<String>> = emptyList(),
    val running: Boolean = true,
    val output: Boolean = false,
) {
    /**
     * A channel or slot past the list end reads as "off", e.g. channel 3 when chain has two rows.
     */
    fun effectAt(at: SlotAddress) = chain.getOrNull(at.channel)?.getOrNull(at.slot) ?: "off"
    /**
     * Rows without an entry count as enabled.
     */
    fun enabled(row: Int) = chainEnabled.getOrNull(row) ?: true
    fun bypassed(at: SlotAddress) = bypass.getOrNull(at.channel)?.getOrNull(at.slot) ?: false
    fun lutAt(at: SlotAddress) = luts.getOrNull(at.channel)?.getOrNull(at.slot) ?: ""
}
