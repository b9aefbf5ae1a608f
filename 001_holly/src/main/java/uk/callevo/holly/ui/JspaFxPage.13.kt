package uk.callevo.holly.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.JspaFxLink

private fun rangeBar(base: Double, reaches: List<Pair<Double, Boolean>>, live: (() -> Double?)?, set: Boolean, canvas: DrawScope) {
    val mid = canvas.size.height / 2
    canvas.drawRoundRect(
        color = Palette.line,
        Offset(0f, mid - 2f),
        Size(canvas.size.width, 4f),
        CornerRadius(2f, 2f),
    )
    // base is a slider fraction. Unlike the reach ends, it is not clamped.
    val x0 = (base * canvas.size.width).toFloat()
    reaches.forEachIndexed { i, (depth, s) ->
        // Depth is a fraction of the slider, so anchor it at the base and clamp to the bar.
        val x1 = ((base + depth).coerceIn(0.0, 1.0) * canvas.size.width).toFloat()
        // Offsets centre the lanes on the bar, 4 px apart: three reaches give dy of -4, 0 and 4,
        // and two give -2 and 2.
        val dy = (i - (reaches.size - 1) / 2f) * 4f
        canvas.drawLine(
            color = Palette.lane.copy(alpha = if (s) 1f else .55f),
            Offset(x0, mid + dy),
            Offset(x1, mid + dy),
            if (s) 3f else 2f,
        )
        canvas.drawCircle(Palette.lane.copy(alpha = if (s) 1f else .55f), if (s) 4f else 3f, Offset(x1, mid + dy))
    }
    // Live marker.
    live?.invoke()?.let { v ->
        val xv = (v.coerceIn(0.0, 1.0) * canvas.size.width).toFloat()
        canvas.drawLine(Palette.ink, Offset(xv, 2f), Offset(xv, canvas.size.height - 2f), strokeWidth = 1.5f)
    }
    // Base marker.
    val bs = 6f
    // Drawn last so it sits over the lane starts. It is filled when set and hollow otherwise.
    if (set) canvas.drawCircle(Palette.lane, bs, Offset(x0, mid))
    else      canvas.drawCircle(Palette.faint, bs, Offset(x0, mid), style = Stroke(1.5f))
}

// A knob at the end of its travel switches that side of the gate off (0 Hz).
private fun filterGateAbove(app: AppState, l: JspaFxLink, span: Double, n: Double) {
    // Any value at or past 0.995 counts as the end of travel.
    app.client.setJspaFxGate(if (n >= 0.995) 0.0 else filterGateToHz(span, n), l.onAboveHz)
}
private fun filterGateBelow(app: AppState, l: JspaFxLink, span: Double, n: Double) {
    // Here the bottom end counts: any value at or below 0.005 gives 0 Hz.
    app.client.setJspaFxGate(l.onBelowHz, if (n <= 0.005) 0.0 else filterGateToHz(span, n))
}
