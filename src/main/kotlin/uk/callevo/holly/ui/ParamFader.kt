/*
 * Draws one engine parameter as a vertical fader, with a readout above, the name and a chip below,
 * and one pointer loop for all mouse input. Every input event changes a "travel" position through
 * travelForValue, travelFromDrag, travelFromWheel and valueForTravel, and only hands the caller a
 * value through onChange. The pointer coroutine is keyed on Unit and never restarts, so it reads
 * the latest value, param and callbacks through rememberUpdatedState delegates. Its gesture state
 * lives in local vars that persist from one press to the next. The drawing is separate and works
 * only from the values passed to it.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.callevo.holly.engine.EngineParam
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Two presses this close together count as a double-click, but only if the first gesture did not
 * drag.
 */
private const val DOUBLE_CLICK_MS = 350L

private val FADER_HEIGHT = 112.dp
private val FADER_WIDTH = 30.dp
/**
 * The column is wider than the 30 dp canvas so the readout and name have room beside the track.
 */
private val FADER_COLUMN = 52.dp

/**
 * One continuous parameter as a vertical fader: a themed track with the value fill,
 * a faint centre line on bipolar params, a thin modulation-depth bar beside the fill
 * and a bright dot at the live (modulated) value. Vertical drag sets the value, shift
 * fine-adjusts, wheel steps, double-click resets to the default, right- or alt-drag
 * resizes [width] and a right- or alt-click without drag opens [onMenu]. The readout
 * sits above the track; the name and the [chip] below it.
 */
@Composable
fun ParamFader(
    param: EngineParam,
    value: Double,
    text: String,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    mod: Double = 0.0,
    live: (() -> Double)? = null,
    width: Double? = null,
    onWidth: (Double) -> Unit = {},
    onMenu: (() -> Unit)? = null,
    chip: @Composable () -> Unit = {},
    trackHeight: Dp = FADER_HEIGHT,
) {
    // Without these delegates the long-lived pointer loop would keep the value, param and
    // callbacks from the first composition.
    val current by rememberUpdatedState(value)
    val currentParam by rememberUpdatedState(param)
    val change by rememberUpdatedState(onChange)
    val currentWidth by rememberUpdatedState(width)
    val widthTo by rememberUpdatedState(onWidth)
    val menu by rememberUpdatedState(onMenu)
    val tint = panelTint()
    Column(
        modifier = modifier.width(FADER_COLUMN),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(text, style = Type.readout.copy(textAlign = TextAlign.Center), maxLines = 1)
        Canvas(
            modifier = Modifier
                .width(FADER_WIDTH)
                .height(trackHeight)
                .testTag("fader-${param.key}")
                .pointerInput(Unit) {
                    // These vars outlive each gesture; the double-click test reads lastPressAt and
                    // dragged left over from the previous press.
                    awaitPointerEventScope {
                        var anchorY = 0.0
                        var anchorTravel = 0.0
                        var anchorFine = false
                        var tracking = false
                        var dragged = false
                        // Long.MIN_VALUE means no first click is waiting.
                        var lastPressAt = Long.MIN_VALUE
                        var rightHeld = false
                        var anchorWidth = 0.0
                        while (true) {
                            val event = awaitPointerEvent()
                            // An event with no pointer changes is skipped.
                            val pointer = event.changes.firstOrNull() ?: continue
                            val fine = event.keyboardModifiers.isShiftPressed
                            // Dividing by density keeps drag distances in dp, so a 224 px move at
                            // density 2 counts as 112.
                            val y = (pointer.position.y / density).toDouble()
                            when (event.type) {
                                PointerEventType.Press -> {
                                    // The mode is fixed at press time for the whole gesture, and a
                                    // secondary or alt press never counts towards a double-click.
                                    rightHeld = event.buttons.isSecondaryPressed ||
                                        event.keyboardModifiers.isAltPressed
                                    if (!rightHeld) {
                                        val now = pointer.uptimeMillis
                                        // For example, presses at 1000 ms and 1300 ms differ by
                                        // 300, which is under 350, so the second press resets the
                                        // value.
                                        if (lastPressAt != Long.MIN_VALUE &&
                                            now - lastPressAt < DOUBLE_CLICK_MS && !dragged
                                        ) {
                                            // Double-click: back to the default.
                                            change(currentParam.default)
                                            // Clearing the stamp stops a third quick press from
                                            // counting as another double-click.
                                            lastPressAt = Long.MIN_VALUE
                                        } else {
                                            lastPressAt = now
                                        }
                                    }
                                    tracking = true
                                    dragged = false
                                    anchorY = y
                                    // Drags are relative to the value at press time, so pressing
                                    // alone never makes the value jump to the pointer.
                                    // A double-click's press (its stamp just cleared) anchors on the
                                    // default it set, which current does not show yet.
                                    anchorTravel = travelForValue(currentParam, if (lastPressAt == Long.MIN_VALUE) currentParam.default else current)
                                    anchorFine = fine
                                    // With no width the anchor is 0, but resizing below only
                                    // happens when a width is set.
                                    anchorWidth = currentWidth ?: 0.0
                                    pointer.consume()
                                }
                                // Exit and Enter are handled like Move, so a drag keeps working
                                // after the pointer leaves the canvas.
                                PointerEventType.Move,
                                PointerEventType.Exit,
                                PointerEventType.Enter -> if (tracking && rightHeld) {
                                    // The half-dp threshold latches dragged on, and it stays on
                                    // until the next press.
                                    if (abs(y - anchorY) > 0.5) dragged = true
                                    if (dragged && currentWidth != null) {
                                        // Right- or alt-drag resizes the width.
                                        widthTo(widthFromDrag(anchorWidth, anchorY, y))
                                    }
                                    pointer.consume()
                                } else if (tracking && pointer.pressed) {
                                    // When shift is toggled mid-drag, the drag is re-anchored at
                                    // the current value and position. Without this, the whole
                                    // distance already dragged would be recomputed at the new rate
                                    // and the value would jump.
                                    if (fine != anchorFine) {
                                        anchorY = y
                                        anchorTravel = travelForValue(currentParam, current)
                                        anchorFine = fine
                                    }
                                    // A press that moves less than half a dp leaves the value
                                    // alone.
                                    if (abs(y - anchorY) > 0.5) dragged = true
                                    if (dragged) {
                                        change(
                                            valueForTravel(
                                                currentParam,
                                                travelFromDrag(anchorTravel, anchorY, y, fine),
                                            ),
                                        )
                                    }
                                    pointer.consume()
                                }
                                // A secondary or alt click that never moved opens the menu.
                                // Release is not consumed, and dragged is kept so the next press
                                // can test it.
                                PointerEventType.Release -> {
                                    if (tracking && rightHeld && !dragged) {
                                        menu?.invoke()
                                    }
                                    tracking = false
                                    rightHeld = false
                                }
                                // The wheel steps from the current value's travel, not from any
                                // drag anchor.
                                PointerEventType.Scroll -> {
                                    val dy = pointer.scrollDelta.y.toDouble()
                                    if (dy != 0.0) {
                                        change(
                                            valueForTravel(
                                                currentParam,
                                                travelFromWheel(
                                                    travelForValue(currentParam, current),
                                                    dy,
                                                    fine,
                                                ),
                                            ),
                                        )
                                        // Only a vertical wheel delta is consumed, so
                                        // horizontal-only scrolls pass on to parents.
                                        pointer.consume()
                                    }
                                }
                            }
                        }
                    }
                },
        ) {
            // The live value is read when the canvas draws.
            drawFader(param, value, mod, tint, live?.invoke())
        }
        BasicText(param.name, style = Type.label.copy(textAlign = TextAlign.Center), maxLines = 1)
        Box { chip() }
    }
}

