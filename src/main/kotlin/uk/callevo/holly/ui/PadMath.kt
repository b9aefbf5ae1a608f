package uk.callevo.holly.ui

import uk.callevo.holly.engine.EngineParam
import uk.callevo.holly.engine.normToValue
import uk.callevo.holly.engine.valueToNorm

/*
 * Pure pairing and geometry for paired control pads: which parameters become a pad,
 * how a pad position is computed, and how a modulation stroke becomes a box. No
 * Compose, no state.
 */

// A key ending in X or Y: the stem, then the axis.
private val KEY_AXIS = Regex("^(.+)([XY])$")

// A name ending in a separate X or Y, as in "Tilt X": the stem, then the axis.
private val NAME_AXIS = Regex("^(.+?)\\s+([XY])$")

/** Pairs named by hand, for parameters that don't pair by the X/Y key rule. */
internal val DECLARED_PADS = listOf(
    DeclaredPad("feedback.rotate", "feedback.zoom", "Rotate · Zoom", main = true),
    DeclaredPad("transform.rotate", "transform.scale", "Rotate · Scale", main = true),
    DeclaredPad("feedback.hueShift", "feedback.desaturate", "Hue · Grey"),
    DeclaredPad("feedback.decay", "feedback.lap", "Decay · Lap"),
    DeclaredPad("displace.amount", "displace.scale", "Amount · Scale", main = true),
    DeclaredPad("threshold.bias", "threshold.softness", "Bias · Soft"),
    DeclaredPad("mirror.angle", "mirror.segments", "Angle · Slices"),
    DeclaredPad("text.size", "text.y", "Size · Y", main = true, flipY = true),
    DeclaredPad("scope.hue", "scope.saturation", "Hue · Sat", main = true),
    DeclaredPad("gradient.shift", "gradient.mid", "Shift · Mid", main = true),
)

/** Drag gain for a normal pad stroke. */
const val PAD_COARSE_GAIN = 1.0

/** Drag gain for a fine pad stroke. */
const val PAD_FINE_GAIN = 0.2

/** True when two parameters behave alike: same module, range, default, curve, shape,
 *  centre, unit and flags. */
internal fun sameShape(a: EngineParam, b: EngineParam): Boolean =
    a.module == b.module && a.min == b.min && a.max == b.max && a.default == b.default &&
        a.curve == b.curve && a.shape == b.shape && a.centre == b.centre &&
        a.unit == b.unit && a.flags == b.flags

/** The shared personality behind "Tilt X" / "Tilt Y"; null if they have none. */
internal fun sharedName(x: EngineParam, y: EngineParam): String? {
    // Both names must end in a separate axis letter. The lazy stem drops the spaces, so "Tilt X"
    // gives "Tilt".
    val mx = NAME_AXIS.find(x.name) ?: return null
    val my = NAME_AXIS.find(y.name) ?: return null
    // The order matters: x must name the X axis and y the Y axis.
    if (mx.groupValues[2] != "X" || my.groupValues[2] != "Y") return null
    val n = mx.groupValues[1]
    // The stems must match exactly, case included.
    return n.takeIf { n == my.groupValues[1] }
}

/**
 * Partition [dials] into paired pads and what is left over.
 *
 * A key ending in `X` pairs with the same stem ending in `Y` when the Y's id follows the
 * X's, both have the same shape, and their names share a stem ("Tilt X" / "Tilt Y").
 * The declared pads follow, where neither side is already taken.
 */
internal fun splitPadPairs(dials: List<EngineParam>): Pair<List<PadPair>, List<EngineParam>> {
    // With duplicate keys the last parameter wins.
    val byKey = dials.associateBy { it.key }
    // Keys already placed, so no parameter joins two pads.
    val used = mutableSetOf<String>()
    val pads = ArrayList<PadPair>()

    for (x in dials) {
        val m = KEY_AXIS.find(x.key) ?: continue
        if (m.groupValues[2] != "X") continue
        val base = m.groupValues[1]
        val y = byKey["${base}Y"] ?: continue
        // The Y must directly follow the X by id: an X with id 7 pairs only with a Y with id 8.
        if (y.id != x.id + 1) continue
        if (!sameShape(x, y)) continue
        val name = sharedName(x, y) ?: continue
        pads += PadPair(x, y, name, key = base)
        used += x.key; used += y.key
    }
    // Declared pads run second, so a pair found by key wins over a declared pad sharing a
    // parameter.
    for (d in DECLARED_PADS) {
        val x = byKey[d.x] ?: continue
        val y = byKey[d.y] ?: continue
        if (d.x in used || d.y in used) continue
        pads += PadPair(x, y, d.name, key = "${d.x}+${d.y}", main = d.main, flipY = d.flipY)
        used += d.x; used += d.y
    }
    // Leftover dials keep their input order.
    return pads to dials.filter { it.key !in used }
}

