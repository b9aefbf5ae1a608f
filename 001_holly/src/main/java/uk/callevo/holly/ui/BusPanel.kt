package uk.callevo.holly.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState

private const val METER_FALL = 0.02

private const val TRACE_LENGTH = 120

private val BUS_READOUTS = 96.dp
private val BUS_SETTINGS = 150.dp
private val CHEVRON = 16.dp

/** Width of a manual lane's label. */
private val SETTING_LABEL = 38.dp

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
                                    milli = live, onScrub = set,
                                    modifier = Modifier.weight(1f).height(15.dp),
                                    active = Palette.lane,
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
                        lanes = jspaLanes,
                        laneIndex = laneIndex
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
