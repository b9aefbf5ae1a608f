package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import uk.callevo.holly.app.AppState
import uk.callevo.holly.app.ModMenuAt
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.text
import uk.callevo.holly.engine.valueToNorm
import uk.callevo.holly.net.LiveTelemetry
import uk.callevo.holly.net.ModState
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

private val PAD_W = 260.dp
private val PAD_H = 112.dp

/**
 * This is the echo controls for one slot: switches, the delay pad, the level fader and, when
 * expanded, per-repeat sliders, drift pads and blend modes.
 */
@Composable
fun EchoBody(app: AppState, at: SlotAddress) {
    val p = remember { { k: String -> echoBodyParam(k) } }
    /**
     * Re-created only when app or at changes. The param lookup p has no keys and lives for the
     * whole composition.
     */
    val value = remember(app, at) { { k: String -> echoBodyValue(app, at, p, k) } }
    val more = at in app.colourMore
    val mod by app.client.mod.collectAsState()
    val t = app.client.telemetry
    val live = remember(t, at, value) { { k: String -> echoBodyModulated(t, at, value, k) } }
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
                rotate = live("echo.rotate").toDouble(),
                offsetX = live("echo.offsetX").toDouble(),
                offsetY = live("echo.offsetY").toDouble(),
                anchorX = live("echo.anchorX").toDouble(),
                anchorY = live("echo.anchorY").toDouble(),
                hue = live("echo.hueShift").toDouble(),
                grey = live("echo.desaturate").toDouble(),
                ping = live("echo.pingPong").toDouble().roundToInt(),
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
    // Flowing, so a narrow column (the studio's) wraps the card's columns and chips instead of
    // squeezing them.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Read from the set param, whereas the Latch chip lights from live telemetry.
            val latched = value("echo.send").toDouble() > 0.5
            // A press's own send turns the set value to 1, so its release goes by the latch the press
            // began with.
            val pressLatched = remember(at) { mutableStateOf(false) }
            FlowRow(itemVerticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
                ModChip(app, at, listOf(p("echo.time")), "time ")
                ModChip(app, at, listOf(p("echo.feedback")), "fbk ")
            }
            // Dragging moves time and feedback together; holding sets the send.
            DelayPad(liveLook, latched, { time, feedback ->
                // Each drag is compared with the set value, not the live telemetry value.
                setEchoTimeAndFeedback(value, app, at, time, feedback)
            }, { on ->
                if (on) pressLatched.value = latched
                setEchoSend(pressLatched.value, app, at, on)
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
                            Chip(name, selected = blend == i, mono = true, modifier = Modifier.widthIn(min = 44.dp).testTag("echo-blend-$i"), compact = true, toggle = true) {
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
 * A snapshot of the live echo params, as drawn by [DelayPad]. Data class, so equal looks compare
 * equal and copy() changes single fields.
 */
data class EchoLook(
    val time: Double, val feedback: Double, val level: Double,
    val zoom: Double, val rotate: Double,
    val offsetX: Double, val offsetY: Double,
    val anchorX: Double, val anchorY: Double,
    val hue: Double, val grey: Double, val ping: Int,
)

@Composable
private fun LevelFader(app: AppState, at: SlotAddress, p: EngineParam, mod: ModState) {
    // With no stored value, the fader shows the parameter default.
    val v = app.client.params.value(at, p.key) ?: p.default
    // The client's text wins; otherwise v is formatted locally.
    val label = "mix ${app.client.params.text(at, p.key) ?: p.text(v)}"
    val depth = mod.depthAt(at, p.key)
    val width = widthOf(app, mod, at, listOf(p.key))
    // Keyed on app, at and p so the same lambda survives recomposition and is rebuilt only when
    // one of them changes.
    val onChange = remember(app, at, p) { { value: Double -> setLevelParam(app, at, p, value) } }
    // Read on each call rather than during composition, so the fader can poll the live modulated
    // value.
    val modLive = remember(app, at, p) {
        {
            val t = app.client.telemetry
            // touch the current frame before reading the modulated value
            t.frame
            t.modulated(at, p.key) ?: app.client.params.value(at, p.key) ?: p.default
        }
    }
    val onWidth = remember(app, at, p) { { w: Double -> setLevelWidth(app, at, p, w) } }
    val openMod = remember(app, at, p) { { app.modMenu = ModMenuAt(at, listOf(p.key)) } }
    ParamFader(
        p, v, label, onChange, mod = depth, live = modLive, width = width,
        onWidth = onWidth, onMenu = openMod,
        chip = { levelFaderChip(app, at, p) },
    )
}

@Composable
private fun Group(name: String) {
    BasicText(
        name,
        style = Type.label.copy(
            color = panelTint(), fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        ),
    )
}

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
                p.valueToNorm(v),
                onChange = { setSliderValue(app, at, p, it) },
                modifier = Modifier.fillMaxWidth().testTag("echo-${p.key}"),
                home = p.valueToNorm(p.default),
            )
            val t = app.client.telemetry
            Canvas(Modifier.matchParentSize()) { drawSliderMarker(t, at, p, this) }
        }
        // Readout precedence: explicit override, then the client's text, then local formatting.
        BasicText(
            right ?: app.client.params.text(at, p.key) ?: p.text(v),
            Modifier.width(44.dp),
            style = Type.readout,
            maxLines = 1,
        )
        ModChip(app, at, listOf(p))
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

/**
 * The delay pad: a canvas that takes the drag and hold gestures, the division
 * labels under it, and a one-line readout of the current time and feedback.
 */
@Composable
private fun DelayPad(
  lookNow: () -> EchoLook,
  latched: Boolean,
  onChange: (Double, Double) -> Unit,
  onHold: (Boolean) -> Unit,
) {
  // Map.getValue throws if the key is absent, so "echo.feedback" must exist in PARAM_BY_KEY.
  val spec = PARAM_BY_KEY.getValue("echo.feedback")
  // The gesture handler outlives recompositions, so it reads the latest callbacks through these
  // states instead of capturing stale ones.
  val changeState = rememberUpdatedState(onChange)
  val holdState = rememberUpdatedState(onHold)
  val currentState = rememberUpdatedState(lookNow)
  // Derived so that readers only react when the text or the sign actually changes.
  val said by remember {
    derivedStateOf {
      val look = currentState.value()
      "${echoTimeText(look.time)} · ${spec.text(look.feedback)}"
    }
  }
  // Zero feedback counts as positive, so the sign is never 0.
  val sign = remember { derivedStateOf { if (currentState.value().feedback < 0.0) -1.0 else 1.0 } }
  // The pad position currently held under the finger, if any.
  val held = remember { mutableStateOf<Pair<Double, Double>?>(null) }
  val tint = panelTint()
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    // Keyed on the handler states, not on the draw inputs, so redraws don't
    // restart a running gesture.
    val gesture = remember(holdState, changeState, spec) {
      // With pointerInput keyed on Unit, this one remembered handler runs for the pad's lifetime.
      PointerInputEventHandler { awaitPointerEventScope { handleDelayPadDrag(spec, held, holdState, changeState, sign) } }
    }
    Canvas(
      Modifier
        .width(PAD_W)
        .height(PAD_H)
        .testTag("echo-delay-pad")
        .pointerInput(Unit, gesture),
    ) {
      drawDelayPad(spec, tint, latched, currentState, held, sign, this)
    }
    // Labels under the divisions: first, last, and every fourth one in between.
    androidx.compose.foundation.layout.Box(Modifier.width(PAD_W).height(11.dp)) {
      // n is the last index, so label i sits at fraction i/n; with 21 divisions, index 10 lands at
      // half of PAD_W. This needs at least two divisions.
      val n = ECHO_DIVISIONS.size - 1
      ECHO_DIVISIONS.forEachIndexed { i, (_, name) ->
        if (i != 0 && i != n && i % 4 != 0) return@forEachIndexed
        val x = PAD_W * (i.toFloat() / n)
        BasicText(
          name,
          Modifier.offset(x = if (i == 0) 0.dp else if (i == n) x - 22.dp else x - 6.dp),
          style = Type.label.copy(color = Palette.faint, fontSize = 8.sp),
          maxLines = 1,
        )
      }
    }
    // The reading in the pad's own words, with a hint while it is not latched.
    BasicText(
      text = said + if (!latched) "   press to throw" else "",
      style = Type.readout,
      maxLines = 1,
    )
  }
}

/** Repeats drawn as frames: one transformed copy of a 16:9 box per repeat.
 *  Each copy shifts hue and greys further with every repeat. The first
 *  outline is the untouched box, drawn as a thin stroke. */
private fun DrawScope.echoFrames(l: EchoLook, tint: Color) {
    val aspect = 16.0 / 9.0
    val boxH = size.height * 0.42f
    val boxW = boxH * aspect.toFloat()
    val cx = size.width / 2f
    val cy = size.height * 0.42f

    // Corners run clockwise from top-left, in unit box coordinates.
    fun toPad(u: Double, v: Double) =
        Offset((cx + (u - 0.5) * boxW).toFloat(), (cy + (v - 0.5) * boxH).toFloat())

    var corners = listOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to 1.0, 0.0 to 1.0)

    fun outline(c: List<Pair<Double, Double>>): Path = Path().apply {
        val start = toPad(c[0].first, c[0].second)
        moveTo(start.x, start.y)
        for (q in c.drop(1)) { val p = toPad(q.first, q.second); lineTo(p.x, p.y) }
        close()
    }

    // Shifts the points by (dx, dy), then scales and turns them about the anchor.
    fun move(c: List<Pair<Double, Double>>, zoom: Double, spin: Double, dx: Double, dy: Double) =
        c.map { (u, v) ->
            val x0 = (u - l.anchorX + dx) * zoom * aspect
            // x is stretched by the aspect before turning and shrunk back after, so a spin keeps
            // on-screen proportions instead of shearing the 16:9 box.
            val y0 = (v - l.anchorY + dy) * zoom
            (l.anchorX + (x0 * cos(spin) - y0 * sin(spin)) / aspect) to
                (l.anchorY + x0 * sin(spin) + y0 * cos(spin))
        }

    // The untouched box as a faint outline.
    drawPath(
        outline(corners),
        color = Palette.ink.copy(alpha = 0.5f),
        style = Stroke(width = 1f),
    )

    val n = echoRepeats(l.feedback, l.level)
    val rad = l.rotate * PI / 180.0
    var strength = l.level
    // Kept apart from corners so ping mode 2 always starts from the untouched box.
    val base = listOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to 1.0, 0.0 to 1.0)
    for (k in 1..n) {
        // Decays geometrically whatever the sign of feedback: level 0.8 with feedback -0.5 gives
        // 0.4, 0.2, 0.1.
        strength *= abs(l.feedback)
        // Ping-pong alternates the transform and its inverse, both applied to the
        // original box; otherwise each repeat builds on the last one, mirrored
        // about the anchor in mode 1.
        corners = when (l.ping) {
            // Odd repeats take the forward transform, even ones the reversed one, so copies swing
            // back and forth rather than drift.
            2 -> if (k % 2 == 1)
                move(base, l.zoom, rad, l.offsetX, l.offsetY)
            else
                move(base, 1.0 / l.zoom, -rad, -l.offsetX, -l.offsetY)
            else -> move(corners, l.zoom, rad, l.offsetX, l.offsetY)
                .map { (u, v) -> (if (l.ping == 1) 2 * l.anchorX - u else u) to v }
        }
        // Greying compounds per repeat: 1 - (1 - grey)^k.
        val colour = echoColour(tint, l.hue * k, 1.0 - (1.0 - l.grey).pow(k))
        // The 0.15 floor keeps faint repeats visible; the fill reuses this at a third of the
        // strength.
        val a = (0.15f + 0.6f * strength.toFloat()).coerceIn(0f, 0.85f)
        drawPath(outline(corners), color = colour.copy(alpha = a * 0.35f))
        drawPath(outline(corners), color = colour.copy(alpha = a), style = Stroke(width = 1.2f))
    }
}

