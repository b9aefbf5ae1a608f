package uk.callevo.holly.net

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@StabilityInferred(parameters = 0)
class EngineClient(private val link: StateFlow<LinkState>) {
    /** Parses a JSON array of JspaFxLink descriptions; entries without an id are skipped. */
    private fun jspaFxFrom(e: JsonElement): List<JspaFxLink> =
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
}
