package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.ln
import kotlin.ranges.coerceIn
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.LiveTelemetry
import uk.callevo.holly.net.ModState

private const val METER_FALL = 0.02

private const val TRACE_LENGTH = 120

val BUS_READOUTS = 96.dp

val BUS_SETTINGS = 150.dp
private val CHEVRON = 16.dp

/** Width of a manual lane's label. */
private val SETTING_LABEL = 38.dp

/** Lap lengths, in beats, offered for an LFO. */
private val LFO_LAPS = listOf(0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0)

private const val BEATS_PER_BAR = 4

private const val LFO_SLOW = 0.02

private const val LFO_FAST = 8.0

/** The bus readouts, the optional settings column and the open/close toggle. */
@Composable
fun BusPanel(
    app: AppState,
    modifier: Modifier = Modifier,
    /** When true the settings column is always shown and the open/close
     *  toggle is hidden. */
    full: Boolean = false,
) {
    val t = app.client.telemetry
    val names = t.laneNames
    // With no lane names nothing is drawn, not even the open/close toggle.
    if (names.isEmpty()) return
    // Grouping is redone only when the list of names changes.
    val groups = remember(names) { groupLanes(names) }
    val mod by app.client.mod.collectAsState()
    // getValue throws on a missing key, so groupLanes must return an entry, even an empty list,
    // for every LaneKind read here. OTHER lanes are listed with generators so unclassified lanes
    // still get a trace.
    val generators = groups.getValue(LaneKind.GENERATOR) +
        groups.getValue(LaneKind.OTHER)
    val open = full || app.busOpen
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.width(BUS_READOUTS), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val tempoName = groups.getValue(LaneKind.TEMPO).firstOrNull()
                Tempo(
                    app,
                    tempoName?.let { names.indexOf(it) },
                    names.indexOf("barPhase"),
                    Modifier.padding(end = if (open || full) 0.dp else CHEVRON),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    groups.getValue(LaneKind.ENERGY).forEach { lane ->
                        Meter(app, shortName(lane), names.indexOf(lane))
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    generators.forEach { lane ->
                        Trace(app, shortName(lane), names.indexOf(lane))
                        GeneratorChoice(app, lane, mod)
                    }
                }
            }
            if (open) {
                Column(
                    Modifier
                        .width(BUS_SETTINGS)
                        .padding(end = if (full) 0.dp else CHEVRON),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        groups.getValue(LaneKind.MANUAL).forEach { lane ->
                            val i = names.indexOf(lane)
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                BasicText(shortName(lane),
                                    Modifier.width(SETTING_LABEL), Type.label)
                                // Rounded to 1/200 steps so the fader only
                                // recomposes when the lane visibly moves.
                                val live by remember(i) {
                                    derivedStateOf {
                                        // t.frame is read only to make this derivation depend on
                                        // the frame; its value is discarded. The truncation rounds
                                        // toward zero, e.g. 0.4567 × 200 = 91.34 → 91 → 0.455.
                                        t.frame
                                        (t.lane(i) * 200).toInt() / 200.0
                                    }
                                }
                                // Remembered so the fader gets the same callback instance across
                                // recompositions.
                                val set = remember(app, lane) {
                                    { v: Double -> app.client.setLane(lane, v) }
                                }
                                Fader(
                                    value = live, onChange = set,
                                    modifier = Modifier.weight(1f).height(15.dp),
                                    fill = Palette.lane,
                                )
                            }
                        }
                    }
                    val jspaLanes = groups.getValue(LaneKind.JSPA)
                    val laneIndex = remember(names) {
                        { p: String -> names.indexOf(p) }
                    }
                    JspaLanes(
                        app = app,
                        names = jspaLanes,
                        indexOf = laneIndex
                    )
                }
            }
        }
        // In full mode the settings are always shown, so no toggle is drawn.
        if (!full) {
            BasicText(
                text = if (app.busOpen) "◂" else "▸",
                style = Type.body.copy(
                    color = if (app.busOpen) Palette.ink else Palette.dim
                ),
                modifier = Modifier.align(Alignment.TopEnd)
                    .testTag("bus-open").clickable {
                        app.busOpen = !app.busOpen
                    }.padding(start = 6.dp, bottom = 6.dp)
            )
        }
    }
}

