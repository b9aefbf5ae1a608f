package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.floor
import uk.callevo.holly.engine.EngineParam

/** Two presses within this many milliseconds count as a double click. */
private const val DOUBLE_CLICK_MS = 350L

/** Default width of a colour bar. */
private val COLOUR_BAR_WIDTH = 210.dp

/** Width of the chip slot at the end of the header row. */
private val CHIP_SLOT = 26.dp

/**
 * Splits into a 15dp track, a 2dp gap and the 5dp band under it, which holds the width lane and
 * the live dot.
 */
private val COLOUR_BAR_HEIGHT = 22.dp

/** Reference colour for the saturation swatch. */
internal val SWATCH_RED = Triple(0.85, 0.25, 0.22)

/**
 * A colour parameter drawn as a gradient bar, with its name, a readout and a chip slot above it.
 *
 * Drag along the bar to set the value, Shift for fine; a double click resets it to the default and
 * the wheel steps it. The gestures are [colourBarPointerInput]'s.
 */
@Composable
fun ColourBar(
    param: EngineParam,
    value: Double,
    text: String,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    /** 0..1 width, drawn as a lane either side of the thumb; 0 hides it. */
    mod: Double = 0.0,
    /** Live value, sampled whenever the bar draws and shown as a dot under it. */
    live: (() -> Double)? = null,
    /** 0..1 control width, or null when there is none. */
    width: Double? = null,
    /** Called with the width a right- or alt-drag sets. */
    onWidth: (Double) -> Unit = {},
    /** Called on a right- or alt-click. */
    onMenu: (() -> Unit)? = null,
    /** Content of the chip slot. */
    chip: @Composable () -> Unit = {},
    /** Bar length. */
    barWidth: Dp = COLOUR_BAR_WIDTH,
) {
    // Read by the pointer handler, which is installed once and outlives these arguments.
    val currentValue = rememberUpdatedState(value)
    val currentParam = rememberUpdatedState(param)
    val currentOnChange = rememberUpdatedState(onChange)
    val currentWidth = rememberUpdatedState(width)
    val currentOnWidth = rememberUpdatedState(onWidth)
    val currentOnMenu = rememberUpdatedState(onMenu)

    // Keyed on the parameter key, not the value, so scrubbing doesn't rebuild the gradient.
    val bar = remember(param.key) { gradientFor(param) }

    Column(modifier = modifier.width(barWidth), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            BasicText(param.name, modifier = Modifier.weight(1f), style = Type.label, maxLines = 1)
            BasicText(text, style = Type.readout, maxLines = 1)
            Box(Modifier.width(CHIP_SLOT)) { chip() }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(COLOUR_BAR_HEIGHT)
                .testTag("colour-bar-${param.key}")
                // Every press is taken first by colourBarPointerInput below, so this older loop
                // never sees one.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        var lastPress = 0L
                        while (true) {
                            val down = awaitFirstDown()
                            down.consume()
                            val menu = currentOnMenu.value
                            // The first press compares against 0, so it never counts as a double
                            // press. A press that opens the menu neither sets the value nor
                            // scrubs.
                            if (menu != null && down.uptimeMillis - lastPress < DOUBLE_CLICK_MS) {
                                // Reset so a third quick press starts a new pair instead of
                                // reopening the menu.
                                lastPress = 0L
                                menu()
                                continue
                            }
                            lastPress = down.uptimeMillis
                            val p = currentParam.value
                            // Captured once per press, so a width drag measures from where the
                            // thumb stood when the press began.
                            val thumb = travelForValue(p, currentValue.value)
                            // At least one pixel, so a zero-width bar can't divide by zero.
                            val barPx = size.width.coerceAtLeast(1).toFloat()
                            // A press in the band under the track drags the width; anywhere else sets the value.
                            val onBand = currentWidth.value != null && down.position.y > size.height - 5.dp.toPx()
                            fun scrub(x: Float) {
                                val t = (x / barPx).toDouble().coerceIn(0.0, 1.0)
                                if (onBand) {
                                    // The lane spans half the width on each side of the thumb, so
                                    // the width is twice the distance. With the thumb at 0.4 and
                                    // the finger at 0.55, the width is 0.3.
                                    currentOnWidth.value((2 * abs(t - thumb)).coerceIn(0.0, 1.0))
                                } else {
                                    currentOnChange.value(valueForTravel(p, t))
                                }
                            }
                            scrub(down.position.x)
                            while (true) {
                                // The drag ends when this pointer leaves the event or lifts. The
                                // loop then waits for the next press.
                                val drag = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!drag.pressed) break
                                scrub(drag.position.x)
                                drag.consume()
                            }
                        }
                    }
                }
                .pointerInput(Unit) {
                    awaitPointerEventScope { colourBarPointerInput(currentOnChange, currentParam, currentValue, currentWidth, currentOnWidth, currentOnMenu) }
                },
        ) {
            val bandHeight = 5.dp.toPx()
            val bodyHeight = size.height - bandHeight
            // The track stops 2dp above the band, leaving a gap under it.
            val trackHeight = bodyHeight - 2.dp.toPx()
            val inset = 3.dp.toPx()
            val corner = CornerRadius(inset)

            // Split into an upper and a lower half when the gradient has a lower row.
            bar.lower?.let { lower ->
                drawRoundRect(
                    brush = Brush.horizontalGradient(*bar.upper),
                    size = Size(size.width, trackHeight / 2f),
                    cornerRadius = corner,
                )
                // The lower row fills the bottom half of the track, directly under the upper row.
                drawRoundRect(
                    brush = Brush.horizontalGradient(*lower),
                    topLeft = Offset(0f, trackHeight / 2f),
                    size = Size(size.width, trackHeight / 2f),
                    cornerRadius = corner,
                )
            } ?: drawRoundRect(
                brush = Brush.horizontalGradient(*bar.upper),
                size = Size(size.width, trackHeight),
                cornerRadius = corner,
            )

            // Hairline frame around the track.
            drawRoundRect(
                color = Palette.line,
                size = Size(size.width, trackHeight),
                cornerRadius = corner,
                style = Stroke(width = 1.dp.toPx()),
            )

            // Dim ticks at the top and bottom of the track mark the parameter's default.
            val restX = travelForValue(param, param.default).toFloat() * size.width
            val restTick = Palette.ink.copy(alpha = 0.45f)
            drawLine(restTick, Offset(restX, 0f), Offset(restX, 3.dp.toPx()), strokeWidth = 1.dp.toPx())
            drawLine(restTick, Offset(restX, trackHeight - 3.dp.toPx()), Offset(restX, trackHeight), strokeWidth = 1.dp.toPx())

            // Thumb: a surface-coloured halo under an ink line.
            val thumbX = travelForValue(param, value).toFloat() * size.width
            // The wider halo is drawn first so the ink line sits on top and stays visible on any
            // gradient colour.
            drawLine(Palette.surface0, Offset(thumbX, -1f), Offset(thumbX, trackHeight + 1f), strokeWidth = 4.dp.toPx())
            drawLine(Palette.ink, Offset(thumbX, -1f), Offset(thumbX, trackHeight + 1f), strokeWidth = 2.dp.toPx())

            // The width, as a lane in the band under the track, centred on the thumb.
            if (mod > 0.005) {
                val thumbAt = travelForValue(param, value)
                // Clamped to the track ends. With the thumb at 0.9 and a width of 0.4, the lane
                // runs from 0.7 to 1.0.
                val left = ((thumbAt - mod / 2.0).coerceIn(0.0, 1.0)).toFloat() * size.width
                val right = ((thumbAt + mod / 2.0).coerceIn(0.0, 1.0)).toFloat() * size.width
                drawLine(Palette.lane, Offset(left, size.height - bandHeight / 2f), Offset(right, size.height - bandHeight / 2f), strokeWidth = 2.dp.toPx())
            }

            // Live value, as a dot in the same band.
            live?.invoke()?.let { liveValue ->
                val liveX = travelForValue(param, liveValue).toFloat() * size.width
                val liveY = size.height - bandHeight / 2f
                // A surface-coloured ring under the dot keeps it readable over the lane.
                drawCircle(Palette.surface0, radius = 3.5.dp.toPx(), center = Offset(liveX, liveY))
                drawCircle(Palette.lane, radius = 2.5.dp.toPx(), center = Offset(liveX, liveY))
            }
        }
    }
}

