package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import uk.callevo.holly.engine.ParamCurve

/**
 * A colour's three RGB axes (0..1 LIN) are driven by a swatch rather than three
 * numeric steppers. Tapping the swatch opens an inline picker — a saturation×value
 * field plus a hue bar — so a colour is chosen by eye and read as a colour.
 *
 * The input is plain HSV→RGB conversion of clamped saturation and value, so every
 * value stays inside [0, 1] and the picker can never write an out-of-range colour.
 */

/** Whether this triple is a colour, rendered as a [ColourSwatch]: its r axis spans
 * 0..1 on the linear curve. */
fun ParamTriple.isColour(): Boolean =
    r.min == 0.0 && r.max == 1.0 && r.curve == ParamCurve.LIN

/**
 * Seven stops at sixths of the bar match hsvToRgb's six segments, and red at both ends matches the
 * wrap at 0 and 1.
 */
private val HUES = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)

/**
 * HSV → RGB in [0, 1]. [Hsv.s] and [Hsv.v] are expected already normalised to [0, 1];
 * the hue is wrapped into [0, 1) here.
 */
fun hsvToRgb(c: Hsv): DoubleArray {
    // Internally the algorithm uses the classic h ∈ [0, 6) range — every branch
    // indexes segments by floor(h). Normalise the public [0, 1] hue here so callers
    // don't have to know about the ×6 helper.
    val h = (c.h - kotlin.math.floor(c.h)) * 6
    // Floating rounding can make h exactly 6.0 when the wrapped hue sits just under 1. The % 6
    // folds that back to segment 0 (red) instead of falling through to the else branch. The wrap
    // above also maps a negative hue into range: -0.25 becomes 0.75.
    val i = kotlin.math.floor(h).toInt() % 6
    val f = h - kotlin.math.floor(h)
    val p = c.v * (1 - c.s)
    val q = c.v * (1 - f * c.s)
    val t = c.v * (1 - (1 - f) * c.s)
    return when (i) {
        0 -> doubleArrayOf(c.v, t, p)
        1 -> doubleArrayOf(q, c.v, p)
        2 -> doubleArrayOf(p, c.v, t)
        3 -> doubleArrayOf(p, q, c.v)
        4 -> doubleArrayOf(t, p, c.v)
        else -> doubleArrayOf(c.v, p, q)
    }
}

/** RGB → HSV. When the colour has no chroma (max and min channel equal) there's
 * nothing to read a hue from, so [hueWas] is kept as is and only S/V reflect the
 * input. Any other input derives hue from the dominant channel. */
fun rgbToHsv(r: Double, g: Double, b: Double, hueWas: Double = 0.0): Hsv {
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val d = max - min
    // Black has max 0, so saturation is pinned to 0 rather than dividing by zero.
    val s = if (max <= 0.0) 0.0 else d / max
    // Saturation is computed before this early return, so a grey still reports its true S and V
    // alongside the kept hue.
    if (d < 1e-9) return Hsv(hueWas, s, max) // grey/black: no chroma to read a hue from
    val h = when {
        // The +6 keeps hue non-negative when blue exceeds green. For r=1, g=0, b=0.5: d=1, so (0 -
        // 0.5)/1 + 6 = 5.5, and 5.5/6 ≈ 0.917.
        max == r -> (g - b) / d + (if (g < b) 6 else 0)
        max == g -> (b - r) / d + 2
        else -> (r - g) / d + 4
    } / 6  // canonical [0, 1] range, the same domain hsvToRgb takes.
    return Hsv(h, s, max)
}

/**
 * A colour swatch driving [triple]'s three axes (r/g/b ↔ [values]`[0..2]`). Tap to
 * open the inline picker; changes are reported through [onChange] one axis at a time.
 */