// One row per JSPA source: a learn chip for its lane and, once learned,
// a live bar and a button that clears the lane.
@Composable
private fun JspaLanes(app: AppState, names: List<String>, indexOf: (String) -> Int) {
    val state by app.client.audioLink.collectAsState()
    val lanes = state?.jspaLanes ?: emptyList()
    // A null link state counts as no lanes; then not even the header is drawn.
    if (names.isEmpty() || lanes.isEmpty()) return
    val t = app.client.telemetry
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        BasicText(
            "FROM JSPA",
            style = Type.label.copy(color = Palette.dim),
        )
        names.forEachIndexed { k, name ->
            val lane = lanes.getOrNull(k) ?: return@forEachIndexed
            // The bar is looked up by the source's own index, not by its lane position k.
            val index = indexOf(name)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    shortName(name),
                    modifier = Modifier.width(SETTING_LABEL),
                    style = Type.label,
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Tapping toggles learning for lane k, so a second tap while learning cancels
                    // it.
                    Chip(
                        when {
                            // Learning is checked first so that relearning a named lane shows the
                            // prompt.
                            lane.learning -> "move it in jspa…"
                            lane.name.isEmpty() -> "learn"
                            else -> lane.name
                        },
                        lane.learning,
                        Modifier.fillMaxWidth().height(16.dp).testTag("jspa-lane-$k"),
                        enabled = true,
                        compact = true,
                    ) { app.client.setJspaLane(k, !lane.learning) }
                    if (lane.name.isNotEmpty()) {
                        Canvas(Modifier.fillMaxWidth().height(3.dp)) {
                            jspaLanesDraw(t, index, this)
                        }
                    }
                }
                if (lane.name.isNotEmpty()) {
                    BasicText(
                        "x",
                        modifier = Modifier.clickable {
                            // Clearing also stops learning, so the lane falls back to "learn".
                            app.client.setJspaLane(k, false, clear = true)
                        },
                        style = Type.label.copy(color = Palette.dim),
                    )
                }
            }
        }
    }
}

/** A learned JSPA lane's live bar: the rail, filled to the lane's value. */
private fun jspaLanesDraw(t: LiveTelemetry, index: Int, scope: DrawScope) = with(scope) {
    // Reading the frame makes the bar redraw on every telemetry frame.
    t.frame
    val r = CornerRadius(1.5.dp.toPx())
    drawRoundRect(Palette.line, Offset.Zero, size, r)
    drawRoundRect(Palette.lane, Offset.Zero, Size(size.width * t.lane(index).coerceIn(0.0, 1.0).toFloat(), size.height), r)
}

/**
 * GeneratorChoice is a compact dropdown chooser for a modulation generator's
 * setting. An LFO that is not beat-synced also gets a rate fader beneath it.
 */
@Composable
private fun GeneratorChoice(app: AppState, name: String, mod: ModState) {
    val state = generatorSetting(name, mod)
    // If there is no setting for this generator, nothing is drawn, and that includes the rate
    // fader.
    if (state == null) return
    // The index is the number after "lfo", so "lfo2" gives 2. Any other name, or a suffix that is
    // not a number, gives null, which leaves out the rate fader.
    val lfo = if (name.startsWith("lfo")) name.removePrefix("lfo").toIntOrNull() else null
    // Keyed on name, so the open state starts closed again when the generator changes.
    val choosing = remember(name) { mutableStateOf(false) }
    Box(Modifier.padding(start = 28.dp), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(3.dp))
                .background(Palette.surface0.copy(alpha = 0.5f))
                .testTag("generator-$name")
                .clickable { choosing.value = !choosing.value }
                .padding(horizontal = 4.dp, vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(state, Modifier.weight(1f), Type.label.copy(color = Palette.ink.copy(alpha = 0.8f)), maxLines = 1, softWrap = false)
            BasicText("▾", style = Type.label)
        }
        if (choosing.value) {
            PopupMenu(onDismiss = { choosing.value = false }, width = 150.dp) {
                GeneratorChoiceMenuContent(lfo, mod, choosing, app)
            }
        }
    }
    val rate = if (lfo != null) mod.lfoRates.getOrNull(lfo) else null
    // The fader appears only when the LFO is not beat-synced, meaning its beats value is 0.0 or
    // absent. A rate with no matching beats entry counts as unsynced.
    if (lfo != null && rate != null && (mod.lfoBeats.getOrNull(lfo) ?: 0.0) == 0.0) {
        Fader(
            value = lfoToFader(rate),
            onChange = remember(app, lfo) { { value -> generatorChoiceFader(app, lfo, value) } },
            modifier = Modifier.padding(start = 28.dp).fillMaxWidth().height(13.dp).testTag("rate-$name"),
            fill = Palette.lane,
        )
    }
}

