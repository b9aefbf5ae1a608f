package uk.callevo.holly.ui

// The broad energy lane; it leads the ENERGY group.
const val ENERGY_BROAD = "level"

// Lanes with a fixed kind, by name.
private val KNOWN: Map<String, LaneKind> = mapOf(
  "level" to LaneKind.ENERGY,
  "bass" to LaneKind.ENERGY,
  "mid" to LaneKind.ENERGY,
  "high" to LaneKind.ENERGY,
  "bpm" to LaneKind.TEMPO,
  "beatPhase" to LaneKind.PHASE,
  "barPhase" to LaneKind.PHASE,
  "random" to LaneKind.GENERATOR,
)

private val LFO = Regex("^lfo\\d+$")
private val MANUAL = Regex("^manual\\d+$")

// JSPA rate lanes: "jspa" followed by one capital letter.
private val JSPA = Regex("^jspa[A-Z]$")

/**
 * Exact names win over patterns. "lfo3" is GENERATOR, while "jspaAB" matches nothing and is OTHER.
 */
fun laneKind(name: String): LaneKind = KNOWN[name] ?: when {
  name.matches(LFO) -> LaneKind.GENERATOR
  name.matches(MANUAL) -> LaneKind.MANUAL
  name.matches(JSPA) -> LaneKind.JSPA
  else -> LaneKind.OTHER
}

// Groups lane names by kind, one (possibly empty) group per [LaneKind] in
// declaration order.
fun groupLanes(names: List<String>): Map<LaneKind, List<String>> {
  // Every kind gets a list up front, so getValue below never throws.
  val grouped = LaneKind.entries.associateWith { mutableListOf<String>() }
  for (name in names) {
    val group = grouped.getValue(laneKind(name))
    // the broad lane leads its row
    if (name == ENERGY_BROAD) group.add(0, name) else group.add(name)
  }
  return grouped
}

// Normalised bus lane (0..1) → bpm in the 60–200 range.
fun bpmFromLane(normalised: Double): Double = 60.0 + normalised.coerceIn(0.0, 1.0) * 140.0