/** Gradient stops for a parameter, chosen by the suffix of its key. */
private fun gradientFor(p: EngineParam): BarStops {
    // 24 steps give 25 stops at 0, 1/24, …, 1.
    val steps = 24
    return when {
        p.key.endsWith("hue") -> BarStops(sampleGradient(steps, p, ::hueColour))
        p.key.endsWith("saturation") -> BarStops(sampleGradient(steps, p) { saturated(SWATCH_RED, it) })
        // The upper row runs dark to light and the lower row light to dark.
        p.key.endsWith("contrast") -> BarStops(
            upper = sampleGradient(steps, p, ::grey),
            lower = sampleGradient(steps, p) { grey(1.0 - it) },
        )
        else -> BarStops(sampleGradient(steps, p, ::grey))
    }
}

internal fun grey(v: Double): Color = Color(v.coerceIn(0.0, 1.0).toFloat(), v.coerceIn(0.0, 1.0).toFloat(), v.coerceIn(0.0, 1.0).toFloat())

/** Scales each channel's distance from the colour's Rec. 709 luminance by `s`. */
internal fun saturated(c: Triple<Double, Double, Double>, s: Double): Color {
    // For SWATCH_RED, y is about 0.375, so s = 0 gives a grey of 0.375 and s = 1 gives the swatch
    // itself.
    val y = 0.2126 * c.first + 0.7152 * c.second + 0.0722 * c.third
    return Color(saturatedChannel(y, s, c.first), saturatedChannel(y, s, c.second), saturatedChannel(y, s, c.third))
}

