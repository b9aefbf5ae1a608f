package uk.callevo.holly.net

/** One frame from the engine: a JSON text event or a binary mirror frame. */
sealed interface EngineFrame {
    class Text(val text: String) : EngineFrame

    class Binary(val bytes: ByteArray) : EngineFrame
}
