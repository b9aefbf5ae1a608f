package uk.callevo.holly.net

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.io.encoding.Base64
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Thumbnails for clips, keyed by media path, with a bounded window of outstanding
 * requests.
 *
 * The request window is one whole-snapshot [kotlinx.coroutines.flow.MutableStateFlow]
 * updated by compare-and-set; the per-path image *cells* are one `mutableStateOf` each
 * so each reader recomposes alone.
 */
class ClipThumbs {

    /** A cell per path. UI reads only its own; a flip recomposes that cell and no other. */
    private val images = mutableMapOf<String, MutableState<ImageBitmap?>>()

    /** The request window: what was asked for, what waits, and what is in flight. */
    private val window = MutableStateFlow(Window())

    private fun cell(path: String) = images.getOrPut(path) { mutableStateOf(null) }

    fun image(path: String): ImageBitmap? = cell(path).value

    /**
     * Registers interest in [want] and returns every path due a fetch now, marking them
     * in-flight. [answered] releases its in-flight slot.
     *
     * The whole decision is one compare-and-set loop, so concurrent callers neither
     * double-fetch nor strand a path.
     */
    internal fun ask(want: String? = null, answered: String? = null): List<String> {
        // Each pass rebuilds the whole window from one snapshot, so a lost compare-and-set just
        // retries from fresh state.
        while (true) {
            val was = window.value
            var asked = was.asked
            var waiting = was.waiting
            var inFlight = was.inFlight

            // An answer for a path already released as lost leaves it waiting, so that path is
            // fetched again.
            answered?.let { inFlight = inFlight - it }

            // A lost request produces no event, only silence. A path that has not
            // answered within [LOST] is released and waits again.
            val lost = inFlight.filterValues { it.elapsedNow() > LOST }.keys
            if (lost.isNotEmpty()) {
                inFlight = inFlight - lost
                waiting = waiting + lost
            }

            // A path enters the queue only once until reset, however often it is wanted.
            if (want != null && want !in asked) {
                asked = asked + want
                waiting = waiting + want
            }
            // With 3 in flight and 5 waiting, fill is 1: one path is sent and 4 keep waiting.
            val fill = (WINDOW - inFlight.size).coerceAtLeast(0)
            // Paths go out oldest first, and lost paths rejoin at the back.
            val send = waiting.take(fill)
            waiting = waiting.drop(fill)
            val now = TimeSource.Monotonic.markNow()
            inFlight = inFlight + send.associateWith { now }

            // Only the winning caller returns `send`, so each path is handed out once per slot.
            if (window.compareAndSet(was, Window(asked, waiting, inFlight))) {
                return send
            }
        }
    }

    /**
     * Takes the host's payload for [path]. Undecodable payloads are ignored.
     */
    internal fun put(path: String, base64Jpeg: String) {
        val bytes = runCatching { Base64.decode(base64Jpeg) }.getOrNull() ?: return
        val image = decodeImage(bytes, 0) ?: return
        cell(path).value = image
    }

    /**
     * Cells are emptied but kept, so existing readers keep their state objects and see the null.
     */
    internal fun reset() {
        window.value = Window()
        images.values.forEach { it.value = null }
    }

    companion object {
        /** When an in-flight request counts as lost. */
        val LOST = 10.toDuration(DurationUnit.SECONDS)

        /** Most requests in flight at once. */
        const val WINDOW = 4
    }

    private data class Window(
        val asked: Set<String> = emptySet(),
        val waiting: List<String> = emptyList(),
        val inFlight: Map<String, TimeMark> = emptyMap(),
    )
}
