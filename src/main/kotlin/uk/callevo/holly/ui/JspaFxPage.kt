package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.collections.IndexedValue
import kotlin.collections.getOrNull
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.JSPA_EFFECTS
import uk.callevo.holly.app.JspaEffect
import uk.callevo.holly.app.jspaSettingsOf
import uk.callevo.holly.engine.ENGINE_PARAMS
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.paramsForModule
import uk.callevo.holly.engine.text
import uk.callevo.holly.engine.valueToNorm
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.net.ChannelFollow
import uk.callevo.holly.net.JspaFxLink
import uk.callevo.holly.net.JspaFxRow
import uk.callevo.holly.net.JspaParam
import uk.callevo.holly.net.RackState
import uk.callevo.holly.net.SlotAddress

@Composable
fun JspaFxPage(app: AppState) {
    JspaFxMap(app)
}

/** One section per jspa effect: its head and, while open, its settings rows. */
@Composable
fun JspaFxMap(app: AppState) {
    // Each state is collected so the page recomposes whenever the client updates it.
    val rack = app.client.rack.collectAsState()
    val follow = app.client.follow.collectAsState()
    val audioLink = app.client.audioLink.collectAsState()
    val jspaParams = app.client.jspaParams.collectAsState()
    val effects = app.client.jspaFx.collectAsState()
    // Opened by hand; an effect that is sounding opens by itself anyway.
    val opened = remember { mutableStateOf(emptySet<String>()) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One readout per rack channel.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("JSPA FX",
                Modifier.weight(1f),
                style = Type.label.copy(color = Palette.dim,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
            )
            BasicText(
                (0 until rack.value.channels).joinToString("  ") { g ->
                    followLabel(rack.value, follow.value, g)
                },
                style = Type.readout.copy(color = Palette.faint),
            )
        }

        // Only one note shows: a missing engine outranks an empty parameter table.
        if (effects.value.isEmpty()) {
            SettingsNote("This engine does not load jspa's effects.")
        } else if (jspaParams.value.isEmpty()) {
            // Nothing has said what it has yet, or there is no jspa listening at all.
            SettingsNote(
                if (audioLink.value?.state == "up")
                    "jspa has not said what it has yet."
                else
                    "No jspa attached. Nothing loads until one is: the chains are as you left them.",
            )
        }

        for (fx in JSPA_EFFECTS) {
            // Effects this engine does not load are skipped, so the list follows JSPA_EFFECTS
            // order but may show fewer.
            val link = effects.value.firstOrNull { it.id == fx.id } ?: continue
            // Channel indices run from 0 below the rack's channel count; with no channels nothing
            // is lit.
            val lit = (0 until rack.value.channels).filter { g -> sounding(follow.value, audioLink.value, fx, g) }
            // A section sounding on any channel stays open even after it is closed by hand, until
            // it stops sounding.
            val open = fx.id in opened.value || lit.isNotEmpty()
            EffectHead(
                fx.label, open, link.rows.size,
                // The routes count only while it sounds here.
                sounding = lit.joinToString("") { g -> chainName(rack.value, g) },
                loaded = link.loaded.joinToString("") { g -> chainName(rack.value, g) },
                on = link.on,
                onOpen = { toggleOpened(opened, fx) },
                onLoads = { app.client.setJspaFx(fx.id, !link.on) },
                modifier = Modifier.testTag("jspa-fx-${fx.id}"),
            )
            // Settings rows are only composed while the section is open; closed ones show just the
            // head.
            if (!open) continue
            SettingsRows { effectRows(app, fx, link, jspaParams) }
        }

        SettingsNote(
            "A loaded effect goes into the chain's first empty slot, or uses one already there;" +
            " one you put there yourself is never taken out." +
            " Its routes count only while the effect sounds, and fade as it is let go.",
        )
    }
}

