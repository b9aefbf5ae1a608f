package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JSPA_EFFECTS
import uk.callevo.holly.app.jspaEffectOf
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.text
import uk.callevo.holly.net.ModRoute
import uk.callevo.holly.net.SlotAddress

/**
 * This small rounded shape is shared by tabs, effect rows and route rows so their highlights
 * match.
 */
private val ModButton = RoundedCornerShape(2.dp)

/** Groups the sources into the popup's tabs, each tab named by the family its sources belong to. */
private fun groupSources(sources: List<ModSource>): List<Pair<String, List<ModSource>>> =
    sources
        .groupBy { s ->
            when (s.kind) {
                "jspa" -> "jspa"
                "lfo" -> "lfo"
                "envelope" -> "env"
                "external" -> "midi"
                "analysis" -> "analysis"
                "clock", "grid", "process" -> "live"
                "note" -> "mpe"
                else -> "other"
            }
        }
        .toList()

@Composable
private fun SourceTab(
    name: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(ModButton)
            .background(if (selected) Palette.rim else Color.Unspecified)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(name, style = Type.label.merge(TextStyle(color = if (selected) Palette.ink else Palette.dim)))
        if (holds) {
            Canvas(Modifier.size(5.dp).align(Alignment.TopEnd).offset(x = 2.dp, y = (-1).dp)) {
                drawCircle(Palette.accent)
            }
        }
    }
}

@Composable
private fun EffectRow(
    label: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ModButton)
            .background(if (selected) Palette.rim else Color.Unspecified)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            modifier = Modifier.weight(1f),
            style = Type.readout.merge(TextStyle(color = if (selected) Palette.ink else Palette.text)),
        )
        if (holds) {
            Canvas(Modifier.size(6.dp).offset(x = 3.dp)) { drawCircle(Palette.accent) }
        }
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
                        .clip(ModButton)
                        .background(
                            if (picked.value == id) Palette.lane.copy(alpha = 0.22f)
                            else Palette.surface0.copy(alpha = 0f)
                        )
                        .clickable { picked.value = if (picked.value == id) null else id }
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
                        color = Palette.lane,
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
                        center = 0.5,
                        color = Palette.lane,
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
                .drawBehind { drawLine(Palette.rim, Offset(0f, size.height), Offset(size.width, size.height)) }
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
        // Only the selected tab's group is drawn. Tab names are unique keys from groupBy, so this
        // loop runs at most once, and not at all when there are no sources.
        for ((name, group) in groups.filter { it.first == tab }) {
            if (name == "jspa") {
                // Effects keep the order of JSPA_EFFECTS. Only effects with at least one source in
                // this tab are listed.
                val effects = JSPA_EFFECTS.filter { e ->
                    group.any { s -> s.jspa?.let { jspaEffectOf(it) } == e }
                }
                var effect by remember(at, keys) {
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
                                effect == e,
                                holds,
                                Modifier.testTag("jspa-effect-" + e.id),
                                onClick = { effect = e },
                            )
                        }
                    }
                    FlowRow(
                        Modifier.weight(1f).padding(start = 4.dp, end = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        for (source in group.filter { s -> s.jspa?.let { jspaEffectOf(it) } == effect }) {
                            val id = source.id
                            val onRoute = picked.value == id
                            Chip(
                                if (id in routed) "\u25cf " + source.menuLabel else source.menuLabel,
                                onRoute,
                                Modifier.testTag("mod-source-" + id),
                                onClick = {
                                    if (onRoute) {
                                        picked.value = null
                                    } else {
                                        // The pressed source becomes the picked one, so its route
                                        // highlights above. The route applies to the modulatable
                                        // parameters only.
                                        picked.value = id
                                        app.addRoute(id, modulatable, at)
                                    }
                                },
                            )
                        }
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
                for (source in group) {
                    val id = source.id
                    val onRoute = picked.value == id
                    Chip(
                        if (id in routed) "\u25cf " + source.menuLabel else source.menuLabel,
                        onRoute,
                        Modifier.testTag("mod-source-" + id),
                        onClick = {
                            if (onRoute) {
                                // Pressing the picked source only unpicks it. The route stays.
                                picked.value = null
                            } else {
                                // The pressed source becomes the picked one. The route applies to
                                // the modulatable parameters only.
                                picked.value = id
                                app.addRoute(id, modulatable, at)
                            }
                        },
                    )
                }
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