/** Each repeat is one bar, stepping shorter as the feedback does, so the
 *  shape of the decay reads off the field. Unless ping is 0 they alternate
 *  above and below the baseline. */
private fun DrawScope.echoBars(l: EchoLook, tint: Color) {
    val base = size.height - 10.dp.toPx()
    val half = 8.dp.toPx()
    val n = echoRepeats(l.feedback, l.level)
    val w = size.width / 8f
    drawRect(Palette.line, Offset(0f, base), Size(size.width, 0.5f))
    var h = l.level
    // The first bar is already decayed once, so none stands at the raw level.
    for (k in 0 until n) {
        h *= abs(l.feedback)
        val bar = (h * half).toFloat()
        // With ping 0 every bar points up; otherwise even repeats go up and odd ones down.
        val up = l.ping == 0 || k % 2 == 0
        // Brightness follows the repeat's own level.
        drawRect(
            color = tint.copy(alpha = 0.3f + 0.6f * h.toFloat()),
            topLeft = Offset(k * w + w * 0.18f, if (up) base - bar else base),
            size = Size(w * 0.64f, bar),
        )
    }
}

/** Turns a colour's hue by hueDeg and blends it toward its own luminance by
 *  grey (0..1). */
private fun echoColour(tint: Color, hueDeg: Double, grey: Double): Color {
    val r = tint.red; val g = tint.green; val b = tint.blue
    val mx = max(r, max(g, b)); val mn = min(r, min(g, b)); val d = mx - mn
    val h0 = when {
        d == 0f -> 0f
        // For reds with more blue than green this is negative; the wrap further down brings it
        // into range.
        mx == r -> 60f * (((g - b) / d) % 6f)
        mx == g -> 60f * ((b - r) / d + 2f)
        else -> 60f * ((r - g) / d + 4f)
    }
    // Kotlin's % keeps the dividend's sign, so the second wrap is needed: h0 10 with hueDeg -30
    // gives -20, then 340.
    val h = ((h0 + hueDeg.toFloat()) % 360f + 360f) % 360f
    // Black has no saturation, which avoids dividing by zero.
    val s = if (mx == 0f) 0f else d / mx
    val c = Color.hsv(h, s, mx)
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue
    // Clamped so grey outside 0..1 never overshoots past the luminance.
    val k = grey.toFloat().coerceIn(0f, 1f)
    return Color(
        red = c.red + (lum - c.red) * k,
        green = c.green + (lum - c.green) * k,
        blue = c.blue + (lum - c.blue) * k,
    )
}