@Composable
private fun EffectHead(
    label: String,
    open: Boolean,
    routeCount: Int,
    sounding: String,
    loaded: String,
    on: Boolean,
    onOpen: () -> Unit,
    onLoads: () -> Unit,
    modifier: Modifier,
) {
    // An empty sounding string means nothing is playing; it drives both the tint and the dot
    // readout.
    val hot = sounding.isNotEmpty()
    // Keyed on onLoads, so Chip gets the same lambda instance across recompositions until a
    // different onLoads is passed.
    val onLoadsClick = remember(onLoads) { { onLoads() } }
    Row(
        modifier.fillMaxWidth().height(28.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(
                if (hot) Palette.lane.copy(alpha = 0.16f)
                else Palette.surface0.copy(alpha = 0.5f)
            )
            .clickable(onClick = onOpen)
            .padding(start = 6.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chevron(
            if (open) ChevronWay.DOWN else ChevronWay.RIGHT,
        )
        // One line only, so the label fits the 28dp row height.
        BasicText(label, style = Type.body.copy(color = if (on) Palette.ink else Palette.faint), maxLines = 1)
        if (hot) {
            BasicText(
                "● $sounding",
                style = Type.readout.copy(color = Palette.lane),
            )
        }
        if (loaded.isNotEmpty()) {
            BasicText(
                "on $loaded",
                style = Type.readout.copy(color = Palette.dim),
            )
        }
        // Weighted spacer pushes the route count and chip to the row's end.
        Box(Modifier.weight(1f))
        // Route count, blank when there are none.
        BasicText(
            if (routeCount == 0) "" else routeCount.toString(),
            style = Type.readout.copy(color = Palette.faint),
        )
        // The fixed width keeps the row from shifting when the text flips between "loads" and
        // "off".
        Chip(if (on) "loads" else "off", on, Modifier.width(44.dp), false, true, true, onClick = onLoadsClick)
    }
}

// Adds the three stutter settings rows.
private fun SettingsRowsScope.stutterRows(app: AppState) {
    row { stutterRowsRepeats(app) }
    row { stutterDarkRow(app) }
    row { stutterFlashCapRow(app) }
}

// A beat-based source driving a bar-based target moves a quarter as far.
fun followScale(from: JspaParam?, to: EngineParam): Double =
    if (from?.unit == "beats" && to.unit.trim() == "bar") 0.25 else 1.0

// The master chain is shown as "M", the others as letters from "A".
private fun chainName(rack: RackState, row: Int): String =
    if (row == rack.masterChain) "M" else ('A' + row).toString()

// Audio channel a chain follows, or -1 when it follows nothing.
private fun followed(follow: List<ChannelFollow>, ch: Int): Int =
    follow.getOrNull(ch)?.audio ?: -1

// True when the followed audio channel has one of the effect's modules (or the effect itself) engaged.
private fun sounding(follow: List<ChannelFollow>, link: AudioLinkState?, e: JspaEffect, ch: Int): Boolean {
    val audio = followed(follow, ch)
    if (audio >= 0) {
        // A missing link, engaged list or channel entry counts as not sounding, because null never
        // equals true.
        if (link?.engaged?.getOrNull(audio)?.any { it in e.modules || it == e.id } == true) {
            return true
        }
    }
    return false
}

private fun followLabel(rack: RackState, follow: List<ChannelFollow>, ch: Int): CharSequence {
    val audio = followed(follow, ch)
    // Audio channels are shown one-based, so audio 0 reads "jspa 1".
    return "${chainName(rack, ch)} \u2190 ${if (audio < 0) "nothing" else "jspa ${audio + 1}"}"
}

private fun toggleOpened(opened: MutableState<Set<String>>, e: JspaEffect) {
    // Assigns a new set rather than changing the old one, so the state sees the change.
    opened.value = if (e.id in opened.value) opened.value - e.id else opened.value + e.id
}

private fun SettingsRowsScope.effectRows(app: AppState, e: JspaEffect, l: JspaFxLink, table: State<List<JspaParam>>) {
    if (e.id == "stutter") {
        stutterRows(app)
    }
    if (e.id == "filter") {
        row { FilterGate(app, l) }
    }
    if (l.noSlot.isNotEmpty()) {
        row {
            SettingsTextRow(
                "No empty slot for ${l.noSlot.joinToString(", ")}: free one on that chain.",
                Palette.warning,
            )
        }
    }
    row { LayerEditor(app, e, l, table.value) }
}

// Filter frequencies are mapped logarithmically from 20 Hz over the given span.
private fun toNorm(span: Double, hz: Double): Double =
    (ln(hz / 20.0) / span).coerceIn(0.0, 1.0)

/**
 * Inverse of toNorm, but the input is not clamped. With span = ln(1000), n = 1 gives 20 kHz.
 */
private fun toHz(span: Double, n: Double): Double =
    20.0 * exp(n * span)

/**
 * Both branches truncate rather than round: 1550 Hz shows as "1.5 kHz" and 999.9 Hz as "999 Hz".
 */
private fun hzText(hz: Double): String =
    if (hz >= 1000.0) "${(hz / 100).toInt() / 10.0} kHz" else "${hz.toInt()} Hz"

// The stutter section of the page: a toggle per channel, then a row of chips
// that sets how dark a repeat sits on every channel at once.
internal fun stutterRows(app: AppState): List<@Composable () -> Unit> = listOf(
    {
        val follow by app.client.follow.collectAsState()
        val rack by app.client.rack.collectAsState()
        Column {
            for (ch in 0 until rack.channels) {
                // A channel with no follow entry yet counts as stuttering.
                val on = follow.getOrNull(ch)?.stutter ?: true
                SettingsToggleRow(
                    "${'A' + ch} repeats its clip",
                    on,
                    "loops a long repeat, holds a short one"
                ) {
                    // Sends the inverse of what's shown, so a missing entry's first tap turns
                    // stutter off.
                    app.client.setFollow(ch, stutter = !on)
                }
            }
        }
    },
    {
        val follow by app.client.follow.collectAsState()
        val rack by app.client.rack.collectAsState()
        // Chips appear only once channel 0 has a follow entry, and its stutterDark alone decides
        // which chip is lit.
        follow.firstOrNull()?.let { f0 ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (d in listOf(0.0, 0.25, 0.5, 0.75)) {
                    // Lit within 0.01 of the preset, so 0.2501 still lights 25%; a value between
                    // presets lights none.
                    Chip(
                        "${(d * 100).toInt()}%",
                        abs(f0.stutterDark - d) < 0.01,
                        dense = true
                    ) {
                        // Sets every channel, one call each, including channels without a follow
                        // entry.
                        for (ch in 0 until rack.channels) {
                            app.client.setFollow(ch, stutterDark = d)
                        }
                    }
                }
            }
        }
    }
)

// The stutter section of the page: a toggle per channel.
@Composable
private fun stutterRowsRepeats(app: AppState) {
    val follow by app.client.follow.collectAsState()
    val rack by app.client.rack.collectAsState()
    Column {
        for (ch in 0 until rack.channels) {
            // A channel with no follow entry yet counts as stuttering.
            val on = follow.getOrNull(ch)?.stutter ?: true
            SettingsToggleRow(
                "${'A' + ch} repeats its clip",
                on,
                "loops a long repeat, holds a short one"
            ) {
                // Sends the inverse of what's shown, so a missing entry's first tap turns
                // stutter off.
                app.client.setFollow(ch, stutter = !on)
            }
        }
    }
}

// A row of chips that sets how dark a repeat sits on every channel at once. The first channel's
// stutterDark alone decides which chip is lit.
@Composable
private fun stutterDarkChips(f0: ChannelFollow, rack: State<RackState>, app: AppState) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (d in listOf(0.0, 0.25, 0.5, 0.75)) {
            // Lit within 0.01 of the preset, so 0.2501 still lights 25%; a value between
            // presets lights none.
            Chip(
                "${(d * 100).toInt()}%",
                abs(f0.stutterDark - d) < 0.01,
                dense = true
            ) {
                // Sets every channel, one call each, including channels without a follow
                // entry.
                for (ch in 0 until rack.value.channels) {
                    app.client.setFollow(ch, stutterDark = d)
                }
            }
        }
    }
}

