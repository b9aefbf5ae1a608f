/*
 * Exposes the clips folder path and an optional note as flows; choose is the one command.
 */
package uk.callevo.holly.shell

import kotlinx.coroutines.flow.StateFlow

interface ClipsFolder {
    val path: StateFlow<String>
    val note: StateFlow<String?>
    fun choose()
}
