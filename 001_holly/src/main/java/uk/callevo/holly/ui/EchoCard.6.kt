package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.valueToNorm
import uk.callevo.holly.net.LiveTelemetry
import uk.callevo.holly.net.SlotAddress

/** The beat divisions of the delay-time axis, with their labels. */
private val ECHO_DIVISIONS: List<Pair<Double, String>> = listOf(
    4.0 to "1", 2.0 to "1/2",
    1.0 to "1/4", 0.5 to "1/8", 0.25 to "1/16", 0.125 to "1/32",
    8.0 / 12 to "1/4 T", 4.0 / 12 to "1/8 T", 2.0 / 12 to "1/16 T",
)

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
    uk.callevo.holly.ui.ModChip(app, at, listOf(p), single = true)
}

private fun setSliderValue(app: AppState, at: SlotAddress, p: EngineParam, value: Double) {
    // The slider works in 0..1, so the position is converted to the parameter's own range before
    // sending.
    app.client.setParam(at, p.key, normToValue(p, value))
}

private fun drawSliderMarker(
    t: LiveTelemetry, at: SlotAddress, p: EngineParam, canvas: DrawScope,
) {
    t.frame                                              // rides the frame clock
    // No modulated value means no marker is drawn.
    val m = t.modulated(at, p.key) ?: return
    val x = (valueToNorm(p, m) * canvas.size.width).toFloat()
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
    // Lines are spaced evenly by index, not by beat length: with nine divisions n is 8, so on an
    // 800 px pad the "1/4" line (index 2) sits at x = 200 and the last one at the right edge.
    ECHO_DIVISIONS.forEachIndexed { i, (_, label) ->
        val x = canvas.size.width * i / n
        // The whole-note and quarter lines are drawn stronger than the rest.
        val line = Palette.line.copy(alpha = if (label in setOf("1", "1/4", "frame")) 0.8f else 0.35f)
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
