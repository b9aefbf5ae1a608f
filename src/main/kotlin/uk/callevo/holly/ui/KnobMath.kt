package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.ParamCurve
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.valueToNorm
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

// ----------------------------------------------------------------------------
// geometry
// ----------------------------------------------------------------------------
// The plain rotary: dial starts bottom-LEFT (225°) and sweeps 270° clockwise to
// bottom-RIGHT (495° == 135°). Angles are measured clockwise from 12 o'clock.
const val KNOB_START_DEG = 225.0
const val KNOB_SWEEP_DEG = 270.0

// Drag travel that spans 0..1: the vertical distance (px) for a full fade. Shift
// (fine) divides it by FINE_FACTOR. Also reused by the wrapping drag.
const val DRAG_FULL_TRAVEL = 180.0

// Fine (shift) drag divides the travel — a finer increment.
const val FINE_FACTOR = 0.2

// Wheel step on the 0..1 travel (2% per notch). Shift refines to 20% of it.
const val WHEEL_STEP = 0.02

// Vertical distance (px) scaling a width drag; the width spans -1..1.
const val WIDTH_DRAG_FULL = 160.0

// ----------------------------------------------------------------------------
// normalised-gesture model
// ----------------------------------------------------------------------------
fun clamp01(n: Double) = when {
    n < 0.0 -> 0.0
    n > 1.0 -> 1.0
    else -> n
}

@JvmName("clamp01Ext")
fun Double.clamp01() = clamp01(this)

// The plain rotary is driven by `travel` — its normalised 0..1 position within the
// control's range. A vertical drag moves the travel by one unit over
// DRAG_FULL_TRAVEL px; the wheel nudges it by a fixed per-notch fraction. Both work
// straight in `travel`, which maps back to a value via normToValue.

// Convert a point-move (start travel + px dragged, up = +travel) into the new travel.
fun travelFromDrag(startTravel: Double, startY: Double, y: Double, fine: Boolean): Double {
    // Fine drag stretches the travel: 180 / 0.2 = 900 px for the full 0..1 span.
    val full = if (fine) DRAG_FULL_TRAVEL / FINE_FACTOR else DRAG_FULL_TRAVEL
    // Screen y grows downward, so subtracting makes an upward drag raise travel; start 0.5 and
    // drag 90 px up gives 1.0.
    return clamp01(startTravel - (y - startY) / full)
}

// Convert a wheel notch (delta.y, up = -y => +travel) into the new travel.
fun travelFromWheel(travel: Double, deltaY: Double, fine: Boolean): Double {
    // Only the sign of deltaY counts, so each event moves a fixed 0.02, or 0.004 when fine; a zero
    // delta changes nothing.
    val step = if (fine) WHEEL_STEP * FINE_FACTOR else WHEEL_STEP
    return clamp01(travel - sign(deltaY) * step)
}

// ----------------------------------------------------------------------------
// wrapping travel
// ----------------------------------------------------------------------------
// A wrapping control's travel wraps rather than clamps at its range edges, so the
// pointer may carry the value past its range continuously instead of dead-stopping.
fun wrap01(n: Double): Double {
    // floor keeps negatives in range: -0.25 wraps to 0.75.
    val frac = n - kotlin.math.floor(n)
    // A tiny negative n can round n - floor(n) up to exactly 1.0; mapping it to 0.0 keeps the
    // result within 0 ≤ x < 1.
    return if (frac >= 1.0) 0.0 else frac
}

// Wrapping counterpart of travelFromDrag/travelFromWheel.
fun travelFromDragWrapped(
    startTravel: Double, startY: Double, y: Double, fine: Boolean,
): Double {
    val full = if (fine) DRAG_FULL_TRAVEL / FINE_FACTOR else DRAG_FULL_TRAVEL
    return wrap01(startTravel - (y - startY) / full)
}

fun travelFromWheelWrapped(travel: Double, deltaY: Double, fine: Boolean): Double {
    val step = if (fine) WHEEL_STEP * FINE_FACTOR else WHEEL_STEP
    return wrap01(travel - sign(deltaY) * step)
}

// Ring angle (degrees, full turn = 360°) of `travel` relative to the centre travel
// (0.5 when the control has no centre).
fun ringDegForTravel(p: EngineParam, travel: Double): Double =
    (clamp01(travel) - (centreTravel(p) ?: 0.5)) * 360.0

fun valueForTravel(p: EngineParam, travel: Double): Double =
    p.normToValue(clamp01(travel))

fun travelForValue(p: EngineParam, value: Double): Double =
    clamp01(p.valueToNorm(value))

// Travel of the control's centre: its skew centre for BI_SKEW curves, zero for ranges
// spanning zero, otherwise none.
fun centreTravel(p: EngineParam): Double? = when {
    // For BI_SKEW the skew centre wins, even when the range also spans zero.
    p.curve == ParamCurve.BI_SKEW -> travelForValue(p, p.centre)
    p.min < 0.0 && p.max > 0.0 -> travelForValue(p, 0.0)
    else -> null
}

fun defaultTravel(p: EngineParam): Double = travelForValue(p, p.default)

/**
 * Travel 0.5 gives 225 + 135 = 360°, straight up at 12 o'clock.
 */
fun degForTravel(travel: Double): Double = KNOB_START_DEG + clamp01(travel) * KNOB_SWEEP_DEG

/**
 * Subtracting 90 moves 0° from 3 o'clock to 12 o'clock; with screen y pointing down, rising angles
 * turn clockwise.
 */
fun polarX(cx: Double, deg: Double, r: Double): Double =
    cx + r * cos((deg - 90) * PI / 180)

fun polarY(cy: Double, deg: Double, r: Double): Double =
    cy + r * sin((deg - 90) * PI / 180)

// Start/end degrees of the modulation band centred on `travel`, kept within the
// knob's sweep; null when the depth is too small to draw.
fun modBandDegrees(travel: Double, depth: Double): Pair<Double, Double>? {
    val d = clamp01(depth)
    // Depths of 0.5% or less are treated as nothing to draw.
    if (d <= 0.005) return null
    val centre = degForTravel(travel)
    val half = d * KNOB_SWEEP_DEG / 2
    // The band is clipped to the sweep: travel 0 with depth 0.5 gives 225..292.5, not
    // 157.5..292.5.
    return max(KNOB_START_DEG, centre - half) to min(KNOB_START_DEG + KNOB_SWEEP_DEG, centre + half)
}

// Width from a vertical drag (up = wider), clamped to -1..1.
fun widthFromDrag(anchor: Double, anchorY: Double, y: Double): Double =
    (anchor + (anchorY - y) * 2.0 / WIDTH_DRAG_FULL).coerceIn(-1.0, 1.0)
