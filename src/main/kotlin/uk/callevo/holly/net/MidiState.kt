package uk.callevo.holly.net

/**
 * Several bindings can share one address and key. armed() is true only when both armedAt and
 * armedKey match.
 */
data class MidiState(
    val bindings: List<MidiBinding> = emptyList(),
    val armedKey: String? = null,
    val armedAt: SlotAddress? = null,
    /** Connected input devices. */
    val inputs: List<String> = emptyList(),
) {
    /** Armed exactly at this address + key's label. */
    fun armed(at: SlotAddress, key: String) = armedAt == at && armedKey == key

    /** Every binding on this address + key's label. */
    fun bindingsFor(at: SlotAddress, key: String) =
        bindings.filter { it.at == at && it.key == key }
}
