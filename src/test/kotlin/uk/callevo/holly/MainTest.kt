package uk.callevo.holly

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.JPanel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.engine.startEngine
import uk.callevo.holly.shell.EngineProcess
import uk.callevo.holly.shell.FileUiStore
import uk.callevo.holly.shell.RoomListener
import uk.callevo.holly.ui.LocalClipsFolder
import uk.callevo.holly.ui.Settings
import uk.callevo.holly.ui.shortPath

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

    @Test
    fun `the window size is saved once it settles, and not while maximized`() = runBlocking<Unit> {
        val file = File(media, "ui.properties")
        val window = WindowState(size = DpSize(1200.dp, 800.dp))
        val watching = launch(Dispatchers.Default) { watchWindowSize(window, FileUiStore(file)) }
        // Read as the next start reads it.
        fun saved() = FileUiStore(file).let { it.get("window.width") to it.get("window.height") }
        suspend fun awaitSaved(size: Pair<String, String>) = withTimeout(5_000) { while (saved() != size) delay(50) }
        awaitSaved("1200.0" to "800.0")
        Snapshot.withMutableSnapshot { window.size = DpSize(1400.dp, 900.dp) }
        awaitSaved("1400.0" to "900.0")
        Snapshot.withMutableSnapshot { window.placement = WindowPlacement.Maximized; window.size = DpSize(2560.dp, 1440.dp) }
        delay(1_000)
        assertEquals("1400.0" to "900.0", saved())
        watching.cancel()
    }

    @Test
    fun `mouse buttons 4 and 5 scroll sideways as Shift + wheel, one notch a press`() {
        val wheel = mutableListOf<MouseWheelEvent>()
        val passed = mutableListOf<MouseEvent>()
        val target = JPanel()
        target.addMouseWheelListener { wheel += it }
        target.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { passed += e }
            override fun mouseReleased(e: MouseEvent) { passed += e }
        })
        // As main installs it at start (not on macOS); it is private to Main.kt.
        Class.forName("uk.callevo.holly.MainKt").getDeclaredMethod("installSidewaysWheel")
            .apply { isAccessible = true }.invoke(null)
        // Headless AWT refuses to make an event of a fourth button, so these report the button they are.
        fun button(n: Int, id: Int) = object : MouseEvent(target, id, 0L, 0, 5, 6, 1, false) { override fun getButton() = n }
        val queue = Toolkit.getDefaultToolkit().systemEventQueue
        for (e in listOf(button(4, MouseEvent.MOUSE_PRESSED), button(4, MouseEvent.MOUSE_RELEASED), button(5, MouseEvent.MOUSE_PRESSED)))
            queue.postEvent(e)
        EventQueue.invokeAndWait {}
        assertEquals(listOf(-1, 1), wheel.map { it.wheelRotation })
        assertTrue(wheel.all { it.isShiftDown && it.scrollAmount == 3 && it.x == 5 && it.y == 6 })
        assertEquals(emptyList(), passed)
    }

    @Test
    fun `the probe prints one line after the given seconds and exits`() {
        val home = Files.createTempDirectory("holly-home").toFile()
        val classpath = "target/classes" + File.pathSeparator + File("target/classpath.txt").readText().trim()
        val run = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Djava.awt.headless=true", "-Duser.home=" + home.path,
            "-Dholly.repo=" + File("stubs").absolutePath, "-Dholly.join=127.0.0.1:${freePort()}",
            "-Dholly.probe.seconds=1",
            "-cp", classpath.split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath },
            "uk.callevo.holly.MainKt",
        ).redirectErrorStream(true).apply {
            // The desktop's scale, as GDK reports it, is detected at start.
            environment().apply { remove("HYPRLAND_INSTANCE_SIGNATURE"); remove("HOLLY_JOIN"); put("GDK_SCALE", "1.5") }
        }.start()
        try {
            val said = run.inputStream.bufferedReader().readLines()
            assertTrue(run.waitFor(1, TimeUnit.MINUTES))
            assertEquals(0, run.exitValue(), said.joinToString("\n"))
            assertTrue("holly: display scale x1.5 from GDK_SCALE" in said, said.joinToString("\n"))
            val probe = said.single { it.startsWith("PROBE ") }
            assertTrue(probe.startsWith("PROBE engine started by this app (pid ") && " connected=true build=stand-in " in probe, probe)
        } finally {
            run.destroyForcibly()
            home.deleteRecursively()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a picked clips folder is remembered and the engine this app started restarts on it`() {
        val picked = Files.createTempDirectory("holly-picked").toFile()
        File(picked, "b").mkdirs()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(picked, "b/new.png"))
        System.setProperty("holly.repo", "stubs")
        // As in the program, the client runs on the UI thread.
        val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val port = freePort()
        val playing = mutableStateOf<Instrument?>(startInstrument(store, main, "127.0.0.1", port, rooms))
        val first = playing.value!!.engine!!
        val firstPid = first.pid!!
        // The OS picker answers with the folder.
        val folder = DesktopClipsFolder(store, main, playing, port) { picked.path }
        try {
            runComposeUiTest {
                setContent {
                    CompositionLocalProvider(LocalClipsFolder provides folder) { Settings(playing.value!!.app, "", null) }
                }
                onNodeWithText("Clips folder").performClick()
                waitUntil(timeoutMillis = 30_000) {
                    playing.value?.engine !== first &&
                        playing.value!!.app.client.clips.value.clips.any { it.path == "b/new.png" }
                }
                onNodeWithText(shortPath(picked.path)).assertExists()
            }
            assertEquals(picked.path, FileUiStore(File(media.parentFile, "${media.name}.properties")).get("media.root"))
            assertEquals(EngineProcess.Origin.SPAWNED, playing.value?.engine?.origin)
            assertFalse(ProcessHandle.of(firstPid).map { it.isAlive }.orElse(false))
        } finally {
            playing.value?.engine?.stop()
            first.stop()
            main.cancel()
            picked.deleteRecursively()
        }
    }
}
