// Stands in for the holly-engine host (not part of this project): applies each client event to the
// kept state and answers with the message that carries the change; runs the generator clock and
// computes telemetry.
package stubs.engine

import io.ktor.websocket.Frame
import java.awt.Color
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.engine.PARAM_MODULES
import uk.callevo.holly.engine.clamp
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.valueToNorm

/** One connected client: its outgoing frames and its mirror streams. */
class Peer(val out: Channel<Frame>) {
    val mirrors = HashMap<Int, Job>()
    val counters = HashMap<Int, Long>()
    // Mirror frames queued and not yet written; frames past a few are skipped (and counted).
    val pending = AtomicInteger()
    fun send(o: JsonObject) { out.trySend(Frame.Text(o.toString())) }
}

/** What a channel follows of the audio. Until the client [chosen] a JSPA channel, a channel
 *  follows the JSPA channel of its own number while one is linked. */
class Follow {
    var audio = -1; var level = true; var amount = 1.0; var position = true; var clips = true
    var stutter = true; var stutterDark = 0.5; var stutterCapHz = 3.0
    var chosen = false

    fun json(followed: Int) = buildJsonObject {
        put("audio", followed); put("level", level); put("amount", amount); put("position", position)
        put("clips", clips); put("stutter", stutter); put("stutterDark", stutterDark); put("stutterCapHz", stutterCapHz)
    }
}

val CAPABILITIES = listOf("audioLink", "clipLibrary", "presetLibrary", "lutLibrary", "mirror", "outputWindow", "feed", "audioInput")

/** The middle of the bpm lane's 60..200 range at 120 bpm. */
private const val BPM_LANE_120 = (120.0 - 60.0) / 140.0

class Engine(media: File?, presets: File?, audio: String?, trimMs: Double) : Rack() {
    val library = Library(media, presets)
    private val peers = CopyOnWriteArrayList<Peer>()

    private val follow = List(CHANNELS) { Follow() }
    private var endpoint = audio ?: "off"
    private var trim = trimMs
    private var rooms = listOf<String>()
    private val jspaLaneNames = Array(4) { "" }
    private val jspaLaneKeys = Array(4) { "" }
    private val jspaLaneLearning = BooleanArray(4)
    private var gain = 1.0
    private var threshold = 3.0
    private val fx = JSPA_FX.map { FxLink(it) }
    private var preset = ""

    // The audio link: the last state the linked JSPA gave (null: none linked) and where it is, why
    // the address gave none, the revision of its parameter table, and the link's counters.
    private var jspa: JspaState? = null
    override val jspaChannels get() = jspa?.channels?.size ?: -1
    private var linkedAt: String? = null
    private var refusal: String? = null
    private var paramsRev = 0
    private var table = listOf<JsonObject>()
    private var everUp = false
    private var reconnects = 0
    private var parseErrors = 0
    private var onsetPending = false
    // The messages the link bears on, as last sent, so only those that moved go out again.
    private val sent = mutableMapOf<String, JsonObject>()
    // The clips matched to each sample's words, for the clip list they were matched in.
    private val matched = mutableMapOf<List<String>, List<JsonObject>>()
    private var matchedIn = listOf<String>()

    // The generator clock: beats counted at the tempo, free LFO phases, the random value, lanes
    // driven by hand, and the triggers that fired on the last tick.
    private val overrides = mutableMapOf<String, Double>()
    private var beats = 0.0
    private val lfoPhase = DoubleArray(LFOS)
    private val rnd = Random(System.nanoTime())
    private var random = rnd.nextDouble()
    private val fired = mutableSetOf<String>()
    private var frames = 0L
    private var dropped = 0

    fun join(p: Peer) = peers.add(p)
    fun leave(p: Peer) = peers.remove(p)
    private fun broadcast(o: JsonObject) = peers.forEach { it.send(o) }
    private fun broadcast(os: List<JsonObject>) = os.forEach(::broadcast)
    private fun error(p: Peer, what: String, detail: String) = p.send(event("error") { put("what", what); put("detail", detail) })

