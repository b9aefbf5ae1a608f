/*
 * Snapshot of input state whose fields all default to off or zero.
 */
package uk.callevo.holly.net

data class InputReadout(
    val live: Boolean = false,
    val level: Double = 0.0,
    val onsets: Long = 0,
    val raw: Double = 0.0,
)
