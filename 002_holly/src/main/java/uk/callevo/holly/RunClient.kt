package uk.callevo.holly

import uk.callevo.holly.net.EngineClient

/** Runs the engine client's connection. */
suspend fun runClient(client: EngineClient): Unit = client.run()
