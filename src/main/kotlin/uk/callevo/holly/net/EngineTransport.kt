package uk.callevo.holly.net

/**
 * One websocket session with the engine, from connect to close.
 */
interface EngineTransport {
  /** Connects to [host]:[port] and runs [block] with the open session. */
  suspend fun <T> connect(host: String, port: Int, block: suspend (EngineSession) -> T): T
}
