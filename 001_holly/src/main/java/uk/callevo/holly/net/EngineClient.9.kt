package uk.callevo.holly.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The GUI's current picture of the engine.
 */
class EngineClient {
    // Source identity panel state, per channel.
    private val _sources = MutableStateFlow<List<SourceState>>(emptyList())

    /**
     * `clip-matches`: a list of per-sample groups, each carrying the audio channel it came from,
     * the followed sample (if any) and its own clip list.
     */
    private fun clipMatchesFrom(e: JsonElement): List<ClipMatches> =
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
                receivedAt = nowMs(),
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
                receivedAt = nowMs(),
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
}
