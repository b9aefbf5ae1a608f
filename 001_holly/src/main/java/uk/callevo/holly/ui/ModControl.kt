package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.SlotAddress

/**
 * At most three source chips are drawn and the rest collapse into one "+N" chip, so five sources
 * show three chips and "+2".
 */
private const val SHOWN = 3

private val ModButton = RoundedCornerShape(4.dp)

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

  // Toggles this param's popup and focuses its first route.
  fun toggle(open: Boolean, menuAt: ModMenuAt) {
    app.modMenu = if (open) null else menuAt
    app.modAddTap = null
    app.modAddSource = app.modRoutes.first.firstOrNull()?.sourceId
  }

  Box {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
      if (bySource.isEmpty()) {
        RouteChip("+" + (prefix ?: ""), inline, Palette.lane.copy(alpha = 0.7f),
          if (open) 0.32f else 0.1f, if (open) 0.9f else 0.45f, null,
          "mod-chip-" + keys.joinToString("+")) { toggle(open, menuAt) }
      } else {
        bySource.take(SHOWN).forEachIndexed { i, r ->
          val on = routes.any { it.sourceId == r.sourceId && it.enabled }
          val winning = r.sourceId == focus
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
            if (winning) (if (open) 0.36f else if (on) 0.24f else 0.1f) else 0.04f,
            if (winning) 0.9f else 0.4f, if (winning && on) Palette.ink else null,
            if (i == 0) "mod-chip-" + keys.joinToString("+") else "mod-chip-" + keys.joinToString("+") + "-" + i,
          ) {
            // The focused route toggles the popup; any other route focuses and opens it, flipping set⇄toggle.
            if (winning) toggle(open, menuAt) else {
              if (app.modMenu != menuAt) app.modAddWindow = 0 // a fresh popup opens zoomed out
              app.modMenu = menuAt; app.modAddTap = null; app.modAddSource = r.sourceId
              val targetMode = if (r.mode == "toggle") "set" else "toggle"
              val target = ModRoute(r.at, r.sourceId, end = r.end,
                invert = r.invert, mode = targetMode)
              // The shape is checked against the engine's lanes, triggers and modes rather than
              // the client's mod state.
              val shape = shapeSig(app, modSources(app.engineModLanes, app.engineModTriggers, app.engineModModes), target)
              // A blocked shape changes no route, but the popup has already been opened and
              // focused on this source above.
              if (!shape.blocked) {
                // A matching signature means the mode flip keeps the same shape, so the route is
                // edited in place; otherwise it is swapped in.
                if (shape.finalSig == r.shapeSig()) app.floodSame(target, null, emptySet()) // edit in place
                else app.applyPop(target) // swap
              }
            }
          }
        }
        // Overflow chip: toggles the popup.
        if (bySource.size > SHOWN) RouteChip("+${bySource.size - SHOWN}", inline, Palette.lane, 0.04f, 0.4f, null,
          "mod-chip-more-" + keys.joinToString("+")) { toggle(open, menuAt) }
      }
    }
    if (open) ModPopup(app, at, params) { app.modMenu = null }
  }
}
