/*
 * Contract for an audio input: listening, device, inputs and problem are exposed as state flows,
 * alongside the commands refreshInputs, listen and stop.
 */
package uk.callevo.holly.shell

import kotlinx.coroutines.flow.StateFlow

interface AudioInputDevice {
    val listening: StateFlow<String?>
    val device: StateFlow<String?>
    val inputs: StateFlow<List<AudioInputOption>?>
    val problem: StateFlow<String?>

    fun refreshInputs(unlock: Boolean)
    fun listen(kind: String, device: String = "")
    fun stop()
}
