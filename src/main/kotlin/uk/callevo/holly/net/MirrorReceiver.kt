package uk.callevo.holly.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * Decodes mirror preview frames off the main thread. [offer] only enqueues the raw binary frame; a
 * worker validates the header, decodes the image and publishes the latest ImageBitmap.
 */
class MirrorReceiver(scope: CoroutineScope) {
    var image by mutableStateOf<ImageBitmap?>(null)
        private set

    // Perf instrumentation.
    var frames by mutableIntStateOf(0)
        private set
    var dropped by mutableLongStateOf(0)
        private set
    var lastBytes by mutableIntStateOf(0)
        private set
    var lastDecodeMicros by mutableLongStateOf(0)
        private set

    /**
     * Conflated: a frame offered while the worker is busy replaces the pending one, so offer never
     * blocks and only the newest frame is decoded.
     */
    private val inbox = Channel<ByteArray>(Channel.CONFLATED)
    private var lastCounter = -1L
    // Counts resets, so a frame whose decode spans one is dropped; both sides hold the lock.
    private val lock = Any()
    @Volatile private var resets = 0

    init {
        scope.launch(Dispatchers.Default) {
            for (frame in inbox) {
                // A frame with a bad header or a failed decode is skipped without touching the
                // counters or the image.
                val header = parseMirrorHeader(frame) ?: continue
                val resetsBefore = resets
                val started = TimeSource.Monotonic.markNow()
                val bitmap = decodeImage(frame, MIRROR_HEADER_BYTES) ?: continue
                lastDecodeMicros = started.elapsedNow().inWholeMicroseconds
                val counter = header.counter
                synchronized(lock) {
                    if (resets != resetsBefore) return@synchronized
                    // The first frame after start or reset only sets lastCounter. Frames replaced in
                    // the inbox also show up as counter gaps.
                    if (lastCounter >= 0) {
                        // Count missed frames from the producer-counter gap. The gap is taken mod 2^32
                        // so a counter wrap isn't read as a huge drop, and implausible gaps are ignored.
                        val gap = (counter - lastCounter - 1) and 0xFFFFFFFFL
                        if (gap < 1_000_000L) dropped += gap
                    }
                    lastCounter = counter
                    lastBytes = frame.size - MIRROR_HEADER_BYTES
                    frames++
                    image = bitmap
                }
            }
        }
    }

    fun offer(frame: ByteArray) {
        inbox.trySend(frame)
    }

    /** Forgets the last frame counter and clears the image. */
    fun reset() {
        synchronized(lock) {
            resets++
            // With -1, the next frame counts no gap against the counter from before the reset.
            lastCounter = -1
            image = null
        }
    }
}
