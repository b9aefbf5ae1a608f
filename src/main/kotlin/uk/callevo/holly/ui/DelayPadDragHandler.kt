/*
 * Turns pointer drags on the pad into echo time and signed feedback scaled by fb.max, storing the
 * marker point in held; hold fires true once per press and false on release.
 */
package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed

import uk.callevo.holly.engine.EngineParam

 suspend fun AwaitPointerEventScope.handleDelayPadDrag(
    fb: EngineParam,
    held: MutableState<Pair<Double, Double>?>,
    hold: State<(Boolean) -> Unit>,
    change: State<(Double, Double) -> Unit>,
    sign: State<Double>,
) {
    var holding = false
    while (true) {
        val ev = awaitPointerEvent()
        val ptr = ev.changes.firstOrNull() ?: continue
        if (ev.type == PointerEventType.Release) {
            held.value = null
            if (holding) { holding = false; hold.value(false) }
            continue
        }
        if (ptr.pressed) {
            if (!holding) {
                holding = true
                hold.value(true)
            }
            val x = (ptr.position.x / size.width).toDouble().coerceIn(0.0, 1.0)
            // Screen y grows downward, so it is flipped: y 25 of height 100 gives 0.75.
            val y = (1.0 - ptr.position.y / size.height).coerceIn(0.0, 1.0)
            val t = echoXToTime(x, ev.keyboardModifiers.isAltPressed)
            // Stores the x of the resolved time, not the raw x, so the marker sits on the chosen
            // time.
            held.value = echoTimeToX(t) to y
            change.value(t, sign.value * y * fb.max)
            ptr.consume()
        }
    }
}