// ---- Settings: stutter ------------------------------------------------------

// The "Dark" row, read from the first channel's follow settings.
@Composable
private fun stutterDarkRow(app: AppState) {
    val follows = app.client.follow.collectAsState()
    val rack = app.client.rack.collectAsState()
    // An empty follow list falls back to a default ChannelFollow, so the row still renders.
    val f = follows.value.getOrNull(0) ?: ChannelFollow()
    SettingsControlRow(
        label = "Dark",
        note = "of each repeat",
    ) {
        stutterDarkChips(f, rack, app)
    }
}

// On while the first channel has a flash cap; toggling turns the cap off,
// or back on at 3 a second, on every channel of the rack.
@Composable
private fun stutterFlashCapRow(app: AppState) {
    val follows = app.client.follow.collectAsState()
    val rack = app.client.rack.collectAsState()
    val f = follows.value.getOrNull(0) ?: ChannelFollow()
    // Only the first channel decides the checked state, so a toggle can overwrite differing caps
    // on the other channels with one value.
    val orig = f.stutterCapHz > 0.0
    SettingsToggleRow(
        label = "Flash cap",
        on = orig,
        note =
            if (orig) {
                "no more than ${f.stutterCapHz.toInt()} dark flashes a second"
            } else {
                "off: a fast stutter strobes"
            },
    ) {
        val rackState = rack.value
        // Flip from what the first channel showed: any positive cap turns off (0.0), otherwise set
        // 3.0.
        val cap = if (orig) 0.0 else 3.0
        // With zero channels the loop runs no times and nothing changes.
        for (i in 0 until rackState.channels) {
            app.client.setFollow(i, stutterCapHz = cap)
        }
    }
}

