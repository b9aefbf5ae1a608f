package uk.callevo.holly.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.app.jspaEffectOf
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.MidiState
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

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
    setTab(tab, name)
}

private fun selectEffect(e: JspaEffect, effect: MutableState<JspaEffect>) {
    setEffect(effect, e)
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
    effect: MutableState<JspaEffect>,
) {
    // A source with no jspa yields null here, so it is dropped whenever the current effect is
    // non-null.
    group.filter {
        (it.jspa?.let { j -> jspaEffectOf(j) }) == currentEffect(effect)
    }.forEach { s ->
        val lit = s.id in routed
        // The click handler is remembered against every value it uses, so a change to routes,
        // routed or the source rebuilds it and a press never sees stale lists.
        Chip(
            s.gridLabel, lit, Modifier.testTag("source-${s.id}"),
            dot = true, tint = if (lit) Palette.lane else null,
            onClick = remember(picked, routes, app, routed, modulatable, at, s) {
                { pressSource(routes, app, routed, modulatable, at, picked, s) }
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
                { pressSource(routes, app, routed, modulatable, at, picked, s) }
            },
        )
    }
}
