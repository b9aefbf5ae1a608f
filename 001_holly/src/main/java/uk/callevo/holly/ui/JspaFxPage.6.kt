package uk.callevo.holly.ui

// Left out of the build: the rest of this fragment's RangeBar, on rangeMax, which exists nowhere.
// JspaFxPage.kt's RangeBar drags with RangeBarDragHandler and draws with rangeBar.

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
