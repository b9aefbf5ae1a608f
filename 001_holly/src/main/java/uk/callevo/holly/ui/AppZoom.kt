package uk.callevo.holly.ui

import androidx.compose.runtime.mutableFloatStateOf

// The display-scale system: `factor` is the detected scale times the user's
// zoom, which is always one of STEPS' range and is persisted via `save`.
class AppZoom(
    val detected: Float,
    val detectedFrom: String?,
    initial: Float,
    private val save: (Float) -> Unit,
) {
    /**
     * A persisted value outside the STEPS range is clamped on load.
     */
    var zoom by mutableFloatStateOf(initial.coerceIn(STEPS.first(), STEPS.last()))
        private set

    val factor get() = detected * zoom

    fun set(z: Float) {
        zoom = z.coerceIn(STEPS.first(), STEPS.last())
        save(zoom)
    }

    fun step(by: Int) {
        // Tolerance absorbs float drift. A zoom between steps counts as the next step up: from
        // 0.85, step(-1) gives 0.80.
        val i = STEPS.indexOfFirst { it >= zoom - 0.001f }.let { if (it < 0) STEPS.lastIndex else it }
        set(STEPS[(i + by).coerceIn(0, STEPS.lastIndex)])
    }

    companion object {
        val STEPS = listOf(0.67f, 0.75f, 0.80f, 0.90f, 1.00f, 1.10f, 1.25f, 1.50f, 1.75f, 2.00f)
    }
}
