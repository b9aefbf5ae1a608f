package uk.callevo.holly.net

/**
 * One MIDI mapping onto a parameter [key] at a slot address.
 *
 * [describes] is the parameter label at the address; [takeover] defaults to "pickup".
 */
data class MidiBinding(
    val index: Int,
    val key: String,
    val at: SlotAddress,
    val describes: String,
    val takeover: String = "pickup",
)
