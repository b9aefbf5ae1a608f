package uk.callevo.holly

import uk.callevo.holly.app.startWithRandomClips
import uk.callevo.holly.net.EngineClient

/** Starts the client with randomly chosen clips, using the default choice. */
suspend fun startRandomClips(client: EngineClient): Unit = startWithRandomClips(client)
