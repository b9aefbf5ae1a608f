package uk.callevo.holly

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.awt.MouseInfo
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import kotlin.jvm.internal.Ref

/**
 * One gesture of an `awaitEachGesture` block. A second press within the double-tap
 * timeout of the one in [lastDown] calls [onDoubleClick]; otherwise the [window]
 * follows the mouse until the button is released.
 */
suspend fun AwaitPointerEventScope.dragWindow(
    lastDown: Ref.LongRef,
    onDoubleClick: () -> Unit,
    window: Window,
) {
    val down = awaitFirstDown()
    // lastDown starts at 0 or is reset to 0, so the gap is large and the first press never counts
    // as a double click.
    if (down.uptimeMillis - lastDown.element < viewConfiguration.doubleTapTimeoutMillis) {
        // Reset so a third quick press starts a new gesture instead of firing another double
        // click.
        lastDown.element = 0L
        onDoubleClick()
        return
    }
    lastDown.element = down.uptimeMillis
    val from = MouseInfo.getPointerInfo()?.location ?: return
    val origin = window.location
    val drag = object : MouseMotionAdapter() {
        override fun mouseDragged(e: MouseEvent) {
            val now = MouseInfo.getPointerInfo()?.location ?: return
            // Uses screen positions because the window moves under the pointer. For example,
            // origin (100,50), from (300,200) and now (310,190) give (110,40).
            window.setLocation(origin.x + now.x - from.x, origin.y + now.y - from.y)
        }
    }
    val release = object : MouseAdapter() {
        override fun mouseReleased(e: MouseEvent) {
            // Both listeners go on release, so each drag leaves none attached.
            window.removeMouseMotionListener(drag)
            window.removeMouseListener(this)
        }
    }
    window.addMouseListener(release)
    window.addMouseMotionListener(drag)
}
