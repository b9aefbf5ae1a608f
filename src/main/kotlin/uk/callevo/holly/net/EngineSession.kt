package uk.callevo.holly.net

/** One open session with the engine. [receive] returns null once the session has ended. */
interface EngineSession {
  suspend fun send(text: String)

  /**
   * Null marks a normal end of the session, not an error; readers stop on it.
   */
  suspend fun receive(): EngineFrame?
}
