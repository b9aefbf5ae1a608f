/*
 * Pairs a name with a learning flag; neither field has a default.
 */
package uk.callevo.holly.net

data class JspaLane(val name: String, val learning: Boolean)