/** Looks up an engine parameter by its key. */
private fun echoBodyParam(key: String): EngineParam = PARAM_BY_KEY.getValue(key)

/** Stored value for the slot, falling back to the parameter's default. */
private fun echoBodyValue(app: AppState, at: SlotAddress, p: (String) -> EngineParam, key: String): Double =
    app.client.params.value(at, key) ?: p(key).default

/** Live modulated value when telemetry has one, otherwise the set value. */
private fun echoBodyModulated(t: LiveTelemetry, at: SlotAddress, value: (String) -> Number, key: String): Double =
    t.modulated(at, key) ?: value(key).toDouble()

/** Sends time and feedback from one drag, each only when it differs from the current value. */
private fun setEchoTimeAndFeedback(
    value: (String) -> Number, app: AppState, at: SlotAddress, t: Double, f: Double,
) {
    if (t != value("echo.time").toDouble()) app.client.setParam(at, "echo.time", t)
    if (f != value("echo.feedback").toDouble()) app.client.setParam(at, "echo.feedback", f)
}

private fun setEchoSend(latched: Boolean, app: AppState, at: SlotAddress, held: Boolean) {
    // While latched, holding the pad sends nothing; otherwise the hold maps to 1.0 and release to
    // 0.0.
    if (!latched) app.client.setParam(at, "echo.send", if (held) 1.0 else 0.0)
}

