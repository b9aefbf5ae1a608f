package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.ln
import uk.callevo.holly.app.AppState

// A labelled row with a scrolling trace of one telemetry lane, kept in a 120-sample ring.
@Composable
private fun Trace(app: AppState, label: String, index: Int) {
    val t = app.client.telemetry
    val ring = remember(index) { FloatArray(120) }
    // [0] = last frame seen, [1] = ring write position
    val state = remember(index) { intArrayOf(0, -1) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.width(28.dp), style = Type.label, softWrap = false, maxLines = 1)
        Canvas(Modifier.weight(1f).height(11.dp)) {
            val f = t.frame
            // The trace advances only on a new telemetry frame, not on every redraw.
            if (f != state[0]) {
                state[0] = f
                ring[(state[1] + 1) % 120] = t.lane(index).toFloat()
                state[1] = (state[1] + 1) % 120
            }
            val w = size.width
            val h = size.height
            val mid = h / 2f
            drawLine(Palette.border, Offset(0f, mid), Offset(w, mid), strokeWidth = 1f)
            val span = 120
            val step = w / (span - 1)
            val path = Path()
            for (i in 0 until span) {
                // Starting one past the write position reads oldest to newest, so the newest
                // sample is drawn at the right edge.
                val v = ring[(state[1] + 1 + i) % span]
                val x = i * step
                // A value of 0.5 sits on the midline; 0 and 1 reach the bottom and top edges.
                val y = mid - (v - 0.5f) * h
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, Palette.amber, style = Stroke(1.5f))
        }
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

fun lanefromBpm(bpm: Double) = ((bpm - 60.0) / 140.0).coerceIn(0.0, 1.0)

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
