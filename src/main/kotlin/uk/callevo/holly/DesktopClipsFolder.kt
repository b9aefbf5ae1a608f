package uk.callevo.holly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.callevo.holly.shell.ClipsFolder
import uk.callevo.holly.shell.EngineProcess
import uk.callevo.holly.shell.FileUiStore

/**
 * The desktop clip folder as a value: a folder picked through the operating
 * system, kept in the store under `media.root`.
 *
 * Choosing a new folder restarts the playing engine on it when this app
 * spawned that engine. An engine this app did not start is left running and
 * the user is told the folder applies when this app starts one.
 */
internal class DesktopClipsFolder(
    private val store: FileUiStore,
    private val scope: CoroutineScope,
    private val playing: MutableState<Instrument?>,
    private val port: Int,
    // The OS folder picker; a headless test hands in its own pick.
    private val pick: (String) -> String? = { uk.callevo.holly.pickFolder(it) },
) : ClipsFolder {
    private val _path = MutableStateFlow(clipsFolderOf(store).path)
    private val _note = MutableStateFlow<String?>(null)

    override val path: MutableStateFlow<String> = _path
    override val note: MutableStateFlow<String?> = _note

    /** Within this class, the folder picker is the one handed in as [pick]. */
    private fun pickFolder(from: String): String? = pick(from)

    override fun choose() {
        // A null pick (no folder chosen) keeps the current folder.
        val chosen = pickFolder(_path.value) ?: return
        // Picking the current folder again changes nothing and leaves the engine running.
        if (chosen == _path.value) return
        store.put("media.root", chosen)
        _path.value = chosen
        val current = playing.value ?: return
        val engine = current.engine
        if (engine == null || engine.origin != EngineProcess.Origin.SPAWNED) {
            _note.value = "The engine running now was not started by this app; the folder applies " +
                "when this app starts one."
            return
        }
        _note.value = "Restarting the engine on the new folder."
        scope.launch {
            val restarted = withContext(Dispatchers.IO) {
                // The old engine stops before the new one starts because both use the same port.
                engine.stop()
                val next = newEngine(store, port)
                Instrument(
                    engine = next,
                    engineStatus = engineStatusOf(next, "127.0.0.1", port),
                    app = current.app,
                )
            }
            // This runs after withContext returns, so the state is set outside the IO dispatcher.
            playing.value = restarted
            _note.value = null
            // Clips are requested again so the app's list reflects the new folder.
            restarted.app.client.requestClips()
        }
    }
}