// One tab per layer of the link, then the chip that opens the add picker.
@Composable
private fun FlowRowScope.layerEditorContent(
    l: JspaFxLink,
    app: AppState,
    layerState: MutableState<String>,
    addingState: MutableState<Boolean>,
    e: JspaEffect,
) {
    // Tab labels count from 1. A tab shows selected only while the add picker is closed.
    l.layers.forEachIndexed { i, name ->
        LayerTab(
            label = "${i + 1} $name",
            colour = app.theme.colour(name),
            selected = layerState.value == name && !addingState.value,
            onPick = {
                layerState.value = name
                addingState.value = false
            },
            onRemove = { app.client.setJspaFxLayer(e.id, name, false) },
        )
    }
    // The tag carries the effect id so each link's add chip can be told apart.
    Chip(
        label = "+ Add",
        selected = addingState.value,
        trailingExpand = true,
        modifier = Modifier.testTag("jspa-layer-add-${e.id}"),
        onClick = { addingState.value = !addingState.value },
    )
}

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
    val layer = remember(e.id) { mutableStateOf(l.layers.firstOrNull() ?: "") }
    // The state is keyed on the effect id only, so a layer removed from the link would otherwise
    // stay selected; this falls back to the first layer, or none when none are left.
    if (layer.value !in l.layers) layer.value = l.layers.firstOrNull() ?: ""
    val adding = remember(e.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // layer picker, plus the toggle for adding another layer
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            layerEditorContent(l, app, layer, adding, e)
        }
        // while adding, only the choice of a new layer is shown
        if (adding.value) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Only modules not already on the link are offered, so a layer is never added
                // twice.
                layerEditorChips(app, e, layer, adding, l)
            }
            // While adding, the dial editor for the current layer is skipped entirely.
            return@Column
        }
        layer.value.takeIf { it in l.layers }?.let { m ->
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
                    layerEditorAloneChips(alone, app, e)
                }
            }
        } ?: BasicText(
            "Nothing yet: + Add a Holly effect for ${e.label.lowercase(Locale.ROOT)} to bring.",
            style = Type.label.copy(color = Palette.faint),
        )
    }
}

