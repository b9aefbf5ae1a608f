package uk.callevo.holly.ui

import kotlin.math.roundToLong

 /** Format a double to [dp] decimal places without platform string formatting. */
 fun Double.fmt(dp: Int): String {
    if (isNaN() || isInfinite()) return toString()
    val scale = java.lang.Math.pow(10.0, dp.toDouble())
    val v = kotlin.math.abs(this) * scale
    val scaled = v.roundToLong()
    val whole = scaled / scale.toLong()
    // Drop the minus when the value rounds to zero, so -0.001.fmt(2) gives 0.00.
    val sign = if (this < 0 && scaled != 0L) "-" else ""
    return if (dp == 0) "$sign$whole" else "$sign$whole.${(scaled % scale.toLong()).toString().padStart(dp, '0')}"
}

/** [value] to [dp] decimal places. */
@JvmName("fmtValue")
fun fmt(value: Double, dp: Int): String = value.fmt(dp)
