package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JSPA_EFFECTS
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.app.jspaEffectOf
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.text
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.MidiState
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

/**
 * At most three source chips are drawn and the rest collapse into one "+N" chip, so five sources
 * show three chips and "+2".
 */
private const val SHOWN = 3

private val ModChipShape = RoundedCornerShape(4.dp)

/** Grid trigger key → short label. */
private val GRID_TRIGGER: Map<String, String> = mapOf(
  "onset" to "hit", "beat" to "beat", "bar" to "bar", "manual" to "tap",
)

/** Fixed lane key → short label. */
private val GRID_LANE: Map<String, String> = mapOf(
  "beatPhase" to "beat ramp", "barPhase" to "bar ramp", "lfo0" to "LFO 1", "lfo1" to "LFO 2",
  "bpm" to "bpm", "random" to "noise", "level" to "level", "bass" to "bass",
  "mid" to "mid", "high" to "high", "followed" to "followed", "manual0" to "M1", "manual1" to "M2",
  "manual2" to "M3", "manual3" to "M4", "jspaA" to "JA", "jspaB" to "JB", "jspaC" to "JC", "jspaD" to "JD",
)

/** On-node mod chips — ONE row up to three chips; the focused route is the popup target. */
@Composable
fun ModChip(
  app: AppState,
  at: SlotAddress,
  params: List<EngineParam>,
  prefix: String? = "",
  inline: Boolean = false,
) {
  val mod by app.client.mod.collectAsState()
  val jspa by app.client.jspaParams.collectAsState()
  val keys = params.map { it.key }
  val menuAt = ModMenuAt(at, keys)
  val routes = routesOn(mod, at, keys)
  // The popup counts as open only when it is keyed to this same slot and param key list.
  val open = app.modMenu == menuAt
  val sources = modSources(mod.lanes, mod.triggers, mod.modes, jspa)
  // One chip per source.
  val bySource = routes.distinctBy { it.sourceId }
  // Source of the route the popup is focused on.
  val focus = focusedRoute(app, routes, menuAt)?.sourceId

  Box {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
      if (bySource.isEmpty()) {
        RouteChip("+" + (prefix ?: ""), inline, Palette.lane.copy(alpha = 0.7f),
          if (open) 0.32f else 0.1f, if (open) 0.9f else 0.45f, null,
          "mod-chip-" + keys.joinToString("+")) { modChipToggle(app, open, menuAt) }
      } else {
        bySource.take(SHOWN).forEachIndexed { i, r ->
          val on = routes.any { it.sourceId == r.sourceId && it.enabled }
          val focused = r.sourceId == focus
          // The chip is tinted as on if any route from this source is enabled, not only this one.
          val tint = if (on) Palette.lane else Palette.faint
          // A "set" route shows only the source's first word followed by " =".
          val label = (prefix ?: "") + (sourceOf(sources, r)?.label ?: "?").let {
            // For example, "beat ramp" becomes "beat =".
            if (r.mode == "set") it.substringBefore(' ') + " =" else it
          }
          // The first chip shares its test tag with the empty "+" chip; later chips get a "-i"
          // suffix.
          RouteChip(label, inline, tint,
            if (focused) (if (open) 0.36f else if (on) 0.24f else 0.1f) else 0.04f,
            if (focused) 0.9f else 0.4f, if (focused && on) Palette.ink else null,
            if (i == 0) "mod-chip-" + keys.joinToString("+") else "mod-chip-" + keys.joinToString("+") + "-" + i,
          ) {
            // The focused route toggles the popup; any other route only takes the focus.
            modChipOnClick(focused, r, app, menuAt, open)
          }
        }
        // Overflow chip: toggles the popup.
        if (bySource.size > SHOWN) RouteChip("+${bySource.size - SHOWN}", inline, Palette.lane, 0.04f, 0.4f, null,
          "mod-chip-more-" + keys.joinToString("+")) { modChipToggle(app, open, menuAt) }
      }
    }
    if (open) ModPopup(app, at, params) { app.modMenu = null }
  }
}

