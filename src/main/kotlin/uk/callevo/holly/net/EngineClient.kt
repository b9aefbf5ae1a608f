package uk.callevo.holly.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.engine.clamp

// The engine client: a StateFlow model (link, rack, mix, library, mod, texts,
// sources, midi, ...) plus a command surface that sends JSON events to the engine.
class EngineClient(
    private val scope: CoroutineScope,
    private val host: String = "127.0.0.1",
    private val port: Int = 9997,
    private val transport: EngineTransport = defaultEngineTransport(),
    // The frame rate and width asked for on the mirror feeds; null = unset.
    mirrorFps: Int? = 30,
    mirrorWidth: Int? = 640,
) {
    private companion object {
        const val BACKOFF_MIN_MS = 250L
        const val BACKOFF_MAX_MS = 4000L
        const val HEARTBEAT_MS = 3000L
        // The watchdog looks every heartbeat and drops a session silent for longer than this.
        const val WATCHDOG_POLL_MS = HEARTBEAT_MS
        const val WATCHDOG_SILENCE_MS = 9000L

        val json = Json {
            // Fields the engine adds that the client does not know are skipped instead of failing
            // the decode.
            ignoreUnknownKeys = true
            // A null for a non-null field, or an unknown enum value, decodes to the property's
            // default instead of failing.
            coerceInputValues = true
        }
    }

    // Observable mirror quality; changed only through [setMirrorQuality].
    var mirrorFps: Int? by mutableStateOf(mirrorFps)
        /**
         * Kept private so a change always goes through setMirrorQuality, which re-asks the wanted
         * feeds.
         */
        private set
    var mirrorWidth: Int? by mutableStateOf(mirrorWidth)
        private set

    private val _link = MutableStateFlow(LinkState())
    val link: StateFlow<LinkState> = _link.asStateFlow()

    private val _rack = MutableStateFlow(RackState())
    val rack: StateFlow<RackState> = _rack.asStateFlow()

    private val _mix = MutableStateFlow(MixState())
    val mix: StateFlow<MixState> = _mix.asStateFlow()

    private val _sources = MutableStateFlow<List<SourceState>>(emptyList())
    val sources: StateFlow<List<SourceState>> = _sources.asStateFlow()

    private val _library = MutableStateFlow(LibraryState())
    val library: StateFlow<LibraryState> = _library.asStateFlow()

    private val _mod = MutableStateFlow(ModState())
    val mod: StateFlow<ModState> = _mod.asStateFlow()

    private val _texts = MutableStateFlow<Map<SlotAddress, String>>(emptyMap())
    val texts: StateFlow<Map<SlotAddress, String>> = _texts.asStateFlow()

    private val _midi = MutableStateFlow(MidiState())
    val midi: StateFlow<MidiState> = _midi.asStateFlow()

    // Channel follow, one entry per followed channel.
    private val _follow = MutableStateFlow<List<ChannelFollow>>(emptyList())
    val follow: StateFlow<List<ChannelFollow>> = _follow.asStateFlow()

    private val _clipMatches = MutableStateFlow<List<ClipMatches>>(emptyList())
    val clipMatches: StateFlow<List<ClipMatches>> = _clipMatches.asStateFlow()

    // Audio-reactive modulation; null = nothing reported yet.
    private val _audioLink = MutableStateFlow<AudioLinkState?>(null)
    val audioLink: StateFlow<AudioLinkState?> = _audioLink.asStateFlow()

    // JSPA per-slot flips.
    private val _jspaFx = MutableStateFlow<List<JspaFxLink>>(emptyList())
    val jspaFx: StateFlow<List<JspaFxLink>> = _jspaFx.asStateFlow()

    // JSPA params; empty = not asked or not available.
    private val _jspaParams = MutableStateFlow<List<JspaParam>>(emptyList())
    val jspaParams: StateFlow<List<JspaParam>> = _jspaParams.asStateFlow()
    private var jspaParamsAsked = -1

    // Audio input settings; null until reported.
    private val _audioInput = MutableStateFlow<AudioInputSettings?>(null)
    val audioInput: StateFlow<AudioInputSettings?> = _audioInput.asStateFlow()

    private val _luts = MutableStateFlow(LutLibraryState())
    val luts: StateFlow<LutLibraryState> = _luts.asStateFlow()

    private val _clips = MutableStateFlow(ClipLibraryState())
    val clips: StateFlow<ClipLibraryState> = _clips.asStateFlow()

    // Keys whose details have already been asked for.
    private val infoAsked = mutableSetOf<String>()

    // The source picker's live thumbnails.
    val thumbs: ClipThumbs = ClipThumbs()

    // Live control telemetry.
    val telemetry: LiveTelemetry = LiveTelemetry()

    // The parameter model: applied values in the engine's value domain.
    val params: ParamValues = ParamValues()

    // Mirror receivers, keyed by stream.
    private val mirrors = mutableMapOf<Int, MirrorReceiver>()
    // The streams wanted right now, so a quality change can re-ask them.
    private val wanted = mutableSetOf<Int>()
    /**
     * One receiver per stream, created on first use and reused; setMirror(false) does not remove
     * it.
     */
    fun mirror(stream: Int): MirrorReceiver =
        mirrors.getOrPut(stream) { MirrorReceiver(scope) }

    fun setMirror(stream: Int, want: Boolean) {
        // The set keeps one entry per stream however often it is wanted, but the message is sent
        // on every call.
        if (want) wanted.add(stream) else wanted.remove(stream)
        send(mirrorMessage(stream, want))
    }

    // Store the new quality, then re-ask every feed currently wanted.
    fun setMirrorQuality(fps: Int?, width: Int?) {
        mirrorFps = fps
        mirrorWidth = width
        // Every wanted feed is re-asked even when fps and width are unchanged; streams switched
        // off through setMirror are not in the set.
        wanted.forEach { send(mirrorMessage(it, true)) }
    }

    /**
     * A monotonic mark, so elapsed time is unaffected by wall-clock changes.
     */
    private val started = TimeSource.Monotonic.markNow()
    private var outbox: Channel<String>? = null
    // Audio rooms currently joined.
    private var audioRooms = emptyList<String>()

    // Queues a message; dropped when there is no outbox.
    fun send(text: String) {
        // trySend never suspends and its result is ignored, so a full or closed outbox drops the
        // message just like a missing one.
        outbox?.trySend(text)
    }

    // Unknown keys are ignored; the value is clamped to the parameter's range.
    fun setParam(at: SlotAddress, key: String, value: Double) {
        // Unknown keys return here, before the model or the engine is touched.
        val p = PARAM_BY_KEY[key] ?: return
        // The local model stores the clamped value before sending, so it holds what was asked for
        // even when send drops the message.
        val v = p.clamp(value)
        params.put(at, key, v, null)
        send(buildJsonObject {
            put("event", "setParam")
            put("key", key)
            put("value", v)
            putAddress(at)
        }.toString())
    }

    fun setSlot(at: SlotAddress, effect: String) {
        send(buildJsonObject {
            put("event", "setSlot")
            putAddress(at)
            put("effect", effect)
        }.toString())
    }

    fun insertSlot(at: SlotAddress) {
        send(buildJsonObject {
            put("event", "insertSlot")
            putAddress(at)
        }.toString())
    }

    fun moveSlot(at: SlotAddress, to: Int) {
        send(buildJsonObject {
            put("event", "moveSlot")
            putAddress(at)
            put("to", to)
        }.toString())
    }

    fun setSlotBypass(at: SlotAddress, bypass: Boolean) {
        send(buildJsonObject {
            put("event", "setSlotBypass")
            putAddress(at)
            put("bypass", bypass)
        }.toString())
    }

    fun setLut(at: SlotAddress, name: String) {
        send(buildJsonObject {
            put("event", "setLut")
            putAddress(at)
            put("name", name)
        }.toString())
    }

    fun requestLuts() {
        // A fixed literal, since this event carries no fields.
        send("{\"event\":\"lutList\"}")
    }

    fun setChannel(channel: Int, enabled: Boolean) {
        send(buildJsonObject {
            put("event", "setChannel")
            put("channel", channel)
            put("enabled", enabled)
        }.toString())
    }

    // NaN falls back to the midpoint; anything else is kept within 0..1.
    fun setCrossfade(value: Double) {
        // The NaN check must come first: coerceIn passes NaN through unchanged, so NaN would
        // otherwise be sent to the engine.
        val v = if (value.isNaN()) 0.5 else value.coerceIn(0.0, 1.0)
        send(buildJsonObject {
            put("event", "setMix")
            put("crossfade", v)
        }.toString())
    }

    /** Set what a channel follows. Only the given options are sent;
     *  amount is clamped to 0..1, stutterDark to 0..0.9 and
     *  stutterCapHz to at least 0. */
    fun setFollow(
        channel: Int,
        audio: Int? = null,
        level: Boolean? = null,
        position: Boolean? = null,
        anchor: Double? = null,
        amount: Double? = null,
        clips: Boolean? = null,
        stutter: Boolean? = null,
        stutterDark: Double? = null,
        stutterCapHz: Double? = null,
    ) =
        send(buildJsonObject {
            put("event", "setFollow")
            put("channel", channel)
            audio?.let { put("audio", it) }
            level?.let { put("level", it) }
            amount?.let { put("amount", it.coerceIn(0.0, 1.0)) }
            position?.let { put("position", it) }
            clips?.let { put("clips", it) }
            anchor?.let { put("anchor", it) }
            stutter?.let { put("stutter", it) }
            // Clamped, so 1.2 sends 0.9. Options left null are not sent at all.
            stutterDark?.let { put("stutterDark", it.coerceIn(0.0, 0.9)) }
            stutterCapHz?.let { put("stutterCapHz", it.coerceAtLeast(0.0)) }
        }.toString())

    /** Level of channel 0 (A) or 1 (B); other channels are ignored.
     *  NaN sends full level. */
    fun setLevel(channel: Int, value: Double) {
        val key = when (channel) {
            0 -> "levelA"
            1 -> "levelB"
            else -> return
        }
        send(buildJsonObject {
            put("event", "setMix")
            // coerceIn leaves NaN unchanged, so NaN is caught first and sent as 1.0. Other values
            // are clamped, so 1.4 sends 1.0 and -0.2 sends 0.0.
            put(key, if (value.isNaN()) 1.0 else value.coerceIn(0.0, 1.0))
        }.toString())
    }

    fun setCurve(value: Double) =
        send(buildJsonObject {
            put("event", "setMix")
            put("curve", value)
        }.toString())

    fun setBlend(mode: String) =
        send(buildJsonObject {
            put("event", "setMix")
            put("blend", mode)
        }.toString())

    fun loadClip(channel: Int, path: String, pin: Boolean = true) =
        source(channel, "load") { loadClipFields(path, pin, this) }

    /** Tell a channel where to get its frames. */
    fun showFeed(
        channel: Int,
        jspaChannel: Int? = null,
        endpoint: String = "auto",
        panel: String = "deck",
    ) =
        source(channel, "feed") { showFeedFields(endpoint, panel, jspaChannel, this) }

    /** Point a channel back at its loaded clip. */
    fun showClip(channel: Int) =
        source(channel, "clip") { showClipFields(this) }

    /** How a channel's frame maps to its tile. */
    fun setFit(channel: Int, mode: String) =
        source(channel, "fit") { setFitFields(mode, this) }

    /** Load a clip and start it. */
    fun loadAndPlay(channel: Int, path: String, pin: Boolean = true) {
        // The load goes out before play, so the engine receives them in that order.
        loadClip(channel, path, pin); play(channel)
    }

    fun play(channel: Int) = source(channel, "play") { playFields(this) }

    fun pause(channel: Int) = source(channel, "pause") { pauseFields(this) }

    fun seek(channel: Int, seconds: Double) =
        source(channel, "seek") { seekFields(seconds, this) }

    fun setLoop(channel: Int, enabled: Boolean) =
        source(channel, "loop") { setLoopFields(enabled, this) }

    private fun source(channel: Int, action: String, more: JsonObjectBuilder.() -> Unit) =
        send(buildJsonObject {
            put("event", "setSource")
            putJsonObject("at") { sourceAtFields(channel, this) }
            put("action", action)
            // Fields added by the action come after event, at and action.
            more()
        }.toString())

    // --- presets and named chains ---

    /** Save a named preset; blank names are ignored. */
    fun savePreset(name: String) {
        // A blank name sends nothing. The name is trimmed after this check, so "  kick " sends
        // "kick" and is never empty.
        if (name.isBlank()) return
        send(buildJsonObject {
            put("event", "savePreset")
            put("name", name.trim())
        }.toString())
    }

    /** Recall a preset; `matrix` is sent only when set. */
    fun loadPreset(id: String, matrix: Boolean = false) =
        send(buildJsonObject {
            put("event", "loadPreset")
            put("id", id)
            // A false matrix leaves the field out entirely.
            if (matrix) put("matrix", true)
        }.toString())

    fun deletePreset(id: String) =
        send(buildJsonObject {
            put("event", "deletePreset")
            put("id", id)
        }.toString())

    fun saveChain(name: String, channel: Int) {
        // Same rule as savePreset: a blank name sends nothing, and other names are trimmed.
        if (name.isBlank()) return
        send(buildJsonObject {
            put("event", "saveChain")
            put("name", name.trim())
            putJsonObject("at") { saveChainAtFields(channel, this) }
        }.toString())
    }

    fun loadChain(id: String, channel: Int) =
        send(buildJsonObject {
            put("event", "loadChain")
            put("id", id)
            putJsonObject("at") { loadChainAtFields(channel, this) }
        }.toString())

    fun deleteChain(id: String) =
        send(buildJsonObject {
            put("event", "deleteChain")
            put("id", id)
        }.toString())

    /** Set a slot's string, updating the local copy before sending. */
    fun setText(at: SlotAddress, text: String) {
        // The local map changes before the engine hears of it. A second text for the same address
        // replaces the first.
        _texts.update { it + (at to text) }
        send(buildJsonObject {
            put("event", "setText")
            putAddress(at)
            put("text", text)
        }.toString())
    }

    // --- MIDI ---
    /** Arm MIDI learn of [key] for slot [at]. */

    fun midiLearn(at: SlotAddress, key: String) = send(buildJsonObject {
        put("event", "midiLearn"); put("key", key); putAddress(at)
    }.toString())

    /** Disarm a pending learn. */

    fun midiDisarm() { send("{\"event\":\"midiLearn\",\"key\":null}") }

    /** Forget a live binding. */

    fun clearMidiBinding(index: Int) =
        send(buildJsonObject { put("event", "clearMidiBinding"); put("index", index) }.toString())

    // --- Library ---
    /** Ask the engine for the clip catalog. */

    fun requestClips() { send("{\"event\":\"clipList\"}") }

    /** Ask for one clip's info, once per path. */

    fun requestClipInfo(path: String) {
        // add() returns false when the path is already recorded, so only the first call for a path
        // sends. The path is recorded before sending, so a later call sends nothing either way.
        if (!infoAsked.add(path)) return
        send(buildJsonObject { put("event", "clipInfo"); put("path", path) }.toString())
    }

    /** Ask for a clip's poster; clips known to have none are skipped,
     *  and [thumbs] decides which paths go out. */
    fun requestThumb(path: String) {
        // Paths listed in noThumb never reach thumbs.ask.
        if (path in _clips.value.noThumb) return
        // thumbs.ask may return no paths or several. Each returned path goes out as its own
        // clipThumb event.
        sendThumbs(thumbs.ask(path))
    }

    private fun sendThumbs(paths: List<String>) = paths.forEach {
        send(buildJsonObject { put("event", "clipThumb"); put("path", it) }.toString())
    }

    // --- modulation: bind a source to a slot, move its cell ---
    /** Depth is clamped to ±1. A jspa source sends no lane, trigger
     *  or mode. */

    fun setModCell(at: SlotAddress, key: String, depth: Double, lane: String? = null, trigger: String? = null, mode: String? = "add", enabled: Boolean? = null, index: Int? = null, jspa: String? = null, whileEngaged: Boolean? = null, curve: String? = null) =
        send(buildJsonObject {
            put("event", "setModCell")
            // An existing cell edits by index; a new binding rides key+at.
            if (index != null) put("index", index)
            put("key", key)
            putAddress(at)
            // Depth is clamped, so 1.5 sends 1.0 and -3.0 sends -1.0.
            put("depth", depth.coerceIn(-1.0, 1.0))
            // With a jspa source, lane, trigger and mode are left out even when given.
            // whileEngaged is sent only in this case.
            if (jspa != null) {
                put("jspa", jspa)
                whileEngaged?.let { put("whileEngaged", it) }
            } else {
                // Outside jspa, lane and trigger are sent only when non-null, but mode is always
                // sent.
                if (lane != null) put("lane", lane); if (trigger != null) put("trigger", trigger)
                put("mode", mode)
            }
            // A null enabled leaves the field out rather than sending false.
            enabled?.let { put("enabled", it) }
            // The easing shape, sent only when given.
            if (curve != null) put("curve", curve)
        }.toString())

    /** Toggle a JSPA effect on/off. [id] matches the fx id from the `jspaFx` message. */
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
     * Writes the slot address as a nested "at" object with channel and slot.
     */
    private fun JsonObjectBuilder.putAddress(at: SlotAddress) {
        putJsonObject("at") {
            put("channel", at.channel)
            put("slot", at.slot)
        }
    }

    /**
     * Connect and stay connected until the surrounding coroutine is cancelled, retrying with
     * capped backoff.
     */
    suspend fun run() {
        val backoff = Ref.LongRef()
        backoff.element = BACKOFF_MIN_MS
        while (true) {
            try {
                transport.connect(host, port) { session -> resetBackoffAndRun(session, backoff) }
                // connect returning normally means the session ended from the engine side, which
                // is still a failure.
                fail("the engine closed the connection")
            } catch (e: CancellationException) {
                // Rethrow cancellation so cancelling run() ends the loop instead of being treated
                // as a failed connection and retried.
                throw e
            } catch (e: Throwable) {
                fail(e.message ?: e::class.simpleName ?: "could not connect")
            }
            delay(backoff.element)
            // Doubles up to a 4 s cap: 250, 500, 1000, 2000, 4000, 4000 ms.
            backoff.element = minOf(backoff.element * 2, BACKOFF_MAX_MS)
        }
    }

    private suspend fun resetBackoffAndRun(session: EngineSession, backoff: Ref.LongRef) {
        // a session is open: start the backoff over
        backoff.element = BACKOFF_MIN_MS
        // Reset comes before the run, so a session that fails midway still starts over from 250 ms.
        runSession(session)
    }

    private fun fail(reason: String) {
        // With no outbox, nothing sent while disconnected is queued.
        outbox = null
        telemetry.reset()
        clearEngineState()
        _link.update { it.copy(connected = false, lastError = reason) }
    }

    /**
     * Drop every piece of view state read from the engine, so none survives into the next
     * connection. The session number is left alone — callers bump it separately.
     */
    private fun clearEngineState() {
        _rack.value = RackState()
        _mix.value = MixState()
        _clips.value = ClipLibraryState()
        _luts.value = LutLibraryState()
        infoAsked.clear()
        _midi.value = MidiState()
        _texts.value = emptyMap()
        _audioLink.value = null
        _audioInput.value = null
        telemetry.input(null)
        _follow.value = emptyList()
        thumbs.reset()
        _mod.value = ModState()
        jspaParamsAsked = -1
        _jspaParams.value = emptyList()
        _library.value = LibraryState()
        _sources.value = emptyList()
        params.reset()
        mirrors.values.forEach { it.reset() }
    }

    private suspend fun runSession(session: EngineSession) = coroutineScope {
        // Start each connection from a clean slate and count it.
        clearEngineState()
        // Replaces the whole LinkState, so any earlier error is cleared while the session count
        // goes up by one.
        _link.update { LinkState(connected = false, session = it.session + 1) }

        // Unlimited capacity means trySend does not fail for lack of room while the channel is
        // open.
        val queue = Channel<String>(Channel.UNLIMITED)
        outbox = queue
        val writer = launch { writeQueue(queue, session) }

        // State is pulled: ask for a snapshot right away.
        queue.trySend("""{"event":"snapshot"}""")

        val lastHeard = Ref.LongRef()
        lastHeard.element = nowMs()
        val reader = launch { readFrames(session, lastHeard) }

        // If nothing is heard from the engine for too long, stop the reader so the session ends.
        val watchdog = launch { watchdog(lastHeard, reader, queue) }

        try {
            reader.join()
        } finally {
            watchdog.cancel()
            reader.cancel()
            // Cleared before the writer stops, so nothing more is queued for this session.
            outbox = null
            writer.cancel()
        }
    }

    /** Reads frames until the session ends, noting when anything was last heard. */
    private suspend fun readFrames(session: EngineSession, lastHeard: Ref.LongRef) {
        while (true) {
            // A null from receive means the stream has ended.
            val frame = session.receive() ?: return
            // Any frame counts as heard, even one whose handler fails, so the watchdog sees it.
            lastHeard.element = nowMs()
            when (frame) {
                is EngineFrame.Binary -> onBinary(frame.bytes)
                is EngineFrame.Text -> runCatching { onText(frame.text) }
            }
        }
    }

    private suspend fun watchdog(
        lastHeard: Ref.LongRef,
        reader: Job,
        queue: Channel<String>,
    ) {
        while (true) {
            delay(WATCHDOG_POLL_MS)
            // Checked only every 3 s, so a silent session is stopped 9 to 12 s after its last frame.
            if (nowMs() - lastHeard.element > WATCHDOG_SILENCE_MS) {
                // nothing heard for too long: stop the reader
                // Cancelling the reader lets reader.join return, which ends the session.
                reader.cancel()
                return
            }
            // keep-alive ping
            queue.trySend("""{"event":"ping"}""")
        }
    }

    private suspend fun writeQueue(queue: Channel<String>, session: EngineSession) {
        // Sends in queue order and returns only once the queue is closed and drained.
        for (text in queue) session.send(text)
    }

    /** Binary frames arrive here: a mirror frame → its stream's receiver. */
    private fun onBinary(bytes: ByteArray) {
        val header = parseMirrorHeader(bytes) ?: return
        // Frames without a valid header or with no receiver for their stream are dropped.
        mirrors[header.stream]?.offer(bytes)
    }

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
                    preset = obj["current"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotEmpty),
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
                // A non-string entry becomes "" rather than being dropped, so each sample keeps
                // its position.
                val samples = (obj["samples"] as? JsonArray)?.map { it.jsonPrimitive.contentOrNull ?: "" }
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
                    channels = obj["channels"]?.jsonPrimitive?.intOrNull ?: 0,
                    samples = samples,
                    inUse = inUse,
                    jspaLanes = jspaLanes,
                    engaged = engaged,
                    jspaParamsRev = jspaParamsRev,
                    mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "",
                    state = obj["state"]?.jsonPrimitive?.contentOrNull ?: "off",
                    refusal = obj["refusal"]?.jsonPrimitive?.contentOrNull,
                    engine = obj["engine"]?.jsonPrimitive?.contentOrNull ?: "?",
                    onsetsArmed = obj["onsets"]?.jsonPrimitive?.booleanOrNull ?: false,
                    degraded = obj["degraded"]?.jsonPrimitive?.booleanOrNull ?: false,
                    bpm = obj["bpm"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    onsetCount = obj["onsetCount"]?.jsonPrimitive?.longOrNull ?: 0L,
                    strength = obj["strength"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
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
                    sendThumbs(thumbs.ask(answered = detail))
                } else {
                    // Only the parts that are present are joined. For example, what "x" with
                    // detail "y" gives "x: y", either part alone gives just that part, and neither
                    // gives an empty message.
                    _link.update { it.copy(lastError = listOfNotNull(what, detail).joinToString(": ")) }
                }
            }
            "clipList" -> _clips.update { st ->
                st.copy(
                    listed = true,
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
                if (path != null) sendThumbs(thumbs.ask(answered = path))
            }
            "clipInfo" -> {
                val path = obj["path"]?.jsonPrimitive?.contentOrNull
                if (path != null) {
                    val details = ClipDetails(
                        width = obj["width"]?.jsonPrimitive?.intOrNull ?: 0,
                        height = obj["height"]?.jsonPrimitive?.intOrNull ?: 0,
                        duration = obj["duration"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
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
                _luts.value = LutLibraryState(listed = true, dir = dir, names = files)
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
                lastError = null,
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

    private fun modFrom(m: JsonObject): ModState {
        // String list stored under [key]; missing or non-array fields read as empty.
        fun names(key: String): List<String> =
            (m[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

        // Dropped cells shorten the list, so a route's position here need not match its source
        // position; its own index field does.
        val cells = (m["cells"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let { o -> routeFrom(o) } } ?: emptyList()
        // A missing, null or non-integer capacity, such as 2.5, reads as 0.
        val capacity = m["capacity"]?.jsonPrimitive?.intOrNull ?: 0
        // jsonPrimitive throws if a list element is itself an object or array, so only null or
        // non-matching primitives are skipped.
        return ModState(cells, capacity, names("lanes"), names("triggers"), names("modes"),
            (m["lfoRates"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: emptyList(),
            (m["lfoBeats"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: emptyList(),
            m["randomEvery"]?.jsonPrimitive?.contentOrNull)
    }

    // Unoccupied cells, or cells without an index, key or address, yield no route; empty strings read as null.
    private fun routeFrom(m: JsonObject): ModRoute? {
        // A missing or non-boolean "occupied" flag counts as unoccupied.
        if (!(m["occupied"]?.jsonPrimitive?.booleanOrNull ?: false)) return null
        // Each "?: return null" exits routeFrom itself and drops the whole cell; the other fields
        // fall back to the defaults given here.
        return ModRoute(
            index = m["index"]?.jsonPrimitive?.intOrNull ?: return null,
            key = m["key"]?.jsonPrimitive?.contentOrNull ?: return null,
            at = addressOf(m) ?: return null,
            depth = m["depth"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            lane = m["lane"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
            trigger = m["trigger"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
            mode = m["mode"]?.jsonPrimitive?.contentOrNull ?: "add",
            enabled = m["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
            jspa = m["jspa"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
            whileEngaged = m["whileEngaged"]?.jsonPrimitive?.booleanOrNull ?: true,
            curve = m["curve"]?.jsonPrimitive?.contentOrNull ?: "lin")
    }

    // Every array element yields one entry; non-object elements or missing fields fall back to defaults.
    private fun followFrom(e: JsonElement?): List<ChannelFollow> {
        // Anything other than an array, including JSON null, gives an empty list.
        val root = e as? JsonArray ?: return emptyList()
        return root.map { element ->
            val each = element as? JsonObject
            ChannelFollow(
                audio = each?.get("audio")?.jsonPrimitive?.intOrNull ?: -1,
                level = each?.get("level")?.jsonPrimitive?.booleanOrNull ?: true,
                amount = each?.get("amount")?.jsonPrimitive?.doubleOrNull ?: 1.0,
                position = each?.get("position")?.jsonPrimitive?.booleanOrNull ?: true,
                clips = each?.get("clips")?.jsonPrimitive?.booleanOrNull ?: true,
                stutter = each?.get("stutter")?.jsonPrimitive?.booleanOrNull ?: true,
                stutterDark = each?.get("stutterDark")?.jsonPrimitive?.doubleOrNull ?: 0.5,
                stutterCapHz = each?.get("stutterCapHz")?.jsonPrimitive?.doubleOrNull ?: 3.0)
        }
    }

    /**
     * Elements that are not objects or lack an id are dropped; a missing name becomes an empty
     * string.
     */
    private fun entries(list: JsonElement?): List<PresetEntry> =
        (list as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            PresetEntry(o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                o["name"]?.jsonPrimitive?.contentOrNull ?: "")
        } ?: emptyList()

    /** Parses a JSON array of JspaFxLink descriptions; entries without an id are skipped. */
    private fun jspaFxFrom(e: JsonElement?): List<JspaFxLink> =
        (e as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A JSON null id skips the entry; a numeric id is kept as its text.
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // An absent `on` defaults to true.
            val on = o["on"]?.jsonPrimitive?.booleanOrNull ?: true
            val rows = (o["rows"] as? JsonArray)?.mapNotNull { r ->
                val ro = r as? JsonObject ?: return@mapNotNull null
                val ja = ro["jspa"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val k = ro["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val d = ro["depth"]?.jsonPrimitive?.doubleOrNull ?: 0.5
                val c = ro["curve"]?.jsonPrimitive?.contentOrNull ?: "lin"
                // An absent follow defaults to 0.
                val f = ro["follow"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                JspaFxRow(ja, k, d, c, f)
            } ?: emptyList()
            val loaded = (o["loaded"] as? JsonArray)?.mapNotNull {
                // A non-primitive entry throws instead of being skipped; a non-integer one is
                // dropped.
                it.jsonPrimitive.intOrNull
            } ?: emptyList()
            val noSlot = (o["noSlot"] as? JsonArray)?.mapNotNull {
                it.jsonPrimitive.contentOrNull
            } ?: emptyList()
            // Setter rows → (key, value) pairs.
            val sets = (o["sets"] as? JsonArray)?.mapNotNull { se ->
                val so = se as? JsonObject ?: return@mapNotNull null
                val sk = so["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // A setter without a key is dropped, but one without a numeric value is kept with
                // 0.0.
                val sv = so["value"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                sk to sv
            } ?: emptyList()
            // Layers as sent; when absent they are derived from the row and set keys below.
            val layers = (o["layers"] as? JsonArray)?.mapNotNull {
                it.jsonPrimitive.contentOrNull
            } ?: emptyList()
            val onBelow = o["onBelowHz"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val onAbove = o["onAboveHz"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            // A `layers` key that is present but not an array still counts as present, so layers
            // stay empty instead of being derived. For example, row keys "amp.gain" and "amp.tone"
            // with set key "rev.mix" give ["amp", "rev"]; a key with no '.' is used whole.
            val link = JspaFxLink(id, on, rows, loaded, noSlot, sets, layers, onBelow, onAbove)
            // Without a `layers` key, use the distinct key prefixes (before the first '.')
            // of the rows and sets as layers.
            if (o["layers"] != null) link
            else link.copy(
                layers = (link.rows.map { it.key } + link.sets.map { it.first })
                    .map { it.substringBefore('.') }.distinct(),
            )
        } ?: emptyList()

    /**
     * `clip-matches`: a list of per-sample groups, each carrying the audio channel it came from,
     * the followed sample (if any) and its own clip list.
     */
    private fun clipMatchesFrom(e: JsonElement?): List<ClipMatches> =
        (e as? JsonArray)?.map { g ->
            // Reads a JSON array of strings; anything else gives an empty list.
            fun words(x: JsonElement?): List<String> =
                (x as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

            // A group that is not an object still yields an entry, with no sample and no clips.
            val o = g as? JsonObject
            val s = o?.get("sample") as? JsonObject
            // pushed is true only when "from" is exactly "pushed".
            val sample = if (s != null) FollowedSample(
                uid = s["uid"]?.jsonPrimitive?.contentOrNull ?: "",
                name = s["name"]?.jsonPrimitive?.contentOrNull ?: "",
                sentence = s["sentence"]?.jsonPrimitive?.contentOrNull ?: "",
                words = words(s["words"]),
                pushed = s["from"]?.jsonPrimitive?.contentOrNull == "pushed") else null
            val clips = (o?.get("clips") as? JsonArray)?.mapNotNull { c ->
                val co = c as? JsonObject ?: return@mapNotNull null
                // Clips without a path are skipped; every other missing field gets a default.
                val path = co["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                ClipSuggestion(
                    path = path,
                    name = co["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    score = co["score"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    shared = words(co["shared"]))
            } ?: emptyList()
            // A group without an integer "audio" is kept with channel -1.
            ClipMatches(o?.get("audio")?.jsonPrimitive?.intOrNull ?: -1, sample, clips)
        } ?: emptyList()

    /** Update the mixer target only from fields present on the frame. */
    private fun mixFrom(m: JsonObject, was: MixState) = was.copy(
        crossfade = m["crossfade"]?.jsonPrimitive?.doubleOrNull ?: was.crossfade,
        curve = m["curve"]?.jsonPrimitive?.doubleOrNull ?: was.curve,
        levels = listOf(
            m["levelA"]?.jsonPrimitive?.doubleOrNull ?: was.levels[0],
            m["levelB"]?.jsonPrimitive?.doubleOrNull ?: was.levels[1],
        ),
        live = m["live"]?.jsonPrimitive?.booleanOrNull ?: was.live,
        blend = m["blend"]?.jsonPrimitive?.contentOrNull ?: was.blend,
        blends = (m["blends"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: was.blends,
        curveApplies = m["curveApplies"]?.jsonPrimitive?.booleanOrNull ?: true,
    )

    /** `source` — one channel's source-identity panel: either a live source or the deck-backed state. */
    private fun onSource(m: JsonObject) {
        fun str(key: String): String? = m[key]?.jsonPrimitive?.contentOrNull

        // A frame with no integer channel under "at" is dropped and leaves all panels unchanged.
        val channel = (m["at"] as? JsonObject)?.get("channel")?.jsonPrimitive?.intOrNull ?: return
        // Only a "live" value that parses as true takes this branch; a missing, null or false
        // value falls through to the deck-backed state.
        val state: SourceState = if (m["live"]?.jsonPrimitive?.let { it.booleanOrNull == true } == true) {
            // Deck fields such as path, playing and position are not set here.
            SourceState(
                kind = str("kind") ?: "",
                loaded = m["loaded"]?.jsonPrimitive?.booleanOrNull ?: false,
                ready = m["ready"]?.jsonPrimitive?.booleanOrNull ?: false,
                fit = str("fit"),
                stampMs = nowMs(),
                live = LiveSource(
                    state = str("state"),
                    action = str("action"),
                    endpoint = str("endpoint"),
                    panel = str("panel"),
                    jspaChannel = m["jspaChannel"]?.jsonPrimitive?.intOrNull,
                    device = str("device"),
                ),
            )
        } else {
            SourceState(
                kind = m["kind"]?.jsonPrimitive?.contentOrNull ?: "",
                path = m["path"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotEmpty),
                loaded = m["loaded"]?.jsonPrimitive?.booleanOrNull ?: false,
                ready = m["ready"]?.jsonPrimitive?.booleanOrNull ?: false,
                playing = m["playing"]?.jsonPrimitive?.booleanOrNull ?: false,
                loop = m["loop"]?.jsonPrimitive?.booleanOrNull ?: false,
                rate = m["rate"]?.jsonPrimitive?.doubleOrNull ?: 1.0,
                position = m["position"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                duration = m["duration"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                fit = m["fit"]?.jsonPrimitive?.contentOrNull,
                stampMs = nowMs(),
            )
        }
        // update may rerun this lambda under contention, so it builds a fresh copy instead of
        // mutating the current list; the new list also gives collectors a distinct value.
        _sources.update { list ->
            val n = list.toMutableList()
            // Pads with default SourceState entries so that index channel exists; for example,
            // channel 3 on an empty list adds four entries, and the first three stay at defaults.
            while (n.size <= channel) n.add(SourceState())
            n[channel] = state
            n
        }
    }

    // The fields each setSource action and chain address carry.
    private fun loadClipFields(path: String, pin: Boolean, builder: JsonObjectBuilder) {
        builder.put("path", path); builder.put("pin", pin)
    }

    private fun showFeedFields(endpoint: String, panel: String, jspaChannel: Int?, builder: JsonObjectBuilder) {
        builder.put("endpoint", endpoint); builder.put("panel", panel)
        jspaChannel?.let { builder.put("jspaChannel", it) }
    }

    private fun showClipFields(builder: JsonObjectBuilder) {}

    private fun setFitFields(mode: String, builder: JsonObjectBuilder) { builder.put("fit", mode) }

    private fun playFields(builder: JsonObjectBuilder) {}

    private fun pauseFields(builder: JsonObjectBuilder) {}

    private fun seekFields(seconds: Double, builder: JsonObjectBuilder) { builder.put("position", seconds) }

    private fun setLoopFields(enabled: Boolean, builder: JsonObjectBuilder) { builder.put("loop", enabled) }

    private fun sourceAtFields(channel: Int, builder: JsonObjectBuilder) { builder.put("channel", channel) }

    private fun saveChainAtFields(channel: Int, builder: JsonObjectBuilder) { builder.put("channel", channel) }

    private fun loadChainAtFields(channel: Int, builder: JsonObjectBuilder) { builder.put("channel", channel) }

    fun nowMs(): Long = started.elapsedNow().inWholeMilliseconds

    // Rebuild rack state from an engine snapshot; effects fall back to the previous list.
    private fun rackFrom(m: JsonObject, was: RackState): RackState {
        // A chain row that is not an array makes jsonArray throw.
        val chain = (m["chain"] as? JsonArray)?.map { row -> row.jsonArray.map { it.jsonPrimitive.content } } ?: emptyList()
        val channels = m["channels"]?.jsonPrimitive?.intOrNull ?: 0
        return was.copy(
            channels = channels,
            chainCount = m["chainCount"]?.jsonPrimitive?.intOrNull ?: chain.size,
            masterChain = m["masterChain"]?.jsonPrimitive?.intOrNull ?: -1,
            chainEnabled = (m["chainEnabled"] as? JsonArray)?.map { it.jsonPrimitive.booleanOrNull ?: true } ?: emptyList(),
            slots = m["slots"]?.jsonPrimitive?.intOrNull ?: 0,
            effects = (m["effects"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: was.effects,
            chain = chain,
            bypass = (m["chainBypass"] as? JsonArray)?.map { row ->
                row.jsonArray.map { it.jsonPrimitive.booleanOrNull ?: false }
            } ?: emptyList(),
            luts = (m["chainLuts"] as? JsonArray)?.map { row ->
                row.jsonArray.map { it.jsonPrimitive.contentOrNull ?: "" }
            } ?: emptyList(),
        )
    }

    // Stream 0 means no target; other streams map to the zero-based channel "at".
    private fun mirrorMessage(stream: Int, want: Boolean): String = buildJsonObject {
        put("event", "setMirror")
        put("enabled", want)
        // Disabling sends only event and enabled; unset fps or width is left out rather than sent
        // as null.
        if (want) {
            mirrorFps?.let { put("fps", it) }
            mirrorWidth?.let { put("width", it) }
        }
        // Worked example: stream 3 adds "at": {"channel": 2}, and stream 0 adds no "at" key.
        if (stream != 0) {
            putJsonObject("at") { put("channel", stream - 1) }
        }
    }.toString()
}
