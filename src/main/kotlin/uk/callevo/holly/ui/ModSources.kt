package uk.callevo.holly.ui

import uk.callevo.holly.app.JSPA_EFFECTS
import uk.callevo.holly.app.jspaEffectOf
import uk.callevo.holly.app.jspaSettingsOf
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.ModRoute

/** Short, unambiguous chip names. */
private val SHORT = mapOf(
    "level" to "Lvl",
    "bass" to "Bass",
    "mid" to "Mid",
    "high" to "High",
    "bpm" to "BPM",
    "beatPhase" to "Phase",
    "barPhase" to "BarPh",
    "random" to "Rnd",
    "lfo0" to "LFO1",
    "lfo1" to "LFO2",
    "manual0" to "M1",
    "manual1" to "M2",
    "manual2" to "M3",
    "manual3" to "M4",
    "jspaA" to "JA",
    "jspaB" to "JB",
    "jspaC" to "JC",
    "jspaD" to "JD",
    "followed" to "Fol",
    "onset" to "Hit",
    "beat" to "Beat",
    "bar" to "Bar",
    "manual" to "Tap",
)

/** Human-readable trigger phrase, used inside the menu labels. */
private val LONG = mapOf("onset" to "hit", "beat" to "beat", "bar" to "bar", "manual" to "tap")

/** The id shared by a route and the source it follows. */
fun sourceId(mode: String, lane: String?, trigger: String?, jspa: String? = null): String =
    jspa?.let { "jspa:$it" } ?: "$mode:${lane ?: ""}:${trigger ?: ""}"

/**
 * A route with a jspa key takes the "jspa:" form whatever its mode, lane and trigger. Otherwise a
 * missing lane or trigger leaves an empty field, so mode "add" with lane "bass" gives "add:bass:".
 */
val ModRoute.sourceId: String get() = sourceId(mode, lane, trigger, jspa)

/** The chip text for a lane or trigger name. */
fun shortName(name: String): String = SHORT[name] ?: name

/** Every signal a route can follow, ordered: the sample-and-hold combos lead, then every
 *  continuous lane as a plain level, then every raw trigger, then the Manual GUI settings.
 *  The menu's full labels are what carry the disambiguation: "new random each hit" vs
 *  "pulse on each hit", where the bare chips are just "Rnd@Hit" and "Hit!". */
fun modSources(
    lanes: List<String>,
    triggers: List<String>,
    modes: List<String>,
    jspa: List<JspaParam> = emptyList(),
): List<ModSource> = buildList {
    // Combos first.
    if ("sampleHold" in modes && "random" in lanes) {
        // One sample-and-hold combo per trigger, only when both the mode and the random lane
        // exist. Trigger "onset" reads "Rnd@Hit".
        for (t in triggers) add(
            ModSource("random", t, "sampleHold", "${shortName("random")}@${shortName(t)}")
        )
    }
    // Then the followers.
    for (l in lanes) add(ModSource(l, null, "add", shortName(l)))
    // Events are momentary; they read as action, not state.
    for (t in triggers) add(ModSource(null, t, "add", "${shortName(t)}!"))
    // And the Manual GUI settings, by effect.
    for (e in JSPA_EFFECTS) for (p in jspaSettingsOf(e, jspa)) add(jspaSource(p.key, p.name))
}

/**
 * An unlisted route that follows a Manual GUI setting is still rebuilt from its key, named by the
 * text after the first dot. Any other unmatched route gives null.
 */
fun sourceOf(sources: List<ModSource>, route: ModRoute): ModSource? =
    sources.firstOrNull { it.id == route.sourceId }
        ?: route.jspa?.let { jspaSource(it, it.substringAfter('.')) }

/** One source from one Manual GUI setting. The chip carries the state: "on" for an
 *  engaged switch, otherwise the first five letters of the setting's name. */
fun jspaSource(key: String, name: String): ModSource {
    val e = jspaEffectOf(key)
    // An engaged switch reads "on" whatever its name. Otherwise "Threshold" shortens to "Thres".
    val what = if (key.endsWith(".engaged")) "on" else name.take(5)
    // With no known effect for the key, the text before the first dot takes the effect's place.
    return ModSource(null, null, "add", "${e?.short ?: key.substringBefore('.')} $what", key, name)
}

/** The menu row for a source, wider than its chip. */
val ModSource.menuLabel: String
    get() = jspa?.let { key ->
        val effect = jspaEffectOf(key)?.label ?: key.substringBefore('.')
        // An empty name falls back to the whole key, lowercased like a name would be.
        val what = if (key.endsWith(".engaged")) "on" else name.ifEmpty { key }.lowercase()
        "$effect $what"
    } ?: when {
        // This must be tested before the trigger case, since combos carry a trigger too and would
        // read as pulses.
        mode == "sampleHold" -> "new random each ${LONG[trigger] ?: trigger}"
        // A trigger with no long phrase is shown by its own name.
        trigger != null -> "pulse on each ${LONG[trigger] ?: trigger}"
        else -> LONG_LANE[lane] ?: lane ?: "?"
    }

private val LONG_LANE = mapOf(
    "level" to "level",
    "bass" to "bass",
    "mid" to "mid",
    "high" to "high",
    "bpm" to "tempo",
    "beatPhase" to "ramp over the beat",
    "barPhase" to "ramp over the bar",
    "random" to "random",
    "lfo0" to "LFO 1",
    "lfo1" to "LFO 2",
    "manual0" to "fader M1",
    "manual1" to "fader M2",
    "manual2" to "fader M3",
    "manual3" to "fader M4",
    "followed" to "the channel it follows",
)