/**
 * A small rounded tab tinted with [colour]: tapping the label calls [onPick], tapping the "×" calls
 * [onRemove]. The selected tab gets a stronger fill and border.
 */
@Composable
private fun LayerTab(
    label: String,
    colour: androidx.compose.ui.graphics.Color,
    selected: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners; the border is given
    // its own shape. A selected tab fills at 0.24 alpha with a 0.9 border, an unselected one at
    // 0.06 and 0.4.
    Row(
        modifier = Modifier
            .height(22.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colour.copy(alpha = if (selected) 0.24f else 0.06f))
            .border(1.dp, colour.copy(alpha = if (selected) 0.9f else 0.4f), RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding sits inside the clickable, so it is part of the tap area. One line keeps the
        // label within the 22dp height.
        BasicText(
            label,
            modifier = Modifier.clickable(onClick = onPick).padding(horizontal = 6.dp),
            style = Type.readout.copy(color = if (selected) Palette.ink else colour),
            maxLines = 1,
        )
        // A separate click target, so removing a tab never picks it.
        BasicText(
            "×", // ×
            modifier = Modifier.clickable(onClick = onRemove).padding(start = 1.dp, end = 5.dp),
            style = Type.readout.copy(color = Palette.dim),
        )
    }
}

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
        app.client.setJspaFxRow(e.id, f.copy(depth = (at - base).coerceIn(-1.0, 1.0)), pickedRoute.index)
    } else {
        // The dial position is normalised, so it is converted to the param's own units before
        // storing.
        app.client.setJspaFxStart(e.id, p.key, p.normToValue(at))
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
    app.client.setJspaFxRow(e.id, JspaFxRow(s.key, p.key, depth = 0.25))
    addingState.value = false
    pickedState.value = routes.size   // open the dial already aimed at the new route
}


/**
 * One row per parameter: a dot that sets or clears the parameter's start value, its name, a range
 * bar with one mark per route, the current value and a reset. The parameter's routes, and a picker
 * for adding one, wrap beneath the row.
 *
 * Where the parameter's module is loaded in the rack, the bar also shows the live modulated value.
 */
