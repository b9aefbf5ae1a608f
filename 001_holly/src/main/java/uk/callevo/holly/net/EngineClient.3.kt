package uk.callevo.holly.net

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class EngineClient {

    /**
     * Holds the last list given to setAudioRooms; it stays empty until then.
     */
    private var audioRooms: List<String> = emptyList()

    /** Toggle a JSPA effect on/off. [id] matches the fx id from the `jspa` message. */
    fun setJspaFx(id: String, on: Boolean) {
        send(buildJsonObject {
            put("event", "setJspaFx")
            put("id", id)
            put("on", on)
        }.toString())
    }

    /** Set one row of a JSPA effect. [index] addresses an existing row; the
     *  depth is clamped to -1..1 and `follow` is only sent when non-zero. */
    fun setJspaFxRow(id: String, row: JspaFxRow, index: Int? = null) {
        send(buildJsonObject {
            put("event", "setJspaFxRow")
            put("id", id)
            // With no index, the message carries no index key at all.
            if (index != null) put("index", index)
            put("jspa", row.jspa)
            put("key", row.key)
            // Out-of-range depths are clamped before sending, so 1.7 goes out as 1.0 and -2.5 as
            // -1.0.
            put("depth", row.depth.coerceIn(-1.0, 1.0))
            put("curve", row.curve)
            // A zero follow leaves the key out of the message entirely; -0.0 also compares equal
            // to 0.0 and is left out.
            if (row.follow != 0.0) put("follow", row.follow)
        }.toString())
    }

    /** Clear one row of a JSPA effect by index. */
    fun clearJspaFxRow(id: String, index: Int) {
        send(buildJsonObject {
            put("event", "clearJspaFxRow")
            put("id", id)
            put("index", index)
        }.toString())
    }

    /** Set the start value of one parameter [key] of a JSPA effect. */
    fun setJspaFxStart(id: String, key: String, value: Double) {
        send(buildJsonObject {
            put("event", "setJspaFxStart")
            put("id", id)
            put("key", key)
            put("value", value)
        }.toString())
    }

    /** Remove the start value of one parameter [key] of a JSPA effect. */
    fun clearJspaFxStart(id: String, key: String) {
        send(buildJsonObject {
            put("event", "clearJspaFxStart")
            put("id", id)
            put("key", key)
        }.toString())
    }

    /** JSPA Gate: the frequencies below / above which the filter turns on. */
    fun setJspaFxGate(belowHz: Double, aboveHz: Double) {
        send(buildJsonObject {
            put("event", "setJspaFxGate")
            // The id is fixed to "filter", so the gate only ever targets that effect.
            put("id", "filter")
            put("onBelowHz", belowHz)
            put("onAboveHz", aboveHz)
        }.toString())
    }

    /** Turn one effect layer ([effect]) of a JSPA effect on or off. */
    fun setJspaFxLayer(id: String, effect: String, on: Boolean) {
        send(buildJsonObject {
            put("event", "setJspaFxLayer")
            put("id", id)
            put("effect", effect)
            put("on", on)
        }.toString())
    }

    /** Set a modulation cell straight from a source [ModRoute] (what a
     *  dropped chip produces). */
    fun setRoute(r: ModRoute, depth: Double = r.depth, enabled: Boolean = r.enabled, whileEngaged: Boolean = r.whileEngaged) =
        setModCell(r.at, r.key, depth, r.lane, r.trigger, r.mode, enabled, r.index, r.jspa,
            if (r.jspa != null) whileEngaged else null, r.curve)

    /** Remove one modulation cell by index. */
    fun clearModCell(index: Int) = send(buildJsonObject { put("event", "clearModCell"); put("index", index) }.toString())

    /** Start or stop learning a JSPA lane on the next mixer state. */
    fun setJspaLane(lane: Int, learn: Boolean, clear: Boolean = false) =
        send(buildJsonObject {
            // learn and clear are always sent, and clear defaults to false.
            put("event", "setJspaLane"); put("lane", lane); put("learn", learn); put("clear", clear)
        }.toString())

    /** Drive any control lane (focus, labsX/Y, …) by hand. */
    fun setLane(lane: String, value: Double) {
        send(buildJsonObject {
            put("event", "setLane")
            put("lane", lane)
            // The value is clamped to 0..1, so 1.3 is sent as 1.0 and -0.2 as 0.0.
            put("value", value.coerceIn(0.0, 1.0))
        }.toString())
    }

    /** Let a manually-driven lane follow its source again. */
    fun releaseLane(lane: String) =
        send(buildJsonObject { put("event", "setLane"); put("lane", lane); put("release", true) }.toString())

    /** Freeze (false) or run (true) the generators. */
    fun setRunning(running: Boolean) =
        send(buildJsonObject { put("event", "setRunning"); put("running", running) }.toString())

    /** Turn the engine output on or off. */
    fun setOutput(on: Boolean) =
        send(buildJsonObject { put("event", "setOutput"); put("on", on) }.toString())

    /** Set an LFO's rate (Hz) or a fixed tempo-synced beats-per-cycle. */
    fun setLfo(index: Int, hz: Double? = null, beats: Double? = null) {
        // With neither rate given, nothing is sent; giving both sends hz and beats in one message.
        if (hz == null && beats == null) return
        send(buildJsonObject {
            put("event", "setLfo"); put("index", index)
            if (hz != null) put("hz", hz)
            if (beats != null) put("beats", beats)
        }.toString())
    }

    /** Set the Random generator cadence. */
    fun setRandom(every: String) =
        send(buildJsonObject { put("event", "setRandom"); put("every", every) }.toString())

    /** Set the audio link endpoint and/or trim; nothing is sent when both are null. */
    fun setAudioLink(endpoint: String?, trimMs: Double? = null) {
        if (endpoint == null && trimMs == null) return
        send(buildJsonObject {
            put("event", "setAudioLink")
            if (endpoint != null) put("endpoint", endpoint)
            if (trimMs != null) put("trimMs", trimMs)
        }.toString())
    }
    /**
     * This uses the same setAudioLink event but carries only the rooms, so endpoint and trim are
     * not resent; an empty list sends an empty array.
     */
    fun setAudioRooms(rooms: List<String>) {
        // The caller's list reference is kept as is, so later changes to a mutable list show up
        // here.
        audioRooms = rooms
        send(buildJsonObject {
            put("event", "setAudioLink")
            putJsonArray("rooms") { rooms.forEach { add(it) } }
        }.toString())
    }
    fun setAudioInput(gain: Double? = null, threshold: Double? = null) {
        // With neither gain nor threshold given, nothing is sent.
        if (gain == null && threshold == null) return
        send(buildJsonObject {
            put("event", "setAudioInput")
            if (gain != null) put("gain", gain)
            if (threshold != null) put("threshold", threshold)
        }.toString())
    }

    /**
     * Writes the slot address as a nested "at" object with bus, rack and slot.
     */
    private fun JsonObjectBuilder.putAddress(at: SlotAddress) {
        putJsonObject("at") {
            put("bus", at.bus)
            put("rack", at.rack)
            put("slot", at.slot)
        }
    }

}