fun routesOn(mod: ModState, at: SlotAddress, keys: List<String>): List<ModRoute> =
    mod.routes.filter { it.at == at && it.key in keys }

/** The route a parameter's chip represents, honouring a multi-source focus. */
fun focusedRoute(app: AppState, routes: List<ModRoute>, menuAt: ModMenuAt): ModRoute? {
    // Routes with mode "set" carry no width, so they can neither take focus nor supply a depth.
    val widths = routes.filter { it.mode != "set" }
    // A focus naming a source with no width route here falls back to the first width route.
    return app.modFocus[menuAt]?.let { focus -> widths.firstOrNull { it.sourceId == focus } }
        ?: widths.firstOrNull()
}

/** The width to show on a parameter's chip: the focused source's depth, if any. */
fun widthOf(app: AppState, mod: ModState, at: SlotAddress, keys: List<String>): Double? {
    val fam = routesOn(mod, at, keys)
    return focusedRoute(app, fam, ModMenuAt(at, keys))?.depth
}

/**
 * Set the width of the route the focused modulation acts on, setting every route from
 * that source together. No-op when the parameter isn't modulated.
 */
fun setWidth(app: AppState, at: SlotAddress, keys: List<String>, width: Double) {
    val fam = routesOn(app.client.mod.value, at, keys)
    val anchor = focusedRoute(app, fam, ModMenuAt(at, keys)) ?: return
    // A focused route without a source id leaves nothing to group by, so this is also a no-op.
    val sourceId = anchor.sourceId ?: return
    // Every route in the family from the anchor's source gets the same width, so a parameter
    // spanning several keys stays in step; routes from other sources are untouched.
    for (r in fam.filter { it.sourceId == sourceId }) app.client.setRoute(r, width)
}

/**
 * A route chip: a tinted, clickable label. Inline chips are smaller and sit flush;
 * labels starting with "+" use the body style unless inline.
 */
@Composable
private fun RouteChip(
    label: String,
    inline: Boolean,
    tint: Color,
    fill: Float,
    edge: Float,
    ink: Color?,
    tag: String,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and ripple keep the rounded shape;
    // the last padding sits inside the border.
    Box(
        Modifier
            .padding(top = if (inline) 0.dp else 10.dp)
            .testTag(tag)
            .height(if (inline) 16.dp else 24.dp)
            .widthIn(min = if (inline) 22.dp else 34.dp)
            .clip(ModChipShape)
            .background(tint.copy(alpha = fill))
            .border(1.dp, tint.copy(alpha = edge), ModChipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (inline) 4.dp else 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = (if (label.startsWith("+") && !inline) Type.body else Type.readout)
                .copy(color = ink ?: tint),
            maxLines = 1,
        )
    }
}

/** The grouping & order of sources for a picker, given the ones available now; empty groups are dropped. */
fun groupSources(sources: List<ModSource>): List<Pair<String, List<ModSource>>> {
    val tempo = setOf("beatPhase", "barPhase", "lfo0", "lfo1", "bpm", "random")
    val sound = setOf("level", "bass", "mid", "high", "followed")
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
        "ctrl" to lanes.filter { isControllerLane(it.lane!!) },
        "other" to lanes.filter { it.lane !in tempo && it.lane !in sound && !isControllerLane(it.lane!!) },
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
    val midi = app.client.midi.collectAsState()
    val jspaTable by app.client.jspaParams.collectAsState()
    val keys = params.map { it.key }
    val routes = routesOn(mod, at, keys)
    val sources = modSources(mod.lanes, mod.triggers, mod.modes, jspaTable)
    val names = params.associate { it.key to it.name }

    // The chosen source. The key resets the choice when the popup opens for a different block;
    // it is also dropped once no route uses it.
    val picked = remember(at, keys) { mutableStateOf<String?>(null) }
    // This check runs on every recomposition, so the choice clears as soon as its last route goes
    // away.
    if (currentPicked(picked) != null && routes.none { it.sourceId == currentPicked(picked) }) setPicked(picked, null)
    val routed = routes.map { it.sourceId }.toSet()

    PopupMenu(onDismiss, 268.dp) {
        ModPopupContent(params, routes, sources, at, keys, picked, app, names, routed, midi)
    }
}

