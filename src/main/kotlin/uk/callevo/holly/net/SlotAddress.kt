package uk.callevo.holly.net

/** A channel and slot pair. */
data class SlotAddress(val channel: Int, val slot: Int)
