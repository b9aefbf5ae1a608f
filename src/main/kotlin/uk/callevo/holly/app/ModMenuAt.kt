package uk.callevo.holly.app

import uk.callevo.holly.net.SlotAddress

/** A menu anchored at a slot, listing its keys. */
data class ModMenuAt(val at: SlotAddress, val keys: List<String>)