/** Clickable source tab: a one-line name label, inked when selected and dimmed otherwise, plus a route dot when [holds] is set. */
@Composable
private fun SourceTab(
    name: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Height comes before clickable and drawBehind, so the tap area and the drawn background both
    // span the fixed 22dp box.
    Box(
        modifier = modifier.height(22.dp).clickable(onClick = onClick).sourceTabDrawBehind(selected),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // A single line keeps long names from growing past the 22dp height.
            BasicText(
                name,
                style = Type.readout.copy(color = if (selected) Palette.ink else Palette.dim),
                maxLines = 1,
            )
            // The dot sits 2dp after the label.
            if (holds) RouteDot()
        }
    }
}

/** A labelled, selectable full-width row. Selected rows read with an ink
 *  label on a faint lane-tinted ground; rows that hold a route show a lane
 *  dot on the right. */
@Composable
private fun EffectRow(label: String, selected: Boolean, holds: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.fillMaxWidth().height(20.dp)
            .background(if (selected) Palette.lane.copy(alpha = 0.14f) else Palette.surface0.copy(alpha = 0f))
            .clickable(onClick = onClick)
            .drawBehind {
                if (selected) {
                    // This sits before the padding in the chain, so the marker is drawn at the
                    // row's left edge, 3px short of top and bottom.
                    drawLine(Palette.lane, Offset(0f, 3f), Offset(0f, size.height - 3f), strokeWidth = Ui.hairline.toPx())
                }
            }
            .padding(start = 7.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label, Modifier.weight(1f, fill = false),
            Type.readout.copy(color = if (selected) Palette.ink else Palette.dim),
            maxLines = 1,
        )
        if (holds) RouteDot()
    }
}

@Composable
private fun RouteDot() {
    Box(Modifier.size(5.dp).clip(CircleShape).background(Palette.lane))
}

// === the mod section: chip menu, the assignment popup ===

/** The chip's collected mod state and controller params. */
private fun modChipMod(mod: State<ModState>): ModState = mod.value
private fun modChipJspa(jspa: State<List<JspaParam>>): List<JspaParam> = jspa.value

/** Open or shut the modulation popup. */
private fun modChipToggle(app: AppState, open: Boolean, menuAt: ModMenuAt) {
    // Pass the current open state: an open popup is shut by clearing modMenu, and a shut one opens
    // at menuAt.
    app.modMenu = if (open) null else menuAt
}

/** Sources driven by a controller: the manual and jspa lanes. */
private fun isControllerLane(l: String): Boolean =
    l.startsWith("manual") || l.startsWith("jspa")

// === the popup body ======================================================

/** The popup's selected subtab. */
private fun modPopupTab(tab: MutableState<String>): String = tab.value
private fun setModPopupTab(tab: MutableState<String>, s: String) { tab.value = s }

/** With a source picked, move all of its routes over to [s] and pick [s];
 *  otherwise route [s] to every modulatable knob at depth 0, unless it
 *  already holds routes here. */
