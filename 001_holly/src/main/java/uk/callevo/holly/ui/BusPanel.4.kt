package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.ModState

val LFO_LAPS = listOf<Double>()                // lap lengths in beats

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
                    tapTempo(taps, app.client.nowMs())?.let { app.client.setLane("bpm", lanefromBpm(it)) }
                    Unit
                }
            }
            Chip("TAP", false, onClick = onTap)
        }
    }
}