@Composable
private fun DialRow(app: AppState, e: JspaEffect, l: JspaFxLink, p: EngineParam, start: Double?, table: List<JspaParam>) {
  val routes = l.rows.withIndex().filter { it.value.key == p.key }
  // which of the parameter's routes is selected; a parameter can have several.
  val picked = remember(e.id, p.key) { mutableStateOf<Int?>(null) }
  // route indices come from the position in l.rows, so a picked index whose route is gone is
  // dropped here rather than left pointing at another row.
  if (picked.value != null && routes.none { it.index == picked.value }) picked.value = null
  // whether the list of sources to add a route from is open.
  val adding = remember(e.id, p.key) { mutableStateOf(false) }
  // the bar's base is the start value when set, else the parameter's default.
  val base = p.valueToNorm(start ?: p.default)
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
        .clickable { if (start != null) app.client.clearJspaFxStart(e.id, p.key) else app.client.setJspaFxStart(e.id, p.key, p.default) }
        .testTag("jspa-dot-${e.id}-${p.key}"), contentAlignment = Alignment.Center) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (start != null) Palette.lane else Palette.surface0)
          .border(1.dp, if (start != null) Palette.lane else Palette.faint, CircleShape))
      }
      BasicText(p.name, Modifier.width(78.dp),
        style = Type.readout.copy(color = if (start != null) Palette.ink else Palette.dim), maxLines = 1)
      // one mark per route: its depth and whether it is the picked one.
      val reaches = routes.map { it.value.depth to (it.index == picked.value) }
      val live = liveAt?.let { a ->
        remember(t, a, p) {
          val liveNorm = {
            t.frame // read so the mark follows each telemetry frame.
            t.modulated(a, p.key)?.let { p.valueToNorm(it) }
          }
          liveNorm
        }
      }
      RangeBar(base, set = start != null, reaches = reaches, live = live, modifier = Modifier.weight(1f)
        .testTag("jspa-bar-${e.id}-${p.key}"),
        onDrag = { at -> dialRowApply(app, e, base, p, picked, routes, at) })
      // without a start value the parameter keeps whatever the module has.
      BasicText(if (start != null) p.text(start) else "as set", Modifier.width(52.dp),
        style = Type.readout.copy(color = if (start != null) Palette.ink else Palette.faint), maxLines = 1)
      // reset to the parameter's default.
      BasicText("↺", Modifier.clickable { app.client.setJspaFxStart(e.id, p.key, p.default) }.padding(horizontal = 2.dp),
        style = Type.readout.copy(color = Palette.dim))
    }
    // the routes, beneath the bar so the bar keeps the full width.
    FlowRow(Modifier.padding(start = 20.dp),
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalArrangement = Arrangement.spacedBy(3.dp)) {
      dialRowItems(routes, table, p, base, e, picked, app, adding)
    }
  }
}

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
        val srcname = table.firstOrNull { it.key == r.jspa }?.let { jspaSource(it.key, it.name).gridLabel } ?: r.jspa.substringAfter('.')
        // The route's level is the dial's base plus its depth, clamped to 0..1; base 0.8 with
        // depth 0.3 shows as 1.0.
        val want = (base + r.depth).coerceIn(0.0, 1.0)
        val level = p.normToValue(want)
        val levelText = p.text(level)
        // The follow factor is shown only when it differs from 1.
        val label = if (r.follow != 0.0) "= jspa $srcname${if (r.follow != 1.0) " ×${r.follow}" else ""}" else "+ jspa $srcname → $levelText"
        Chip(label, sel, Modifier.testTag("jspa-route-${e.id}-$i"),
            outlined = true, tint = Palette.lane, onClick = { dialRowToggle(i, picked) })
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
        val effectName = e.label.lowercase()
        BasicText("from jspa's $effectName:", Modifier.align(Alignment.CenterVertically), Type.label.copy(color = Palette.faint))
    }
    if (adding.value) {
        // Picking a source appends a push route (no index: the engine adds it after the link's
        // rows) with zero depth and a linear curve, then closes adding and clears the pick.
        jspaSettingsOf(e, table).forEach { s ->
            Chip(jspaSource(s.key, s.name).gridLabel, false,
                outlined = true, onClick = {
                    app.client.setJspaFxRow(e.id, JspaFxRow(s.key, p.key, 0.0, "lin", 0.0))
                    adding.value = false
                    picked.value = null
                })
        }
    }
}

/** A draggable range bar: track, reach lanes, the live mark and the base marker. */
@Composable
private fun RangeBar(
    base: Double, set: Boolean, reaches: List<Pair<Double, Boolean>>,
    live: (() -> Double?)?, onDrag: (Double) -> Unit, modifier: Modifier,
) {
    // rememberUpdatedState keeps the LATEST onDrag for the stable pointerInput coroutine.
    val drag = rememberUpdatedState(onDrag)
    val mod = modifier.height(22.dp).pointerInput(Unit) { RangeBarDragHandler(drag)(this) }
    Canvas(mod) { rangeBar(base, reaches, live, set, this) }
}