private fun setLevelParam(app: AppState, at: SlotAddress, p: EngineParam, value: Double) {
    app.client.setParam(at, p.key, value)
}

private fun setLevelWidth(app: AppState, at: SlotAddress, p: EngineParam, value: Double) {
    setWidth(app, at, listOf(p.key), value)
}

/** The mod chip shown with a level fader. */
@Composable
private fun levelFaderChip(app: AppState, at: SlotAddress, p: EngineParam) {
    uk.callevo.holly.ui.ModChip(app, at, listOf(p))
}

private fun setSliderValue(app: AppState, at: SlotAddress, p: EngineParam, value: Double) {
    // The slider works in 0..1, so the position is converted to the parameter's own range before
    // sending.
    app.client.setParam(at, p.key, p.normToValue(value))
}

private fun drawSliderMarker(
    t: LiveTelemetry, at: SlotAddress, p: EngineParam, canvas: DrawScope,
) {
    t.frame                                              // rides the frame clock
    // No modulated value means no marker is drawn.
    val m = t.modulated(at, p.key) ?: return
    val x = (p.valueToNorm(m) * canvas.size.width).toFloat()
    canvas.drawLine(Palette.ink, Offset(x, 3f), Offset(x, canvas.size.height - 3f), strokeWidth = 2f)
}

