package uk.callevo.holly

import uk.callevo.holly.net.EngineClient
import uk.callevo.holly.shell.RoomListener

/** Keeps the engine's audio rooms in step with the found rooms, re-presenting them on every change. */
suspend fun collectRooms(
    rooms: RoomListener,
    client: EngineClient,
): Unit = rooms.rooms.collect(RoomCollector(client))
