package uk.callevo.holly.net

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 4 of 10 of the EngineClient class. It covers the connect and retry loop,
// the reset of engine state after a failure, a single engine session with its writer, reader and
// watchdog, and the routing of binary mirror frames. Other parts are declared elsewhere.
// Used here, declared in other parts:
//   fun nowMs(): Long
class EngineClient(
    private val host: String,
    private val port: Int,
    private val transport: EngineTransport,
) {

    // -- exposed state -------------------------------------------------------------------------

    private val _link = MutableStateFlow(LinkState())

    private val _rack = MutableStateFlow(RackState())

    private val _mix = MutableStateFlow(MixState())

    private val _sources = MutableStateFlow<List<SourceState>>(emptyList())

    private val _library = MutableStateFlow(LibraryState())

    /** Per-stream receivers for binary mirror frames. */
    private val mirrors = mutableMapOf<Int, MirrorReceiver>()

    private val _clips = MutableStateFlow(ClipLibraryState())

    private val _mod = MutableStateFlow(ModState())

    private val _jspaParams = MutableStateFlow<List<JspaParam>>(emptyList())

    private var jspaParamsAsked = -1

    private val _audioLink = MutableStateFlow<AudioLinkState?>(null)

    private val _audioInput = MutableStateFlow<AudioInputSettings?>(null)

    private val _follow = MutableStateFlow<List<ChannelFollow>>(emptyList())

    private val _texts = MutableStateFlow<Map<SlotAddress, String>>(emptyMap())

    private val _luts = MutableStateFlow(LutLibraryState())

    private val _midi = MutableStateFlow(MidiState())

    private val infoAsked = mutableSetOf<String>()

    private val thumbs = ClipThumbs()

    private val telemetry = LiveTelemetry()

    private val params = ParamValues()

    /** The current session's outbound queue; null while disconnected. */
    private var outbox: Channel<String>? = null

    /**
     * Connect and stay connected until the surrounding coroutine is cancelled, retrying with
     * capped backoff.
     */
    suspend fun run() {
        var backoff = 250L
        while (true) {
            try {
                transport.connect(host, port) { session ->
                    backoff = 250L
                    runSession(session)
                }
                // connect returning normally means the session ended from the engine side, which
                // is still a failure.
                fail("the engine closed the connection")
            } catch (e: CancellationException) {
                // Rethrow cancellation so cancelling run() ends the loop instead of being treated
                // as a failed connection and retried.
                throw e
            } catch (e: Throwable) {
                fail(e.message ?: e::class.simpleName ?: "could not connect")
            }
            delay(backoff)
            // Doubles up to a 4 s cap: 250, 500, 1000, 2000, 4000, 4000 ms.
            backoff = minOf(backoff * 2, 4_000L)
        }
    }

    private fun fail(reason: String) {
        // With no outbox, nothing sent while disconnected is queued.
        outbox = null
        telemetry.reset()
        clearEngineState()
        _link.update { it.copy(connected = false, error = reason) }
    }

    /**
     * Drop every piece of view state read from the engine, so none survives into the next
     * connection. The session number is left alone — callers bump it separately.
     */
    private fun clearEngineState() {
        _rack.value = RackState()
        _mix.value = MixState()
        _clips.value = ClipLibraryState()
        _luts.value = LutLibraryState()
        infoAsked.clear()
        _midi.value = MidiState()
        _texts.value = emptyMap()
        _audioLink.value = null
        _audioInput.value = null
        telemetry.input(null)
        _follow.value = emptyList()
        thumbs.reset()
        _mod.value = ModState()
        jspaParamsAsked = -1
        _jspaParams.value = emptyList()
        _library.value = LibraryState()
        _sources.value = emptyList()
        params.reset()
        mirrors.values.forEach { it.reset() }
    }

    private suspend fun runSession(session: EngineSession) = coroutineScope {
        // Start each connection from a clean slate and count it.
        clearEngineState()
        // Replaces the whole LinkState, so any earlier error is cleared while the session count
        // goes up by one.
        _link.update { LinkState(connected = false, session = it.session + 1) }

        // Unlimited capacity means trySend does not fail for lack of room while the channel is
        // open.
        val queue = Channel<String>(Channel.UNLIMITED)
        outbox = queue
        val writer = launch { for (frame in queue) session.send(frame) }

        // State is pulled: ask for a snapshot right away.
        queue.trySend("""{"event":"snapshot"}""")

        var lastHeard = nowMs()
        val reader = launch {
            // A null from receive means the stream has ended. lastHeard moves only after a frame
            // has been handled.
            while (true) session.receive { onFrame(it); lastHeard = nowMs() } ?: break
        }

        // If nothing is heard from the engine for too long, stop the reader so the session ends.
        val watchdog = launch {
            while (true) {
                delay(WATCHDOG_POLL_MS)
                if (nowMs() - lastHeard > WATCHDOG_SILENCE_MS) {
                    // Cancelling the reader lets reader.join return, which ends the session.
                    reader.cancel()
                    queue.trySend(Command.snapshot())
                    return@launch
                }
            }
        }

        try {
            reader.join()
        } finally {
            watchdog.cancel()
            reader.cancel()
            // Cleared before the writer stops, so nothing more is queued for this session.
            outbox = null
            writer.cancel()
        }
    }

    /** Binary frames arrive here: a mirror frame → its stream's receiver. */
    private fun onBinary(bytes: ByteArray) {
        val header = parseMirrorHeader(bytes) ?: return
        // Frames without a valid header or with no receiver for their stream are dropped.
        mirrors[header.stream]?.offer(bytes)
    }

}