// ── the delay pad ───────────────────────────────────────────────────────────

private fun drawDelayPad(
    fb: EngineParam,
    tint: Color,
    latched: Boolean,
    current: State<() -> EchoLook>,
    held: MutableState<Pair<Double, Double>?>,
    sign: State<Double>,
    canvas: DrawScope,
) {
    // The lambda is read at draw time so each draw uses the latest look.
    val look = current.value()
    // What to draw: the held position, else the live one.
    val shownX = held.value?.first ?: echoTimeToX(look.time)
    // Feedback is shown as a 0..1 height of its magnitude over fb.max; while held, the sign state
    // restores the sign for the field.
    val shownY = held.value?.second ?: (kotlin.math.abs(look.feedback) / fb.max)
    val r = CornerRadius(with(canvas) { 4.dp.toPx() })
    canvas.drawRoundRect(Palette.surface0, Offset.Zero, canvas.size, r)

    // Grid: one line per beat division across the time axis.
    val n = ECHO_DIVISIONS.size - 1
    // Lines are spaced evenly by index, not by beat length: with 21 divisions n is 20, so on an
    // 800 px pad the "1/2" line (index 6) sits at x = 240 and the last one at the right edge.
    ECHO_DIVISIONS.forEachIndexed { i, (_, label) ->
        val x = canvas.size.width * i / n
        // The whole-note and quarter lines are drawn stronger than the rest.
        val line = Palette.line.copy(alpha = if (label in setOf("1 bar", "1/4")) 0.8f else 0.35f)
        canvas.drawLine(line, Offset(x, 0f), Offset(x, canvas.size.height), strokeWidth = 1f)
    }

    // The field, clipped to this pad's box.
    val shownLook = if (held.value != null) look.copy(feedback = sign.value * shownY * fb.max) else look
    canvas.clipRect(0f, 0f, canvas.size.width, canvas.size.height, ClipOp.Intersect) {
        echoFrames(shownLook, tint)
        echoBars(shownLook, tint)
    }

    // The thumb: time across, feedback up.
    val px = (shownX * canvas.size.width).toFloat()
    // Y is flipped so full feedback is at the top: shownY 0.25 on a 200 px pad gives py = 150.
    val py = ((1.0 - shownY) * canvas.size.height).toFloat()
    canvas.drawCircle(tint, with(canvas) { 6.dp.toPx() }, Offset(px, py))
    canvas.drawCircle(
        Palette.ink, with(canvas) { 6.dp.toPx() }, Offset(px, py),
        style = Stroke(width = with(canvas) { 1.dp.toPx() }),
    )

    // Frame: a tinted outline while latched, the line colour otherwise.
    canvas.drawRoundRect(
        if (latched) tint.copy(alpha = 0.7f) else Palette.line, Offset.Zero, canvas.size, r,
        style = Stroke(width = 1f),
    )
}
