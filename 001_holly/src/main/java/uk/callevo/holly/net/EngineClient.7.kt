package uk.callevo.holly.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class EngineClient {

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
            address = addressOf(m) ?: return null,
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
    private fun followFrom(jffsElement: JsonElement): List<ChannelFollow> {
        // Anything other than an array, including JSON null, gives an empty list.
        val root = jffsElement as? JsonArray ?: return emptyList()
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
    private fun entries(list: JsonElement): List<PresetEntry> =
        (list as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            PresetEntry(o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                o["name"]?.jsonPrimitive?.contentOrNull ?: "")
        } ?: emptyList()

}