private fun modPopupPress(
    routes: List<ModRoute>,
    app: AppState,
    routed: Set<String>,
    modulatable: List<EngineParam>,
    at: SlotAddress,
    picked: MutableState<String?>,
    s: ModSource,
) {
    val moving = picked.value
    if (moving != null) {
        routes.filter { it.sourceId == moving }.forEach {
            // Only the source fields are swapped for those of s; each route keeps its slot, key,
            // depth, enabled flag and index. The last argument is true when s carries a jspa param
            // and null otherwise.
            app.client.setModCell(it.at, it.key, it.depth, s.lane, s.trigger, s.mode, it.enabled, it.index, s.jspa, if (s.jspa != null) true else null)
        }
        // The pick follows the moved routes, so the next press moves them on from s.
        picked.value = s.id
    } else if (s.id !in routed) {
        modulatable.forEach {
            // New routes start at depth 0, with null enabled and index.
            app.client.setModCell(at, it.key, 0.0, s.lane, s.trigger, s.mode, null, null, s.jspa, if (s.jspa != null) true else null)
        }
    }
}

/** The popup's selected JSPA effect. */
private fun modPopupEffect(effect: MutableState<JspaEffect?>): JspaEffect? = effect.value
private fun setModPopupEffect(effectState: MutableState<JspaEffect?>, effect: JspaEffect) { effectState.value = effect }

private fun currentMod(mod: State<ModState>): ModState = mod.value

private fun currentMidi(midi: State<MidiState>): MidiState = midi.value

private fun currentJspaTable(jspaTable: State<List<JspaParam>>): List<JspaParam> = jspaTable.value

private fun currentPicked(picked: MutableState<String?>): String? = picked.value

private fun setPicked(picked: MutableState<String?>, s: String?) {
    picked.value = s
}

private fun modChipOnClick(
    focused: Boolean,
    r: ModRoute,
    app: AppState,
    menuAt: ModMenuAt,
    open: Boolean,
) {
    // A "set" route always toggles the menu, focused or not; other routes toggle it only once
    // focused.
    if (!focused && r.mode != "set") {
        // An unfocused route that isn't a "set" route: a plain click only
        // makes its source the focused one for this menu.
        app.modFocus[menuAt] = r.sourceId
    } else {
        modChipToggle(app, open, menuAt)
    }
}

private fun engineParamName(param: EngineParam): CharSequence = param.name

private fun togglePicked(
    id: String,
    app: AppState,
    at: SlotAddress,
    keys: List<String>,
    picked: MutableState<String?>,
) {
    // Clicking the picked source again clears the pick; clicking any other source replaces it.
    setPicked(picked, if (currentPicked(picked) == id) null else id)
    // remember the clicked source as the focused one for this (at, keys).
    app.modFocus[ModMenuAt(at, keys)] = id
}

private fun routeDirect(app: AppState, r: ModRoute, value: Double) = app.client.setRoute(r, value)

/**
 * Maps a 0..1 value onto -1..1 before sending, e.g. 0 becomes -1, 0.5 becomes 0 and 1 becomes 1.
 */
private fun routeBipolar(app: AppState, r: ModRoute, value: Double) = app.client.setRoute(r, value * 2 - 1)

/** Single 1px hairline along the bottom edge. */
private fun drawBaseline(drawScope: DrawScope) {
    // The line sits half a pixel above the bottom so the 1px stroke, centred on it, falls fully
    // inside the bounds instead of half outside.
    drawScope.drawLine(
        color = Palette.line,
        start = Offset(0f, drawScope.size.height - 0.5f),
        end = Offset(drawScope.size.width, drawScope.size.height - 0.5f),
        strokeWidth = 1f,
    )
}

private fun selectTab(name: String, tab: MutableState<String>) {
    setModPopupTab(tab, name)
}

private fun selectEffect(e: JspaEffect, effect: MutableState<JspaEffect?>) {
    setModPopupEffect(effect, e)
}

/**
 * Row of source chips for one group, limited to the sources whose JSPA
 * effect is the selected one. A chip is lit when its source is routed.
 */
