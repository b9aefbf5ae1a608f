package uk.callevo.holly.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class EngineClient {
    private val _link = MutableStateFlow(LinkState(message = "Connecting…"))

    private val _rack = MutableStateFlow(RackState())

    private val _mix = MutableStateFlow(MixState())

    private val _library = MutableStateFlow(LibraryState())

    private val _mod = MutableStateFlow(ModState())

    // Loaded text per slot, kept outside RackState.
    private val _texts = MutableStateFlow<Map<SlotAddress, String>>(emptyMap())

    // MIDI bindings as the engine reports them.
    private val _midi = MutableStateFlow(MidiState())

    // Per-channel follow state.
    private val _follow = MutableStateFlow<List<ChannelFollow>>(emptyList())

    private val _clipMatches = MutableStateFlow<List<ClipMatches>>(emptyList())

    /** Null until the first report. */
    private val _audioLink = MutableStateFlow<AudioLinkState?>(null)

    /** jspa ↔ FX links, per channel. */
    private val _jspaFx = MutableStateFlow<List<JspaFxLink>>(emptyList())

    /** Fetched once per reported parameter revision. */
    private val _jspaParams = MutableStateFlow<List<JspaParam>>(emptyList())

    /** The `jspaParamsRev` we last fetched for — re-ask only when the engine bumps it. */
    private var jspaParamsAsked = -1

    /** Null until the engine answers. */
    private val _audioInput = MutableStateFlow<AudioInputSettings?>(null)

    private val _luts = MutableStateFlow(LutLibraryState())

    /** The engine's video library. */
    private val _clips = MutableStateFlow(ClipLibraryState())

    /** Clip thumbnails, kept off [RackState]. */
    private val thumbs = ClipThumbs()

    /** Live readouts, kept off [_rack]. */
    val telemetry = LiveTelemetry()

    // ─── wire → state ───────────────────────────────────────────────────

    /** Apply one message from the wire by updating the right flow(s). */
    fun onText(text: String) {
        // Malformed JSON throws out of parseToJsonElement. Valid JSON that is not an object is
        // dropped.
        val obj = json.parseToJsonElement(text) as? JsonObject ?: return
        val event = obj["event"]?.jsonPrimitive?.contentOrNull
        // Events that are not listed are ignored.
        when (event) {
            "stateSnapshot" -> onSnapshot(obj)
            "chain" -> _rack.update { rackFrom(obj, it) }
            "source" -> onSource(obj)
            "output" -> obj["on"]?.jsonPrimitive?.booleanOrNull?.let { on -> _rack.update { it.copy(output = on) } }

            "chainList" -> _library.update { it.copy(chains = entries(obj["chains"])) }
            "presetList" -> _library.update {
                it.copy(
                    presets = entries(obj["presets"]),
                    current = obj["current"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotEmpty),
                )
            }

            "modMatrix" -> _mod.value = modFrom(obj)
            "modCell" -> _mod.update { state ->
                val index = obj["index"]?.jsonPrimitive?.intOrNull
                // A cell without an index is ignored. Otherwise the route with that index is
                // replaced, or removed when routeFrom yields null, and the list stays sorted by
                // index.
                if (index == null) state
                else state.copy(
                    routes = (state.routes.filter { it.index != index } + listOfNotNull(routeFrom(obj)))
                        .sortedBy { it.index }
                )
            }

            "running" -> obj["running"]?.jsonPrimitive?.booleanOrNull?.let { on -> _rack.update { it.copy(running = on) } }
            "text" -> addressOf(obj)?.let { addr ->
                _texts.update { it + (addr to (obj["text"]?.jsonPrimitive?.contentOrNull ?: "")) }
            }
            "mix" -> _mix.update { mixFrom(obj, it) }

            "midiBindings" -> (obj["midi"] as? JsonObject)?.let { _midi.value = midiFrom(it) }
            "follow" -> _follow.value = followFrom(obj["channels"])

            "jspaFx" -> _jspaFx.value = jspaFxFrom(obj["links"])

            "clipMatches" -> _clipMatches.value = clipMatchesFrom(obj["channels"])

            "audioLink" -> {
                // A non-string entry becomes "" rather than being dropped, so each source keeps
                // its position.
                val sources = (obj["samples"] as? JsonArray)?.map { it.jsonPrimitive.contentOrNull ?: "" }
                    ?: emptyList()
                // `inUse` may be absent — then it stays null.
                val inUse = (obj["inUse"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }
                // Absent → empty list.
                val jspaLanes = (obj["jspaLanes"] as? JsonArray)?.map { el ->
                    val lane = el as? JsonObject
                    JspaLane(
                        name = lane?.get("name")?.jsonPrimitive?.contentOrNull ?: "",
                        learning = lane?.get("learning")?.jsonPrimitive?.booleanOrNull ?: false,
                    )
                } ?: emptyList()
                // Each channel is kept by position. A channel that is not an array becomes an
                // empty list.
                val engaged = (obj["engaged"] as? JsonArray)
                    ?.map { ch -> (ch as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList() }
                    ?: emptyList()
                // -1 marks a missing revision and suppresses the parameter fetch below.
                val jspaParamsRev = obj["jspaParamsRev"]?.jsonPrimitive?.intOrNull ?: -1
                _audioLink.value = AudioLinkState(
                    endpoint = obj["endpoint"]?.jsonPrimitive?.contentOrNull ?: "",
                    identities = obj["channels"]?.jsonPrimitive?.intOrNull ?: 0,
                    sources = sources,
                    inUse = inUse,
                    jspaLanes = jspaLanes,
                    engaged = engaged,
                    jspaParamsRev = jspaParamsRev,
                    mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "",
                    state = obj["state"]?.jsonPrimitive?.contentOrNull ?: "off",
                    refusal = obj["refusal"]?.jsonPrimitive?.contentOrNull,
                    engine = obj["engine"]?.jsonPrimitive?.contentOrNull ?: "?",
                    onsets = obj["onsets"]?.jsonPrimitive?.booleanOrNull ?: false,
                    degraded = obj["degraded"]?.jsonPrimitive?.booleanOrNull ?: false,
                    bpm = obj["bpm"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    onsetCount = obj["onsetCount"]?.jsonPrimitive?.longOrNull ?: 0L,
                    lastStrength = obj["strength"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    offsetMs = obj["offsetMs"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    trimMs = obj["trimMs"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    reconnects = obj["reconnects"]?.jsonPrimitive?.longOrNull ?: 0L,
                    parseErrors = obj["parseErrors"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
                // Ask for the parameter list again whenever the engine reports a new revision.
                val rev = _audioLink.value?.jspaParamsRev ?: -1
                // A revision of -1 means the report carried none, so nothing is fetched. Since
                // jspaParamsAsked starts at -1, the first real revision always triggers a fetch,
                // and repeated reports of the same revision send nothing.
                if (rev >= 0 && rev != jspaParamsAsked) {
                    // Recorded before sending, so a second audioLink with the same revision that
                    // arrives before the answer does not ask again.
                    jspaParamsAsked = rev
                    send(buildJsonObject { put("event", "jspaParams") }.toString())
                }
            }
            "jspaParams" -> {
                val arr = obj["params"] as? JsonArray
                // The list is replaced as a whole, so an answer without params clears it. Entries
                // without a key are dropped.
                _jspaParams.value = arr?.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    JspaParam(
                        key = key,
                        name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        module = o["module"]?.jsonPrimitive?.contentOrNull ?: "",
                        isBool = o["kind"]?.jsonPrimitive?.contentOrNull == "bool",
                        readOnly = o["readOnly"]?.jsonPrimitive?.booleanOrNull ?: false,
                        unit = o["unit"]?.jsonPrimitive?.contentOrNull ?: "",
                    )
                } ?: emptyList()
            }
            "audioInput" -> _audioInput.value =
                (obj["settings"] as? JsonObject)?.let(::audioInputFrom)
            "telemetry" -> {
                telemetry.fps = obj["fps"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                // -1 marks a missing reading, unlike fps, which falls back to 0.0.
                telemetry.dropped = obj["dropped"]?.jsonPrimitive?.intOrNull ?: -1
                telemetry.gpuMs = obj["gpuMs"]?.jsonPrimitive?.doubleOrNull ?: -1.0

                // A missing input object passes null.
                telemetry.input((obj["input"] as? JsonObject)?.let {
                    InputReadout(
                        live = it["live"]?.jsonPrimitive?.booleanOrNull ?: false,
                        level = it["level"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        onsets = it["onsets"]?.jsonPrimitive?.longOrNull ?: 0L,
                        raw = it["raw"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    )
                })

                // Rows of [channel, slot, key, value]; malformed rows are skipped.
                (obj["mods"] as? JsonArray)?.let { arr ->
                    telemetry.modulated(buildMap {
                        for (e in arr) {
                            val row = e as? JsonArray ?: continue
                            if (row.size < 4) continue
                            // Channel and slot must both be integers, or else the row is skipped.
                            val channel = row[0].jsonPrimitive.intOrNull ?: continue
                            val slot = row[1].jsonPrimitive.intOrNull ?: continue
                            val key = row[2].jsonPrimitive.contentOrNull ?: continue
                            // A non-numeric value skips the whole row through the continue in the
                            // argument. A later row with the same channel, slot and key overwrites
                            // the earlier one.
                            put(moddedKey(SlotAddress(channel, slot), key), row[3].jsonPrimitive.doubleOrNull ?: continue)
                        }
                    })
                }

                // Lane names and their values, in the object's order.
                (obj["lanes"] as? JsonObject)?.let { lanes ->
                    val names = lanes.keys.toList()
                    // Values are read by position so that each one lines up with names[i]. A lane
                    // whose value is not numeric reads as 0.0 rather than being dropped, which
                    // keeps both arrays the same length.
                    telemetry.lanes(names, DoubleArray(lanes.size) { i ->
                        lanes.values.elementAt(i).jsonPrimitive.doubleOrNull ?: 0.0
                    })
                }
            }
            "paramValue" -> onParam(obj)
            "error" -> {
                // A missing thumbnail is recorded on the clip library, not shown as a connection error.
                val what = obj["what"]?.jsonPrimitive?.contentOrNull
                val detail = obj["detail"]?.jsonPrimitive?.contentOrNull
                // A noThumb without a detail path falls through to the general error message.
                if (what == "noThumb" && detail != null) {
                    _clips.update { it.copy(noThumb = it.noThumb + detail) }
                    // The error counts as the answer for that path, so the next thumbnails are
                    // still requested, as they are on clipThumb.
                    sendThumbs(thumbs.ask(reply = detail))
                } else {
                    // Only the parts that are present are joined. For example, what "x" with
                    // detail "y" gives "x: y", either part alone gives just that part, and neither
                    // gives an empty message.
                    _link.update { it.copy(message = listOfNotNull(what, detail).joinToString(": ")) }
                }
            }
            "clipList" -> _clips.update { st ->
                st.copy(
                    loaded = true,
                    clips = (obj["clips"] as? JsonArray)?.mapNotNull { el ->
                        val o = el as? JsonObject ?: return@mapNotNull null
                        // Clips without an id or a path are dropped. The library is marked loaded
                        // even when the clips array is absent.
                        Clip(
                            id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                            path = o["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                            bytes = o["bytes"]?.jsonPrimitive?.longOrNull ?: 0L,
                        )
                    } ?: emptyList(),
                )
            }
            "clipThumb" -> {
                val path = obj["path"]?.jsonPrimitive?.contentOrNull
                val jpeg = obj["jpeg"]?.jsonPrimitive?.contentOrNull
                // A reply without jpeg stores nothing, but it still lets the next request go out
                // below.
                if (path != null && jpeg != null) thumbs.put(path, jpeg)
                // Ask for the next thumbnails once this one is answered.
                if (path != null) sendThumbs(thumbs.ask(reply = path))
            }
            "clipInfo" -> {
                val path = obj["path"]?.jsonPrimitive?.contentOrNull
                if (path != null) {
                    val details = ClipDetails(
                        width = obj["width"]?.jsonPrimitive?.intOrNull ?: 0,
                        height = obj["height"]?.jsonPrimitive?.intOrNull ?: 0,
                        seconds = obj["duration"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    )
                    // A later clipInfo for the same path replaces the earlier details.
                    _clips.update { it.copy(details = it.details + (path to details)) }
                }
            }
            "lutList" -> {
                val dir = obj["dir"]?.jsonPrimitive?.contentOrNull ?: ""
                val files = (obj["luts"] as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
                // Replaces the whole LUT state, including dir, which becomes "" when absent.
                _luts.value = LutLibraryState(loaded = true, dir = dir, files = files)
            }
            "generators" -> _mod.update {
                // Absent keys keep the previous values.
                it.copy(
                    lfoRates = (obj["lfoRates"] as? JsonArray)?.mapNotNull { v -> v.jsonPrimitive.doubleOrNull } ?: it.lfoRates,
                    lfoBeats = (obj["lfoBeats"] as? JsonArray)?.mapNotNull { v -> v.jsonPrimitive.doubleOrNull } ?: it.lfoBeats,
                    randomEvery = obj["randomEvery"]?.jsonPrimitive?.contentOrNull ?: it.randomEvery,
                )
            }
            "pong" -> {}
        }
    }

    private companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}
