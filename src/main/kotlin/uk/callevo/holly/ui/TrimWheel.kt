/*
 * Shows one three-row trim as a puck on a circular wheel, with an optional master fader and the
 * trim's name beneath it. Each composition maps the row values to travels, and then to a wheel
 * point with x, y and a master part; that point is drawn and feeds the fader. A drag maps the
 * puck's new point back to travels and values, and reports only the rows whose travel changed. The
 * pointer handler is installed once per triple.key, so it reads the latest values and callback
 * through rememberUpdatedState; the drag state lives inside that handler.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drag gain in wheel units per half-width of drag: dragging one half-width moves the point by 0.6.
 */
private const val WHEEL_GAIN = 0.6
private const val WHEEL_FINE = 0.2
/**
 * Two presses count as a double-press when their uptimeMillis stamps differ by less than this.
 */
private const val DOUBLE_PRESS_MS = 350L

/** An X/Y wheel over one three-row trim. `onChange(row, value)` is called for
 *  each row whose travel changed.
 *
 *  - Click-drag: the drag moves the puck RELATIVE to where you grabbed, so a
 *    tap doesn't move anything. A double-press snaps the rows back to their
 *    defaults. Hold Shift for fine control.
 *  - Optionally shows a master fader and the trim's name below the wheel. */
@Composable
fun TrimWheel(
    triple: ParamTriple,
    values: DoubleArray,
    onChange: (row: Int, value: Double) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 84.dp,
    master: Boolean = false,
    label: Boolean = true,
) {
    // The pointer handler is installed once (pointerInput(triple.key)), so read
    // current state through rememberUpdatedState — a captured `values` would go
    // stale after the first write and freeze the drag base.
    val curValues by rememberUpdatedState(values)
    val curChange by rememberUpdatedState(onChange)

    val rows = triple.rows

    // Converts the three row values, in row order, into travels; it expects at least three entries
    // in both rows and v.
    fun travels(v: DoubleArray) = DoubleArray(3) { travelForValue(rows[it], v[it]) }

    val t = travels(values)
    // Recomputed on every composition; the canvas draws this point and the fader shows its master
    // part.
    val cur = wheelFromTravels(t[0], t[1], t[2])

    // Compares the new travels with the old ones row by row, so an unchanged row is never
    // reported; a changed travel is turned back into a value before onChange gets it.
    fun write(nt: DoubleArray, was: DoubleArray) {
        for (i in 0..2) if (nt[i] != was[i]) curChange(i, valueForTravel(rows[i], nt[i]))
    }

    Column(
        modifier = modifier.width(size),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            modifier = Modifier
                .size(size)
                .testTag("wheel-${triple.key}")
                .pointerInput(triple.key) {
                    awaitPointerEventScope {
                        var dragging = false
                        var moved = false
                        // Long.MIN_VALUE means there is no earlier press to pair with, either at
                        // the start or right after a double-press.
                        var lastPressMs = Long.MIN_VALUE
                        var grab = Offset.Zero
                        // The wheel point under the finger at press time; each drag position is
                        // applied as an offset from it.
                        var startWheel = WheelPoint(0.0, 0.0, 0f.toDouble())
                        var startShift = false
                        while (true) {
                            val ev = awaitPointerEvent()
                            val change = ev.changes.firstOrNull() ?: continue
                            val shift = ev.keyboardModifiers.isShiftPressed
                            // The handler's pixel half-width; the gain is scaled by it, so a drag
                            // moves the puck by the same fraction at any wheel size.
                            val r = this@pointerInput.size.width / 2.0
                            when (ev.type) {
                                PointerEventType.Press -> {
                                    val now = change.uptimeMillis
                                    // For example, presses at 1000 and 1200 ms (200 < 350) with no
                                    // drag between them reset the rows, while 1000 then 1400 only
                                    // records the new stamp; a third quick press starts a new
                                    // pair.
                                    if (lastPressMs != Long.MIN_VALUE &&
                                        now - lastPressMs < DOUBLE_PRESS_MS && !moved
                                    ) {
                                        // Writes the defaults directly, without write, so all
                                        // three rows are reported even if they are already at
                                        // default.
                                        for (i in 0..2) curChange(i, rows[i].default)
                                        lastPressMs = Long.MIN_VALUE
                                    } else lastPressMs = now
                                    // moved is reset only after the double-press check, so that
                                    // check sees whether the previous gesture dragged.
                                    dragging = true; moved = false
                                    grab = change.position
                                    // The start is read from curValues rather than `cur`, because
                                    // `cur` is captured when the handler is installed.
                                    // A double-press (its stamp just cleared) starts from the
                                    // defaults it wrote, which curValues does not hold yet.
                                    val t0 = travels(if (lastPressMs == Long.MIN_VALUE) DoubleArray(3) { rows[it].default } else curValues)
                                    startWheel = wheelFromTravels(t0[0], t0[1], t0[2])
                                    startShift = shift
                                    change.consume()
                                }
                                // Enter and Exit are handled like Move, so a pressed pointer that
                                // crosses the canvas edge keeps driving the drag.
                                PointerEventType.Move, PointerEventType.Enter, PointerEventType.Exit -> {
                                    if (dragging && change.pressed) {
                                        val was = travels(curValues)
                                        // Toggling Shift mid-drag rebases the grab point and start
                                        // point on the current travels, so the change of gain does
                                        // not make the puck jump.
                                        if (shift != startShift) {
                                            grab = change.position
                                            startWheel = wheelFromTravels(was[0], was[1], was[2])
                                            startShift = shift
                                        }
                                        val d = change.position - grab
                                        // Once the pointer strays more than 1 px, moved stays set
                                        // for the rest of the gesture; a still tap never writes.
                                        if (d.getDistance() > 1f) moved = true
                                        if (moved) {
                                            // For example, with r = 84 px, a 42 px drag moves x by
                                            // 42 × 0.6 / 84 = 0.3, or by 0.06 with Shift (0.12).
                                            val gain = (if (shift) 0.12 else WHEEL_GAIN) / r
                                            // The master part is the mean of the current three
                                            // travels, read fresh on each event.
                                            val m = (was[0] + was[1] + was[2]) / 3.0
                                            // The point is the start point plus the total offset,
                                            // not the last point plus a step, so repeated events
                                            // do not add up.
                                            write(
                                                travelsFromWheel(
                                                    WheelPoint(
                                                        m,
                                                        startWheel.x + d.x * gain,
                                                        startWheel.y + d.y * gain,
                                                    )
                                                ),
                                                was
                                            )
                                        }
                                        // Consumes the event only while a drag is active; other
                                        // moves pass through.
                                        change.consume()
                                    }
                                }
                                // Ends the drag but keeps moved, which the next press reads for
                                // the double-press test.
                                PointerEventType.Release -> dragging = false
                                else -> {}
                            }
                        }
                    }
                }
        ) {
            drawWheel(cur)
        }
        if (master) {
            // The fader changes only the master part: travelsWithMaster builds new travels from
            // this composition's t, and write reports the rows that differ from t.
            Fader(
                value = cur.master,
                onChange = { m -> write(travelsWithMaster(t[0], t[1], t[2], m), t) },
                modifier = Modifier.fillMaxWidth().height(13.dp).testTag("wheel-master-${triple.key}"),
                home = (0..2).sumOf { defaultTravel(rows[it]) } / 3,
            )
        }
        // The name is centred and held to one line.
        if (label) BasicText(triple.name, style = Type.label.copy(textAlign = TextAlign.Center), maxLines = 1)
    }
}

