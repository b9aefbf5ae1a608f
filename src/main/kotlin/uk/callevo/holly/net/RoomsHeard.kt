package uk.callevo.holly.net

/**
 * Accumulates the rooms heard from beacons: records who each one came from, and lists the ones
 * heard within the last [keepMs]. Pure over the clock, so it can be unit-tested without a network.
 */
class RoomsHeard(private val keepMs: Long = KEEP_MS) {

    private class Entry(val firstAt: Double, var name: String, var engine: Int, var from: String, var heardAt: Double)

    private val found = LinkedHashMap<String, Entry>()

    /**
     * Fold one beacon sent by `from`: the first beacon for a room id opens it, and each one after
     * from the same sender refreshes it. A *different* sender for the same id is ignored until the
     * room has been quiet for 3 seconds, after which the room follows the new sender.
     */
    fun hear(beacon: RoomBeacon, from: String, now: Double) {
        /**
         * Blank senders are dropped before any entry is made.
         */
        if (from.isBlank()) return
        var e = found[beacon.id]
        if (e == null) {
            // Evicting before the insert keeps at most MAX_ROOMS entries.
            if (found.size >= MAX_ROOMS) {
                found.entries.minByOrNull { it.value.heardAt }?.let { found.remove(it.key) }
            }
            val entry = Entry(now, beacon.room, beacon.engine, from, now); found[beacon.id] = entry; e = entry
        }
        /**
         * Ignored beacons leave heardAt alone: A at 1000, B at 3500 is ignored, B at 4000 takes
         * over.
         */
        val moveSettled = now - e.heardAt >= 3_000.0   // a beacon within this of the last is a duplicate, not a move
        if (e.from == from || moveSettled) {
            e.from = from; e.heardAt = now; e.name = beacon.room; e.engine = beacon.engine
        }
    }

    /** The rooms still audible, in the order they were first heard, dropping anything past keepMs. */
    fun list(now: Double): List<FoundRoom> {
        // Listing also prunes; a room heard exactly keepMs ago stays.
        found.values.removeAll { now - it.heardAt > keepMs }
        // firstAt survives refreshes and sender moves, so the order stays fixed.
        return found.entries.sortedBy { it.value.firstAt }
            .map { FoundRoom(it.key, it.value.name, it.value.from, it.value.engine) }
    }

    companion object {
        const val KEEP_MS = 6_000L
        const val MAX_ROOMS = 32                // memory bound; the least recently heard room is dropped first
    }
}