/**
 * The travel point at pixel ([px], [py]) within a [width] x [height] pad. Pixels count
 * down from the top, so travel up the pad is positive y. Clamped to the pad.
 */
internal fun travelFromPoint(width: Double, height: Double, px: Double, py: Double): PadTravel =
    PadTravel(
        x = if (width > 0.0) (px / width).clamp01() else 0.0,
        y = if (height > 0.0) (1.0 - py / height).clamp01() else 0.0,
    )

/**
 * The travel point a position drag reaches, given the travel the pad currently holds
 * ([anchor]) and where the gesture started ([anchorPx], [anchorPy]). At [gain] = 1 the
 * anchor travel follows the finger point for point; lower gains scale the motion for a
 * fine adjustment. Either way it is clamped to the pad.
 */
internal fun travelFromPadDrag(
    anchor: PadTravel,
    anchorPx: Double, anchorPy: Double,
    width: Double, height: Double,
    px: Double, py: Double,
    gain: Double,
): PadTravel {
    // Deltas are fractions of the pad, and a zero-size axis doesn't move. At gain 0.2, a 100 px
    // drag on a 200 px pad moves the travel 0.1.
    val dx = if (width > 0.0) (px - anchorPx) / width else 0.0
    // Pixels count down, travel counts up: the vertical delta is subtracted below.
    val dy = if (height > 0.0) (py - anchorPy) / height else 0.0
    return PadTravel(
        x = (anchor.x + dx * gain).clamp01(),
        y = (anchor.y - dy * gain).clamp01(),
    )
}

/** The parameter values a [pair] holds at travel [t]. */
internal fun valuesForTravel(pair: PadPair, t: PadTravel): Pair<Double, Double> {
    val x = pair.x.normToValue(t.x.clamp01())
    // The flip here undoes the one in padTravel, so the two functions invert each other.
    val y = pair.y.normToValue((if (pair.flipY) 1.0 - t.y else t.y).clamp01())
    return x to y
}

/** The travel point a [pair] sits at for the values [xValue] and [yValue]. */
internal fun padTravel(pair: PadPair, xValue: Double, yValue: Double): PadTravel {
    // A value outside the range pins to the pad edge.
    val x = pair.x.valueToNorm(xValue).clamp01()
    val y = pair.y.valueToNorm(yValue).clamp01()
    return PadTravel(x, if (pair.flipY) 1.0 - y else y)
}

/** Where a pad's parameters rest, as travel; null on an axis with no true centre. */
internal fun padCentre(pair: PadPair): Pair<Double?, Double?> {
    val x = centreTravel(pair.x)
    // The flip comes after centreTravel, so the centre mark lands where padTravel would put the
    // resting value.
    val y = centreTravel(pair.y)?.let { if (pair.flipY) 1.0 - it else it }
    return x to y
}

/**
 * The box a modulation of depth [depthX] by [depthY] sweeps around [at]. Clamped to the
 * pad, and null when both depths are negligible.
 */
internal fun modBox(at: PadTravel, depthX: Double, depthY: Double): ModBox? {
    // The box is centred on the point. A depth of 0.4 at x 0.9 spans 0.7 to 1.0 once clamped.
    val dx = depthX.clamp01()
    val dy = depthY.clamp01()
    // A box needs more than half a percent on at least one axis. If only one axis passes, the box
    // is thin on the other.
    if (dx <= 0.005 && dy <= 0.005) return null
    return ModBox(
        maxOf(0.0, at.x - dx / 2),
        maxOf(0.0, at.y - dy / 2),
        minOf(1.0, at.x + dx / 2),
        minOf(1.0, at.y + dy / 2),
    )
}
