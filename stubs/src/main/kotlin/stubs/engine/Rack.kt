// Stands in for the holly-engine host (not part of this project): the rack, mix, sources and
// modulation state it keeps from what the client sends, and the JSON it sends that state back in.
package stubs.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.engine.PARAM_MODULES
import uk.callevo.holly.engine.clamp
import uk.callevo.holly.engine.paramsForModule
import uk.callevo.holly.engine.text

const val CHANNELS = 2
const val CHAINS = CHANNELS + 1 // the two channels, then the master chain
const val MASTER = CHANNELS
const val SLOTS = 4
const val MOD_CAPACITY = 32
const val LFOS = 2

/** One slot of a chain: its module, bypass, LUT, text cue and the parameter values set on it. */
class Slot(
    var effect: String = "off",
    var bypass: Boolean = false,
    var lut: String = "",
    var text: String = "",
    val params: MutableMap<String, Double> = mutableMapOf(),
)

/** One channel's source: a file from the media root, or a live feed. */
class Source {
    var path = ""
    var kind = ""
    var loaded = false
    var playing = false
    var loop = true
    var rate = 1.0
    var duration = 0.0
    var fit = "fit"
    // The position as of [stampNs]; while playing it moves on from there.
    var position = 0.0
    var stampNs = System.nanoTime()
    // A live feed, when one was asked for: endpoint, panel and JSPA channel.
    var feed: Triple<String, String, Int?>? = null

    fun positionNow(now: Long = System.nanoTime()): Double {
        if (!playing) return position
        val p = position + (now - stampNs) / 1e9 * rate
        return when {
            // A length the probe could not read doesn't stop the clock.
            duration <= 0.0 -> p.coerceAtLeast(0.0)
            p < duration -> p.coerceAtLeast(0.0)
            loop -> p % duration
            else -> duration
        }
    }

    /** Re-anchor the position at now, so a change of state keeps the time already played. */
    fun anchor() { position = positionNow(); stampNs = System.nanoTime() }
}

/** One modulation cell: a source (lane, trigger or JSPA setting) driving a parameter. */
class Cell(
    var key: String, var channel: Int, var slot: Int, var depth: Double,
    var lane: String = "", var trigger: String = "", var mode: String = "add",
    var enabled: Boolean = true, var jspa: String = "", var whileEngaged: Boolean = true,
    var curve: String = "lin",
) {
    // What the cell's source last did: a pulse, a held random value, a toggled state.
    var pulse = 0.0
    var held = 0.0
    var toggled = false

    fun sameSource(o: Cell) = key == o.key && channel == o.channel && slot == o.slot &&
        lane == o.lane && trigger == o.trigger && mode == o.mode && jspa == o.jspa

    fun json(index: Int) = buildJsonObject {
        put("occupied", true); put("index", index); put("key", key); putAt(channel, slot)
        put("depth", depth); put("lane", lane); put("trigger", trigger); put("mode", mode)
        put("enabled", enabled); put("jspa", jspa); put("whileEngaged", whileEngaged); put("curve", curve)
    }

    /** Fields present in [m] change the cell; absent ones keep their value. */
    fun apply(m: JsonObject) {
        m.str("key")?.let { key = it }
        m.at()?.let { (c, s) -> channel = c; slot = s }
        m.num("depth")?.let { depth = it.coerceIn(-1.0, 1.0) }
        // A JSPA setting, or else a lane and/or trigger (the client sends a mode with those).
        val setting = m.str("jspa")?.takeIf { it.isNotEmpty() }
        if (setting != null) { jspa = setting; lane = ""; trigger = "" }
        else if (m["mode"] != null || m["lane"] != null || m["trigger"] != null) {
            jspa = ""; lane = m.str("lane") ?: ""; trigger = m.str("trigger") ?: ""
        }
        m.str("mode")?.let { mode = it }
        m.bool("enabled")?.let { enabled = it }
        m.bool("whileEngaged")?.let { whileEngaged = it }
        m.str("curve")?.let { curve = it }
    }
}

