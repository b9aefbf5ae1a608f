/*
 * Runs EngineClient against a live engine started on a free local port and, in one case, against a
 * scripted transport. Every engine and temporary folder goes into closers, and the shared scope is
 * cancelled after each test, so neither client loops nor engines outlive the test. State is read
 * from the client's flows by polling with await, which fails with a named AssertionError after a
 * timeout. The cases cover the first snapshot, commands that come back as state, reconnecting
 * after a drop, and parsers that skip malformed frames.
 */
package uk.callevo.holly.net

import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.engine.startEngine

class EngineClientTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val closers = mutableListOf<AutoCloseable>()

    @AfterTest
    fun stop() {
        // Cancelling first stops the clients' run loops before the engines they talk to are
        // closed.
        scope.cancel()
        closers.forEach { it.close() }
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Checks ok every 20 ms. A timeout is turned into an AssertionError that names what was
     * awaited, instead of a bare cancellation.
     */
    private fun await(what: String, seconds: Long = 15, ok: () -> Boolean) = runBlocking {
        runCatching { withTimeout(seconds * 1000) { while (!ok()) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    private fun engine(port: Int, media: File? = null) = startEngine(port, media).also { closers += it }

    /**
     * Each client starts its run loop at once in the shared scope, so the tests only wait on its
     * state.
     */
    private fun client(port: Int, transport: EngineTransport = defaultEngineTransport()) =
        EngineClient(scope, "127.0.0.1", port, transport).also { scope.launch { it.run() } }

    @Test
    fun connectsTakesTheSnapshotAndAsksWhatTheEngineOffers() {
        val port = freePort()
        engine(port)
        val client = client(port)
        await("connected") { client.link.value.connected }
        val link = client.link.value
        // A first connection counts as session 1; the reconnect test expects 2 after one drop.
        assertEquals(1, link.session)
        assertTrue(link.can("clipLibrary"))
        assertTrue(client.rack.value.channels > 0)
        // The first snapshot's capabilities ask for the clip and LUT libraries.
        await("clip and LUT lists") { client.clips.value.listed && client.luts.value.listed }
    }

    @Test
    fun commandsRoundTripIntoState() {
        val media = Files.createTempDirectory("holly-media").toFile().also { closers += AutoCloseable { it.deleteRecursively() } }
        File(media, "a").mkdirs()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(media, "a/still.png"))
        val port = freePort()
        engine(port, media)
        val client = client(port)
        await("connected") { client.link.value.connected }

        val at = SlotAddress(0, 1)
        client.setSlot(at, "echo")
        await("the slot's effect") { client.rack.value.effectAt(at) == "echo" }

        // Values out of range are clamped before they leave; the engine's answer brings the text.
        client.setParam(at, "echo.feedback", 1.5)
        await("the engine's paramValue") { client.params.text(at, "echo.feedback") != null }
        // The value kept is 0.999, the clamped top of echo.feedback's range, not the 1.5 that was
        // asked for.
        assertEquals(0.999, client.params.value(at, "echo.feedback"))

        client.loadAndPlay(0, "a/still.png")
        await("the source playing") { client.sources.value.getOrNull(0)?.playing == true }
        val source = client.sources.value[0]
        assertEquals("a/still.png", source.path)
        assertTrue(source.loaded)
    }

    @Test
    fun aDroppedConnectionReconnects() {
        val port = freePort()
        val first = engine(port)
        val client = client(port)
        await("connected") { client.link.value.connected }
        // Closing the engine drops the socket. The client must then show itself disconnected, keep
        // an error and reset the rack to zero channels.
        first.close()
        await("the drop") { !client.link.value.connected }
        assertNotNull(client.link.value.lastError)
        assertEquals(0, client.rack.value.channels)
        // A new engine on the same port is picked up by the same client, with no restart, and
        // counts as a new session.
        engine(port)
        await("connected again") { client.link.value.connected }
        assertEquals(2, client.link.value.session)
    }

    /** Hands the client frames as written, and keeps what it sends. */
    private class Scripted(private val frames: List<String>) : EngineTransport {
        /**
         * The list is synchronized because sends come from the client's coroutines on Default
         * threads while the test thread reads it.
         */
        val sent: MutableList<String> = Collections.synchronizedList(mutableListOf())

        override suspend fun <T> connect(host: String, port: Int, block: suspend (EngineSession) -> T): T =
            block(object : EngineSession {
                // Each connect gets its own copy of the frames. Once they run out, receive
                // suspends until cancelled instead of returning, so the session stays open.
                private val left = ArrayDeque(frames)
                override suspend fun send(text: String) { sent += text }
                override suspend fun receive(): EngineFrame? =
                    left.removeFirstOrNull()?.let { EngineFrame.Text(it) } ?: awaitCancellation()
            })
    }

    @Test
    fun parsersPassOverBadInput() {
        val transport = Scripted(listOf(
            """{"event":"stateSnapshot","capabilities":{"clipLibrary":true}""",
            """{"event":"stateSnapshot","capabilities":{"clipLibrary":"yes"},"channels":2}""",
            """{"event":"presetList","presets":[{"name":"no id"},{"id":"p1","name":"one"}],"current":""}""",
            """{"event":"error","what":"noThumb","detail":"a/none.mp4"}""",
        ))
        // Port 0 is never dialled, since the scripted transport ignores host and port.
        val client = client(0, transport)
        // The malformed first frame is dropped and the session reads on.
        await("the snapshot") { client.link.value.connected }
        // The second snapshot is taken even though one capability is the string "yes". Channels
        // read 2, and the capability that is not a boolean is left out.
        assertEquals(2, client.rack.value.channels)
        assertTrue(client.link.value.capabilities.isEmpty())
        await("the preset list") { client.library.value.presets.isNotEmpty() }
        // The preset with no id is dropped, and an empty current name reads as no preset.
        assertEquals(listOf(PresetEntry("p1", "one")), client.library.value.presets)
        assertEquals(null, client.library.value.preset)
        await("the noThumb mark") { "a/none.mp4" in client.clips.value.noThumb }
        // A clip marked as having no thumbnail is never asked for again.
        client.requestThumb("a/none.mp4")
        client.requestThumb("a/some.mp4")
        // Waiting until the allowed thumb has been asked for gives the client time to have sent
        // the other request, so the check below does not pass just by running early.
        await("the other thumb asked") { transport.sent.any { "a/some.mp4" in it } }
        assertTrue(transport.sent.none { "a/none.mp4" in it })
    }
}
