package uk.callevo.holly.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import uk.callevo.holly.engine.EngineParam
import kotlin.math.abs

/**
 * Pointer handling for the colour bar:
 *  * horizontal drag steers the parameter value, Shift for the fine pass;
 *  * double-click resets the value to the parameter's default;
 *  * the wheel steps the value;
 *  * a secondary-button or Alt click opens the context menu through [menu]; the same
 *    gesture dragged past the slop resizes the swatch width through [widthTo].
 *
 * State is read lazily through [State] so the loop always sees the latest values.
 */
internal suspend fun AwaitPointerEventScope.colourBarPointerInput(
    change: State<(Double) -> Unit>,
    currentParam: State<EngineParam>,
    current: State<Double>,
    currentWidth: State<Double?>,
    widthTo: State<(Double) -> Unit>,
    menu: State<(() -> Unit)?>,
) {
    var anchorX = 0.0
    var anchorTravel = 0.0
    var anchorFine = false
    var dragging = false
    /** The pointer travelled past the slop since the last press. A press that
     *  never moves is a click. */
    var moved = false
    /** Uptime of the previous plain press, for double-click detection.
     *  `MIN_VALUE` = no pending click. */
    var lastPressAt = Long.MIN_VALUE
    /** The gesture is a context-menu gesture (secondary button or Alt at press). */
    var menuGesture = false
    var anchorWidth = 0.0
    while (true) {
        val event = awaitPointerEvent()
        val ch = event.changes.firstOrNull() ?: continue
        val fine = event.keyboardModifiers.isShiftPressed
        // Positions are divided by density, so the 0.5 slop and all drag maths work in dp rather
        // than raw pixels.
        val x = ch.position.x.toDouble() / density
        when (event.type) {
            PointerEventType.Press -> {
                val secondary = event.buttons.isSecondaryPressed
                // Alt+click opens the context menu just like a secondary click.
                menuGesture = secondary || event.keyboardModifiers.isAltPressed
                // Double-click resets to the default value, unless the previous
                // gesture moved.
                if (!menuGesture) {
                    // This reads `moved` before it is cleared below, so it reflects the previous
                    // gesture. Two plain presses under 350 ms apart reset the value only if the
                    // first one did not drag.
                    if (lastPressAt != Long.MIN_VALUE && ch.uptimeMillis - lastPressAt < 350L && !moved) {
                        change.value(currentParam.value.default)
                        // Clearing the stamp makes a third quick press start a new pair instead of
                        // resetting again.
                        lastPressAt = Long.MIN_VALUE
                    } else {
                        lastPressAt = ch.uptimeMillis
                    }
                }
                dragging = true
                moved = false
                anchorX = x
                // The drag is relative: travel is anchored to the value at press time, so a press
                // alone never changes the value.
                // A double-click's press (its stamp just cleared) anchors on the default it set,
                // which current does not hold yet.
                anchorTravel = travelForValue(currentParam.value, if (lastPressAt == Long.MIN_VALUE) currentParam.value.default else current.value)
                anchorFine = fine
                // A null width anchors at 0.0, but resizing stays off while the width is null.
                anchorWidth = currentWidth.value ?: 0.0
                ch.consume()
            }
            // Exit and Enter are handled like Move, so a drag keeps steering after the pointer
            // leaves the bar.
            PointerEventType.Move, PointerEventType.Exit, PointerEventType.Enter -> {
                if (dragging && menuGesture) {
                    // A context-menu gesture that drifted past the slop resizes the
                    // swatch width. A true click never resizes.
                    if (abs(x - anchorX) > 0.5) moved = true
                    if (moved && currentWidth.value != null) {
                        widthTo.value(widthFromDrag(anchorWidth, -anchorX, -x))
                    }
                    ch.consume()
                } else if (dragging && ch.pressed) {
                    // Re-anchor on a modifier-tier change so scaled travel starts at zero.
                    if (fine != anchorFine) {
                        anchorX = x
                        // The travel is re-read from the live value, so the switch between fine
                        // and coarse continues from where the value is now and does not jump.
                        anchorTravel = travelForValue(currentParam.value, current.value)
                        anchorFine = fine
                    }
                    if (abs(x - anchorX) > 0.5) moved = true
                    if (moved) change.value(
                        valueForTravel(
                            currentParam.value,
                            if (currentParam.value.periodic) {
                                travelFromDragWrapped(anchorTravel, -anchorX, -x, fine)
                            } else {
                                travelFromDrag(anchorTravel, -anchorX, -x, fine)
                            },
                        ),
                    )
                    ch.consume()
                }
            }
            PointerEventType.Release -> {
                // A context-menu CLICK (press + release, no drag) opens the menu.
                if (dragging && menuGesture && !moved) menu.value?.invoke()
                dragging = false
                menuGesture = false
            }
            PointerEventType.Scroll -> {
                val dy = ch.scrollDelta.y.toDouble()
                if (dy != 0.0) {
                    // Each wheel notch starts from the current value, so successive notches add
                    // up.
                    val t = travelForValue(currentParam.value, current.value)
                    change.value(
                        valueForTravel(
                            currentParam.value,
                            if (currentParam.value.periodic) {
                                travelFromWheelWrapped(t, dy, fine)
                            } else {
                                travelFromWheel(t, dy, fine)
                            },
                        ),
                    )
                    ch.consume()
                }
            }
        }
    }
}
