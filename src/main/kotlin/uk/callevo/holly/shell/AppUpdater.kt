/*
 * Contract for checking for a release and applying an available one; applying defaults to false.
 */
package uk.callevo.holly.shell

interface AppUpdater {
    val installed: Int?
    val asset: String?
    val canApply: Boolean
    val applying: Boolean
        get() = false

    suspend fun check(): Releases.State?
    suspend fun apply(update: Releases.State.Available): String?
}
