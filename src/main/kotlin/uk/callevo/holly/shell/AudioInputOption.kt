/*
 * Pairs an input's id with its label, as listed by inputs.
 */
package uk.callevo.holly.shell

data class AudioInputOption(
    val id: String,
    val label: String,
)
