package uk.callevo.holly.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The drag gesture loop for a [RangeBar]: while the pointer is pressed, reports its
 * position as a fraction of the track width, clamped to 0..1.
 */
internal class RangeBarDragHandler(private val drag: State<(Double) -> Unit>) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.awaitPointerEventScope {
        do {
            val ev = awaitPointerEvent()
            // Here continue re-tests the always-true condition, so an empty event is skipped and
            // the loop goes on.
            val change = ev.changes.firstOrNull() ?: continue
            if (change.pressed) {
                // x = 150 on a 300-wide track reports 0.5; positions left of the track report 0.
                drag.value((change.position.x / size.width).toDouble().coerceIn(0.0, 1.0))
                change.consume()
            }
        } while (true)
    }
}