class MidiBind(val key: String, val channel: Int, val slot: Int, val midiChannel: Int, val number: Int)

/** The JSPA effect links, one per effect this engine loads. */
class FxLink(val id: String) {
    var on = false
    val rows = mutableListOf<JsonObject>()
    val sets = linkedMapOf<String, Double>()
    val layers = mutableListOf<String>()
    var onBelowHz = 0.0
    var onAboveHz = 0.0
    // Where the effect sounds: the chains it is loaded on, the layers that found no empty slot
    // ("feedback on A"), and the slots it put a layer in itself (chain, slot) -> module.
    val loaded = mutableListOf<Int>()
    val noSlot = mutableListOf<String>()
    val placed = mutableMapOf<Pair<Int, Int>, String>()

    fun json() = buildJsonObject {
        put("id", id); put("on", on)
        put("rows", JsonArray(rows.toList()))
        putJsonArray("loaded") { loaded.forEach { add(it) } }
        putJsonArray("noSlot") { noSlot.forEach { add(it) } }
        putJsonArray("sets") { sets.forEach { (k, v) -> add(buildJsonObject { put("key", k); put("value", v) }) } }
        putJsonArray("layers") { layers.forEach { add(it) } }
        put("onBelowHz", onBelowHz); put("onAboveHz", onAboveHz)
    }
}

// ── JSON helpers ───────────────────────────────────────────────────────────────────────────────

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/** The (channel, slot) of the message's `at`, or null when incomplete or out of the rack. */
fun JsonObject.at(): Pair<Int, Int>? {
    val at = this["at"] as? JsonObject ?: return null
    val c = at.int("channel") ?: return null
    val s = at.int("slot") ?: return null
    return if (c in 0 until CHAINS && s in 0 until SLOTS) c to s else null
}

/** The channel of the message's `at` (source, chain and mirror messages carry only a channel). */
fun JsonObject.atChannel(): Int? = (this["at"] as? JsonObject)?.int("channel")

fun JsonObjectBuilder.putAt(channel: Int, slot: Int) =
    putJsonObject("at") { put("channel", channel); put("slot", slot) }

fun event(name: String, body: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("event", name); body() }

fun slugOf(name: String) = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "untitled" }

/** The rack state: chains, mix, sources, texts, modulation and their wire forms. */
open class Rack {
    val chains = List(CHAINS) { MutableList(SLOTS) { Slot() } }
    val chainEnabled = BooleanArray(CHAINS) { true }
    val sources = List(CHANNELS) { Source() }
    var running = true
    var output = false

    var crossfade = 0.5
    val levels = doubleArrayOf(1.0, 1.0)
    var curve = 0.0
    var blend = "mix"

    val cells = arrayOfNulls<Cell>(MOD_CAPACITY)
    val lfoRates = doubleArrayOf(0.25, 1.0)
    val lfoBeats = DoubleArray(LFOS)
    var randomEvery = "frame"

    val midi = sortedMapOf<Int, MidiBind>()
    var armed: Triple<String, Int, Int>? = null

    // How many channels the linked JSPA has; -1 while none is linked.
    open val jspaChannels: Int get() = -1

    fun slot(c: Int, s: Int) = chains[c][s]

    fun value(c: Int, s: Int, key: String): Double =
        slot(c, s).params[key] ?: PARAM_BY_KEY.getValue(key).default

    fun chainJson() = event("chain") { rackFields() }

    fun JsonObjectBuilder.rackFields() {
        put("channels", CHANNELS); put("chainCount", CHAINS); put("masterChain", MASTER)
        putJsonArray("chainEnabled") { chainEnabled.forEach { add(it) } }
        put("slots", SLOTS)
        putJsonArray("effects") { PARAM_MODULES.forEach { add(it) } }
        putJsonArray("chain") { chains.forEach { ch -> addJsonArray { ch.forEach { add(it.effect) } } } }
        putJsonArray("chainBypass") { chains.forEach { ch -> addJsonArray { ch.forEach { add(it.bypass) } } } }
        putJsonArray("chainLuts") { chains.forEach { ch -> addJsonArray { ch.forEach { add(it.lut) } } } }
    }

