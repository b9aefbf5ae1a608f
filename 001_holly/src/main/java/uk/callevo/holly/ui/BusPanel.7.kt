package uk.callevo.holly.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.LiveTelemetry
import uk.callevo.holly.net.ModState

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
                key = "random-$every",
                selected = mod.randomEvery == every,
                onClick = { choosing.value = false; app.setRandomRhythm(every) },
            )
        }
    } else {
        // A missing entry reads as 0.0, which marks the free-running row as selected.
        val beats = mod.lfoBeats.getOrNull(lfo) ?: 0.0
        MenuHeading("ONE LAP, IN TIME")
        for (lap in LFO_LAPS) {
            MenuRow(
                label = lapWords(lap),
                key = "lap-$lap",
                selected = beats == lap,
                onClick = { choosing.value = false; app.setLfoLap(lfo, lap) },
            )
        }
        MenuHeading("OR")
        MenuRow(
            label = "free, at its own rate",
            key = "lap-free",
            selected = beats == 0.0,
            onClick = { choosing.value = false; app.client.setLfo(lfo, phase = 0.0) },
        )
    }
}

/** Sets the LFO's rate from a fader position. */
private fun generatorChoiceFader(app: AppState, lfo: Int?, fader: Double) =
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
    val il = index
    // Reading the frame makes the canvas redraw on every telemetry frame.
    t.frame
    val target = t.lane(il).coerceIn(0.0, 1.0)
    // For example, shown 0.5 and target 0.1 give 0.48 on this draw; it never goes below 0.
    shown[0] = if (target > shown[0]) target else (shown[0] - 0.02).coerceAtLeast(0.0)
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
    val il = index
    val frame = t.frame
    // Sample only on a new frame, so extra redraws between frames don't fill the ring with
    // repeats.
    if (frame != state[1]) {
        state[1] = frame
        ring[state[0]] = t.lane(il).coerceIn(0.0, 1.0).toFloat()
        state[0] = (state[0] + 1) % 120
    }
    val path = Path()
    for (i in 0 until 120) {
        // state[0] is the next slot to write, so it holds the oldest sample and the walk runs
        // oldest to newest.
        val v = ring[(state[0] + i) % 120] // oldest at the left
        // Dividing by 119 rather than 120 puts the last sample on the right edge; with a width of
        // 238, points sit 2 px apart from 0 to 238.
        val x = size.width * i / 119
        // Canvas y grows downward, so a value of 1 lands at the top.
        val y = size.height * (1f - v)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, Palette.lane, style = Stroke(1.dp.toPx()))
}

/** Lap lengths, in beats, offered for an LFO. */
private val LFO_LAPS = listOf(0.5, 1.0, 2.0, 4.0, 8.0)
