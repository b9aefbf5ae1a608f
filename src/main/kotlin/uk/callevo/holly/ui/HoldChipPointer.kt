package uk.callevo.holly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Pointer handling for a hold chip. Press marks the chip down and fires
 * `press` at once; release only counts if this chip saw the press, and hands
 * `release` the time held since that press.
 */
internal suspend fun AwaitPointerEventScope.holdChipPointer(
    down: MutableState<Boolean>,
    press: State<() -> Unit>,
    release: State<(Long) -> Unit>,
) {
    var downAt = 0L
    while (true) {
        val event = awaitPointerEvent()
        // Only the first change is tracked; an event with no changes is skipped.
        val change = event.changes.firstOrNull() ?: continue
        when (event.type) {
            PointerEventType.Press -> {
                down.value = true
                downAt = change.uptimeMillis
                press.value()
                change.consume()
            }
            PointerEventType.Release -> {
                // A release this chip never saw pressed is ignored and left unconsumed for other
                // handlers.
                if (down.value) {
                    down.value = false
                    // Held time is the uptime difference, e.g. press at 1000 and release at 1350
                    // gives 350.
                    release.value(change.uptimeMillis - downAt)
                    change.consume()
                }
            }
            else -> Unit
        }
    }
}