@Suppress("DuplicatedCode")
private fun DrawScope.drawWheel(c: WheelPoint) {
    // Inset by 2 dp so the 2 dp ring stroke stays inside the canvas.
    val r = size.minDimension / 2 - 2.dp.toPx()
    drawCircle(Palette.surface0, r, center)
    // The sweep starts and ends on the same colour, so no seam shows at the top-to-bottom join of
    // the gradient.
    val ring = Brush.sweepGradient(
        0f to Color(0xFF80FF00),
        (1f / 12f) to Color(0xFF00FF00),
        (3f / 12f) to Color(0xFF00FFFF),
        (5f / 12f) to Color(0xFF0000FF),
        (7f / 12f) to Color(0xFFFF00FF),
        (9f / 12f) to Color(0xFFFF0000),
        (11f / 12f) to Color(0xFFFFFF00),
        1f to Color(0xFF80FF00),
        center = center,
    )
    drawCircle(ring, r, center, alpha = 0.55f, style = Stroke(width = 2.dp.toPx()))
    drawLine(Palette.line, Offset(center.x - 3.dp.toPx(), center.y), Offset(center.x + 3.dp.toPx(), center.y), 1.dp.toPx())
    drawLine(Palette.line, Offset(center.x, center.y - 3.dp.toPx()), Offset(center.x, center.y + 3.dp.toPx()), 1.dp.toPx())

    fun at(deg: Double, radius: Double) = Offset(
        center.x + (radius * r * sin(deg * PI / 180)).toFloat(),
        center.y - (radius * r * cos(deg * PI / 180)).toFloat(),
    )
    // Wheel y grows downward, the same as pointer y, so dragging down moves the puck down.
    val puck = Offset(center.x + (c.x * r).toFloat(), center.y + (c.y * r).toFloat())

    // Spreads a travel about 0.5 by 2.2 and clamps it to 0.15..1: 0.5 gives 0.5, 0.7 gives 0.94,
    // 0.8 gives 1.0 and 0.2 gives 0.15.
    fun lean(v: Double) = (0.5 + (v - 0.5) * 2.2).coerceIn(0.15, 1.0).toFloat()
    // The master part is fixed at 0.5, so the puck colour follows only its x and y.
    val t = travelsFromWheel(c.copy(master = 0.5))
    val puckColour = Color(lean(t[0]), lean(t[1]), lean(t[2]))
    // The spoke from the centre is drawn before the puck, so the puck covers its end.
    drawLine(puckColour.copy(alpha = 0.6f), center, puck, 1.5.dp.toPx(), cap = StrokeCap.Round)

    drawCircle(puckColour, 4.5.dp.toPx(), puck)
    drawCircle(Palette.ink, 4.5.dp.toPx(), puck, style = Stroke(width = 1.dp.toPx()))
}
