package uk.callevo.holly.app

import uk.callevo.holly.net.JspaParam

/** The Holly-only effects in display order. */
val JSPA_EFFECTS = listOf(
    JspaEffect("stretch", "Timestretch", "TS", setOf("stretch")),
    JspaEffect("trill", "Trill", "Tr", setOf("trill")),
    JspaEffect("ladder", "Pitch Ladder", "PL", setOf("ladder")),
    JspaEffect("stutter", "Stutter", "St", setOf("stutter")),
    JspaEffect("flanger", "Flanger", "Fl", setOf("flanger")),
    JspaEffect("delay", "Dub Delay", "DD", setOf("delay")),
    JspaEffect("filter", "Filter", "Flt", setOf("filter")),
    JspaEffect("gate", "Gate", "Gt", setOf("gate")),
    // "reverb" bundles the reverb and send modules.
    JspaEffect("reverb", "Reverb", "Rv", setOf("reverb", "send")),
)

/** Derived rows that aren't in the param table: shown only while their module is present. */
private val DERIVED = listOf(
    JspaParam("flanger.sweep", "Sweep motion", "flanger", false),
)

/** The effect a program-table key belongs to (`stretch.block` → the stretch effect); null otherwise. */
fun jspaEffectOf(key: String): JspaEffect? {
    // A key with no dot is taken whole as its module. A `send.*` key maps to the reverb effect
    // because that effect lists `send`.
    val module = key.substringBefore('.')
    // The first effect in display order whose modules match wins. An unknown module gives null.
    return JSPA_EFFECTS.firstOrNull { module in it.modules }
}

/**
 * The settings shown for an effect, in display order: the engage switch first; then the
 * other editable rows, with the `enabled`/`latched` rows and read-only rows left out; then
 * the derived rows whose module is present in the table.
 */
fun jspaSettingsOf(effect: JspaEffect, table: List<JspaParam>): List<JspaParam> {
    // Only the part after the first dot is tested, so `filter.enabled` and `filter.latched` drop
    // out whatever module they belong to.
    val own = table.filter { it.module in effect.modules && it.key.substringAfter('.') !in setOf("enabled", "latched") }
    // The engage row keeps its place even when read-only. Derived rows come last, and only when
    // some table row has their module.
    return (own.filter { it.key.endsWith(".engaged") } +
        own.filterNot { it.key.endsWith(".engaged") || it.readOnly }) +
        DERIVED.filter { d -> d.module in effect.modules && table.any { it.module == d.module } }
}

/** The on/off switch row of an effect. */
fun isEngagedKey(key: String): Boolean = key.endsWith(".engaged")
