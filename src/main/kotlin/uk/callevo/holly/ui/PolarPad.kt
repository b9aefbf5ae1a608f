/*
 * Pairs an amount dial with the angle dial that follows it and edits both through one radial pad.
 * splitPolarPairs takes those pairs out of a dial list and returns the other dials. polarPoint
 * maps an (amount, angle) reading to a point in the unit circle, and polarValues maps a point
 * back. The pad draws with the first and, through applyPolar's clamp, turns pointer positions into
 * onChange calls with the second. The pointer loop keeps its drag, anchor and double-press state
 * across events, and the latest values and callback reach it through updated state.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import uk.callevo.holly.engine.EngineParam

/** Drag scale when shift is held: the point moves 0.2 of the pointer's travel relative to the
 * pad radius, a finer control for landing on an exact point. */
private const val POLAR_FINE = 0.2

/** Two presses within this many milliseconds, with no drag between, reset both to default. */
private const val DOUBLE_PRESS_MS = 350L

/**
 * A dial is the amount half of a pair only when four things hold: its key ends in ".amount", it is
 * neither stepped nor periodic, a periodic dial keyed base + ".angle" exists in the same module,
 * and that dial has the very next id. For example, "x.amount" with id 4 and a periodic "x.angle"
 * with id 5 give one pair with base "x".
 */
fun splitPolarPairs(dials: List<EngineParam>): Pair<List<PolarPair>, List<EngineParam>> {
    // With duplicate keys, associateBy keeps the last dial, so the angle lookup sees only that
    // one.
    val byKey = dials.associateBy { it.key }
    val taken = mutableSetOf<String>()
    val pairs = mutableListOf<PolarPair>()
    for (amount in dials) {
        if (!amount.key.endsWith(".amount") || amount.stepped || amount.periodic) continue
        val base = amount.key.removeSuffix(".amount")
        val angle = byKey[base + ".angle"] ?: continue
        if (angle.id != amount.id + 1 || !angle.periodic || angle.module != amount.module) continue
        pairs += PolarPair(amount, angle, base)
        taken += amount.key
        taken += angle.key
    }
    // Leftovers keep their input order, and filtering by key drops every dial that shares a paired
    // key, not only the instances that were paired.
    return pairs to dials.filter { it.key !in taken }
}

/** Pad position of an (amount, angle) reading on the unit circle: radius is amount travel,
 * angle 0 points straight up. */
fun polarPoint(pair: PolarPair, amount: Double, angle: Double): Pair<Double, Double> {
    val r = travelForValue(pair.amount, amount)
    val deg = ringDegForTravel(pair.angle, travelForValue(pair.angle, angle))
    val rad = deg * PI / 180.0
    // Sine gives x and negative cosine gives y because screen y grows downward, so 0 degrees lands
    // at (0, -r), straight up, and 90 degrees lands at (r, 0), to the right.
    return (r * sin(rad)) to (-(r * cos(rad)))
}

/**
 * The inverse of [polarPoint]: where a pad position means (amount, angle). Radius off centre is
 * amount; at the centre the angle keeps [angleNow]. The direction from straight up is added to
 * the angle's centre travel (half travel when it has none) and wrapped.
 */
fun polarValues(pair: PolarPair, x: Double, y: Double, angleNow: Double): Pair<Double, Double> {
    val r = hypot(x, y)
    val amount = valueForTravel(pair.amount, r)
    // At the centre the direction is undefined, so only the amount changes and the angle stays as
    // it was.
    if (r < 1e-6) return amount to angleNow
    // atan2(x, -y) measures clockwise from straight up, in -180..180 degrees, so the point (1, 0)
    // gives 90.
    val deg = atan2(x, -y) * 180.0 / PI
    val seam = centreTravel(pair.angle) ?: 0.5
    // With no centre travel and 90 degrees, travel is 0.5 + 0.25 = 0.75, and -90 degrees gives
    // 0.25.
    val travel = wrap01(seam + deg / 360.0)
    return amount to valueForTravel(pair.angle, travel)
}

