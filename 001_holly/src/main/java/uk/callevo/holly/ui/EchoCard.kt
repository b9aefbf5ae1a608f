package uk.callevo.holly.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.net.SlotAddress

// ── the echo card ──────────────────────────────────────────────────────────────────────────

/** Echo blend modes as (engine value, label), in display order. */
private val ECHO_BLENDS = listOf(
    0 to "Mix",
    3 to "Key",
    1 to "Light",
    2 to "Screen",
    4 to "Dark",
    5 to "Diff",
)

private val GROUP = 176.dp

/** The eleven echo divisions as (fraction, label), from 2 down to a single frame. */
private val ECHO_DIVISIONS = listOf(
    2.0 to "2",
    1.0 to "1",
    0.75 to "\u00be",
    0.5 to "1/2",
    0.3333333333333333 to "1/3",
    0.25 to "1/4",
    0.125 to "1/8",
    0.0625 to "1/16",
    0.03125 to "1/32",
    0.015625 to "1/64",
    0.0 to "frame",
)

private val PAD_W = 260.dp
private val PAD_H = 112.dp

/** A snapshot of the live echo params, as drawn by [DelayPad]. */
data class EchoLook(
    val time: Double,
    val feedback: Double,
    val level: Double,
    val zoom: Double,
    val spin: Double,
    val driftX: Double,
    val driftY: Double,
    val turnsX: Double,
    val turnsY: Double,
    val huePerRepeat: Double,
    val desatPerRepeat: Double,
    val clickReturn: Int,
)

/**
 * This is the echo controls for one slot: switches, the delay pad, the level fader and, when
 * expanded, per-repeat sliders, drift pads and blend modes.
 */
@Composable
fun EchoBody(app: AppState, at: SlotAddress) {
    val p = remember { { k: String -> paramFor(k) } }
    /**
     * Re-created only when app or at changes. The param lookup p has no keys and lives for the
     * whole composition.
     */
    val value = remember(app, at) { { k: String -> valueLookup(app, at, p, k) } }
    val more = at in app.colourMore
    val mod by app.client.mod.collectAsState()
    val t = app.client.telemetry
    val live = remember(t, at, value) { { k: String -> telemetryLookup(t, at, value, k) } }
    val liveLook = remember(t, live) {
        {
            // The discarded read of t.frame makes whoever draws this look read it again on each
            // telemetry frame.
            t.frame
            EchoLook(
                time = live("echo.time").toDouble(),
                feedback = live("echo.feedback").toDouble(),
                level = live("echo.level").toDouble(),
                zoom = live("echo.zoom").toDouble(),
                spin = live("echo.rotate").toDouble(),
                driftX = live("echo.offsetX").toDouble(),
                driftY = live("echo.offsetY").toDouble(),
                turnsX = live("echo.anchorX").toDouble(),
                turnsY = live("echo.anchorY").toDouble(),
                huePerRepeat = live("echo.hueShift").toDouble(),
                desatPerRepeat = live("echo.desaturate").toDouble(),
                clickReturn = live("echo.pingPong").toDouble().roundToInt(),
            )
        }
    }
    // The three switch states derived from live telemetry, so the row recomposes only when one
    // of them changes.
    val switches by remember(at) {
        derivedStateOf {
            // The frame is read so this is recomputed every frame. Triple equality keeps
            // recomposition to the frames where a switch actually flips.
            t.frame
            Triple(
                live("echo.send").toDouble() > 0.5,
                live("echo.pingPong").toDouble().roundToInt(),
                live("echo.freeze").toDouble() > 0.5,
            )
        }
    }
    Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Read from the set param, whereas the Latch chip lights from live telemetry.
            val latched = value("echo.send").toDouble() > 0.5
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Chip("Latch", switches.first, Modifier.testTag("echo-latch"), toggle = true) {
                    // Toggles the set value, not the live one, so the chip can show a modulated
                    // state while the press flips the stored send.
                    app.client.setParam(at, "echo.send", if (latched) 0.0 else 1.0)
                }
                // echo.pingPong is 0 for off, 1 for Ping and 2 for Cross. Pressing the lit chip
                // returns it to 0, and pressing the other chip switches straight across.
                Chip("Ping", switches.second == 1, Modifier.testTag("echo-ping"), toggle = true) {
                    app.client.setParam(at, "echo.pingPong", if (switches.second == 1) 0.0 else 1.0)
                }
                Chip("Cross", switches.second == 2, Modifier.testTag("echo-cross"), toggle = true) {
                    app.client.setParam(at, "echo.pingPong", if (switches.second == 2) 0.0 else 2.0)
                }
                Chip("Freeze", switches.third, Modifier.testTag("echo-freeze"), toggle = true) {
                    app.client.setParam(at, "echo.freeze", if (value("echo.freeze").toDouble() > 0.5) 0.0 else 1.0)
                }
                ModChip(app, at, listOf(p("echo.time")), "time ", modulated = true)
                ModChip(app, at, listOf(p("echo.feedback")), "fbk ", modulated = true)
            }
            // Dragging moves time and feedback together; holding sets the send.
            DelayPad(liveLook, latched, { dt, df ->
                app.client.adjustParam(at, "echo.time", value("echo.time").toDouble(), dt)
                // Each drag delta is applied to the set value, not the live telemetry value.
                app.client.adjustParam(at, "echo.feedback", value("echo.feedback").toDouble(), df)
            }, { on ->
                if (on != latched) app.client.setParam(at, "echo.send", if (on) 1.0 else 0.0)
            })
        }
        LevelFader(app, at, p("echo.level"), mod)
        // The extra per-repeat and blend controls show only for slots in app.colourMore.
        if (more) {
            Column(Modifier.width(GROUP), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Group("EACH REPEAT")
                EchoSlider(app, at, p("echo.zoom"), "Size")
                EchoSlider(app, at, p("echo.rotate"), "Spin")
                EchoSlider(app, at, p("echo.tone"), "Soft", "Sharp")
                EchoSlider(app, at, p("echo.hueShift"), "Hue")
                EchoSlider(app, at, p("echo.desaturate"), "Grey")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ParamPad(app, at, PadPair(p("echo.offsetX"), p("echo.offsetY"), "Drift", "echo.offset"), mod, centred = true)
                    ParamPad(app, at, PadPair(p("echo.anchorX"), p("echo.anchorY"), "Turns about", "echo.anchor"), mod, centred = true)
                }
                val blend = value("echo.blend").toDouble().roundToInt()
                // This gives two rows of three. Display order differs from engine order, so
                // selection compares the engine value i, never the list index.
                ECHO_BLENDS.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        row.forEach { (i, name) ->
                            Chip(name, selected = blend == i, mono = true, modifier = Modifier.width(44.dp).testTag("echo-blend-$i"), toggle = true) {
                                app.client.setParam(at, "echo.blend", i.toDouble())
                            }
                        }
                    }
                }
                // Invert flips the sign of the feedback.
                val fb = value("echo.feedback").toDouble()
                // Selected only while the set feedback is below zero. At zero, negating gives
                // -0.0, which is not below 0.0, so Invert stays off.
                Chip("Invert", selected = fb < 0.0, modifier = Modifier.testTag("echo-invert"), toggle = true) {
                    app.client.setParam(at, "echo.feedback", -fb)
                }
            }
        }
    }
}

/**
 * Shows the value with fmtDecimal, and an optional right-hand label.
 */
@Composable
private fun EchoSlider(app: AppState, at: SlotAddress, p: EngineParam, name: String, right: String? = null) =
    Slider(app, at, p, name, fmtDecimal(p), right)