/** Lap length in words: a quarter beat, half a beat, whole beats or whole
 *  bars, else plain beats. */
fun lapWords(beats: Double): String {
    return when {
        beats == 0.25 -> "a quarter beat"
        beats == 0.5  -> "half a beat"
        beats == 1.0  -> "1 beat"
        // Multiples of four from 4 up read as bars: 8.0 gives "2 bars", 4.0 gives "1 bar".
        beats >= 4.0 && beats % 4.0 == 0.0 -> {
            val b = (beats / 4).toInt(); if (b == 1) "1 bar" else "$b bars"
        }
        // Other whole counts drop the decimal: 2.0 gives "2 beats", while 3.5 stays "3.5 beats".
        beats == beats.toInt().toDouble() -> "${beats.toInt()} beats"
        else -> "$beats beats"
    }
}

/** The generator's headline setting in words: the length (or free period)
 *  for an `lfoN`, the coupling period for `random` (null while uncoupled). */
fun generatorSetting(name: String, mod: ModState): String? = when {
    name == "random" -> mod.randomEvery?.let { "per $it" }
    else -> {
        // removePrefix leaves a name without the prefix unchanged, so the startsWith check stops a
        // bare number like "12" being read as an index.
        val n = name.removePrefix("lfo").toIntOrNull()?.takeIf { name.startsWith("lfo") }
        n?.let { idx ->
            val hz   = mod.lfoRates.getOrNull(idx) ?: return@let null
            val beat = mod.lfoBeats.getOrNull(idx) ?: 0.0
            // A missing or non-positive beat length means the generator runs free at its own rate.
            if (beat <= 0.0) "free ${lfoPeriod(hz)}" else lapWords(beat)
        }
    }
}

/** The tempo surface: the source tag, the bpm readout, the beat counter and
 *  tap tempo. */
@Composable
private fun Tempo(app: AppState, bpmIndex: Int?, barIndex: Int, topRow: Modifier = Modifier) {
    val t = app.client.telemetry
    val link by app.client.audioLink.collectAsState()
    val up = link?.state == "up"
    // Held across recompositions; adding a tap does not itself recompose.
    val taps = remember { mutableListOf<Long>() }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Top row: the source tag (EXT while the audio link is up) and the bpm readout.
        Row(modifier = topRow.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(text = if (up) "EXT" else "INT",
                style = Type.label.copy(color = if (up) Palette.lane else Palette.dim))
            if (bpmIndex != null) {
                val bpm by remember(bpmIndex) {
                    // The bpm is cut, not rounded, to one decimal: 120.37 shows as 120.3.
                    derivedStateOf {
                        // Reading the frame makes the readout follow every telemetry frame.
                        t.frame
                        (bpmFromLane(t.lane(bpmIndex)) * 10).toInt() / 10.0
                    }
                }
                BasicText(fmt(bpm, 1), Modifier.weight(1f), Type.mono, maxLines = 1)
            }
        }
        // Bar row: the beat counter and TAP.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // A negative bar index hides the counter.
                if (barIndex >= 0) BeatCounter(app, barIndex)
            }
            // Tap tempo: once the taps yield a bpm, the bpm lane is set from it.
            val onTap = remember(taps, app) {
                {
                    tapTempo(taps, app.client.nowMs())?.let { app.client.setLane("bpm", laneFromBpm(it)) }
                    Unit
                }
            }
            Chip("TAP", false, onClick = onTap)
        }
    }
}

