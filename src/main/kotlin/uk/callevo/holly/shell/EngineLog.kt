package uk.callevo.holly.shell

/**
 * The engine's captured output, as lines that can be read and cleared.
 */
interface EngineLog {
    val lines: List<String>
    val ours: Boolean
    fun clear()
}