@Composable
private fun FlowRowScope.filteredSourceChips(
    group: List<ModSource>,
    routed: Set<String>,
    picked: MutableState<String?>,
    routes: List<ModRoute>,
    app: AppState,
    modulatable: List<EngineParam>,
    at: SlotAddress,
    effect: MutableState<JspaEffect?>,
) {
    // A source with no jspa yields null here, so it is dropped whenever the current effect is
    // non-null.
    group.filter {
        (it.jspa?.let { j -> jspaEffectOf(j) }) == modPopupEffect(effect)
    }.forEach { s ->
        val lit = s.id in routed
        // The click handler is remembered against every value it uses, so a change to routes,
        // routed or the source rebuilds it and a press never sees stale lists.
        Chip(
            s.gridLabel, lit, Modifier.testTag("source-${s.id}"),
            dot = true, tint = if (lit) Palette.lane else null,
            onClick = remember(picked, routes, app, routed, modulatable, at, s) {
                { modPopupPress(routes, app, routed, modulatable, at, picked, s) }
            },
        )
    }
}

/**
 * Row of source chips for one group, each labelled by its grid label and
 * lit when its source is routed. Clicking a chip presses that source.
 */
@Composable
private fun FlowRowScope.sourceChips(
    group: List<ModSource>,
    routed: Set<String>,
    picked: MutableState<String?>,
    routes: List<ModRoute>,
    app: AppState,
    modulatable: List<EngineParam>,
    at: SlotAddress,
) {
    group.forEach { s ->
        val lit = s.id in routed
        Chip(
            s.gridLabel, lit, Modifier.testTag("source-${s.id}"),
            dot = true, tint = if (lit) Palette.lane else null,
            onClick = remember(picked, routes, app, routed, modulatable, at, s) {
                { modPopupPress(routes, app, routed, modulatable, at, picked, s) }
            },
        )
    }
}