/** Fully saturated hue at `deg` degrees, with each channel mapped into 0.15..0.9. */
internal fun hueColour(deg: Double): Color {
    // The double modulo maps negative degrees into 0..360. For example, -30 becomes 330, giving h
    // = 5.5 and the last segment.
    val h = (((deg % 360) + 360) % 360) / 60.0
    val seg = floor(h).toInt()
    val f = (h - seg).toFloat()
    val (r, g, b) = when (seg % 6) {
        0 -> Triple(1f, f, 0f)
        1 -> Triple(1f - f, 1f, 0f)
        2 -> Triple(0f, 1f, f)
        3 -> Triple(0f, 1f - f, 1f)
        4 -> Triple(f, 0f, 1f)
        else -> Triple(1f, 0f, 1f - f)
    }
    // Keeps every channel between 0.15 and 0.9: a channel at 1 becomes 0.9 and one at 0 becomes
    // 0.15.
    return Color(0.15f + 0.75f * r, 0.15f + 0.75f * g, 0.15f + 0.75f * b)
}

/** `steps + 1` evenly spaced stops across the parameter's travel, both ends included. */
private fun sampleGradient(steps: Int, p: EngineParam, colour: (Double) -> Color): Array<Pair<Float, Color>> = Array(steps + 1) { i ->
    (i.toFloat() / steps) to colour(valueForTravel(p, i.toDouble() / steps))
}

/** One channel moved from the luminance `y` towards `v` by factor `s`, clamped to 0..1. */
private fun saturatedChannel(y: Double, s: Double, v: Double): Float = (y + (v - y) * s).coerceIn(0.0, 1.0).toFloat()
