package uk.callevo.holly.app

// The dial values of one preset slot, plus any routes stored with it.
data class FxPreset(val values: Map<String, Double>, val routes: List<FxRoute> = emptyList())
