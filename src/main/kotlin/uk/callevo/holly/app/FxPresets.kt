/*
 * Per-effect preset slots are loaded lazily from the store under "fx.<effect>.<slot>" keys and
 * cached in a Compose state map, empty results included. Save and clear update the cache and the
 * store together, and encode writes the text that parse reads back.
 */
package uk.callevo.holly.app

import androidx.compose.runtime.mutableStateMapOf

const val FX_PRESET_SLOTS = 4
const val CHAIN_PRESET_SLOTS = 8

// Preset slots per effect, cached in memory and persisted through the store.
class FxPresets(private val store: UiStore) {
    private val held = mutableStateMapOf<String, FxPreset?>()

    private fun key(effect: String, slot: Int) = "fx.$effect.$slot"

    operator fun get(effect: String, slot: Int): FxPreset? {
        val k = key(effect, slot)
        // A cached null still counts as present, so empty slots skip the store.
        if (k in held) return held[k]
        val parsed = parse(store.get(k))
        held[k] = parsed
        return parsed
    }

    fun filled(effect: String, slot: Int): Boolean = get(effect, slot) != null

    fun save(effect: String, slot: Int, preset: FxPreset) {
        held[key(effect, slot)] = preset
        store.put(key(effect, slot), encode(preset))
    }

    fun clear(effect: String, slot: Int) {
        held[key(effect, slot)] = null
        // An empty string parses to no values, so the slot reads back as null.
        store.put(key(effect, slot), "")
    }

    // Format: "key=value;key=value|key,depth,lane,trigger,mode;..."
    private fun encode(p: FxPreset): String {
        val dials = p.values.entries.joinToString(";") { "${it.key}=${it.value}" }
        // A missing lane or trigger becomes an empty field, and parse restores it as null.
        val rows = p.routes.joinToString(";") { "${it.key},${it.depth},${it.lane ?: ""},${it.trigger ?: ""},${it.mode}" }
        return "$dials|$rows"
    }

    private fun parse(text: String?): FxPreset? {
        val secs = (text ?: "").split('|', limit = 2)
        val values = secs[0].split(';').mapNotNull { e ->
            val at = e.indexOf('=')
            // Drops entries that lack a key or a numeric value, e.g. "=1" or "gain=x".
            if (at <= 0) null else e.substring(0, at) to (e.substring(at + 1).toDoubleOrNull() ?: return@mapNotNull null)
        }.toMap()
        if (values.isEmpty()) return null
        val routes = (if (secs.size > 1) secs[1] else "").split(';').mapNotNull { r ->
            val f = r.split(',')
            if (f.size != 5) return@mapNotNull null
            // A row needs exactly five fields and a numeric depth, and an empty mode becomes
            // "add".
            FxRoute(f[0], f[1].toDoubleOrNull() ?: return@mapNotNull null, f[2].ifEmpty { null }, f[3].ifEmpty { null }, f[4].ifEmpty { "add" })
        }
        return FxPreset(values, routes)
    }
}
