package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.paramsForModule
import uk.callevo.holly.net.JspaFxLink
import uk.callevo.holly.net.JspaParam
import java.util.Locale

/**
 * Edits which layers a link adds while the effect sounds, and the dials each layer sets or links.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LayerEditor(
    app: AppState,
    e: JspaEffect,
    l: JspaFxLink,
    table: List<JspaParam>,
) {
    // which layer is being edited; defaults to the first one on the link
    var layer by remember(e.id) { mutableStateOf(l.layers.firstOrNull()) }
    // The state is keyed on the effect id only, so a layer removed from the link would otherwise
    // stay selected; this falls back to the first layer, or null when none are left.
    if (layer !in l.layers) layer = l.layers.firstOrNull()
    var adding by remember(e.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // layer picker, plus the toggle for adding another layer
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            l.layers.forEach { m ->
                val on = m == layer
                Chip("${m.uppercase()}  ·  ${e.label}".lowercase(), on, { layer = m }, app)
            }
            Chip("+ add", adding, { adding = !adding }, app)
        }
        // while adding, only the choice of a new layer is shown
        if (adding) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Only modules not already on the link are offered, so a layer is never added
                // twice.
                app.modules.filterNot { it in l.layers }.forEach { m ->
                    DataChip("+ ${m.uppercase()}", {
                        // Finds this track's link inside the edit, creating and appending one if
                        // it is missing, then adds the layer.
                        app.jspaEffectEdit(e.id) { x ->
                            (x.links.firstOrNull { it.track == l.track }
                                ?: JspaFxLink(track = l.track).also { x.links.add(it) }).layers.add(m)
                        }
                        // The new layer is selected and the picker closed so its dials show
                        // straight away.
                        layer = m
                        adding = false
                    }, app)
                }
            }
            // While adding, the dial editor for the current layer is skipped entirely.
            return@Column
        }
        layer?.let { m ->
            BasicText(
                "${m.uppercase(Locale.ROOT)} - while ${e.label.lowercase(Locale.ROOT)} sounds",
                style = Type.label.copy(color = app.theme.colour(m), fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
            )
            val dials = paramsForModule(m).filter { it.modulatable }
            val sets = l.sets.toMap()
            // only the dials that are set or linked show up here; the rest stay
            // out of the way, reachable through the chips below
            val shown = dials.filter { it.key in sets || l.rows.any { r -> r.key == it.key } }
            shown.forEach { p ->
                DialRow(app, e, l, p, sets[p.key], table)
            }
            val alone = dials.filterNot { it in shown }
            if (alone.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    alone.forEach { p ->
                        DataChip("+ ${p.label}".lowercase(), {
                            app.jspaEffectEdit(e.id) { x ->
                                x.links.forEach { nl ->
                                    if (nl.sets.none { it.first == p.key })
                                        // The default goes to every link of the effect lacking
                                        // this key, not just this one; it is midway between the
                                        // dial's min and max, so 20 and 80 give 50.
                                        nl.sets.add(p.key to ((p.min + p.max) / 2))
                                }
                            }
                        }, app)
                    }
                }
            }
        } ?: BasicText(
            "Nothing yet: + Add a Holly effect for ${e.label.lowercase(Locale.ROOT)} to bring.",
            style = Type.label.copy(color = Palette.faint),
        )
    }
}
