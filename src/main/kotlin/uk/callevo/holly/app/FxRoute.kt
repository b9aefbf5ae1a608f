/*
 * Route record: a key, a depth, an optional lane and trigger, and a mode defaulting to "add".
 */
package uk.callevo.holly.app

data class FxRoute(val key: String, val depth: Double, val lane: String? = null, val trigger: String? = null, val mode: String = "add")