    fun paramJson(c: Int, s: Int, key: String) = event("paramValue") {
        val v = value(c, s, key)
        put("key", key); putAt(c, s); put("value", v); put("text", PARAM_BY_KEY.getValue(key).text(v))
    }

    /** The parameter values of one slot's module, set or default. */
    fun slotParams(c: Int, s: Int) = paramsForModule(slot(c, s).effect).map { paramJson(c, s, it.key) }

    fun allParams() = (0 until CHAINS).flatMap { c -> (0 until SLOTS).flatMap { s -> slotParams(c, s) } }

    fun textJson(c: Int, s: Int) = event("text") { putAt(c, s); put("text", slot(c, s).text) }

    fun mixJson(name: String = "mix") = event(name) {
        put("crossfade", crossfade); put("curve", curve)
        put("levelA", levels[0]); put("levelB", levels[1])
        put("live", sources.any { it.feed != null })
        put("blend", blend)
        putJsonArray("blends") { BLENDS.forEach { add(it) } }
        // The curve shapes the crossfade of the plain mix only.
        put("curveApplies", blend == "mix")
    }

    fun sourceJson(c: Int) = event("source") {
        val src = sources[c]
        putJsonObject("at") { put("channel", c) }
        val feed = src.feed
        if (feed != null) {
            // A feed waits for JSPA's first frame until a JSPA with that channel is linked.
            val live = feedLive(src)
            put("live", true); put("kind", "feed"); put("loaded", true); put("ready", live)
            put("fit", src.fit); put("state", if (live) "live" else "connecting"); put("action", "feed")
            put("endpoint", feed.first); put("panel", feed.second)
            feed.third?.let { put("jspaChannel", it) }
        } else {
            put("kind", src.kind); put("path", src.path); put("loaded", src.loaded); put("ready", src.loaded)
            put("playing", src.playing); put("loop", src.loop); put("rate", src.rate)
            put("position", src.positionNow()); put("duration", src.duration); put("fit", src.fit)
        }
    }

    /** Whether a source's feed has frames: a JSPA is linked, and has the channel it names. */
    fun feedLive(src: Source): Boolean = src.feed != null && jspaChannels >= 0 && (src.feed?.third ?: 0) < jspaChannels

    fun modMatrixJson() = event("modMatrix") {
        putJsonArray("cells") { cells.forEachIndexed { i, c -> c?.let { add(it.json(i)) } } }
        put("capacity", MOD_CAPACITY)
        putJsonArray("lanes") { LANES.forEach { add(it) } }
        putJsonArray("triggers") { TRIGGERS.forEach { add(it) } }
        putJsonArray("modes") { MODES.forEach { add(it) } }
        generatorFields()
    }

    fun JsonObjectBuilder.generatorFields() {
        putJsonArray("lfoRates") { lfoRates.forEach { add(it) } }
        putJsonArray("lfoBeats") { lfoBeats.forEach { add(it) } }
        put("randomEvery", randomEvery)
    }

    fun cellJson(i: Int) = event("modCell") {
        val c = cells[i]
        if (c == null) { put("index", i); put("occupied", false) } else c.json(i).forEach { (k, v) -> put(k, v) }
    }

    fun midiObject() = buildJsonObject {
        putJsonArray("bindings") {
            midi.forEach { (i, b) ->
                add(buildJsonObject {
                    put("index", i); put("key", b.key); putAt(b.channel, b.slot)
                    put("describes", PARAM_BY_KEY[b.key]?.name ?: b.key); put("takeover", "pickup")
                    put("kind", "cc"); put("midiChannel", b.midiChannel); put("number", b.number)
                })
            }
        }
        armed?.let { (k, c, s) -> putJsonObject("armed") { put("key", k); putAt(c, s) } }
        // This engine opens no MIDI input.
        putJsonArray("inputs") {}
    }

