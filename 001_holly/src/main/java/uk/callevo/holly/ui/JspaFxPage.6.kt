package uk.callevo.holly.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.Pair
import kotlin.math.max

/** A draggable range bar: track, fill, reach markers and base/cursor markers. */
@Composable
private fun RangeBar(
    base: Double, set: Boolean, reaches: List<Pair<Double, Boolean>>,
    live: () -> Double, onDrag: (Double) -> Unit, modifier: Modifier,
) {
    // rememberUpdatedState keeps the LATEST onDrag for the stable pointerInput coroutine.
    val on = rememberUpdatedState(onDrag)
    val mod = modifier.height(22.dp).pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent()
                // Ignore secondary button entirely (a right-drag must NOT edit).
                if (e.button != PointerButton.Primary) continue
                val drag = e.type == PointerEventType.Press ||
                    (e.type == PointerEventType.Move && e.buttons.isPrimaryPressed)
                if (drag) {
                    // Maps pointer x linearly onto 0..rangeMax, so the middle of the bar gives
                    // rangeMax / 2.
                    val nm = (e.changes[0].position.x / size.width) * rangeMax
                    // In set mode the pointer gives an absolute value floored at 0. Otherwise it
                    // gives an offset from base, capped to -150..200. With base 100, a pointer at
                    // 400 gives offset 300, which is capped to 200.
                    on.value(if (set) nm.coerceAtLeast(0.0) else (nm - base).coerceIn(-150.0, 200.0))
                    // Consuming stops other pointer handlers from also acting on this drag.
                    e.changes.forEach { it.consume() }
                }
            }
        }
    }
    Canvas(mod) {
        // Read the live (uncommitted, while dragging) value so the fill moves in sync
        // while the text fields wait for the release commit.
        val liveVal = live()
        val w = size.width
        val h = size.height
        // Values outside 0..rangeMax pin markers to the bar's edges.
        fun xOf(nm: Double) = ((nm / rangeMax).coerceIn(0.0, 1.0) * w).toFloat()
        fun clamp(nm: Double) = nm.coerceIn(0.0, rangeMax)
        drawRect(Color(0xFF2A3344), Offset(0f, h * 0.25f), Size(w, h * 0.5f))               // track
        // Extend the GREEN fill to the hovered point (not just the baseline) so hovering
        // forward/back grows/shrinks the reach bar.
        val fraction = (if (set) liveVal / max(base, 0.001) else 1.0 + liveVal / max(base, 0.001)).coerceIn(0.0, 1.0)
        // Fill width is a share of the whole track. In offset mode with base 100 and live -40, it
        // is 1 - 0.4 = 0.6 of the width. Any positive offset fills the track. The 0.001 floor
        // avoids dividing by zero when base is 0.
        drawRect(Color(0xFF2E7D32), Offset(0f, h * 0.25f), Size(w * fraction.toFloat(), h * 0.5f))
        for ((nm, ok) in reaches) {
            val c = if (ok) Color(0xFF64B5F6) else Color(0xFFE53935)
            drawLine(c, Offset(xOf(nm), h * 0.15f), Offset(xOf(nm), h * 0.85f), strokeWidth = 3f)
        }
        // The base marker (blue) tracks `base` while dragging the whole bar; a second white
        // marker rides the hover point for feedback.
        val cursor = if (set) liveVal else base + liveVal
        drawLine(Color(0xFF90CAF9), Offset(xOf(base), 0f), Offset(xOf(base), h), strokeWidth = 3f)
        drawLine(Color(0xFFFFFFFF), Offset(xOf(clamp(cursor)), 0f), Offset(xOf(clamp(cursor)), h), strokeWidth = 3f)
    }
}
