package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import uk.callevo.holly.engine.EngineParam

/** A second press within this long of the previous one, with no drag in between, resets the value. */
private const val DOUBLE_CLICK_MS = 350L

/**
 * A rotary knob for [param]. Periodic params draw a full ring (a `hue` param paints it as a colour wheel); the
 * others draw a 225°..495° arc, filled from the centre detent when the param has one, else from its start.
 * `size` is the knob face diameter.
 *
 * The knob turns by dragging vertically. Shift turns it finely (switching modes re-anchors, so the value never
 * jumps). A double-click with no drag in between snaps the value back to its default. The wheel turns it a notch
 * at a time through the same mapping.
 *
 * When `mod` is non-zero the band it can swing is drawn as a lane-coloured arc each side of the value tick, and
 * `live`, when given, drops a dot at the value the audio is actually reading. Nothing here moves the value for it.
 */
/**
 * @param width the width of the strip containing this knob. While it is given, an alt- or right-button drag
 *   adjusts it through `onWidth`.
 * @param onMenu called when an alt- or right-button press is released without a drag.
 */
@Composable
fun Knob(
    param: EngineParam,
    value: Double,
    text: String,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    mod: Double = 0.0,
    accent: Color = panelTint(),
    live: (() -> Double)? = null,
    width: Double? = null,
    onWidth: (Double) -> Unit = {},
    onMenu: (() -> Unit)? = null,
) {
    // Stable interaction keys below; rememberUpdatedState keeps each gesture pointed at the
    // latest callbacks without restarting the awaitPointerEventScope loop.
    val latestValue = rememberUpdatedState(value)
    val latestParam = rememberUpdatedState(param)
    val latestOnChange = rememberUpdatedState(onChange)
    val textMeasurer = rememberTextMeasurer()
    // The value readout; it shrinks to fit the knob face rather than letting a long string run outside the rim.
    val valueStyle = Type.readout.copy(color = Palette.ink, fontSize = 9.sp)

    val latestWidth = rememberUpdatedState(width)
    val latestOnWidth = rememberUpdatedState(onWidth)
    val latestOnMenu = rememberUpdatedState(onMenu)
    // The column is 14dp wider than the face, so the name label gets 7dp each side beyond the
    // knob.
    Column(modifier.width(size + 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // `Unit` keeps one pointer loop for the knob's whole life; it reads the latest param, value and callbacks
        // through the updated states above.
        val drag = Modifier.size(size).pointerInput(Unit) {
            awaitPointerEventScope {
                var anchorY = 0.0
                var anchorTravel = 0.0
                var anchorFine = false
                var down = false
                var lastPressAt = Long.MIN_VALUE
                // Wheel state: the value seen at the last notch and the value that notch wrote. While `value`
                // still reads the former, the write hasn't landed yet, so the next notch builds on the latter.
                var anchorWidth = 0.0
                // NaN never equals any value, so until a notch has been written the next one
                // always reads the current value.
                var wheelSaw = Double.NaN
                var wheelWrote = Double.NaN
                // `widthDrag`: the press grabbed the STRIP (alt-drag, or right-click) rather than the value.
                var widthDrag = false
                // Did this press drag? A still click keeps it false, which allows the double-click reset and,
                // for a strip press, opens the menu on release.
                var moved = false
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: continue
                    val fine = event.keyboardModifiers.isShiftPressed
                    // Positions are in dp, so the 0.5 drag threshold and the drag rate stay the
                    // same on any screen density.
                    val y = (change.position.y / density).toDouble()
                    when (event.type) {
                        // The right button, or alt, grabs the strip width; any other press grabs the value.
                        PointerEventType.Press -> {
                            if (event.buttons.isSecondaryPressed || event.keyboardModifiers.isAltPressed) {
                                widthDrag = true
                                down = true
                                moved = false
                                anchorY = y
                                // With no width given, the anchor is 0.0, but the drag writes
                                // nothing because of the check on `latestWidth` below.
                                anchorWidth = latestWidth.value ?: 0.0
                                change.consume()
                            } else {
                                widthDrag = false
                                // A second press soon after the last, with no drag in between, snaps the value
                                // back to its default.
                                val now = change.uptimeMillis
                                // The sentinel check must come first, because `now -
                                // Long.MIN_VALUE` overflows to a negative number and would pass
                                // the time test on the very first press. `moved` still holds the
                                // previous press's state here and is only reset below.
                                if (lastPressAt != Long.MIN_VALUE && now - lastPressAt < DOUBLE_CLICK_MS && !moved) {
                                    latestOnChange.value(latestParam.value.default)
                                    // Clearing the last press makes a third quick click start a
                                    // new pair instead of resetting again.
                                    lastPressAt = Long.MIN_VALUE
                                } else {
                                    lastPressAt = now
                                }
                                down = true
                                moved = false
                                anchorY = y
                                // The drag is measured from the travel at press time, so the value
                                // follows relative motion and never jumps to the pointer.
                                // A double-click's press (its stamp just cleared) anchors on the
                                // default it set, which latestValue does not hold yet.
                                anchorTravel = travelForValue(latestParam.value, if (lastPressAt == Long.MIN_VALUE) latestParam.value.default else latestValue.value)
                                anchorFine = fine
                                change.consume()
                            }
                        }
                        // Exit and Enter are handled like Move, so a drag keeps going when the
                        // pointer crosses the knob's edge.
                        PointerEventType.Move, PointerEventType.Exit, PointerEventType.Enter -> {
                            if (down && widthDrag) {
                                // Vertical movement past half a dp makes the press a drag.
                                if (abs(y - anchorY) > 0.5) {
                                    moved = true
                                }
                                // Only a real drag resizes, and only while a width is given.
                                if (moved && latestWidth.value != null) latestOnWidth.value(widthFromDrag(anchorWidth, anchorY, y))
                                change.consume()
                            } else if (down && change.pressed) {
                                // Moving from fine to free (or back) re-anchors at the current value, so the value
                                // never jumps. Periodic knobs drag in wrapped travel.
                                if (fine != anchorFine) {
                                    anchorY = y
                                    anchorTravel = travelForValue(latestParam.value, latestValue.value)
                                    anchorFine = fine
                                }
                                if (abs(y - anchorY) > 0.5) moved = true
                                if (moved) {
                                    val travel = if (latestParam.value.periodic) travelFromDragWrapped(anchorTravel, anchorY, y, fine)
                                    else travelFromDrag(anchorTravel, anchorY, y, fine)
                                    latestOnChange.value(valueForTravel(latestParam.value, travel))
                                }
                                change.consume()
                            }
                        }
                        PointerEventType.Release -> {
                            // A value press does nothing on release. Only a still strip press
                            // opens the menu.
                            if (down && widthDrag && !moved) latestOnMenu.value?.invoke()
                            down = false
                            widthDrag = false
                        }
                        // Wheel: one notch per wheel click, read off the current value (or off the last notch's
                        // write while that hasn't landed yet).
                        PointerEventType.Scroll -> {
                            val notches = change.scrollDelta.y.toDouble()
                            // A zero vertical delta, such as a horizontal-only scroll, leaves the
                            // value and the wheel state alone.
                            if (notches != 0.0) {
                                val current = latestValue.value
                                // Two quick notches can both arrive before the first write reaches
                                // `value`. Building on `wheelWrote` then makes them add up: at 0.5
                                // the first notch writes 0.55, and the second, still seeing 0.5,
                                // writes 0.6 rather than 0.55 again.
                                val prior = if (current == wheelSaw) wheelWrote else current
                                val param = latestParam.value
                                val anchor = travelForValue(param, prior)
                                val bumped = valueForTravel(param, if (latestParam.value.periodic) travelFromWheelWrapped(anchor, notches, fine) else travelFromWheel(anchor, notches, fine))
                                wheelSaw = current
                                wheelWrote = bumped
                                latestOnChange.value(bumped)
                                change.consume()
                            }
                        }
                    }
                }
            }
        }
        Canvas(drag) {
            drawKnob(param, value, mod, accent, live?.invoke())
            // Shrink the readout to fit the face rather than letting it overflow it.
            var measured = textMeasurer.measure(text, valueStyle)
            // This leaves 8dp clear each side. A 46dp face gives 30dp of room, so a 40dp-wide
            // readout is remeasured at 9sp × 30/40 = 6.75sp.
            val room = this.size.minDimension - 16.dp.toPx()
            if (measured.size.width > room) {
                measured = textMeasurer.measure(text, valueStyle.copy(fontSize = valueStyle.fontSize * (room / measured.size.width)))
            }
            drawText(measured, topLeft = Offset(center.x - measured.size.width / 2, center.y - measured.size.height / 2))
        }
        // The param's name sits under the knob, centred.
        BasicText(
            param.name,
            style = Type.label.copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

}

/** Paint one knob face at the param's current travel (see [Knob] for the per-mode geometry). A non-zero `mod` draws
 *  the band it can swing as a lane-coloured arc around the value mark. `live`, when given, is the value the audio
 *  is reading this instant: a filled dot sits just outside the ring at that position. The value line is where the
 *  knob was *set*; the dot is where the engine is *playing*. */
private fun DrawScope.drawKnob(param: EngineParam, value: Double, mod: Double, accent: Color, live: Double?) {
    // How far inside the ring the hue knob's value mark starts.
    val tickReach = 9.dp.toPx()
    // The ring radius, inset from the face edge.
    val radius = size.minDimension / 2f - 5.dp.toPx()
    val topLeft = Offset(center.x - radius, center.y - radius)
    val box = Size(radius * 2, radius * 2)
    val travel = travelForValue(param, value)
    val centre = centreTravel(param)

    if (param.periodic) {
        // Periodic: a full ring, filled from 0° to the value.
        if (param.key.contains("hue", ignoreCase = true)) {
            // Hue: the ring is painted as a colour wheel.
            val wheelStops = arrayOf(
                0f to Color(0xFF80FF00), 1f / 12f to Color(0xFF00FF00), 0.25f to Color(0xFF00FFFF),
                5f / 12f to Color(0xFF0000FF), 7f / 12f to Color(0xFFFF00FF), 0.75f to Color(0xFFFF0000),
                11f / 12f to Color(0xFFFFFF00), 1f to Color(0xFF80FF00),
            )
            drawCircle(Brush.sweepGradient(*wheelStops, center = center), radius, center, style = Stroke(width = 3f.dp.toPx()), alpha = 0.7f)
            val deg = ringDegForTravel(param, travel)
            drawKnobTick(deg, radius - tickReach, radius + 1.dp.toPx(), Palette.ink, 2.5f.dp.toPx())
            // `mod` is half the swing as a fraction of a full turn. For example, 0.25 spans ±45°
            // and 1.0 spans the whole ring.
            if (mod > 0.0) drawKnobArc(topLeft, box, deg - mod * 180.0, deg + mod * 180.0, Palette.lane, 2f.dp.toPx(), 3.5f.dp.toPx())
            if (live != null) drawLiveDot(ringDegForTravel(param, travelForValue(param, live)), radius)
            return
        }
        drawCircle(Palette.line, radius, center, style = Stroke(width = 3f.dp.toPx()))
        val deg = ringDegForTravel(param, travel)
        // The value angle can fall either side of 0°, so min/max fills toward it in whichever
        // direction it lies.
        if (abs(deg) >= 0.5) drawKnobArc(topLeft, box, min(0.0, deg), max(0.0, deg), accent, 3f.dp.toPx())
        // This faint tick marks 0° on the ring.
        drawKnobTick(0.0, radius - 4.dp.toPx(), radius, Palette.faint, 1.dp.toPx())
        drawKnobTick(deg, radius - 7.dp.toPx(), radius - 1.dp.toPx(), Palette.ink, 2f.dp.toPx())
        if (mod > 0.0) drawKnobArc(topLeft, box, deg - mod * 180.0, deg + mod * 180.0, Palette.lane, 2f.dp.toPx(), 3.5f.dp.toPx())
        if (live != null) drawLiveDot(ringDegForTravel(param, travelForValue(param, live)), radius)
        return
    }

    // This is a 270° sweep from 225° to 495° (135°), leaving a 90° gap centred on six o'clock.
    drawKnobArc(topLeft, box, 225.0, 495.0, Palette.line, 3f.dp.toPx())
    // The fill starts at the detent when there is one, else at the arc's start.
    val from = if (centre == null) 225.0 else degForTravel(centre)
    val degree = degForTravel(travel)
    // min/max lets the fill run either way from the detent. Under half a degree, nothing is drawn,
    // since round caps would leave a stray dot.
    if (abs(degree - from) >= 0.5) drawKnobArc(topLeft, box, min(from, degree), max(from, degree), accent, 3f.dp.toPx())
    if (centre != null) drawKnobTick(degForTravel(centre), radius - 4.dp.toPx(), radius, Palette.faint, 1.dp.toPx())
    drawKnobTick(degree, radius - 7.dp.toPx(), radius - 1.dp.toPx(), Palette.ink, 2f.dp.toPx())
    // When no band comes back, no mod arc is drawn.
    modBandDegrees(travel, mod)?.let { (a, b) -> drawKnobArc(topLeft, box, a, b, Palette.lane, 2f.dp.toPx(), 3.5f.dp.toPx()) }
    if (live != null) drawLiveDot(degForTravel(travelForValue(param, live)), radius)
}

// The live-value indicator: a lane-coloured dot just outside the ring at the value the audio is actually reading,
// ringed with the face colour so it stands off from the lane-coloured mod arcs.
private fun DrawScope.drawLiveDot(deg: Double, radius: Float) {
    val at = radius + 3.5f.dp.toPx()
    val spot = Offset(polarX(center.x.toDouble(), deg, at.toDouble()).toFloat(), polarY(center.y.toDouble(), deg, at.toDouble()).toFloat())
    // The face-coloured disc is 1dp wider than the lane dot, so it rims the dot.
    drawCircle(Palette.surface0, 3.5f.dp.toPx(), spot)
    drawCircle(Palette.lane, 2.5f.dp.toPx(), spot)
}

private fun DrawScope.drawKnobArc(topLeft: Offset, box: Size, from: Double, to: Double, colour: Color, width: Float, grow: Float = 0f) {
    drawArc(
        color = colour, startAngle = (from - 90).toFloat(), sweepAngle = (to - from).toFloat(),
        useCenter = false, topLeft = Offset(topLeft.x - grow, topLeft.y - grow),
        size = Size(box.width + 2 * grow, box.height + 2 * grow), style = Stroke(width, cap = StrokeCap.Round),
    )
}

private fun DrawScope.drawKnobTick(deg: Double, a: Float, b: Float, colour: Color, width: Float) {
    // `a` and `b` are distances from the centre along `deg`, so the tick runs radially between
    // them.
    drawLine(colour, Offset(polarX(center.x.toDouble(), deg, a.toDouble()).toFloat(), polarY(center.y.toDouble(), deg, a.toDouble()).toFloat()),
        Offset(polarX(center.x.toDouble(), deg, b.toDouble()).toFloat(), polarY(center.y.toDouble(), deg, b.toDouble()).toFloat()), width, StrokeCap.Round)
}
