/*
 * Opens a WebSocket to the given host and port at path "/" and runs the caller's block with a
 * session that sends text frames and returns incoming text or binary frames as EngineFrame values.
 * The block's result is held in a local and returned once the socket scope ends.
 */
package uk.callevo.holly.net

import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText

object KtorEngineTransport : EngineTransport {
    override suspend fun <T> connect(
        host: String,
        port: Int,
        block: suspend (EngineSession) -> T,
    ): T {
        var result: T? = null
        httpClient.webSocket(host = host, port = port, path = "/") {
            result = block(object : EngineSession {
                override suspend fun send(text: String) { this@webSocket.send(Frame.Text(text)) }

                override suspend fun receive(): EngineFrame? {
                    while (true) {
                        // Any receive failure, including a closed channel, yields null instead of
                        // throwing.
                        val frame = try { incoming.receive() } catch (e: Throwable) { return null }
                        // Frames other than text or binary are skipped
                        when (frame) {
                            is Frame.Text -> return EngineFrame.Text(frame.readText())
                            is Frame.Binary -> return EngineFrame.Binary(frame.readBytes())
                            else -> continue
                        }
                    }
                }
            })
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
