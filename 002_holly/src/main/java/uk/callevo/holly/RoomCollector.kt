package uk.callevo.holly

import kotlinx.coroutines.flow.FlowCollector
import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.net.FoundRoom

/** Presents the engine address of every found room to the engine as its audio rooms. */
internal class RoomCollector(
    private val client: EngineClient,
) : FlowCollector<List<FoundRoom>> {
    override suspend fun emit(found: List<FoundRoom>) {
        // The full list is sent on each emission, even when it is empty.
        client.setAudioRooms(found.map { it.engineAddress })
    }
}