    fun handle(p: Peer, m: JsonObject): Unit = synchronized(this) {
        val ev = m.str("event") ?: return error(p, "badEvent", "no event field")
        when (ev) {
            "snapshot" -> { p.send(snapshot()); p.send(audioLinkJson()) }
            "ping" -> p.send(event("pong"))

            // ── rack ──
            "setParam" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                val param = m.str("key")?.let { PARAM_BY_KEY[it] } ?: return error(p, ev, "unknown key ${m["key"]}")
                val v = m.num("value") ?: return error(p, ev, "no value")
                slot(c, s).params[param.key] = param.clamp(v)
                broadcast(paramJson(c, s, param.key))
            }
            "setSlot" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                val effect = m.str("effect")?.takeIf { it == "off" || it in PARAM_MODULES }
                    ?: return error(p, ev, "unknown effect ${m["effect"]}")
                if (slot(c, s).effect != effect) chains[c][s] = Slot(effect, text = slot(c, s).text)
                broadcast(listOf(chainJson()) + slotParams(c, s))
            }
            "insertSlot" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                if (chains[c].last().effect != "off") return error(p, ev, "chain $c is full")
                chains[c].removeAt(SLOTS - 1)
                chains[c].add(s, Slot())
                remapSlots(c) { i -> if (i < s) i else (i + 1).takeIf { it < SLOTS } }
                broadcast(chainMessages(c) + modMatrixJson() + midiJson())
            }
            "moveSlot" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                val to = m.int("to")?.takeIf { it in 0 until SLOTS } ?: return error(p, ev, "no slot ${m["to"]}")
                val order = (0 until SLOTS).toMutableList().apply { add(to, removeAt(s)) }
                chains[c].add(to, chains[c].removeAt(s))
                remapSlots(c) { i -> order.indexOf(i) }
                broadcast(chainMessages(c) + modMatrixJson() + midiJson())
            }
            "setSlotBypass" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                slot(c, s).bypass = m.bool("bypass") ?: return error(p, ev, "no bypass")
                broadcast(chainJson())
            }
            "setLut" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                slot(c, s).lut = m.str("name") ?: return error(p, ev, "no name")
                broadcast(chainJson())
            }
            "setChannel" -> {
                val c = m.int("channel")?.takeIf { it in 0 until CHAINS } ?: return error(p, ev, "no chain ${m["channel"]}")
                chainEnabled[c] = m.bool("enabled") ?: return error(p, ev, "no enabled")
                broadcast(chainJson())
            }
            "setText" -> {
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                slot(c, s).text = m.str("text") ?: ""
                broadcast(textJson(c, s))
            }

            // ── mix and sources ──
            "setMix" -> {
                m.num("crossfade")?.let { crossfade = it.coerceIn(0.0, 1.0) }
                m.num("levelA")?.let { levels[0] = it.coerceIn(0.0, 1.0) }
                m.num("levelB")?.let { levels[1] = it.coerceIn(0.0, 1.0) }
                m.num("curve")?.let { curve = it.coerceIn(0.0, 1.0) }
                m.str("blend")?.let { if (it in BLENDS) blend = it else return error(p, ev, "unknown blend $it") }
                broadcast(mixJson())
            }
            "setSource" -> setSource(p, m)

            // ── scenes and looks ──
            "savePreset", "loadPreset", "deletePreset", "saveChain", "loadChain", "deleteChain" -> {
                val presets = library.presets ?: return error(p, ev, "this engine was started without a presets folder")
                looks(p, ev, m, presets)
            }

            // ── MIDI ──
            "midiLearn" -> {
                val key = m.str("key")
                armed = if (key == null) null else {
                    val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                    Triple(key, c, s)
                }
                broadcast(midiJson())
            }
            "setMidiBinding" -> {
                val i = m.int("index") ?: return error(p, ev, "no index")
                val key = m.str("key")?.takeIf { it in PARAM_BY_KEY } ?: return error(p, ev, "unknown key ${m["key"]}")
                val (c, s) = m.at() ?: return error(p, ev, "no slot at ${m["at"]}")
                midi[i] = MidiBind(key, c, s, m.int("midiChannel") ?: 0, m.int("number") ?: 0)
                if (armed == Triple(key, c, s)) armed = null
                broadcast(midiJson())
            }
            "clearMidiBinding" -> {
                midi.remove(m.int("index") ?: return error(p, ev, "no index"))
                broadcast(midiJson())
            }

            // ── modulation ──
            "setModCell" -> setModCell(p, m)
            "clearModCell" -> {
                val i = m.int("index")?.takeIf { it in 0 until MOD_CAPACITY } ?: return error(p, ev, "no cell ${m["index"]}")
                cells[i] = null
                broadcast(cellJson(i))
            }
            "setLane" -> {
                val lane = m.str("lane")?.takeIf { it in LANES } ?: return error(p, ev, "unknown lane ${m["lane"]}")
                if (m.bool("release") == true) overrides.remove(lane)
                else overrides[lane] = (m.num("value") ?: return error(p, ev, "no value")).coerceIn(0.0, 1.0)
            }
            "setJspaLane" -> {
                val k = m.int("lane")?.takeIf { it in jspaLaneNames.indices } ?: return error(p, ev, "no lane ${m["lane"]}")
                jspaLaneLearning[k] = m.bool("learn") ?: false
                if (m.bool("clear") == true) { jspaLaneNames[k] = ""; jspaLaneKeys[k] = ""; jspaLaneLearning[k] = false }
                refresh()
            }
            "setLfo" -> {
                val i = m.int("index")?.takeIf { it in 0 until LFOS } ?: return error(p, ev, "no LFO ${m["index"]}")
                m.num("hz")?.let { lfoRates[i] = it.coerceIn(0.001, 50.0) }
                m.num("beats")?.let { lfoBeats[i] = it.coerceAtLeast(0.0) }
                broadcast(event("generators") { generatorFields() })
            }
            "setRandom" -> {
                randomEvery = m.str("every")?.takeIf { it in listOf("frame", "beat", "bar") }
                    ?: return error(p, ev, "unknown rhythm ${m["every"]}")
                broadcast(event("generators") { generatorFields() })
            }
            "setRunning" -> {
                running = m.bool("running") ?: return error(p, ev, "no running")
                broadcast(event("running") { put("running", running) })
            }
            "setOutput" -> {
                output = m.bool("on") ?: return error(p, ev, "no on")
                broadcast(event("output") { put("on", output) })
            }

            // ── JSPA effects ──
            "setJspaFx", "setJspaFxRow", "clearJspaFxRow", "setJspaFxStart", "clearJspaFxStart", "setJspaFxGate", "setJspaFxLayer" -> {
                val link = fx.firstOrNull { it.id == m.str("id") } ?: return error(p, ev, "unknown effect ${m["id"]}")
                jspaFx(p, ev, m, link)
            }
            // The linked JSPA's parameter table; empty while none is linked.
            "jspaParams" -> p.send(event("jspaParams") { putJsonArray("params") { table.forEach { add(it) } } })

            // ── audio ──
            "setFollow" -> {
                val f = follow.getOrNull(m.int("channel") ?: -1) ?: return error(p, ev, "no channel ${m["channel"]}")
                m.int("audio")?.let { f.audio = it; f.chosen = true }
                m.bool("level")?.let { f.level = it }
                m.num("amount")?.let { f.amount = it.coerceIn(0.0, 1.0) }
                m.bool("position")?.let { f.position = it }
                m.bool("clips")?.let { f.clips = it }
                m.bool("stutter")?.let { f.stutter = it }
                m.num("stutterDark")?.let { f.stutterDark = it.coerceIn(0.0, 0.9) }
                m.num("stutterCapHz")?.let { f.stutterCapHz = it.coerceAtLeast(0.0) }
                refresh()
            }
            "setAudioLink" -> {
                // Another address is another link: nothing is linked until it answers.
                m.str("endpoint")?.takeIf { it != endpoint }?.let { endpoint = it; everUp = false; take(null, null, null) }
                m.num("trimMs")?.let { trim = it }
                (m["rooms"] as? JsonArray)?.let { a -> rooms = a.mapNotNull { it.strOrNull() } }
                refresh()
            }
            "setAudioInput" -> {
                m.num("gain")?.let { gain = it }
                m.num("threshold")?.let { threshold = it }
                broadcast(event("audioInput") { putJsonObject("settings") { put("gain", gain); put("threshold", threshold) } })
            }

            // ── libraries ──
            "clipList" -> p.send(library.clipList())
            "clipInfo" -> p.send(library.clipInfo(m.str("path") ?: return error(p, ev, "no path")))
            "clipThumb" -> p.send(library.clipThumb(m.str("path") ?: return error(p, ev, "no path")))
            "lutList" -> p.send(library.lutList())
            else -> error(p, "unknownEvent", ev)
        }
    }

    private fun setSource(p: Peer, m: JsonObject) {
        val c = m.atChannel()?.takeIf { it in 0 until CHANNELS } ?: return error(p, "setSource", "no channel at ${m["at"]}")
        val src = sources[c]
        src.anchor()
        when (val action = m.str("action")) {
            "load" -> {
                val path = m.str("path") ?: return error(p, "setSource", "no path")
                val file = library.mediaFile(path) ?: return error(p, "load", "no clip $path")
                val probe = library.probe(file)
                src.path = path; src.kind = probe.kind; src.duration = probe.duration
                src.loaded = true; src.playing = false; src.position = 0.0; src.feed = null
            }
            "feed" -> src.feed = Triple(m.str("endpoint") ?: "auto", m.str("panel") ?: "deck", m.int("jspaChannel"))
            "clip" -> src.feed = null
            "fit" -> src.fit = m.str("fit")?.takeIf { it in listOf("fit", "fill", "stretch") } ?: return error(p, "fit", "unknown fit ${m["fit"]}")
            "play" -> src.playing = src.loaded
            "pause" -> src.playing = false
            "seek" -> src.position = (m.num("position") ?: return error(p, "seek", "no position"))
                .let { if (src.duration > 0) it.coerceIn(0.0, src.duration) else it.coerceAtLeast(0.0) }
            "loop" -> src.loop = m.bool("loop") ?: return error(p, "loop", "no loop")
            else -> return error(p, "setSource", "unknown action $action")
        }
        broadcast(sourceJson(c))
        if (m.str("action") == "feed" || m.str("action") == "clip") broadcast(mixJson())
        refresh()
    }

    private fun setModCell(p: Peer, m: JsonObject) {
        val index = m.int("index")
        val existing = index?.let { cells.getOrNull(it) }
        val i = if (existing != null) {
            existing.apply(m); index
        } else {
            val key = m.str("key")?.takeIf { it in PARAM_BY_KEY } ?: return error(p, "setModCell", "unknown key ${m["key"]}")
            val (c, s) = m.at() ?: return error(p, "setModCell", "no slot at ${m["at"]}")
            val cell = Cell(key, c, s, 0.0).apply { apply(m) }
            // A new cell with the source of one already there edits that one.
            val same = cells.indexOfFirst { it != null && it.sameSource(cell) }
            val at = index?.takeIf { it in 0 until MOD_CAPACITY } ?: same.takeIf { it >= 0 } ?: cells.indexOfFirst { it == null }
            if (at < 0) return error(p, "setModCell", "the mod matrix is full ($MOD_CAPACITY cells)")
            cells[at]?.apply(m) ?: run { cells[at] = cell }
            at
        }
        broadcast(cellJson(i))
    }

    private fun looks(p: Peer, ev: String, m: JsonObject, presets: File) {
        val chainsDir = File(presets, "chains")
        when (ev) {
            "savePreset" -> {
                val name = m.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return error(p, ev, "no name")
                preset = library.write(presets, name, buildJsonObject {
                    put("name", name)
                    putJsonArray("chains") {
                        (0 until CHAINS).forEach { c -> add(buildJsonObject { put("enabled", chainEnabled[c]); put("slots", chainDoc(c)) }) }
                    }
                    put("mix", mixJson().body())
                    putJsonArray("cells") { cells.forEachIndexed { i, c -> c?.let { add(it.json(i)) } } }
                }) ?: return error(p, ev, "could not write $name into $presets")
                broadcast(presetListJson())
            }
            "loadPreset" -> {
                val id = m.str("id") ?: return error(p, ev, "no id")
                val doc = library.read(presets, id) ?: return error(p, ev, "no preset $id")
                (doc["chains"] as? JsonArray)?.forEachIndexed { c, ch ->
                    if (c >= CHAINS || ch !is JsonObject) return@forEachIndexed
                    chainEnabled[c] = ch["enabled"]?.boolOr(true) ?: true
                    applyChainDoc(c, ch["slots"])
                }
                (doc["mix"] as? JsonObject)?.let { mx ->
                    mx.num("crossfade")?.let { crossfade = it.coerceIn(0.0, 1.0) }
                    mx.num("levelA")?.let { levels[0] = it.coerceIn(0.0, 1.0) }
                    mx.num("levelB")?.let { levels[1] = it.coerceIn(0.0, 1.0) }
                    mx.num("curve")?.let { curve = it.coerceIn(0.0, 1.0) }
                    mx.str("blend")?.takeIf { it in BLENDS }?.let { blend = it }
                }
                // The motion comes back only when asked for.
                if (m.bool("matrix") == true) {
                    cells.fill(null)
                    (doc["cells"] as? JsonArray)?.forEach { e ->
                        val o = e as? JsonObject ?: return@forEach
                        val i = o.int("index")?.takeIf { it in 0 until MOD_CAPACITY } ?: return@forEach
                        val key = o.str("key")?.takeIf { it in PARAM_BY_KEY } ?: return@forEach
                        val (c, s) = o.at() ?: return@forEach
                        cells[i] = Cell(key, c, s, 0.0).apply { apply(o) }
                    }
                    broadcast(modMatrixJson())
                }
                preset = id
                broadcast((0 until CHAINS).flatMap { chainMessages(it) }.distinct() + mixJson() + presetListJson())
            }
            "deletePreset" -> {
                val id = m.str("id") ?: return error(p, ev, "no id")
                if (!library.delete(presets, id)) return error(p, ev, "no preset $id")
                if (preset == id) preset = ""
                broadcast(presetListJson())
            }
            "saveChain" -> {
                val name = m.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return error(p, ev, "no name")
                val c = m.atChannel()?.takeIf { it in 0 until CHAINS } ?: return error(p, ev, "no chain at ${m["at"]}")
                library.write(chainsDir, name, buildJsonObject { put("name", name); put("slots", chainDoc(c)) })
                    ?: return error(p, ev, "could not write $name into $chainsDir")
                broadcast(chainListJson())
            }
            "loadChain" -> {
                val id = m.str("id") ?: return error(p, ev, "no id")
                val c = m.atChannel()?.takeIf { it in 0 until CHAINS } ?: return error(p, ev, "no chain at ${m["at"]}")
                val doc = library.read(chainsDir, id) ?: return error(p, ev, "no look $id")
                applyChainDoc(c, doc["slots"])
                broadcast(chainMessages(c))
            }
            "deleteChain" -> {
                val id = m.str("id") ?: return error(p, ev, "no id")
                if (!library.delete(chainsDir, id)) return error(p, ev, "no look $id")
                broadcast(chainListJson())
            }
        }
    }

    private fun jspaFx(p: Peer, ev: String, m: JsonObject, link: FxLink) {
        when (ev) {
            "setJspaFx" -> link.on = m.bool("on") ?: return error(p, ev, "no on")
            "setJspaFxRow" -> {
                val key = m.str("key")?.takeIf { it in PARAM_BY_KEY } ?: return error(p, ev, "unknown key ${m["key"]}")
                val jspa = m.str("jspa") ?: return error(p, ev, "no jspa")
                val row = buildJsonObject {
                    put("jspa", jspa); put("key", key); put("depth", (m.num("depth") ?: 0.5).coerceIn(-1.0, 1.0))
                    put("curve", m.str("curve") ?: "lin"); put("follow", m.num("follow") ?: 0.0)
                }
                val i = m.int("index")
                if (i != null && i in link.rows.indices) link.rows[i] = row else link.rows.add(row)
                // A row's module becomes one of the effect's layers.
                val module = PARAM_BY_KEY.getValue(key).module
                if (module !in link.layers) link.layers.add(module)
            }
            "clearJspaFxRow" -> {
                val i = m.int("index")?.takeIf { it in link.rows.indices } ?: return error(p, ev, "no row ${m["index"]}")
                link.rows.removeAt(i)
            }
            "setJspaFxStart" -> {
                val key = m.str("key")?.takeIf { it in PARAM_BY_KEY } ?: return error(p, ev, "unknown key ${m["key"]}")
                link.sets[key] = PARAM_BY_KEY.getValue(key).clamp(m.num("value") ?: return error(p, ev, "no value"))
            }
            "clearJspaFxStart" -> link.sets.remove(m.str("key"))
            "setJspaFxGate" -> {
                m.num("onBelowHz")?.let { link.onBelowHz = it.coerceAtLeast(0.0) }
                m.num("onAboveHz")?.let { link.onAboveHz = it.coerceAtLeast(0.0) }
            }
            "setJspaFxLayer" -> {
                val effect = m.str("effect")?.takeIf { it in PARAM_MODULES } ?: return error(p, ev, "unknown module ${m["effect"]}")
                if (m.bool("on") == true) { if (effect !in link.layers) link.layers.add(effect) }
                else {
                    link.layers.remove(effect)
                    link.rows.removeAll { it.str("key")?.substringBefore('.') == effect }
                    link.sets.keys.removeAll { it.substringBefore('.') == effect }
                }
            }
        }
        refresh()
    }

    // ── messages ──────────────────────────────────────────────────────────────────────────────

    private fun snapshot() = event("stateSnapshot") {
        putJsonObject("capabilities") { CAPABILITIES.forEach { put(it, true) } }
        put("host", hostName)
        put("build", "stand-in"); put("release", "holly-engine stand-in")
        rackFields()
        put("running", running); put("output", output)
        put("params", JsonArray(allParams().map { it.body() }))
        put("mix", mixJson().body())
        put("follow", followJson()["channels"]!!)
        put("clipMatches", clipMatchesJson()["channels"]!!)
        put("jspaFx", jspaFxJson().body())
        put("modMatrix", modMatrixJson().body())
        put("midi", midiObject())
        put("presets", library.entries(library.presets)); put("preset", preset)
        put("chains", library.entries(library.presets?.let { File(it, "chains") }))
        put("sources", JsonArray((0 until CHANNELS).map { sourceJson(it).body() }))
        putJsonObject("audioInput") { put("gain", gain); put("threshold", threshold) }
    }

    private fun midiJson() = event("midiBindings") { put("midi", midiObject()) }
    private fun followJson() = event("follow") { putJsonArray("channels") { follow.indices.forEach { add(follow[it].json(followed(it))) } } }

    /** For each channel, the sample of the JSPA channel it follows and the media root's clips that
     *  share its words, best first. */
    private fun clipMatchesJson() = event("clipMatches") {
        putJsonArray("channels") {
            follow.forEachIndexed { c, f ->
                val audio = followed(c)
                val sample = jspa?.channels?.getOrNull(audio)?.sample
                add(buildJsonObject {
                    put("audio", audio)
                    sample?.let { put("sample", it.json()) }
                    putJsonArray("clips") { if (sample != null && f.clips) matches(sample).forEach { add(it) } }
                })
            }
        }
    }

    /** The clips whose names share words with [sample]'s: each scored by the share of the
     *  sample's words its path holds. Kept for each sample's words until the clip list changes. */
    private fun matches(sample: JspaSample): List<JsonObject> {
        val words = sample.words.map { it.lowercase() }.distinct()
        val paths = library.clipPaths()
        if (paths != matchedIn) { matched.clear(); matchedIn = paths }
        return matched.getOrPut(words) {
            paths.mapNotNull { path ->
                val own = path.substringBeforeLast('.').lowercase().split(Regex("[^a-z0-9]+")).toSet()
                val shared = words.filter { it in own }
                if (shared.isEmpty()) null else Triple(path, shared, shared.size.toDouble() / words.size)
            }.sortedWith(compareByDescending<Triple<String, List<String>, Double>> { it.third }.thenBy { it.first }).map { (path, shared, score) ->
                buildJsonObject {
                    put("path", path); put("name", path.substringAfterLast('/').substringBeforeLast('.')); put("score", score)
                    putJsonArray("shared") { shared.forEach { add(it) } }
                }
            }
        }
    }
    private fun jspaFxJson() = event("jspaFx") { putJsonArray("links") { fx.forEach { add(it.json()) } } }
    private fun presetListJson() = event("presetList") { put("presets", library.entries(library.presets)); put("current", preset) }
    private fun chainListJson() = event("chainList") { put("chains", library.entries(library.presets?.let { File(it, "chains") })) }

    private fun linkMode() = when (endpoint) { "", "off" -> "off"; "auto" -> "auto"; else -> "fixed" }

    /** The audio link as set, and what the linked JSPA last said: its channels, the samples they
     *  play, the modules engaged on each, its tempo and onsets. */
    private fun audioLinkJson() = event("audioLink") {
        val mode = linkMode()
        val j = jspa
        put("endpoint", if (mode == "auto") linkedAt ?: endpoint else endpoint)
        put("channels", j?.channels?.size ?: 0)
        putJsonArray("samples") { j?.channels?.forEach { add(it.sample?.name ?: "") } }
        // A channel playing no sample is idle.
        if (j != null) putJsonArray("inUse") { j.channels.forEachIndexed { i, ch -> if (ch.sample != null) add(i) } }
        putJsonArray("jspaLanes") {
            jspaLaneNames.indices.forEach { k -> add(buildJsonObject { put("name", jspaLaneNames[k]); put("learning", jspaLaneLearning[k]) }) }
        }
        putJsonArray("engaged") { j?.channels?.forEach { ch -> addJsonArray { ch.engaged.forEach { add(it) } } } }
        put("jspaParamsRev", paramsRev); put("mode", mode)
        put("state", when { mode == "off" -> "off"; j != null -> "up"; mode == "auto" -> "searching"; else -> "down" })
        if (j == null && mode == "fixed") refusal?.let { put("refusal", it) }
        j?.let { put("engine", it.engine) }
        put("onsets", j != null); put("degraded", false); put("bpm", j?.bpm ?: 0.0); put("onsetCount", j?.onsetCount ?: 0)
        put("strength", 0.0); put("offsetMs", 0.0); put("trimMs", trim); put("reconnects", reconnects); put("parseErrors", parseErrors)
        putJsonArray("rooms") { rooms.forEach { add(it) } }
    }

    // ── the audio link ────────────────────────────────────────────────────────────────────────

    /** The JSPA channel channel [c] follows: the one the client chose, else (while a JSPA is
     *  linked) the one of its own number; -1 for none. */
    private fun followed(c: Int): Int = when {
        follow[c].chosen -> follow[c].audio
        c < (jspa?.channels?.size ?: 0) -> c
        else -> -1
    }

    fun linked(): Boolean = synchronized(this) { jspa != null }

    /** Asks the linked JSPA (on auto, each room the client handed over, the linked one first) for
     *  its state and takes the answer in. Blocks while asking, outside the engine's lock. */
    fun pollJspa() {
        val (was, asked) = synchronized(this) {
            endpoint to when (linkMode()) {
                "fixed" -> listOf(endpoint)
                "auto" -> listOfNotNull(linkedAt?.takeIf { it in rooms }) + rooms.filter { it != linkedAt }
                else -> emptyList()
            }
        }
        var why: Throwable? = null
        for (address in asked) {
            val answer = askJspa(address)
            answer.getOrNull()?.let { s -> synchronized(this) { if (endpoint == was) take(address, s, null) }; return }
            why = answer.exceptionOrNull()
        }
        synchronized(this) { if (endpoint == was) take(null, null, why) }
    }

    /** Takes in what the JSPA at [at] said ([s], or null with [why] when nothing was linked). A
     *  lane set to learn takes the first parameter that moved; an onset fires the onset trigger. */
    private fun take(at: String?, s: JspaState?, why: Throwable?) {
        val was = jspa
        if (why is Unreadable) parseErrors++
        if (s != null && was == null && everUp) reconnects++
        if (s != null) everUp = true
        refusal = why?.let(::refusalOf)
        jspa = s; linkedAt = at
        val now = s?.params?.map { it.table() } ?: emptyList()
        if (now != table) { table = now; paramsRev++ }
        if (s != null && was != null) {
            val moved = s.params.firstOrNull { p -> was.param(p.key)?.let { it.value != p.value } == true }
            if (moved != null) for (k in jspaLaneLearning.indices) if (jspaLaneLearning[k]) {
                jspaLaneNames[k] = moved.name; jspaLaneKeys[k] = moved.key; jspaLaneLearning[k] = false
            }
            if (s.onsetCount > was.onsetCount) onsetPending = true
        }
        refresh()
    }

    /** After a change the link bears on: puts the JSPA effects where they sound, then sends each
     *  message of the link whose content moved. */
    private fun refresh() {
        broadcast(placeFx().sorted().flatMap { chainMessages(it) }.distinct())
        val now = listOf(audioLinkJson(), followJson(), clipMatchesJson(), jspaFxJson()) +
            sources.indices.filter { sources[it].feed != null }.map { sourceJson(it) }
        for (m in now) {
            val k = m.str("event") + (m["at"]?.toString() ?: "")
            if (sent[k] != m) { sent[k] = m; broadcast(m) }
        }
    }

    /** Each JSPA effect that is on sounds on the channels following a JSPA channel where one of
     *  its modules is engaged: each of its layers goes into the slot already holding that module,
     *  else the chain's first empty slot. Where it no longer sounds, the slots it filled itself are
     *  emptied again; a slot the user filled stays. Returns the chains that changed. */
    private fun placeFx(): Set<Int> {
        val touched = mutableSetOf<Int>()
        for (link in fx) {
            link.loaded.clear(); link.noSlot.clear()
            val modules = fxModules(link.id)
            for (c in 0 until CHANNELS) {
                val engaged = jspa?.channels?.getOrNull(followed(c))?.engaged ?: emptyList()
                val sounds = link.on && engaged.any { it in modules }
                for ((where, module) in link.placed.entries.filter { it.key.first == c }) {
                    if (sounds && module in link.layers) continue
                    link.placed.remove(where)
                    if (chains[c][where.second].effect == module) { chains[c][where.second] = Slot(); touched += c }
                }
                if (!sounds) continue
                for (layer in link.layers) {
                    if (chains[c].any { it.effect == layer }) continue
                    val s = chains[c].indexOfFirst { it.effect == "off" }
                    if (s < 0) { link.noSlot += "$layer on ${'A' + c}"; continue }
                    chains[c][s] = Slot(layer, params = link.sets.filterKeys { it.substringBefore('.') == layer }.toMutableMap())
                    link.placed[c to s] = layer; touched += c
                }
                if (link.layers.any { l -> chains[c].any { it.effect == l } }) link.loaded += c
            }
        }
        return touched
    }

    /** A JSPA setting as a source, 0..1: nothing while none is linked, nor (for a cell that asks)
     *  while its effect is engaged on no channel. */
    private fun jspaLevel(key: String, whileEngaged: Boolean): Double {
        val s = jspa ?: return 0.0
        val p = s.param(key) ?: return 0.0
        val module = key.substringBefore('.')
        val modules = fxModules(JSPA_FX.firstOrNull { module in fxModules(it) } ?: module)
        if (whileEngaged && s.channels.none { ch -> ch.engaged.any { it in modules } }) return 0.0
        return p.norm()
    }

    // ── the clock ─────────────────────────────────────────────────────────────────────────────

    private fun bpm() = 60.0 + (overrides["bpm"] ?: tempoLane()).coerceIn(0.0, 1.0) * 140.0

    /** The tempo lane: the linked JSPA's tempo, else 120 bpm. */
    private fun tempoLane() = jspa?.let { ((it.bpm - 60.0) / 140.0).coerceIn(0.0, 1.0) } ?: BPM_LANE_120

    /** One frame of [dt] seconds: the generators move on (while running), cells see their triggers,
     *  and a clip that has played to its end without looping stops. */
    fun tick(dt: Double, late: Boolean): Unit = synchronized(this) {
        frames++
        if (late) dropped++
        fired.clear()
        if (running) {
            val was = beats
            beats += dt * bpm() / 60.0
            if (floor(beats) != floor(was)) fired += "beat"
            if (floor(beats / 4) != floor(was / 4)) fired += "bar"
            for (i in 0 until LFOS) lfoPhase[i] = (lfoPhase[i] + dt * lfoRates[i]) % 1.0
            if (randomEvery == "frame" || randomEvery in fired) random = rnd.nextDouble()
        }
        if (onsetPending) { fired += "onset"; onsetPending = false }
        for (c in cells) {
            if (c == null || c.trigger.isEmpty()) continue
            if (c.trigger in fired) { c.pulse = 1.0; c.held = rnd.nextDouble(); c.toggled = !c.toggled } else c.pulse *= 0.85
        }
        sources.forEachIndexed { i, s ->
            if (s.playing && !s.loop && s.duration > 0 && s.positionNow() >= s.duration) {
                s.anchor(); s.playing = false
                broadcast(sourceJson(i))
            }
        }
    }

    private fun lanes(): Map<String, Double> = LANES.associateWith { name ->
        overrides[name] ?: when (name) {
            "bpm" -> tempoLane()
            "beatPhase" -> beats % 1.0
            "barPhase" -> (beats / 4) % 1.0
            "random" -> random
            "lfo0", "lfo1" -> {
                val i = name.last() - '0'
                val phase = if (lfoBeats[i] > 0) (beats / lfoBeats[i]) % 1.0 else lfoPhase[i]
                0.5 + 0.5 * sin(2 * PI * phase)
            }
            // A JSPA lane follows the parameter it learned.
            "jspaA", "jspaB", "jspaC", "jspaD" -> jspa?.param(jspaLaneKeys[name.last() - 'A'])?.norm() ?: 0.0
            // Sound lanes and manual faders rest at zero until driven.
            else -> 0.0
        }
    }

    /** Where a cell's source stands now, 0..1. */
    private fun level(c: Cell, lanes: Map<String, Double>): Double {
        val v = when {
            c.jspa.isNotEmpty() -> jspaLevel(c.jspa, c.whileEngaged)
            c.trigger.isNotEmpty() -> when (c.mode) { "sampleHold" -> c.held; "toggle" -> if (c.toggled) 1.0 else 0.0; else -> c.pulse }
            else -> lanes[c.lane] ?: 0.0
        }
        return if (c.curve == "inv") 1.0 - v else v
    }

    fun broadcastTelemetry(fps: Double) = broadcast(telemetry(fps))

    private fun telemetry(fps: Double): JsonObject = synchronized(this) {
        val lanes = lanes()
        event("telemetry") {
            put("fps", fps); put("dropped", dropped)
            // No audio input is read on this machine.
            putJsonObject("input") { put("live", false); put("level", 0.0); put("onsets", 0); put("raw", 0.0) }
            putJsonArray("mods") { modulated(lanes) }
            putJsonObject("lanes") { lanes.forEach { (k, v) -> put(k, v) } }
        }
    }

    /** Each modulated parameter's value: its set value moved by every enabled cell on it, in the
     *  parameter's normalised travel; a `set` or `toggle` cell whose source is up holds it at its depth.
     *  A JSPA effect's rows drive their parameter on each chain it is loaded on: a push row moves it
     *  by its depth times the JSPA setting, a follow row holds it at the setting's value times its factor. */
    private fun JsonArrayBuilder.modulated(lanes: Map<String, Double>) {
        val moves = linkedMapOf<Triple<Int, Int, String>, Double>()
        val holds = mutableMapOf<Triple<Int, Int, String>, Double>()
        for (cell in cells) {
            if (cell == null || !cell.enabled) continue
            val param = PARAM_BY_KEY[cell.key] ?: continue
            if (slot(cell.channel, cell.slot).effect != param.module) continue
            val where = Triple(cell.channel, cell.slot, cell.key)
            val v = level(cell, lanes)
            val holding = cell.mode == "set" || cell.mode == "toggle"
            moves[where] = (moves[where] ?: 0.0) + if (holding) 0.0 else cell.depth * v
            if (holding && v >= 0.5) holds[where] = cell.depth.coerceIn(0.0, 1.0)
        }
        for (link in fx) for (c in link.loaded) for (row in link.rows) {
            val param = row.str("key")?.let { PARAM_BY_KEY[it] } ?: continue
            val s = chains[c].indexOfFirst { it.effect == param.module }.takeIf { it >= 0 } ?: continue
            val from = jspa?.param(row.str("jspa") ?: "") ?: continue
            val where = Triple(c, s, param.key)
            val follow = row.num("follow") ?: 0.0
            val v = if (row.str("curve") == "inv") 1.0 - from.norm() else from.norm()
            moves[where] = (moves[where] ?: 0.0) + if (follow != 0.0) 0.0 else (row.num("depth") ?: 0.0) * v
            if (follow != 0.0) holds[where] = param.valueToNorm(param.clamp(from.value * follow))
        }
        for ((where, move) in moves) {
            val (c, s, key) = where
            val param = PARAM_BY_KEY.getValue(key)
            val n = holds[where] ?: (param.valueToNorm(value(c, s, key)) + move)
            addJsonArray { add(c); add(s); add(key); add(param.clamp(param.normToValue(n.coerceIn(0.0, 1.0)))) }
        }
    }

    // ── mirror colours ────────────────────────────────────────────────────────────────────────

    /** The colour of a mirror stream: each channel its own hue, bright while playing, dim when
     *  paused, dark with nothing loaded, black when switched off; the master (stream 0, or the
     *  master chain's own stream) crossfades the two. */
    fun mirrorColour(stream: Int): Int = synchronized(this) {
        fun channel(c: Int): FloatArray {
            val src = sources[c]
            val b = when {
                !chainEnabled[c] -> 0f
                src.feed != null -> if (feedLive(src)) 0.9f else 0.3f
                src.playing -> 0.9f
                src.loaded -> 0.45f
                else -> 0.15f
            }
            val rgb = Color.HSBtoRGB(CHANNEL_HUES[c], 0.7f, b)
            return floatArrayOf((rgb shr 16 and 255) / 255f, (rgb shr 8 and 255) / 255f, (rgb and 255) / 255f)
        }
        val out = if (stream in 1..CHANNELS) channel(stream - 1) else {
            val a = channel(0); val b = channel(1)
            val x = crossfade.toFloat(); val on = if (chainEnabled[MASTER]) 1f else 0f
            FloatArray(3) { on * (a[it] * (1 - x) * levels[0].toFloat() + b[it] * x * levels[1].toFloat()) }
        }
        val (r, g, b) = out.map { (it.coerceIn(0f, 1f) * 255).toInt() }
        (r shl 16) or (g shl 8) or b
    }

    companion object {
        val hostName: String by lazy { runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrDefault("localhost") }
        val CHANNEL_HUES = floatArrayOf(0.5f, 0.08f)
    }
}

/** A message's fields without its event name, for nesting inside a snapshot or a saved file. */
fun JsonObject.body() = JsonObject(this - "event")
