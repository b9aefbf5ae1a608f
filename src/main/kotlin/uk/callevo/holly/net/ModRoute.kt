/*
 * Immutable record of one modulation route, tying a control key at a slot address to a depth; by
 * default it is enabled with mode add.
 */
package uk.callevo.holly.net

data class ModRoute(
    val index: Int,
    val key: String,
    val at: SlotAddress,
    val depth: Double,
    val lane: String? = null,
    val trigger: String? = null,
    val mode: String = "add",
    val enabled: Boolean = true,
    val jspa: String? = null,
    val whileEngaged: Boolean = true,
    /** Modulator-output transfer curve, `lin` by default. */
    val curve: String = "lin",
)
