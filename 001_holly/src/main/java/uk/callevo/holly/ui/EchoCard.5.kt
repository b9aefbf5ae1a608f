package uk.callevo.holly.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.PARAM_BY_KEY
import uk.callevo.holly.net.LiveTelemetry
import uk.callevo.holly.net.SlotAddress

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
        val hue = echoColour(tint, l.hue * k, 1.0 - (1.0 - l.grey).pow(k))
        // The 0.15 floor keeps faint repeats visible; the fill reuses this at a third of the
        // strength.
        val a = (0.15f + 0.6f * strength.toFloat()).coerceIn(0f, 0.85f)
        drawPath(outline(corners), color = hue.copy(alpha = a * 0.35f))
        drawPath(outline(corners), color = hue.copy(alpha = a), style = Stroke(width = 1.2f))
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
