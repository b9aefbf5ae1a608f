package uk.callevo.holly.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
        val v = clamp(p, value)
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
}
