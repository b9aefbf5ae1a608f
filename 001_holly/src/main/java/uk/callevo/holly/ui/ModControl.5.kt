package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.ModState
import uk.callevo.holly.net.SlotAddress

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
private fun groupSourcesController(l: String): Boolean =
    l.startsWith("manual") || l.startsWith("jspa")

// === the popup body ======================================================

/** The popup's selected subtab. */
private fun modPopupTab(tab: MutableState<String>): String = tab.value
private fun setModPopupTab(tab: MutableState<String>, s: String) { tab.value = s }

/** With a source picked, move all of its routes over to [s] and pick [s];
 *  otherwise route [s] to every modulatable knob at half depth, unless it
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
            // New routes start at depth 0.5, with null enabled and index.
            app.client.setModCell(at, it.key, 0.5, s.lane, s.trigger, s.mode, null, null, s.jspa, if (s.jspa != null) true else null)
        }
    }
}

/** The popup's selected JSPA effect. */
private fun modPopupEffect(effect: MutableState<JspaEffect>): JspaEffect = effect.value
private fun setModPopupEffect(effectState: MutableState<JspaEffect>, effect: JspaEffect) { effectState.value = effect }