/**
 * Contents of the modulation popup: the routes on the given parameters, the tabs of sources to
 * route from, and the MIDI bindings of each parameter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ModPopupContent(
    params: List<EngineParam>,
    routes: List<ModRoute>,
    sources: List<ModSource>,
    at: SlotAddress,
    keys: List<String>,
    picked: MutableState<String?>,
    app: AppState,
    names: Map<String, String>,
    routed: Set<String>,
    midi: State<MidiState>,
) {
    // The heading joins every parameter's name, so two parameters named "a" and "b" read "A + B".
    MenuHeading(params.joinToString(" + ") { it.name }.uppercase())
    val modulatable = params.filter { it.modulatable }
    // Routes and sources are shown only if at least one parameter can be modulated; the MIDI
    // section below is always shown.
    if (modulatable.isNotEmpty()) {
        for (r in routes) {
            val id = r.sourceId
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .clip(ModChipShape)
                        .background(
                            if (picked.value == id) Palette.lane.copy(alpha = 0.22f)
                            else Palette.surface0.copy(alpha = 0f)
                        )
                        .clickable { togglePicked(id, app, at, keys, picked) }
                        .testTag("mod-route-" + r.index)
                        .padding(horizontal = 3.dp, vertical = 2.dp),
                ) {
                    // Each route is prefixed with its parameter's name only when the popup covers
                    // several parameters. It shows "?" when its source is not among the sources
                    // given.
                    BasicText(
                        (if (params.size > 1) names[r.key] + " \u00b7 " else "") +
                            (sourceOf(sources, r)?.menuLabel ?: "?"),
                        style = Type.readout,
                        maxLines = 1,
                    )
                }
                // Effect-driven routes can be gated to while the effect is engaged.
                if (r.jspa != null && !r.jspa.endsWith(".engaged")) {
                    Chip(
                        if (r.whileEngaged) "when on" else "always",
                        r.whileEngaged,
                        Modifier.testTag("mod-gate-" + r.index),
                        compact = true,
                        dense = true,
                        onClick = { app.client.setRoute(r, whileEngaged = !r.whileEngaged) },
                    )
                }
                Chip(
                    if (r.enabled) "on" else "off",
                    r.enabled,
                    Modifier.width(30.dp).testTag("mod-on-" + r.key),
                    compact = true,
                    dense = true,
                    onClick = { app.client.setRoute(r, enabled = !r.enabled) },
                )
                Chip(
                    "x",
                    false,
                    Modifier.width(22.dp).testTag("mod-remove-" + r.key),
                    compact = true,
                    dense = true,
                    tint = Palette.error,
                    onClick = { app.client.clearModCell(r.index) },
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 10.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In "set" mode the depth is a normalised 0..1 value, so the fader uses it
                // unchanged. The readout converts it to the parameter's units.
                if (r.mode == "set") {
                    // A "set" route holds the parameter at a value, shown in the parameter's own units.
                    val p = params.firstOrNull { it.key == r.key }
                    Fader(
                        r.depth,
                        { v -> app.client.setRoute(r, depth = v) },
                        Modifier.weight(1f).testTag("mod-width-" + r.index),
                        fill = Palette.lane,
                    )
                    BasicText(
                        p?.let { "= " + it.text(it.normToValue(r.depth)) } ?: "",
                        Modifier.width(54.dp),
                        style = Type.readout,
                        maxLines = 1,
                    )
                } else {
                    // Depth runs from -1 to 1; the fader shows it centred.
                    Fader(
                        (r.depth + 1) / 2,
                        { v -> app.client.setRoute(r, depth = v * 2 - 1) },
                        Modifier.weight(1f).testTag("mod-width-" + r.index),
                        home = 0.5,
                        fill = Palette.lane,
                    )
                    // toInt truncates toward zero, so a depth of 0.337 reads "33%" and -0.337
                    // reads "-33%".
                    BasicText(
                        "${(r.depth * 100).toInt()}%",
                        Modifier.width(38.dp),
                        style = Type.readout,
                    )
                }
            }
        }
        // The hint changes with the picked state, because a source click then acts on the picked
        // route.
        if (routes.isNotEmpty()) {
            BasicText(
                if (picked.value != null) "a source now moves the picked route"
                else "a source adds a route; press a route to move it. The bar and a right drag are the route picked on the card",
                Modifier.padding(start = 6.dp, end = 6.dp),
                style = Type.label.copy(color = Palette.faint),
            )
        }
        val groups = groupSources(sources)
        // Routes are matched to sources by source id, so the picked id or the first route's source
        // decides which tab opens.
        val first = picked.value ?: routes.firstOrNull()?.sourceId
        // Open on the tab holding the picked (or first routed) source.
        var tab by remember(at, keys) {
            // Keyed on the slot and parameter keys, so the tab resets when the popup targets
            // something else. Picking a route later does not move it. It is null only when there
            // are no sources at all.
            mutableStateOf(
                groups.firstOrNull { (_, g) -> g.any { it.id == first } }?.first
                    ?: groups.firstOrNull()?.first
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .drawBehind { drawBaseline(this) }
        ) {
            for ((name, group) in groups) {
                // Tabs share the row equally. A dot flags any tab holding a routed source.
                SourceTab(
                    name,
                    tab == name,
                    group.any { it.id in routed },
                    Modifier.weight(1f).testTag("source-tab-" + name),
                    onClick = { tab = name },
                )
            }
        }
        // Only the selected tab's group is drawn. Tab names are unique, so this loop runs at most
        // once, and not at all when there are no sources.
        for ((name, group) in groups.filter { it.first == tab }) {
            if (name == "jspa") {
                // Effects keep the order of JSPA_EFFECTS. Only effects with at least one source in
                // this tab are listed.
                val effects = JSPA_EFFECTS.filter { e ->
                    group.any { s -> s.jspa?.let { jspaEffectOf(it) } == e }
                }
                val effect = remember(at, keys) {
                    // A routed effect source may carry a "jspa:" prefix, which is stripped before
                    // looking up its effect. If nothing yields an effect, the first effect listed
                    // is used.
                    mutableStateOf(first?.removePrefix("jspa:")?.let { jspaEffectOf(it) } ?: effects.firstOrNull())
                }
                // Effects on the left, the sources of the chosen effect to the right.
                Row(Modifier.fillMaxWidth().padding(top = 3.dp)) {
                    Column(Modifier.width(92.dp)) {
                        for (e in effects) {
                            // The dot marks an effect with at least one routed source.
                            val holds = group.any { s ->
                                s.id in routed && s.jspa?.let { jspaEffectOf(it) } == e
                            }
                            EffectRow(
                                e.label,
                                modPopupEffect(effect) == e,
                                holds,
                                Modifier.testTag("jspa-effect-" + e.id),
                                onClick = { selectEffect(e, effect) },
                            )
                        }
                    }
                    FlowRow(
                        Modifier.weight(1f).padding(start = 4.dp, end = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The sources of the chosen effect; a press adds or moves a route.
                        filteredSourceChips(group, routed, picked, routes, app, modulatable, at, effect)
                    }
                }
                // The effect tab has its own two-column layout, so the generic chip row below is
                // skipped for it.
                continue
            }
            FlowRow(
                Modifier.padding(start = 4.dp, end = 4.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                sourceChips(group, routed, picked, routes, app, modulatable, at)
            }
        }
    }
    MenuHeading("MIDI")
    for (p in params) {
        // Only bindings for this slot and this parameter key are listed. A parameter may have
        // several.
        val bound = midi.value.bindings.filter { it.at == at && it.key == p.key }
        val armed = midi.value.armed(at, p.key)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label shows parameter names only when there are several parameters to tell
            // apart.
            BasicText(
                if (params.size > 1) p.name else "controller",
                Modifier.width(64.dp),
                style = Type.label,
                maxLines = 1,
            )
            for (b in bound) {
                BasicText(b.describes, style = Type.readout, maxLines = 1)
                Chip(
                    "x",
                    false,
                    Modifier.width(22.dp),
                    compact = true,
                    dense = true,
                    tint = Palette.error,
                    onClick = { app.client.clearMidiBinding(b.index) },
                )
            }
            // This spacer pushes the learn chip to the row's end.
            Box(Modifier.weight(1f))
            // The chip toggles: when already armed it disarms, otherwise it arms learning for this
            // slot and key.
            Chip(
                if (armed) "move one\u2026" else "learn",
                armed,
                Modifier.testTag("midi-learn-" + p.key),
                compact = true,
                onClick = {
                    if (armed) {
                        app.client.midiDisarm()
                    } else {
                        app.client.midiLearn(at, p.key)
                    }
                },
            )
        }
    }
    // The warning appears only while learning is armed and the engine reports no open MIDI inputs.
    if (midi.value.armedKey != null && midi.value.inputs.isEmpty()) {
        BasicText(
            "the engine has no MIDI input open, so nothing will arrive",
            Modifier.padding(start = 6.dp),
            style = Type.label.copy(color = Palette.warning),
        )
    }
}

// Drawing helpers that paint the selection markers for tabs and effect rows.
private fun Modifier.sourceTabDrawBehind(selected: Boolean): Modifier = this.drawBehind {
    if (selected) {
        // Bottom underline is 2dp tall; the side inset is 2 raw pixels, not dp.
        drawRect(
            color = Palette.lane,
            topLeft = Offset(2f, size.height - 2.dp.toPx()),
            size = Size(size.width - 4f, 2.dp.toPx()),
        )
    }
}

private fun Modifier.effectRowDrawBehind(selected: Boolean): Modifier = this.drawBehind {
    if (selected) {
        // Without a topLeft, the 2dp bar sits on the left edge at full height.
        drawRect(
            color = Palette.lane,
            size = Size(2.dp.toPx(), size.height),
        )
    }
}
