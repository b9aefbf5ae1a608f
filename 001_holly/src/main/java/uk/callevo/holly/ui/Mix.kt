package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// One awaitPointerEventScope. The fader follows the finger's motion — press-and-move
// lands wherever the finger goes, not just on the initial press.
private suspend fun AwaitPointerEventScope.faderPointerLoop(
    vertical: Boolean,
    home: Double?,
    held: MutableState<Double?>,
    change: State<(Double) -> Unit>,
) {
    // Double-tap state, local to this gesture loop.
    var lastPressAt = Long.MIN_VALUE
    var movedSinceLastPress = false
    while (true) {
        val ev = awaitPointerEvent()
        // Events carrying no pointer change are skipped.
        val pointer = ev.changes.firstOrNull() ?: continue
        val at = (if (vertical) {
            // Position is normalised to the component and clamped, so 0 is the top or left edge.
            pointer.position.y / size.height
        } else {
            pointer.position.x / size.width
        }).toDouble().coerceIn(0.0, 1.0)
        when (ev.type) {
            PointerEventType.Press -> {
                // A double-tap jumps to `home` — but only when the second press lands
                // within 350 ms of the first with no move in between, so a drag that
                // releases near where it started doesn't count.
                val now = pointer.uptimeMillis
                val isDouble = home != null &&
                    lastPressAt != Long.MIN_VALUE &&
                    now - lastPressAt < 350L &&
                    !movedSinceLastPress
                // Clearing the stamp after a double means a third quick press starts a new pair
                // rather than another double.
                lastPressAt = if (isDouble) Long.MIN_VALUE else now
                movedSinceLastPress = false
                held.value = if (isDouble) home else at
                // held is non-null here, since a double implies home != null and otherwise at is
                // used.
                change.value(held.value!!)
                pointer.consume()
            }
            // Exit and Enter are handled like moves, so a drag leaving the bounds keeps following,
            // pinned at the edge.
            PointerEventType.Move, PointerEventType.Exit, PointerEventType.Enter -> {
                if (held.value != null && pointer.pressed) {
                    if (at != held.value) {
                        movedSinceLastPress = true
                        held.value = at
                        change.value(at)
                    }
                    pointer.consume()
                }
            }
            PointerEventType.Release -> {
                // Clearing held makes unpressed hover moves ignored; no change is reported on
                // release.
                held.value = null
            }
            else -> {}
        }
    }
}
