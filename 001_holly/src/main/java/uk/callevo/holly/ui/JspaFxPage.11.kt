package uk.callevo.holly.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.collections.IndexedValue
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.engine.ENGINE_PARAMS
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.paramsForModule
import uk.callevo.holly.net.JspaFxLink
import uk.callevo.holly.net.JspaFxRow
import uk.callevo.holly.net.JspaParam

/** Picker chips for the modules with modulatable params that aren't layers of the link yet. */
@Composable
private fun FlowRowScope.layerEditorChips(
    app: AppState, e: uk.callevo.holly.app.JspaEffect, layerState: MutableState<String>,
    addingState: MutableState<Boolean>, l: JspaFxLink,
) {
    // Several params share a module, so distinct keeps one chip per module.
    ENGINE_PARAMS.filter { it.modulatable }.map { it.module }.distinct()
        .filter { it !in l.layers }   // already-added layers drop out of the picker
        .forEach { m -> Chip(m, false, modifier = Modifier.testTag("jspa-layer-$m"), compact = true, onClick = {
            // Adding a layer turns the lane on and seeds a start value at the default
            // for every modulatable param in the module.
            app.client.setJspaFxLayer(e.id, m, true)
            paramsForModule(m).filter { it.modulatable }.forEach { p ->
                app.client.setJspaFxStart(e.id, p.key, p.default)
            }
            layerState.value = m
            addingState.value = false
        }, tint = app.theme.colour(m)) }
}

/** The "left alone" row: tapping a chip resets that param's start to its default. */
@Composable
private fun FlowRowScope.layerEditorAloneChips(
    alone: List<uk.callevo.holly.engine.EngineParam>,
    app: AppState, e: uk.callevo.holly.app.JspaEffect,
) {
    BasicText("left alone", Modifier.padding(end = 3.dp), style = Type.label.copy(color = Palette.faint))
    alone.forEach { p -> Chip(p.name.lowercase(), false, dim = true, compact = true, onClick = {
        app.client.setJspaFxStart(e.id, p.key, p.default)
    }) }
}

/**
 * Dial moves edit the picked route's amount if one is picked, otherwise the param's start value.
 */
private fun dialRowApply(
    app: AppState, e: JspaEffect,
    base: Double, p: EngineParam, pickedState: MutableState<Int?>,
    routes: List<IndexedValue<JspaFxRow>>, at: Double,
) {
    val picked = pickedState.value
    // The picked number is matched against each route's own index, not its position in routes; if
    // no route has it, the dial falls back to the start value.
    val pickedRoute = picked?.let { idx -> routes.firstOrNull { it.index == idx } }
    if (pickedRoute != null) {
        val f = pickedRoute.value
        // The amount is the offset from base, clamped to -1..1: base 0.3, dial at 0.9 gives 0.6.
        app.client.setJspaFxRow(e.id, f.copy(amount = (at - base).coerceIn(-1.0, 1.0)), pickedRoute.index)
    } else {
        // The dial position is normalised, so it is converted to the param's own units before
        // storing.
        app.client.setJspaFxStart(e.id, p.key, normToValue(p, at))
    }
}

private fun dialRowToggle(i: Int, pickedState: MutableState<Int?>) {
    val current = pickedState.value
    // Tapping the picked route again unpicks it, sending the dial back to the start value.
    pickedState.value = if (current == i) null else i
}

private fun dialRowAddRoute(
    app: AppState, e: JspaEffect, s: JspaParam, p: EngineParam,
    routes: List<IndexedValue<JspaFxRow>>, addingState: MutableState<Boolean>,
    pickedState: MutableState<Int?>,
) {
    // New routes start at amount 0.25.
    app.client.setJspaFxRow(e.id, JspaFxRow(s.key, p.key, amount = 0.25))
    addingState.value = false
    pickedState.value = routes.size   // open the dial already aimed at the new route
}
