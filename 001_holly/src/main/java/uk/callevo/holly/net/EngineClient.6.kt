package uk.callevo.holly.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class EngineClient {

    private val _link = MutableStateFlow(LinkState())

    private val _rack = MutableStateFlow(RackState())

    private val _mix = MutableStateFlow(MixState())
    val mix: StateFlow<MixState> = _mix

    private val _sources = MutableStateFlow<List<SourceState>>(emptyList())

    private val _library = MutableStateFlow(LibraryState())

    private val _mod = MutableStateFlow(ModState())

    private val _midi = MutableStateFlow(MidiState())

    private val _follow = MutableStateFlow<List<ChannelFollow>>(emptyList())

    private val _clipMatches = MutableStateFlow<List<ClipMatches>>(emptyList())

    private val _jspaFx = MutableStateFlow<List<JspaFxLink>>(emptyList())

    private val _audioInput = MutableStateFlow<AudioInputSettings?>(null)

    private val params = ParamValues(_rack)

    private var audioRooms: List<String> = emptyList()

    private val wanted = mutableSetOf<Int>()   // streams asked to mirror

    // === Snapshot ===

    /**
     * Replaces every piece of engine state with the snapshot's, then, on the
     * first snapshot of a connection, asks for whatever the engine's
     * capabilities offer.
     */
    private fun onSnapshot(m: JsonObject) {
        // Only capabilities whose value is boolean true count. False, null or text values are
        // dropped, and a missing object gives an empty set.
        val caps = (m["capabilities"] as? JsonObject)
            ?.filterValues { it.jsonPrimitive.booleanOrNull == true }
            ?.keys
            ?: emptySet()
        // Read before `_link` is updated below, which sets `connected` to true. Read afterwards,
        // it would always be false and the capability requests would never be sent.
        val first = !_link.value.connected
        // When absent, `running` defaults to true and `output` to false.
        _rack.value = rackFrom(m, RackState()).copy(
            running = m["running"]?.jsonPrimitive?.booleanOrNull ?: true,
            output = m["output"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
        (m["params"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(::onParam) }
        (m["mix"] as? JsonObject)?.let { mix -> _mix.value = mixFrom(mix, MixState()) }
        _follow.value = followFrom(m["follow"])
        _clipMatches.value = clipMatchesFrom(m["clipMatches"])
        _jspaFx.value = jspaFxFrom((m["jspaFx"] as? JsonObject)?.get("links"))
        // Unlike mix, which keeps its old value when absent, mod and midi fall back to their
        // defaults.
        _mod.value = (m["modMatrix"] as? JsonObject)?.let(::modFrom) ?: ModState()
        _midi.value = (m["midi"] as? JsonObject)?.let(::midiFrom) ?: MidiState()
        // An empty preset name counts as no preset.
        _library.value = LibraryState(
            entries(m["presets"]),
            m["preset"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
            entries(m["chains"]),
        )
        // Cleared first, so sources absent from this snapshot do not survive it.
        _sources.value = emptyList()
        (m["sources"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(::onSource) }
        // Becomes null when the snapshot has no `audioInput` object.
        _audioInput.value = (m["audioInput"] as? JsonObject)?.let(::audioInputFrom)
        _link.update {
            it.copy(
                connected = true,
                host = m["host"]?.jsonPrimitive?.contentOrNull,
                build = m["build"]?.jsonPrimitive?.contentOrNull,
                release = m["release"]?.jsonPrimitive?.contentOrNull,
                capabilities = caps,
                error = null,
            )
        }
        if (first && "audioLink" in caps) setAudioRooms(audioRooms)
        if (first && "clipLibrary" in caps) requestClips()
        if (first && "lutLibrary" in caps) requestLuts()
        // Every stream in `wanted` is asked for again, so mirroring carries over into each new
        // connection.
        if (first && "mirror" in caps) wanted.forEach { send(mirrorMessage(it, true)) }
    }

    /**
     * A missing or non-numeric gain gives 1.0, and a missing or non-numeric threshold gives 3.0.
     */
    private fun audioInputFrom(o: JsonObject): AudioInputSettings =
        AudioInputSettings(
            o["gain"]?.jsonPrimitive?.doubleOrNull ?: 1.0,
            o["threshold"]?.jsonPrimitive?.doubleOrNull ?: 3.0,
        )

    /**
     * The param is skipped if it lacks a key, a complete address or a numeric value. Text is
     * optional.
     */
    private fun onParam(m: JsonObject) {
        val key = m["key"]?.jsonPrimitive?.contentOrNull ?: return
        val at = addressOf(m) ?: return
        val value = m["value"]?.jsonPrimitive?.doubleOrNull ?: return
        params.put(at, key, value, m["text"]?.jsonPrimitive?.contentOrNull)
    }

    /** The (channel, slot) under the message's "at" object, or null if it is incomplete. */
    private fun addressOf(m: JsonObject): SlotAddress? {
        val at = m["at"] as? JsonObject ?: return null
        val channel = at["channel"]?.jsonPrimitive?.intOrNull ?: return null
        val slot = at["slot"]?.jsonPrimitive?.intOrNull ?: return null
        return SlotAddress(channel, slot)
    }

    private fun midiFrom(m: JsonObject): MidiState {
        val armed = m["armed"] as? JsonObject
        // Bindings missing an index, key or address are dropped. `describes` defaults to "bound"
        // and `takeover` to "pickup".
        val bindings = (m["bindings"] as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val index = o["index"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val address = addressOf(o) ?: return@mapNotNull null
            MidiBinding(
                index,
                key,
                address,
                o["describes"]?.jsonPrimitive?.contentOrNull ?: "bound",
                o["takeover"]?.jsonPrimitive?.contentOrNull ?: "pickup",
            )
        } ?: emptyList()
        // The armed key and address are read separately, so either may be null.
        val armedKey = armed?.get("key")?.jsonPrimitive?.contentOrNull
        val armedAt = armed?.let(::addressOf)
        val inputs = (m["inputs"] as? JsonArray)?.mapNotNull {
            (it as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull
        } ?: emptyList()
        return MidiState(bindings, armedKey, armedAt, inputs)
    }
}
