package uk.callevo.holly.app

// A named set of control moves, optionally with routes.
data class FxLibraryPreset(val name: String, val moves: Map<String, Double>, val routes: List<FxRoute> = emptyList()) {
    /**
     * A preset counts as moving only when it carries at least one route.
     */
    val moving: Boolean get() = routes.isNotEmpty()
}
