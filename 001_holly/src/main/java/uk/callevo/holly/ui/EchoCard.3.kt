package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.text
import uk.callevo.holly.engine.valueToNorm
import uk.callevo.holly.net.SlotAddress

// One echo control: name, fader with a drawn overlay, readout, mod chip.
@Composable
private fun EchoSlider(
    app: AppState,
    at: SlotAddress,
    p: EngineParam,
    name: String,
    right: String? = null,
) {
    val v = (app.client.params.value(at, p.key) ?: p.default).toDouble()
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            name,
            Modifier.width(34.dp),
            style = Type.readout,
            maxLines = 1,
        )
        Box(Modifier.weight(1f)) {
            Fader(
                valueToNorm(p, v),
                onChange = { onEchoSliderChange(app, at, p, it) },
                modifier = Modifier.fillMaxWidth().testTag("echo-${p.key}"),
                defaultNorm = valueToNorm(p, p.default),
            )
            val t = app.client.telemetry
            Canvas(Modifier.matchParentSize()) { onEchoSliderDraw(t, at, p, this) }
        }
        // Readout precedence: explicit override, then the client's text, then local formatting.
        BasicText(
            right ?: app.client.params.text(at, p.key) ?: text(p, v),
            Modifier.width(44.dp),
            style = Type.readout,
            maxLines = 1,
        )
        ModChip(app, at, listOf(p), compact = true)
    }
}

// The musical divisions the time fader walks, longest first: beats -> label.
val ECHO_DIVISIONS: List<Pair<Double, String>> =
    listOf(
        8.0 to "2 bar",
        6.0 to "1 bar+1/2.",
        5.0 to "1 bar+1/4",
        4.0 to "1 bar",
        3.0 to "1/2.",
        8.0 / 3 to "1/2+1/  8",
        2.0 to "1/2",
        1.75 to "1/4+1/  16",
        1.5 to "1/4.",
        4.0 / 3 to "1/4+1/8",
        1.0 to "1/4",
        0.75 to "1/8+1/16",
        2.0 / 3 to "1/4T",
        0.5 to "1/8",
        0.375 to "1/8.",
        1.0 / 3 to "1/8T",
        0.25 to "1/16",
        0.1875 to "1/16.",
        1.0 / 6 to "1/16T",
        0.125 to "1/32",
        0.0625 to "gate",
    )

// A delay time in bars -> 0..1 fader position, interpolated linearly between
// neighbouring divisions.
fun echoTimeToX(bars: Double): Double {
    val b = bars * 4.0
    if (b >= ECHO_DIVISIONS.first().first) return 0.0
    for (i in 1 until ECHO_DIVISIONS.size) {
        if (b >= ECHO_DIVISIONS[i].first) {
            val (lo, hi) = ECHO_DIVISIONS[i - 1].first to ECHO_DIVISIONS[i].first
            // Interpolates between the bracketing notches over 20 gaps; 2 beats (0.5 bar) lands
            // exactly on index 6, giving 0.3. The list must stay strictly descending or lo - hi
            // can be zero.
            return (i - 1 + (lo - b) / (lo - hi)) / (ECHO_DIVISIONS.size - 1)
        }
    }
    return 1.0
}

// Fader position -> delay time in bars. Synced snaps to a notch; free lands anywhere
// between the notches.
fun echoXToTime(
    x: Double,
    free: Boolean,
): Double {
    val t = x.coerceIn(0.0, 1.0) * (ECHO_DIVISIONS.size - 1)
    // Synced snaps to the nearest notch: x 0.3 gives t 6, so 2 beats, or 0.5 bar.
    if (!free) return ECHO_DIVISIONS[t.roundToInt()].first / 4.0
    // Capping at size - 2 keeps i + 1 in range when x is 1, which then yields the last division.
    val i = t.toInt().coerceAtMost(ECHO_DIVISIONS.size - 2)
    val l = ECHO_DIVISIONS[i].first
    val h = ECHO_DIVISIONS[i + 1].first
    return (l + (t - i) * (h - l)) / 4.0
}

// A delay time in bars -> the matching division label, or the beat count.
fun echoTimeText(bars: Double): String {
    val b = bars * 4.0
    // The tolerance lets thirds and other inexact beat values still match their label. Anything
    // else rounds to two places, so 1.2345 beats reads "1.23 beat".
    return ECHO_DIVISIONS.firstOrNull { abs(it.first - b) < 1e-4 }?.second
        ?: "${(b * 100).roundToInt() / 100.0} beat"
}

// Counts the repeats whose level stays above 0.05 under the given feedback, at most 8.
fun echoRepeats(
    feedback: Double,
    level: Double,
): Int {
    var n = 0
    var amp = level
    // Uses |feedback|, so negative feedback counts alike; the cap of 8 also ends the loop when
    // |feedback| is 1 or more. Level 1 at 0.5 gives 4.
    while (n < 8 && amp * abs(feedback) > 0.05) {
        amp *= abs(feedback)
        n++
    }
    return n
}
