package uk.callevo.holly

import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.EngineProcess

/** The engine in use (if any), its status text, and the app state. */
internal class Instrument(
    val engine: EngineProcess?,
    val engineStatus: String,
    val app: AppState,
)
