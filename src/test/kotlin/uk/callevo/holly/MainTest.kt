package uk.callevo.holly

import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.engine.startEngine
import uk.callevo.holly.shell.EngineProcess
import uk.callevo.holly.shell.FileUiStore
import uk.callevo.holly.shell.RoomListener

class MainTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val media = Files.createTempDirectory("holly-media").toFile()
    private val store = FileUiStore(File(media.parentFile, "${media.name}.properties")).also { it.put("media.root", media.path) }
    private val rooms = RoomListener(scope, ServerSocket(0).use { it.localPort })

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        System.clearProperty("holly.repo")
        media.deleteRecursively()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `the start says how the engine came up, spawned, attached or missing`() {
        // No engine tree and nothing on the port: the status gives the reason.
        val missing = startInstrument(store, scope, "127.0.0.1", freePort(), rooms)
        assertTrue(missing.engineStatus.startsWith("no engine: "), missing.engineStatus)

        System.setProperty("holly.repo", "stubs")
        val spawned = startInstrument(store, scope, "127.0.0.1", freePort(), rooms)
        try {
            assertEquals(EngineProcess.Origin.SPAWNED, spawned.engine?.origin)
            assertEquals("engine started by this app (pid ${spawned.engine?.pid})", spawned.engineStatus)
        } finally {
            spawned.engine?.stop()
        }

        val port = freePort()
        startEngine(port).use {
            val attached = startInstrument(store, scope, "127.0.0.1", port, rooms)
            assertEquals("engine was already running", attached.engineStatus)
        }
        // A remote host gets no engine from this app.
        assertEquals("joined to 10.0.0.9:9997", engineStatusOf(null, "10.0.0.9", 9997))
    }

    @Test
    fun `at start two random clips from different collections load and play`() {
        for (path in listOf("a/one.png", "a/two.png", "b/three.png")) {
            File(media, path).parentFile.mkdirs()
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(media, path))
        }
        val port = freePort()
        startEngine(port, media).use {
            val client = startInstrument(store, scope, "127.0.0.1", port, rooms).app.client
            runBlocking { withTimeout(15_000) { while (client.sources.value.count { it.playing } < 2) delay(20) } }
            val (first, second) = client.sources.value
            assertNotEquals(first.path!!.substringBefore('/'), second.path!!.substringBefore('/'))
        }
    }
}