    // ── chains as plain JSON documents (looks and scenes) ─────────────────────────────────────

    fun chainDoc(c: Int): JsonArray = buildJsonArray {
        chains[c].forEach { s ->
            add(buildJsonObject {
                put("effect", s.effect)
                if (s.bypass) put("bypass", true)
                if (s.lut.isNotEmpty()) put("lut", s.lut)
                if (s.text.isNotEmpty()) put("text", s.text)
                putJsonObject("params") { s.params.forEach { (k, v) -> put(k, v) } }
            })
        }
    }

    /** Puts a saved chain's slots on chain [c]: unknown effects and keys are skipped, values clamped. */
    fun applyChainDoc(c: Int, slots: JsonElement?) {
        val list = (slots as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        for (s in 0 until SLOTS) {
            val o = list.getOrNull(s)
            val effect = o?.str("effect")?.takeIf { it in PARAM_MODULES } ?: "off"
            val slot = Slot(effect, o?.bool("bypass") ?: false, o?.str("lut") ?: "", o?.str("text") ?: "")
            (o?.get("params") as? JsonObject)?.forEach { (k, v) ->
                val p = PARAM_BY_KEY[k] ?: return@forEach
                val n = v.jsonPrimitive.doubleOrNull ?: return@forEach
                if (p.module == effect) slot.params[k] = p.clamp(n)
            }
            chains[c][s] = slot
        }
    }

    /** Every message that tells chain [c]'s state: the rack, its parameter values and texts. */
    fun chainMessages(c: Int): List<JsonObject> =
        listOf(chainJson()) + (0 until SLOTS).flatMap { s -> slotParams(c, s) + textJson(c, s) }

    /** Slot moves in chain [c] carry their cells and MIDI bindings with them ([to] maps old to new). */
    fun remapSlots(c: Int, to: (Int) -> Int?) {
        cells.forEachIndexed { i, cell ->
            if (cell == null || cell.channel != c) return@forEachIndexed
            val n = to(cell.slot)
            if (n == null) cells[i] = null else cell.slot = n
        }
        midi.entries.toList().forEach { (i, b) ->
            if (b.channel != c) return@forEach
            val n = to(b.slot)
            if (n == null) midi.remove(i) else midi[i] = MidiBind(b.key, c, n, b.midiChannel, b.number)
        }
        armed?.let { (k, ch, s) -> if (ch == c) armed = to(s)?.let { Triple(k, c, it) } }
    }

    companion object {
        val BLENDS = listOf("mix", "add", "screen", "multiply", "difference", "lighten")
        val LANES = listOf(
            "level", "bass", "mid", "high", "bpm", "beatPhase", "barPhase", "random",
            "lfo0", "lfo1", "manual0", "manual1", "manual2", "manual3", "jspaA", "jspaB", "jspaC", "jspaD",
        )
        val TRIGGERS = listOf("onset", "beat", "bar")
        val MODES = listOf("add", "sampleHold", "set", "toggle")
        val JSPA_FX = listOf("stretch", "trill", "ladder", "stutter", "flanger", "delay", "filter", "gate", "reverb")

        /** The JSPA modules an effect is made of: the reverb bundles the reverb and its send. */
        fun fxModules(id: String): Set<String> = if (id == "reverb") setOf("reverb", "send") else setOf(id)
    }
}

/** The bool of a JSON element, for arrays read back from saved files. */
fun JsonElement.boolOr(d: Boolean) = (this as? JsonPrimitive)?.booleanOrNull ?: d
fun JsonElement.strOrNull() = (this as? JsonPrimitive)?.contentOrNull
