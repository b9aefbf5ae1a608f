/*
 * Builds one shared Java-engine Ktor websocket client on first access and returns
 * KtorEngineTransport as the default transport.
 */
package uk.callevo.holly.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.websocket.WebSockets

internal val httpClient by lazy {
  HttpClient(Java) {
    // Accepts websocket frames up to 8 MiB (8388608 bytes).
    install(WebSockets) { maxFrameSize = 8 * 1024 * 1024 }
  }
}

internal fun defaultEngineTransport(): EngineTransport = KtorEngineTransport
