package uk.callevo.holly.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The engine's output, kept in a bounded ring of lines.
 *
 * The lines are published as Compose state so a thread adding lines and the UI reading them stay
 * consistent; the ring itself is guarded by its own lock.
 */
class EngineLogBuffer(
    capacity: Int = 500,
    private val isOurs: () -> Boolean,
) : EngineLog {
    private val ring = LineRing(capacity)
    override var lines: List<String> by mutableStateOf(emptyList())
        private set

    /** Answered by [isOurs] each time it is read. */
    override val ours: Boolean get() = isOurs()

    fun add(line: String) {
        // lines is published inside the lock, so an earlier snapshot can never overwrite a later
        // add or clear.
        synchronized(ring) {
            ring.add(line)
            lines = ring.lines()
        }
    }

    override fun clear() {
        synchronized(ring) {
            ring.clear()
            lines = emptyList()
        }
    }
}
