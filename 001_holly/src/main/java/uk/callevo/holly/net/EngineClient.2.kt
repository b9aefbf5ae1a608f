package uk.callevo.holly.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// This file shows part 2 of 10 of the EngineClient class. It holds the command
// senders that build JSON events for the engine (mix, source, presets, chains,
// MIDI, clip info, thumbnails and mod cells) and send them through send().
// Members used here but declared in other parts:
//   fun send(text: String)
//   private fun JsonObjectBuilder.putAddress(at: SlotAddress)
//   private fun loadClipLambda(path: String, pin: Boolean, builder: JsonObjectBuilder)
//   private fun showFeedLambda(endpoint: String, panel: String, jspaChannel: Int?, builder: JsonObjectBuilder)
//   private fun showClipLambda(builder: JsonObjectBuilder)
//   private fun setFitLambda(mode: String, builder: JsonObjectBuilder)
//   private fun playLambda(builder: JsonObjectBuilder)
//   private fun pauseLambda(builder: JsonObjectBuilder)
//   private fun seekLambda(seconds: Double, builder: JsonObjectBuilder)
//   private fun setLoopLambda(enabled: Boolean, builder: JsonObjectBuilder)
//   private fun sourceAtLambda(channel: Int, builder: JsonObjectBuilder)
//   private fun saveChainAtLambda(channel: Int, builder: JsonObjectBuilder)
//   private fun loadChainAtLambda(channel: Int, builder: JsonObjectBuilder)
class EngineClient {
    // Initialised where the class is constructed, in another part.
    private val _texts: MutableStateFlow<Map<SlotAddress, String>>
    private val _clips: MutableStateFlow<ClipLibraryState>
    private val infoAsked: MutableSet<String>
    private val thumbs: ClipThumbs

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
        source(channel, "load") { loadClipLambda(path, pin, this) }

    /** Tell a channel where to get its frames. */
    fun showFeed(
        channel: Int,
        jspaChannel: Int? = null,
        endpoint: String = "auto",
        panel: String = "deck",
    ) =
        source(channel, "feed") { showFeedLambda(endpoint, panel, jspaChannel, this) }

    /** Point a channel back at its loaded clip. */
    fun showClip(channel: Int) =
        source(channel, "clip") { showClipLambda(this) }

    /** How a channel's frame maps to its tile. */
    fun setFit(channel: Int, mode: String) =
        source(channel, "fit") { setFitLambda(mode, this) }

    /** Load a clip and start it. */
    fun loadAndPlay(channel: Int, path: String, pin: Boolean = true) {
        // The load goes out before play, so the engine receives them in that order.
        loadClip(channel, path, pin); play(channel)
    }

    fun play(channel: Int) = source(channel, "play") { playLambda(this) }

    fun pause(channel: Int) = source(channel, "pause") { pauseLambda(this) }

    fun seek(channel: Int, seconds: Double) =
        source(channel, "seek") { seekLambda(seconds, this) }

    fun setLoop(channel: Int, enabled: Boolean) =
        source(channel, "loop") { setLoopLambda(enabled, this) }

    private fun source(channel: Int, action: String, more: JsonObjectBuilder.() -> Unit) =
        send(buildJsonObject {
            put("event", "setSource")
            putJsonObject("at") { sourceAtLambda(channel, this) }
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
            putJsonObject("at") { saveChainAtLambda(channel, this) }
        }.toString())
    }

    fun loadChain(id: String, channel: Int) =
        send(buildJsonObject {
            put("event", "loadChain")
            put("id", id)
            putJsonObject("at") { loadChainAtLambda(channel, this) }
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

    fun setModCell(at: SlotAddress, key: String, depth: Double, lane: String?, trigger: String?, mode: String, enabled: Boolean?, index: Int? = null, jspa: String? = null, whileEngaged: Boolean? = null, curve: String? = null) =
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

}
