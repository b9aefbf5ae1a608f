package uk.callevo.holly.engine

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToLong

/**
 * Raw ↔ normalised ↔ display mapping over the [ParamCurve] primitives:
 * every curve shape maps 0–1 onto its declared range so automation and drag
 * respond uniformly.
 */
fun EngineParam.clamp(v: Double): Double = when {
    // NaN yields the default as is, neither range-checked nor rounded.
    v.isNaN() -> default
    v < min -> min
    v > max -> max
    // Only in-range values reach here; rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
    stepped -> floor(v + 0.5)
    else -> v
}

/** Normalised 0–1 travel → raw value (absolute position; use for dragging). */
fun EngineParam.normToValue(travel: Double): Double {
    val n = if (travel.isNaN()) 0.0 else travel.coerceIn(0.0, 1.0)
    val v = when (curve) {
        ParamCurve.LIN -> min + n * (max - min)
        // Needs min and max nonzero with one sign; 20..20000 at n = 0.5 gives 20·√1000 ≈ 632.5.
        ParamCurve.EXP -> min * (max / min).pow(n)
        ParamCurve.SKEW -> min + (max - min) * n.pow(shape)
        ParamCurve.BI_SKEW -> {
            val nc = (centre - min) / (max - min)
            if (n <= nc) {
                val t = if (nc > 0.0) (nc - n) / nc else 0.0
                centre - (centre - min) * t.pow(shape)
            } else {
                val t = if (nc < 1.0) (n - nc) / (1.0 - nc) else 0.0
                centre + (max - centre) * t.pow(shape)
            }
        }
        ParamCurve.EXP_DOWN -> {
            val lo = centre - min
            val hi = centre - max
            // With centre 1 and range 0..0.99, lo = 1 and hi = 0.01, so n = 0.5 gives 0.9.
            centre - lo * (hi / lo).pow(n)
        }
        ParamCurve.BI_EXP_DOWN -> {
            val u = 2.0 * n - 1.0
            // Depends only on centre and max: travel 0, 0.5 and 1 give -max, 0 and max; min is not
            // read.
            val mag = centre - centre * ((centre - max) / centre).pow(abs(u))
            if (u < 0.0) -mag else mag
        }
    }
    return clamp(v)
}

/** Raw value → normalised 0–1 travel (inverse of [normToValue]; for drawing). */
fun EngineParam.valueToNorm(value: Double): Double {
    val v = clamp(value)
    val n = when (curve) {
        ParamCurve.LIN -> (v - min) / (max - min)
        ParamCurve.EXP -> ln(v / min) / ln(max / min)
        ParamCurve.SKEW -> ((v - min) / (max - min)).pow(1.0 / shape)
        ParamCurve.BI_SKEW -> {
            val nc = (centre - min) / (max - min)
            if (v <= centre)
                nc * (1.0 - ((centre - v) / (centre - min)).pow(1.0 / shape))
            else
                nc + (1.0 - nc) * ((v - centre) / (max - centre)).pow(1.0 / shape)
        }
        ParamCurve.EXP_DOWN -> {
            val lo = centre - min
            val hi = centre - max
            ln((centre - v) / lo) / ln(hi / lo)
        }
        ParamCurve.BI_EXP_DOWN -> {
            val m = ln((centre - abs(v)) / centre) / ln((centre - max) / centre)
            if (v < 0.0) 0.5 - 0.5 * m else 0.5 + 0.5 * m
        }
    }
    // Catches 0/0 from an empty range or a log of a negative ratio.
    return if (n.isNaN()) 0.0 else n.coerceIn(0.0, 1.0)
}

/** Normalised travel of the registered default — reset marks / double-tap. */
val EngineParam.defaultNorm: Double get() = valueToNorm(default)

// ── display text ─────────────────────────────────────────────────────────────

fun EngineParam.text(v: Double): String = when {
    // Index rounds half up and is held to the list; an empty list makes coerceIn throw.
    labels != null -> labels[(v + 0.5).toInt().coerceIn(0, labels.size - 1)]
    // Percent values are stored as fractions, so 0.125 shows as "12.5 %".
    unit == "%" -> "${fixed(v * 100.0, 1)} %"
    unit == "\u00b0" -> "${fixed(v, 2)}\u00b0"
    unit == "\u00d7" -> "${fixed(v, 3)}\u00d7"
    unit == "px" -> "${fixed(v, 0)} px"
    else -> general(v, 4)
}

// Round-half-even to DP decimals. When |v|·10^dp lands exactly on a .5 tie,
// the product may itself be a rounded result: the exact rounding error of the
// multiplication (via Dekker's split) tells whether the true value lies just
// above or below the tie, and only a genuine tie goes to the even neighbour.
fun fixed(v: Double, dp: Int): String {
    if (v.isNaN() || v.isInfinite()) return v.toString()
    val scale = 10.0.pow(dp)
    val a = abs(v)
    val product = a * scale
    val below = floor(product)
    val rounded = if (product - below != 0.5) {
        round(product)
    } else {
        val error = productError(a, scale, product)
        when {
            error > 0.0 -> below + 1.0
            error < 0.0 -> below
            below % 2.0 == 0.0 -> below
            else -> below + 1.0
        }
    }
    val scaled = rounded.toLong()
    val div = scale.toLong()
    // A negative that rounds to zero drops its sign: -0.004 at 2 decimals gives "0.00".
    val sign = if (v < 0 && scaled != 0L) "-" else ""
    val whole = scaled / div
    return if (dp == 0) "$sign$whole"
    else "$sign$whole.${(scaled % div).toString().padStart(dp, '0')}"
}

// Exact rounding error of product = a * b (true product minus product).
private fun productError(a: Double, b: Double, product: Double): Double {
    val (ah, al) = split(a)
    val (bh, bl) = split(b)
    return ah * bh - product + ah * bl + al * bh + al * bl
}

// Splits x into high and low halves of 26 significant bits each (2^27 + 1).
private fun split(x: Double): Pair<Double, Double> {
    val c = 1.34217729E08 * x
    val high = c - (c - x)
    return high to x - high
}

// SIG significant digits, shortest, e-notation outside [1e-4, 10^sig).
fun general(v: Double, sig: Int): String {
    if (v.isNaN() || v.isInfinite()) return v.toString()
    if (v == 0.0) return "0"
    var e = floor(log10(abs(v))).toInt()
    val digits = (abs(v) / 10.0.pow(e) * 10.0.pow(sig - 1)).roundToLong()
    // 9999.7 at 4 digits gives 10000, so the exponent moves up and e-notation follows.
    if (digits >= 10.0.pow(sig).toLong()) e += 1 // rounding bumped a decade
    val sign = if (v < 0) "-" else ""
    return if (e >= -4 && e < sig) {
        sign + strip(fixed(abs(v), (sig - 1 - e).coerceAtLeast(0)))
    } else {
        val mant = strip(fixed(abs(v) / 10.0.pow(e), sig - 1))
        "$sign${mant}e${if (e < 0) "-" else "+"}${abs(e).toString().padStart(2, '0')}"
    }
}

/**
 * Only trims after a decimal point, so "12.500" becomes "12.5", "3.000" becomes "3", and "100"
 * stays.
 */
private fun strip(s: String): String =
    if (s.contains('.')) s.trimEnd('0').trimEnd('.') else s