@Composable
private fun BeatCounter(app: AppState, barIndex: Int) {
    val t = app.client.telemetry
    // Only this counter recomposes on a beat flip — not the whole tree. It samples the bar's
    // phase each frame and derives the beat (0..3) from it.
    val beat = remember(barIndex) {
        derivedStateOf {
            t.frame
            // beatOf clamps below 1.0, so a phase of exactly 1.0 still gives beat 3, not 4.
            beatOf(t.lane(barIndex))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(4) { i ->
            Canvas(Modifier.weight(1f).height(8.dp)) { beatCounterDraw(i, beat) }
        }
    }
}

// Maps a bar phase to a beat index 0..3.
fun beatOf(barPhase: Double): Int = (barPhase.coerceIn(0.0, 0.999999) * 4).toInt()

@Composable
private fun Meter(app: AppState, label: String, index: Int) {
    val t = app.client.telemetry
    // A plain array, not state, so the held level survives recomposition and its writes
    // invalidate nothing; a new index restarts it at zero.
    val shown = remember(index) { doubleArrayOf(0.0) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.width(14.dp).height(30.dp)) { meterDraw(t, index, shown) }
        // Label at 0.85× the theme label size.
        BasicText(label, style = Type.label.copy(fontSize = Type.label.fontSize * 0.85f))
    }
}

// A labelled row with a scrolling trace of one telemetry lane, kept in a 120-sample ring.
@Composable
private fun Trace(app: AppState, label: String, index: Int) {
    val t = app.client.telemetry
    val ring = remember(index) { FloatArray(TRACE_LENGTH) }
    // [0] = ring write position, [1] = last frame seen
    val state = remember(index) { intArrayOf(0, -1) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.width(28.dp), style = Type.label, softWrap = false, maxLines = 1)
        Canvas(Modifier.weight(1f).height(11.dp)) { traceDraw(t, state, ring, index) }
    }
}

// Fader position (0=slow → 1=fast) ↔ lfo Hz on a log curve ~0.02–8Hz.
fun lfoToFader(hz: Double) = (ln((hz.coerceIn(0.02, 8.0)) / 0.02) / ln(400.0)).coerceIn(0.0, 1.0)
/**
 * 0 gives 0.02 Hz, 0.5 gives 0.4 Hz and 1 gives 8 Hz.
 */
fun faderToLfo(v: Double) = 0.02 * kotlin.math.exp(v.coerceIn(0.0, 1.0) * ln(400.0))

fun lfoPeriod(hz: Double): String {
    val s = 1.0 / hz.coerceAtLeast(1e-6)
    // Periods under 10 s are cut to one decimal, so 0.4 Hz shows "2.5s".
    return if (s >= 10) "${s.toInt()}s" else "${(s * 10).toInt() / 10.0}s"
}

fun laneFromBpm(bpm: Double) = ((bpm - 60.0) / 140.0).coerceIn(0.0, 1.0)

fun tapTempo(taps: MutableList<Long>, nowMs: Long): Double? {
    // A pause over 2 s restarts the count. Taps at 0, 500 and 1000 ms average 500 ms, giving 120
    // BPM.
    if (taps.isNotEmpty() && nowMs - taps.last() > 2000) taps.clear()
    taps += nowMs
    while (taps.size > 5) taps.removeAt(0)
    if (taps.size < 2) return null
    val gap = (taps.last() - taps.first()).toDouble() / (taps.size - 1)
    return if (gap > 0) 60000.0 / gap else null
}

/**
 * Popup menu content for choosing how a generator is timed: a random value on a rhythm when there
 * is no LFO, otherwise the length of one LFO lap in beats, or free running.
 */
