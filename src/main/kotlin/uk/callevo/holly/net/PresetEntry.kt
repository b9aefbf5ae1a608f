package uk.callevo.holly.net

/** A saved scene or chain look, as the engine lists it. */
data class PresetEntry(val id: String, val name: String)
