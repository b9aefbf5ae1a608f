package uk.callevo.holly.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.app.jspaSettingsOf
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.text
import uk.callevo.holly.net.JspaFxRow
import uk.callevo.holly.net.JspaParam

// The chips beneath one dial: a chip per route, and for the picked route its follow / curve /
// remove switches; then the add chip and, while adding, one chip per jspa source to route.
@Composable
private fun FlowRowScope.dialRowItems(
    routes: List<IndexedValue<JspaFxRow>>,
    table: List<JspaParam>,
    p: EngineParam,
    base: Double,
    e: JspaEffect,
    picked: MutableState<Int?>,
    app: AppState,
    adding: MutableState<Boolean>,
) {
    for ((i, r) in routes) {
        val sel = picked.value == i
        // A source missing from the table falls back to the text after its first dot, so "a.b"
        // reads "b"; with no dot the whole key shows.
        val srcname = table.firstOrNull { it.key == r.jspa }?.let { getGridLabel(jspaSource(it.key, it.name)) } ?: r.jspa.substringAfter('.')
        // The route's level is the dial's base plus its depth, clamped to 0..1; base 0.8 with
        // depth 0.3 shows as 1.0.
        val want = (base + r.depth).coerceIn(0.0, 1.0)
        val behind = normToValue(p, want)
        val rstr = text(p, behind)
        // The follow factor is shown only when it differs from 1.
        val verb = if (r.follow != 0.0) "= jspa $srcname${if (r.follow != 1.0) " ×${r.follow}" else ""}" else "+ jspa $srcname → $rstr"
        Chip(verb, sel, Modifier.testTag("jspa-route-${e.id}-$i"),
            outlined = true, tint = Palette.lane, onClick = { picked.value = if (picked.value == i) null else i })
        if (picked.value == i) {
            val source = table.firstOrNull { it.key == r.jspa }
            // Switching to follow uses followScale for this source and param; switching back sets
            // follow to 0.0, which means push.
            Chip(if (r.follow != 0.0) "follow" else "push", r.follow != 0.0,
                Modifier.width(44.dp).testTag("jspa-follow-${e.id}-$i"),
                outlined = true, dim = true,
                onClick = { app.client.setJspaFxRow(e.id, r.copy(follow = if (r.follow != 0.0) 0.0 else followScale(source, p)), i) })
            // The curve switch is shown only for push routes.
            if (r.follow == 0.0)
                Chip("inv", r.curve == "inv", Modifier.width(30.dp),
                    outlined = true, dim = true,
                    onClick = { app.client.setJspaFxRow(e.id, r.copy(curve = if (r.curve == "inv") "lin" else "inv"), i) })
            Chip("x", false, Modifier.width(22.dp),
                outlined = true, dim = true, tint = Palette.error,
                onClick = { app.client.clearJspaFxRow(e.id, i); picked.value = null })
        }
    }
    Chip(if (adding.value) "from…" else "+", adding.value, Modifier.widthIn(min = 22.dp).testTag("jspa-add-${e.id}-${p.key}"),
        outlined = true, dim = !adding.value, onClick = { adding.value = !adding.value })
    if (adding.value) {
        val lane = e.label.lowercase()
        BasicText("from jspa's $lane:", Modifier.align(Alignment.CenterVertically), Type.label.copy(color = Palette.faint))
    }
    if (adding.value) {
        // Picking a source appends a push route at index routes.size with zero depth and a linear
        // curve, then closes adding and clears the pick.
        jspaSettingsOf(e, table).forEach { s ->
            Chip(getGridLabel(jspaSource(s.key, s.name)), false,
                outlined = true, onClick = {
                    app.client.setJspaFxRow(e.id, JspaFxRow(s.key, p.key, 0.0, "lin", 0.0), routes.size)
                    adding.value = false
                    picked.value = null
                })
        }
    }
}
