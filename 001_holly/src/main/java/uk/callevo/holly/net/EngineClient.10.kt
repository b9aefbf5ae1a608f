package uk.callevo.holly.net

import kotlin.time.TimeSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class EngineClient {

    /**
     * Monotonic, so nowMs counts from construction and ignores wall-clock changes.
     */
    private val started = TimeSource.Monotonic.markNow()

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
            chainBypass = (m["chainBypass"] as? JsonArray)?.map { row ->
                row.jsonArray.map { it.jsonPrimitive.booleanOrNull ?: false }
            } ?: emptyList(),
            chainLuts = (m["chainLuts"] as? JsonArray)?.map { row ->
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

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
