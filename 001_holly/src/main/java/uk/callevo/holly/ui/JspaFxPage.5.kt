package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.text
import uk.callevo.holly.engine.valueToNorm
import uk.callevo.holly.net.JspaFxLink
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.SlotAddress

/**
 * One row per parameter: a dot that sets or clears the parameter's start value, its name, a range
 * bar with one mark per route, the current value and a reset. The parameter's routes, and a picker
 * for adding one, wrap beneath the row.
 *
 * Where the parameter's module is loaded in the rack, the bar also shows the live modulated value.
 */
@Composable
private fun DialRow(app: AppState, e: JspaEffect, l: JspaFxLink, p: EngineParam, on: Double?, table: List<JspaParam>) {
  val routes = l.rows.withIndex().filter { it.value.key == p.key }
  // which of the parameter's routes is selected; a parameter can have several.
  var picked by remember(e.id, p.key) { mutableStateOf<Int?>(null) }
  // route indices come from the position in l.rows, so a picked index whose route is gone is
  // dropped here rather than left pointing at another row.
  if (picked != null && routes.none { it.index == picked }) picked = null
  // whether the list of sources to add a route from is open.
  var adding by remember(e.id, p.key) { mutableStateOf(false) }
  // the bar's base is the start value when set, else the parameter's default.
  val base = valueToNorm(p, on ?: p.default)
  // the first loaded chain whose rack holds this parameter's module, for the live mark.
  val rack by app.client.rack.collectAsState()
  // a loaded chain number outside the rack, or a chain without the module, is skipped; with no
  // match there is no live mark.
  val liveAt = l.loaded.firstNotNullOfOrNull { n ->
    val ch = n.toInt()
    rack.chain.getOrNull(ch)?.let { chain ->
      chain.indexOf(p.module).takeIf { it >= 0 }?.let { SlotAddress(ch, it) }
    }
  }
  val t = app.client.telemetry
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // the dot: filled when a start value is set; a tap sets or clears it.
      Box(Modifier.size(14.dp).clip(CircleShape)
        .clickable { if (on != null) app.client.clearJspaFxStart(e.id, p.key) else app.client.setJspaFxStart(e.id, p.key, p.default) }
        .testTag("jspa-dot-${e.id}-${p.key}"), contentAlignment = Alignment.Center) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (on != null) Palette.lane else Palette.surface0)
          .border(1.dp, if (on != null) Palette.lane else Palette.faint, CircleShape))
      }
      BasicText(p.name, Modifier.width(78.dp),
        style = Type.readout.copy(color = if (on != null) Palette.ink else Palette.dim), maxLines = 1)
      // one mark per route: its depth and whether it is the picked one.
      val reaches = routes.map { it.value.depth to (it.index == picked) }
      val live = liveAt?.let { a ->
        remember(t, a, p) {
          val at = {
            t.frame // read so the mark follows each telemetry frame.
            t.modulated(a, p.key)?.let { valueToNorm(p, it) }
          }
          at
        }
      }
      RangeBar(base, set = on != null, reaches = reaches, live = live, modifier = Modifier.weight(1f)
        .testTag("jspa-bar-${e.id}-${p.key}"),
        onDrag = { at ->
          if (routes.size == 1) {
            picked = routes.first().index
            // the depth is the drag position less the base, kept within -1..1; with base 0.3, a
            // drag to 0.9 gives 0.6 and a drag to 0.0 gives -0.3.
            app.client.setJspaFxDepth(e.id, p.key, (at - base).coerceIn(-1.0, 1.0))
          } else {
            picked = null
          }
        })
      // without a start value the parameter keeps whatever the module has.
      BasicText(if (on != null) p.text(on) else "as set", Modifier.width(52.dp),
        style = Type.readout.copy(color = if (on != null) Palette.ink else Palette.faint), maxLines = 1)
      // reset to the parameter's default.
      BasicText("↺", Modifier.clickable { app.client.setJspaFxStart(e.id, p.key, p.default) }.padding(horizontal = 2.dp),
        style = Type.readout.copy(color = Palette.dim))
    }
    // the routes, beneath the bar so the bar keeps the full width.
    FlowRow(Modifier.padding(start = 20.dp),
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalArrangement = Arrangement.spacedBy(3.dp)) {
      routes.forEach { (ri, r) ->
        Route(r, table, picked = ri == picked,
          onPick = { picked = if (picked == ri) null else ri },
          onClear = { app.client.setJspaFxRoute(e.id, r.key, r.slot, 0.0); if (picked == ri) picked = null })
      }
      if (!adding) {
        BasicText(if (routes.isEmpty()) "route" else "+", Modifier
          .clip(RectangleShape).border(1.dp, Palette.lane.copy(0.5f), RectangleShape).clickable { adding = true }
          .padding(horizontal = 5.dp, vertical = 1.dp),
          style = Type.readout.copy(color = Palette.lane.copy(0.85f)))
      } else {
        table.forEach { src ->
          val taken = routes.any { it.value.slot == src.id }
          val free = !taken
          BasicText(src.short + if (taken) "*" else "", Modifier
            .clip(RectangleShape).border(1.dp, if (taken) Palette.lane else Palette.faint, RectangleShape)
            .then(if (free) Modifier.clickable {
              // a new route starts at depth 0, so adding it does not move the value, and the
              // picker closes.
              app.client.setJspaFxRoute(e.id, p.key, src.id, depth = 0.0); adding = false
            } else Modifier)
            .padding(horizontal = 5.dp, vertical = 1.dp),
            style = Type.readout.copy(color = if (taken) Palette.lane else if (free) Palette.ink else Palette.dim))
        }
        BasicText("×", Modifier.clickable { adding = false }.padding(horizontal = 3.dp),
          style = Type.readout.copy(color = Palette.faint))
      }
    }
  }
}
