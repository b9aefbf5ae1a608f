/*
 * Holds captured output text and whether the capture has finished.
 */
package uk.callevo.holly.shell

data class Captured(
    val out: String,
    val finished: Boolean,
)
