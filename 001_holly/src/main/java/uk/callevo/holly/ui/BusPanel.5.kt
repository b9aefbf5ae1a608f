package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import uk.callevo.holly.app.AppState

@Composable
private fun BeatCounter(app: AppState, barIndex: Int) {
    val t = app.client.telemetry
    // Only this counter recomposes on a beat flip — not the whole tree. It samples the bar's
    // phase each frame and derives the beat (0..3) from it.
    val beat by remember(barIndex) {
        derivedStateOf {
            t.frame
            // beatOf clamps below 1.0, so a phase of exactly 1.0 still gives beat 3, not 4.
            beatOf(t.lane(barIndex))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(4) { i ->
            Canvas(Modifier.weight(1f).height(8.dp)) {
                drawRoundRect(
                    color = if (i == beat) None else Panel2,
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
            }
        }
    }
}

// Maps a bar phase to a beat index 0..3.
fun beatOf(barPhase: Double): Int = (barPhase.coerceIn(0.0, 0.999999) * 4).toInt()

@Composable
private fun Meter(app: AppState, label: String, index: Int) {
    val t = app.client.telemetry
    // A plain array, not state, so the smoothed value survives recomposition and its writes
    // invalidate nothing; a new index restarts it at zero.
    val shown = remember(index) { doubleArrayOf(0.0) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.width(14.dp).height(30.dp)) {
            t.frame
            // A level of 0.3125 already fills the meter; 0.25 fills 0.8 of the height.
            val target = t.level(index) * 3.2
            // Rises fast and falls slowly: each frame closes 35% of the gap upward but only 3%
            // downward.
            val rate = if (target > shown[0]) 0.35 else 0.03
            shown[0] += (target - shown[0]) * rate
            drawRect(color = Panel2, size = size)
            val p = shown[0].coerceIn(0.0, 1.0).toFloat()
            // Below this only the background is drawn.
            if (p > 0.001f) {
                // color ramps green -> amber -> red toward the clip ceiling.
                val c =
                    when {
                        // At p = 0.3 this is halfway from green to amber; p = 0.8 is halfway from
                        // amber to None.
                        p < 0.6f -> lerp(Green, Amber, p / 0.6f)
                        else -> lerp(Amber, None, (p - 0.6f) / 0.4f)
                    }
                val fillH = size.height * p
                drawRect(c, topLeft = Offset(0f, size.height - fillH), size = Size(size.width, fillH))
            }
        }
        // Label at 0.85× the theme label size.
        BasicText(label, style = Type.label.copy(fontSize = Type.label.fontSize * 0.85f))
    }
}