/** Normalised position of [pointer] within a pad whose centre is the origin of a unit circle. */
private fun normalisedPoint(pointer: PointerInputChange, radius: Double): Pair<Double, Double> =
    ((pointer.position.x - radius) / radius) to ((pointer.position.y - radius) / radius)

/** Push a point, clamped onto the unit circle, through [change]. */
private fun applyPolar(
    pair: PolarPair,
    angleNow: Double,
    change: (Double, Double) -> Unit,
    x: Double,
    y: Double,
) {
    val r = hypot(x, y)
    // Points outside are pulled back along their own direction: (3, 4) has r 5, so k is 0.2 and
    // the point becomes (0.6, 0.8). Points inside pass unchanged.
    val k = if (r > 1.0) 1.0 / r else 1.0
    val (a, g) = polarValues(pair, x * k, y * k, angleNow)
    change(a, g)
}

/**
 * The pair as one control: a radial pad where radius is amount and direction is angle, above
 * the two names and a readout (the live reading when [live] and [liveText] give one).
 */
@Composable
fun PolarPad(
    pair: PolarPair,
    amount: Double,
    angle: Double,
    amountText: String,
    angleText: String,
    onChange: (amount: Double, angle: Double) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    live: (() -> Pair<Double, Double>?)? = null,
    liveText: ((Double, Double) -> String)? = null,
) {
    val tint = panelTint()
    // The pointerInput block restarts only when pair.key changes, so it reads the callback and
    // values through these updated states rather than the ones captured when it started.
    val change by rememberUpdatedState(onChange)
    val currentAmount by rememberUpdatedState(amount)
    val currentAngle by rememberUpdatedState(angle)

    Column(
        modifier.width(size),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            Modifier
                .size(size)
                .testTag("polar-${pair.key}")
                .pointerInput(pair.key) {
                    // Drag any point directly, or hold shift and drag to move relatively (value
                    // follows the drag); double-press to reset both to default.
                    awaitPointerEventScope {
                        // dragging gates move handling. moved records whether the latest press
                        // dragged. lastPressAt is the uptime of the last press that started a
                        // drag, or MIN_VALUE for none. anchor and anchorPoint hold where a shift
                        // drag began, in pixels and as a pad point.
                        var dragging = false
                        var moved = false
                        var lastPressAt = Long.MIN_VALUE
                        var anchor: Offset? = null
                        var anchorPoint = 0.0 to 0.0
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer change drives the pad, and events without one
                            // are skipped.
                            val pointer = event.changes.firstOrNull() ?: continue
                            val fine = event.keyboardModifiers.isShiftPressed
                            // Radius is half the pad width in pixels, so normalisedPoint measures
                            // from (radius, radius), the centre of the square pad.
                            val radius = this@pointerInput.size.width / 2.0
                            when {
                                event.type == PointerEventType.Press -> {
                                    val at = pointer.uptimeMillis
                                    // A second press within 350 ms of one that did not drag resets
                                    // both dials to their defaults.
                                    if (lastPressAt != Long.MIN_VALUE && at - lastPressAt < DOUBLE_PRESS_MS && !moved) {
                                        change(pair.amount.default, pair.angle.default)
                                        // Clearing the time stops a third quick press from
                                        // counting as another double press, and clearing dragging
                                        // ignores moves until the next press.
                                        lastPressAt = Long.MIN_VALUE
                                        dragging = false
                                    } else {
                                        lastPressAt = at
                                        dragging = true
                                        moved = false
                                        if (fine) {
                                            anchor = pointer.position
                                            anchorPoint = polarPoint(pair, currentAmount, currentAngle)
                                        } else {
                                            anchor = null
                                            val (x, y) = normalisedPoint(pointer, radius)
                                            // Without shift, the press jumps the point to where
                                            // the pointer lands.
                                            applyPolar(pair, currentAngle, change, x, y)
                                        }
                                    }
                                    pointer.consume()
                                }
                                (event.type == PointerEventType.Move ||
                                    event.type == PointerEventType.Exit ||
                                    event.type == PointerEventType.Enter) && dragging && pointer.pressed -> {
                                    // Exit and Enter are handled like Move, so a drag that leaves
                                    // the pad keeps working; positions outside normalise beyond
                                    // the unit circle and applyPolar clamps them.
                                    moved = true
                                    // Pressing shift mid-drag anchors at the current position, and
                                    // releasing shift clears the anchor so the drag turns absolute
                                    // again.
                                    if (fine && anchor == null) {
                                        anchor = pointer.position
                                        anchorPoint = polarPoint(pair, currentAmount, currentAngle)
                                    }
                                    if (!fine) anchor = null
                                    val from = anchor
                                    if (from == null) {
                                        val (x, y) = normalisedPoint(pointer, radius)
                                        applyPolar(pair, currentAngle, change, x, y)
                                    } else {
                                        // With a radius of 100 px, dragging 50 px right adds 0.5 *
                                        // 0.2 = 0.1 to x, counted from where the point was when
                                        // the anchor was set.
                                        val x = anchorPoint.first + (pointer.position.x - from.x) / radius * POLAR_FINE
                                        val y = anchorPoint.second + (pointer.position.y - from.y) / radius * POLAR_FINE
                                        applyPolar(pair, currentAngle, change, x, y)
                                    }
                                    pointer.consume()
                                }
                                // moved is left as it is, so the next press can still see whether
                                // this press dragged.
                                event.type == PointerEventType.Release -> dragging = false
                            }
                        }
                    }
                },
        ) {
            // The 2 dp inset keeps the 1 dp outer stroke inside the canvas bounds.
            val r = this.size.minDimension / 2f - 2.dp.toPx()
            drawCircle(Palette.surface0, r, center)
            drawCircle(Palette.line, r, center, style = Stroke(1.dp.toPx()))
            // The inner ring marks half the amount travel, and the two lines cross at the centre
            // to mark the four directions.
            drawCircle(Palette.line, r / 2f, center, style = Stroke(1.dp.toPx()))
            drawLine(Palette.line, Offset(center.x, center.y - r), Offset(center.x, center.y + r), 1.dp.toPx())
            drawLine(Palette.line, Offset(center.x - r, center.y), Offset(center.x + r, center.y), 1.dp.toPx())
            val (x, y) = polarPoint(pair, amount, angle)
            // Unit-circle coordinates are scaled by the drawn radius and offset from the centre.
            val p = Offset(center.x + (x * r).toFloat(), center.y + (y * r).toFloat())
            drawLine(tint.copy(alpha = 0.6f), center, p, 2.dp.toPx(), StrokeCap.Round)
            drawCircle(tint, 4.5f.dp.toPx(), p)
            // The live point, when one is supplied.
            live?.invoke()?.let { (la, lg) ->
                val (lx, ly) = polarPoint(pair, la, lg)
                // The live reading is taken at draw time and placed the same way as the set point.
                val q = Offset(center.x + (lx * r).toFloat(), center.y + (ly * r).toFloat())
                drawLine(Palette.lane.copy(alpha = 0.7f), center, q, 2.dp.toPx(), StrokeCap.Round)
                drawCircle(Palette.lane, 4.dp.toPx(), q)
            }
        }
        BasicText(
            "${pair.amount.name}  ${pair.angle.name}",
            style = Type.label.copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
        // live is read again during composition for the readout. liveText is used only when both a
        // live reading and liveText exist, but the lane colour follows the live reading alone.
        val now = live?.invoke()
        val readout = if (now != null && liveText != null) liveText(now.first, now.second) else "$amountText  $angleText"
        BasicText(
            readout,
            style = Type.readout.copy(
                color = if (now != null) Palette.lane else Type.readout.color,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
        )
    }
}