@Composable
private fun ColumnScope.GeneratorChoiceMenuContent(
    lfo: Int?,
    mod: ModState,
    choosing: MutableState<Boolean>,
    app: AppState,
) {
    if (lfo == null) {
        MenuHeading("A NEW VALUE")
        for (every in listOf("frame", "beat", "bar")) {
            MenuRow(
                label = "every $every",
                tag = "random-$every",
                lit = mod.randomEvery == every,
                onClick = { choosing.value = false; app.client.setRandom(every) },
            )
        }
    } else {
        // A missing entry reads as 0.0, which marks the free-running row as selected.
        val beats = mod.lfoBeats.getOrNull(lfo) ?: 0.0
        MenuHeading("ONE LAP, IN TIME")
        for (lap in LFO_LAPS) {
            MenuRow(
                label = lapWords(lap),
                tag = "lap-$lap",
                lit = beats == lap,
                onClick = { choosing.value = false; app.client.setLfo(lfo, beats = lap) },
            )
        }
        MenuHeading("OR")
        MenuRow(
            label = "free, at its own rate",
            tag = "lap-free",
            lit = beats == 0.0,
            onClick = { choosing.value = false; app.client.setLfo(lfo, beats = 0.0) },
        )
    }
}

/** Sets the LFO's rate from a fader position. */
private fun generatorChoiceFader(app: AppState, lfo: Int, fader: Double) =
    app.client.setLfo(lfo, faderToLfo(fader))

/**
 * Draws one beat block: the downbeat in ink while it is the current beat, any other current beat
 * in the lane colour, the rest in the line colour.
 */
private fun DrawScope.beatCounterDraw(i: Int, beat: State<Int>) {
    val on = i == beat.value
    drawRoundRect(
        when { on && i == 0 -> Palette.ink; on -> Palette.lane; else -> Palette.line },
        Offset.Zero,
        size,
        CornerRadius(2.dp.toPx()),
    )
}

/** Level meter: jumps up to the lane's value at once and falls back by 0.02 per draw. */
private fun DrawScope.meterDraw(t: LiveTelemetry, index: Int, shown: DoubleArray) { // holds [the level]
    // Reading the frame makes the canvas redraw on every telemetry frame.
    t.frame
    val target = t.lane(index).coerceIn(0.0, 1.0)
    // For example, shown 0.5 and target 0.1 give 0.48 on this draw; it never goes below 0.
    shown[0] = if (target > shown[0]) target else (shown[0] - METER_FALL).coerceAtLeast(0.0)
    val r = CornerRadius(2.dp.toPx())
    drawRoundRect(Palette.line, Offset.Zero, size, r) // the rail the lane sits in
    val h = size.height * shown[0].toFloat()
    // Skip the bar when the level has fallen to zero.
    if (h > 0f) drawRoundRect(Palette.lane, Offset(0f, size.height - h), Size(size.width, h), cornerRadius = r)
}

/**
 * Scrolling trace of a lane's last 120 samples, one taken per new telemetry frame.
 * state[0] is the next write position in the ring, state[1] the last frame sampled.
 */
private fun DrawScope.traceDraw(t: LiveTelemetry, state: IntArray, ring: FloatArray, index: Int) {
    val frame = t.frame
    // Sample only on a new frame, so extra redraws between frames don't fill the ring with
    // repeats.
    if (frame != state[1]) {
        state[1] = frame
        ring[state[0]] = t.lane(index).coerceIn(0.0, 1.0).toFloat()
        state[0] = (state[0] + 1) % TRACE_LENGTH
    }
    val path = Path()
    for (i in 0 until TRACE_LENGTH) {
        // state[0] is the next slot to write, so it holds the oldest sample and the walk runs
        // oldest to newest.
        val v = ring[(state[0] + i) % TRACE_LENGTH] // oldest at the left
        // Dividing by 119 rather than 120 puts the last sample on the right edge; with a width of
        // 238, points sit 2 px apart from 0 to 238.
        val x = size.width * i / (TRACE_LENGTH - 1)
        // Canvas y grows downward, so a value of 1 lands at the top.
        val y = size.height * (1f - v)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, Palette.lane, style = Stroke(1.dp.toPx()))
}
