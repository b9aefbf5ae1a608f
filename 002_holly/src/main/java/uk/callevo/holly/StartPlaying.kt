package uk.callevo.holly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.callevo.holly.shell.FileUiStore
import uk.callevo.holly.shell.RoomListener

/**
 * Builds the [Instrument] once signed in, if none is playing yet.
 *
 * The assembly itself lives in [startInstrument], run on the IO dispatcher;
 * this stores the result in Compose state.
 */
internal suspend fun startPlaying(
    signedIn: Boolean,
    playing: MutableState<Instrument?>,
    store: FileUiStore,
    scope: CoroutineScope,
    host: String,
    port: Int,
    rooms: RoomListener,
) {
    // Once an instrument is stored, later calls do nothing.
    if (!signedIn || playing.value != null) return
    // Assembly blocks, so it runs on IO. The state is written after withContext returns to the
    // caller's context.
    playing.value = withContext(Dispatchers.IO) {
        startInstrument(store, scope, host, port, rooms)
    }
}
