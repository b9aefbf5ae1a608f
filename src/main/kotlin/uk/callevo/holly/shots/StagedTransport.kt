package uk.callevo.holly.shots

import uk.callevo.holly.net.EngineFrame
import uk.callevo.holly.net.EngineSession
import uk.callevo.holly.net.EngineTransport

/**
 * Wraps a transport and rewrites each session's state snapshot to force-enable the staged capabilities, queuing
 * the staged frames to be replayed right after it. Source frames for pinned channels are dropped from the live
 * stream.
 */
internal class StagedTransport(
    private val inner: EngineTransport,
) : EngineTransport {
    @Volatile var caps: List<String> = emptyList()

    @Volatile var frames: List<String> = emptyList()

    /** Channels whose source frames are dropped. */
    @Volatile var pinned: Set<Int> = emptySet()

    private val pending = ArrayDeque<String>()

    fun stage(
        capabilities: List<String>,
        frames: List<String>,
        channels: Set<Int>,
    ) {
        caps = capabilities
        this.frames = frames
        pinned = channels
    }

    override suspend fun <T> connect(
        host: String,
        port: Int,
        block: suspend (EngineSession) -> T,
    ): T =
        inner.connect(host, port) { session ->
            block(object : EngineSession {
                override suspend fun send(text: String) = session.send(text)

                override suspend fun receive(): EngineFrame? {
                    while (true) {
                        // Staged frames queued by an earlier snapshot are returned one at a time
                        // before the session is read again.
                        pending.removeFirstOrNull()?.let { return EngineFrame.Text(it) }
                        val frame = session.receive() ?: return null
                        if (frame !is EngineFrame.Text) return frame
                        val text = frame.text
                        // Snapshots are rewritten only while frames are staged; with no frames,
                        // staged capabilities are not applied either.
                        if (text.startsWith("{\"event\":\"stateSnapshot\"") && frames.isNotEmpty()) {
                            pending.addAll(frames)
                            // Each staged capability is switched on in the snapshot, or added when absent.
                            val decorated =
                                caps.fold(text) { acc, cap ->
                                    if (acc.contains("\"$cap\":false")) {
                                        // Matches only the compact form with no space after the
                                        // colon.
                                        acc.replace("\"$cap\":false", "\"$cap\":true")
                                    } else {
                                        // If the snapshot has no literal "capabilities":{ then
                                        // nothing is added for this capability.
                                        acc.replace("\"capabilities\":{", "\"capabilities\":{\"$cap\":true,")
                                    }
                                }
                            return EngineFrame.Text(decorated)
                        }
                        // Channel matching is textual, so a source frame is dropped only when it
                        // contains exactly "at":{"channel":N}.
                        if (
                            text.startsWith("{\"event\":\"source\"") &&
                            pinned.any { text.contains("\"at\":{\"channel\":$it}") }
                        ) {
                            continue
                        }
                        return frame
                    }
                }
            })
        }
}