private fun rangeBar(base: Double, reaches: List<Pair<Double, Boolean>>, live: (() -> Double?)?, set: Boolean, canvas: DrawScope) {
    val mid = canvas.size.height / 2
    canvas.drawRoundRect(
        color = Palette.line,
        Offset(0f, mid - 2f),
        Size(canvas.size.width, 4f),
        CornerRadius(2f, 2f),
    )
    // base is a slider fraction. Unlike the reach ends, it is not clamped.
    val x0 = (base * canvas.size.width).toFloat()
    reaches.forEachIndexed { i, (depth, s) ->
        // Depth is a fraction of the slider, so anchor it at the base and clamp to the bar.
        val x1 = ((base + depth).coerceIn(0.0, 1.0) * canvas.size.width).toFloat()
        // Offsets centre the lanes on the bar, 4 px apart: three reaches give dy of -4, 0 and 4,
        // and two give -2 and 2.
        val dy = (i - (reaches.size - 1) / 2f) * 4f
        canvas.drawLine(
            color = Palette.lane.copy(alpha = if (s) 1f else .55f),
            Offset(x0, mid + dy),
            Offset(x1, mid + dy),
            if (s) 3f else 2f,
        )
        canvas.drawCircle(Palette.lane.copy(alpha = if (s) 1f else .55f), if (s) 4f else 3f, Offset(x1, mid + dy))
    }
    // Live marker.
    live?.invoke()?.let { v ->
        val xv = (v.coerceIn(0.0, 1.0) * canvas.size.width).toFloat()
        canvas.drawLine(Palette.ink, Offset(xv, 2f), Offset(xv, canvas.size.height - 2f), strokeWidth = 1.5f)
    }
    // Base marker.
    val bs = 6f
    // Drawn last so it sits over the lane starts. It is filled when set and hollow otherwise.
    if (set) canvas.drawCircle(Palette.lane, bs, Offset(x0, mid))
    else      canvas.drawCircle(Palette.faint, bs, Offset(x0, mid), style = Stroke(1.5f))
}

// A knob at the end of its travel switches that side of the gate off (0 Hz).
private fun setGateBelow(app: AppState, l: JspaFxLink, span: Double, n: Double) {
    // Any value at or past 0.995 counts as the end of travel.
    app.client.setJspaFxGate(if (n >= 0.995) 0.0 else toHz(span, n), l.onAboveHz)
}
private fun setGateAbove(app: AppState, l: JspaFxLink, span: Double, n: Double) {
    // Here the bottom end counts: any value at or below 0.005 gives 0 Hz.
    app.client.setJspaFxGate(l.onBelowHz, if (n <= 0.005) 0.0 else toHz(span, n))
}

// --------------------------------------------------------------------- fx page

@Composable
private fun FilterGate(app: AppState, l: JspaFxLink) {
    // Two gates (low-pass below and high-pass above) set where this link's
    // movement counts as on; an unset gate reads "any move".
    val span = ln(1000.0)
    // Both norm conversions below take this one span, so the fader position and the value sent
    // share a scale.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ROW_PAD_H, vertical = ROW_PAD_V - 3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        RowLabel("Counts as on")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("low-pass below", modifier = Modifier.width(104.dp), style = Type.readout)
            // An unset (zero or negative) low-pass gate parks the fader at 1.0, its default end,
            // where a change switches the gate off.
            Fader(
                value = if (l.onBelowHz > 0.0) toNorm(span, l.onBelowHz) else 1.0,
                onChange = { n -> setGateBelow(app, l, span, n) },
                modifier = Modifier.weight(1f).testTag("jspa-filter-below"),
                home = 1.0,
            )
            // Uses the same "> 0.0" test as the fader, so the readout and the handle agree on
            // whether the gate is set.
            BasicText(
                if (l.onBelowHz > 0.0) hzText(l.onBelowHz) else "any move",
                modifier = Modifier.width(64.dp),
                style = Type.readout, maxLines = 1,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("high-pass above", modifier = Modifier.width(104.dp), style = Type.readout)
            // Mirrors the low-pass fader: unset parks at 0.0, the end that switches it off.
            Fader(
                value = if (l.onAboveHz > 0.0) toNorm(span, l.onAboveHz) else 0.0,
                onChange = { n -> setGateAbove(app, l, span, n) },
                modifier = Modifier.weight(1f).testTag("jspa-filter-above"),
                home = 0.0,
            )
            BasicText(
                if (l.onAboveHz > 0.0) hzText(l.onAboveHz) else "any move",
                modifier = Modifier.width(64.dp),
                style = Type.readout, maxLines = 1,
            )
        }
    }
}
