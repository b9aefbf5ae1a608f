package uk.callevo.holly.shell

/**
 * The engine as hosted by this Holly: its state, who started it, and its output.
 */
interface EngineHost {
    /** Where the engine stands, in words. */
    val status: String

    /** Whether this Holly started the engine that is running. */
    val startedHere: Boolean

    /** The engine's own captured output. */
    val log: EngineLog
}