/**
 * Lays out the socket, fill, centre line, thumb, modulation bar and live dot, in that order, all
 * in travel space.
 */
private fun DrawScope.drawFader(
    param: EngineParam,
    value: Double,
    mod: Double,
    tint: Color,
    live: Double?,
) {
    // A 12 dp track in the 30 dp canvas gives left = 9 dp.
    val track = 12.dp.toPx()
    val left = (size.width - track) / 2
    val h = size.height
    val r = CornerRadius(3.dp.toPx())
    // yOf maps travel 1 to the top and 0 to the bottom; with h = 112, t = 0.25 gives y = 84.
    fun yOf(t: Double) = ((1 - t) * h).toFloat()

    // Socket: dark recessed track with a crisp edge.
    drawRoundRect(Palette.surface0, Offset(left, 0f), Size(track, h), r)
    drawRoundRect(Palette.line, Offset(left, 0f), Size(track, h), r, style = Stroke(1.dp.toPx()))

    // Fill from the zero line (bipolar) or the bottom, to the thumb.
    val t = travelForValue(param, value)
    // The fill runs between the value's travel and either the centre or the bottom. For example,
    // with a centre of 0.5 and t = 0.3, it fills downward from the centre line.
    val from = centreTravel(param) ?: 0.0
    val yVal = yOf(t)
    val yZero = yOf(from)
    val top = yOf(max(t, from))
    val bottom = yOf(min(t, from))
    // A fill shorter than one pixel is skipped.
    if (bottom - top >= 1f) {
        drawRoundRect(
            color = tint.copy(alpha = 0.55f),
            topLeft = Offset(left + 1.dp.toPx(), top),
            size = Size(track - 2.dp.toPx(), bottom - top),
            cornerRadius = r,
        )
    }
    // Only a param with a centre travel gets the zero line.
    if (centreTravel(param) != null) {
        drawLine(
            Palette.ink.copy(alpha = 0.45f),
            Offset(left - 3.dp.toPx(), yZero),
            Offset(left + track + 3.dp.toPx(), yZero),
            strokeWidth = 1.dp.toPx(),
        )
    }

    // Thumb: a bright bar the value rides on.
    drawLine(
        Palette.surface0, Offset(left - 4.dp.toPx(), yVal), Offset(left + track + 4.dp.toPx(), yVal),
        strokeWidth = 5.dp.toPx(),
    )
    // Drawn over the wider dark line, this bright line gets a dark outline that keeps it visible
    // on the fill.
    drawLine(
        Palette.ink, Offset(left - 4.dp.toPx(), yVal), Offset(left + track + 4.dp.toPx(), yVal),
        strokeWidth = 2.dp.toPx(),
    )

    // Modulation depth: a thin bar centred on the value, clamped to the track.
    val bx = left + track + 6.dp.toPx()
    // The bar spans t ± mod/2, clamped, so t = 0.9 and mod = 0.4 draw from 0.7 to 1.0. Depths of
    // 0.005 or less draw nothing.
    if (mod > 0.005) {
        drawLine(
            Palette.lane,
            Offset(bx, yOf((t + mod / 2).coerceIn(0.0, 1.0))),
            Offset(bx, yOf((t - mod / 2).coerceIn(0.0, 1.0))),
            strokeWidth = 2.dp.toPx(),
        )
    }

    // The live value a modulator is answering right now.
    live?.let {
        // The dot shares the modulation bar's x and sits at the travel of the live value.
        val p = Offset(bx, yOf(travelForValue(param, it)))
        drawCircle(Palette.surface0, 3.5.dp.toPx(), p)
        // The smaller bright circle on the larger dark one leaves a dark ring.
        drawCircle(Palette.lane, 2.5.dp.toPx(), p)
    }
}
