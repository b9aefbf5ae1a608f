package uk.callevo.holly.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.SlotAddress

/** The grouping & order of sources for a picker, given the ones available now; empty groups are dropped. */
fun groupSources(sources: List<ModSource>): List<Pair<String, List<ModSource>>> {
    val tempo = setOf("beatPhase", "barPhase", "lfo0", "lfo1", "bpm", "random")
    val sound = setOf("level", "bass", "mid", "high", "followed")
    // Lanes fed by a controller.
    fun controller(l: String) = l.startsWith("ctrl.")
    val random = sources.filter { it.mode == "sampleHold" }
    val pulse = sources.filter { it.mode != "sampleHold" && it.trigger != null }
    // Each source lands in at most one of random, pulse or lanes: sampleHold wins over a trigger,
    // and a lane counts only with neither. Every lane here is non-null, so the later lane!! calls
    // cannot throw.
    val lanes = sources.filter { it.mode != "sampleHold" && it.trigger == null && it.lane != null }
    return listOf(
        "tempo" to lanes.filter { it.lane in tempo },
        "sound" to lanes.filter { it.lane in sound },
        "random" to random,
        "pulse" to pulse,
        "ctrl" to lanes.filter { controller(it.lane!!) },
        "other" to lanes.filter { it.lane !in tempo && it.lane !in sound && !controller(it.lane!!) },
        "jspa" to sources.filter { it.jspa != null },
    ).filter { it.second.isNotEmpty() }
}

val ModSource.gridLabel: String
    get() = when {
        // An ".engaged" source is labelled "on". Otherwise the name is used, or, if the name is
        // empty, the text after the first dot: "fx.gain" gives "gain". The result is lowercased.
        jspa != null -> if (jspa.endsWith(".engaged")) "on" else name.ifEmpty { jspa.substringAfter('.') }.lowercase()
        // A sampleHold source with no trigger shows "?". A trigger missing from GRID_TRIGGER shows
        // its raw id.
        mode == "sampleHold" -> GRID_TRIGGER[trigger] ?: trigger ?: "?"
        trigger != null -> GRID_TRIGGER[trigger] ?: trigger
        else -> GRID_LANE[lane] ?: lane ?: "?"
    }

/**
 * A mod source picker for the params of the block at [at]: what is routed to them, and every
 * available source.
 */
@Composable
fun ModPopup(app: AppState, at: SlotAddress, params: List<EngineParam>, onDismiss: () -> Unit) {
    val mod by app.client.mod.collectAsState()
    val midi by app.client.midi.collectAsState()
    val jspaTable by app.client.jspaParams.collectAsState()
    val keys = params.map { it.key }
    val routes = routesOn(mod, at, keys)
    val sources = modSources(mod.lanes, mod.triggers, mod.modes, jspaTable)
    val names = params.associate { it.key to it.name }

    // The chosen source. The key resets the choice when the popup opens for a different block;
    // it is also dropped once no route uses it.
    var picked by remember(at, keys) { mutableStateOf<String?>(null) }
    // This check runs on every recomposition, so the choice clears as soon as its last route goes
    // away.
    if (picked != null && routes.none { it.sourceId == picked }) picked = null
    val routed = routes.map { it.sourceId }.toSet()

    PopupMenu(onDismiss, 268.dp) {
                // The params this block exposes, with what drives each — × removes just that one.
                SelectHeader("")
                if (routes.isEmpty()) {
                    Caption("nothing routed", Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                } else {
                    for (route in routes) {
                        // Both callbacks go through sendUpdateRoute; the × click sends a depth of
                        // 0.
                        ModSourceItem(
                            edit = true,
                            routedOnly = true,
                            name = "${names[route.param] ?: route.param} ← ${SOURCE_NAMES[route.sourceId] ?: route.sourceId}",
                            depth = route.depth,
                            color = COLORS.valueText,
                            mapping = null,
                            lastValue = null,
                            flash = null,
                            onClick = { app.client.sendUpdateRoute(at, SlotAddress.GLOBAL, route.param, route.sourceId, 0f) },
                            onDepth = { app.client.sendUpdateRoute(at, SlotAddress.GLOBAL, route.param, route.sourceId, it) },
                        )
                    }
                    // Clears every param of this block in one request, not route by route.
                    SelectItem("Deselect all", { app.client.sendClearActions(at, keys) }, accent = COLORS.deselect, small = true)
                }
                DividerItem()

                // Every available source, grouped; click picks it.
                SelectHeader("sources")
                for ((category, items) in groupSources(sources)) {
                    for (source in items) {
                        val id = source.sourceId
                        // Matches on the jspa key after the dot. A source without jspa looks up ""
                        // instead.
                        val isFlashing = midi[at]?.params?.get(source.jspa?.substringAfter('.') ?: "") != null
                        ModSourceItem(
                            edit = false,
                            routedOnly = false,
                            name = source.sourceId.replace("_", " ").replaceFirstChar { it.uppercase() },
                            depth = null,
                            color = if (id in routed || isFlashing) COLORS.valueText else COLORS.label,
                            mapping = if (isFlashing) "mapping" else null,
                            lastValue = sourceLastValue(app, source),
                            flash = if (id == picked) 0f else 1f,
                            onClick = { picked = id },
                            onDepth = { app.client.sendAddRoute(at, SlotAddress.GLOBAL, picked ?: id, id, it) },
                        )
                    }
                    // Puts a divider between groups but not after the last one. It matches groups
                    // by name, which is safe because each name appears once.
                    if (category != groupSources(sources).last().first) SelectDivider()
                }
                DividerItem()

                // MIDI Learn for the shown params.
                SelectItem("MIDI Learn", { app.client.sendLearnStart(at, keys) })
                SelectItem("Grab last press", { app.client.sendLearnGrab(at, keys) })
    }
}