@Composable
fun ColourSwatch(
    triple: ParamTriple,
    values: DoubleArray,
    onChange: (index: Int, value: Double) -> Unit,
    modifier: Modifier = Modifier,
    swatchSize: Dp = 44.dp,
) {
    // The pointerInput blocks are keyed only on triple.key, so their coroutines keep the writeHsv
    // from the first composition. Reading values and onChange through these State holders lets
    // that old closure still see the latest ones.
    val current = rememberUpdatedState(values)
    val latestOnChange = rememberUpdatedState(onChange)
    // Keyed on triple.key, so rebinding the swatch to another triple closes the picker and reseeds
    // the hue.
    var open by remember(triple.key) { mutableStateOf(false) }
    // Hue persists per swatch so dragging S/V against a grey colour (hue undefined)
    // doesn't snap back to red — seed it from the current colour on first composition.
    var hue by remember(triple.key) { mutableDoubleStateOf(rgbToHsv(values[0], values[1], values[2]).h) }

    /** Commit an HSV choice by writing the RGB axes, one changed axis at a time. [Hsv]
     * is in canonical [0, 1] units; [hsvToRgb] consumes the same range. */
    fun writeHsv(c: Hsv) {
        // Stored before converting so the hue survives even when the resulting RGB is grey and
        // can't carry it.
        hue = c.h
        val rgb = hsvToRgb(c)
        for (i in 0..2) {
            // Only axes that actually move are reported, within a 1e-9 tolerance. This means a hue
            // drag on a grey colour writes nothing, while the new hue is still kept in state.
            if (kotlin.math.abs(rgb[i] - current.value[i]) > 1e-9) latestOnChange.value(i, rgb[i])
        }
    }

    // Recomputed on every composition from values; the remembered hue stands in whenever the
    // colour has no chroma.
    val hsv = rgbToHsv(values[0], values[1], values[2], hue)
    val shape = RoundedCornerShape(4.dp)

    Column(
        modifier = modifier.width(52.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Box(
                modifier = Modifier
                    .size(swatchSize)
                    .clip(shape)
                    .background(Color(values[0].toFloat(), values[1].toFloat(), values[2].toFloat()))
                    .border(1.dp, if (open) Palette.ink else Palette.line, shape)
                    .testTag("swatch-${triple.key}")
                    .clickable { open = !open },
            )
            if (open) {
                // TopStart with a zero offset places the picker over the swatch's own top-left
                // corner.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(0, 0),
                    // Outside-click dismisses (the Popup is focusable), and the Popup is
                    // composed only when `open`, so while closed the swatch is a plain box.
                    onDismissRequest = { open = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    Column(
                        modifier = Modifier
                            .clip(shape)
                            .background(Palette.surface1)
                            .border(1.dp, Palette.line, shape)
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Saturation (x) × value (y).
                        Canvas(
                            modifier = Modifier
                                .size(160.dp, 110.dp)
                                .testTag("picker-field-${triple.key}")
                                .pointerInput(triple.key) {
                                    awaitPointerEventScope {
                                        while (true) {
                                            val e = awaitPointerEvent()
                                            val p = e.changes.firstOrNull() ?: continue
                                            // Press or Move only count while pressed, so mouse
                                            // hover does nothing. Exit is included so a drag that
                                            // leaves the field keeps tracking, clamped to the edge
                                            // by coerceIn.
                                            if ((e.type == PointerEventType.Press || e.type == PointerEventType.Move || e.type == PointerEventType.Exit) && p.pressed) {
                                                // The hue is read off the latest values, as the hue
                                                // bar does, so a colour set from outside keeps its hue.
                                                hue = rgbToHsv(current.value[0], current.value[1], current.value[2], hue).h
                                                writeHsv(
                                                    Hsv(
                                                        hue,
                                                        (p.position.x / size.width).toDouble().coerceIn(0.0, 1.0),
                                                        1.0 - (p.position.y / size.height).toDouble().coerceIn(0.0, 1.0),
                                                    ),
                                                )
                                                p.consume()
                                            }
                                        }
                                    }
                                },
                        ) {
                            // Fully saturated, full-value colour at the current hue, which forms
                            // the field's right edge.
                            val full = hsvToRgb(Hsv(hsv.h, 1.0, 1.0))
                            drawRect(Brush.horizontalGradient(listOf(Color.White, Color(full[0].toFloat(), full[1].toFloat(), full[2].toFloat()))))
                            // Drawn over the white-to-hue layer so brightness falls to black
                            // toward the bottom, matching y = 1 - value.
                            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                            val x = (hsv.s * size.width).toFloat()
                            val y = ((1 - hsv.v) * size.height).toFloat()
                            // A thick black ring under a thin white one keeps the marker visible
                            // on both light and dark areas.
                            drawCircle(Color.Black, radius = 5.dp.toPx(), center = androidx.compose.ui.geometry.Offset(x, y), style = Stroke(width = 2.5f.dp.toPx()))
                            drawCircle(Color.White, radius = 5.dp.toPx(), center = androidx.compose.ui.geometry.Offset(x, y), style = Stroke(width = 1.dp.toPx()))
                        }
                        // Hue bar.
                        Canvas(
                            modifier = Modifier
                                .width(160.dp)
                                .fillMaxWidth()
                                .height(14.dp)
                                .testTag("picker-hue-${triple.key}")
                                .pointerInput(triple.key) {
                                    awaitPointerEventScope {
                                        while (true) {
                                            val e = awaitPointerEvent()
                                            val p = e.changes.firstOrNull() ?: continue
                                            if ((e.type == PointerEventType.Press || e.type == PointerEventType.Move || e.type == PointerEventType.Exit) && p.pressed) {
                                                // S and V come from the latest values, with the
                                                // remembered hue as the fallback for grey. Moving
                                                // the hue therefore leaves saturation and value
                                                // where they were.
                                                val now = rgbToHsv(current.value[0], current.value[1], current.value[2], hue)
                                                // Same [0, 1] domain as the rest of the picker — hsvToRgb
                                                // applies the ×6 internally.
                                                val newHue = (p.position.x / size.width).toDouble().coerceIn(0.0, 0.9999)
                                                writeHsv(now.copy(h = newHue))
                                                p.consume()
                                            }
                                        }
                                    }
                                },
                        ) {
                            drawRoundRect(Brush.horizontalGradient(HUES), topLeft = Offset.Zero, size = size, cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()))
                            val x = (hsv.h * size.width).toFloat() // hsv.h is canonical [0, 1] from rgbToHsv
                            // Offsetting by half the 3dp width centres the marker on the hue
                            // position.
                            drawRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(x - 1.5f.dp.toPx(), 0f), size = androidx.compose.ui.geometry.Size(3.dp.toPx(), size.height), style = Stroke(width = 1.dp.toPx()))
                        }
                    }
                }
            }
        }
        BasicText(
            text = triple.name,
            style = Type.label.copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
    }
}
