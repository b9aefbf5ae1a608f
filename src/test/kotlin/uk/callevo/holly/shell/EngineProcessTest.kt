/*
 * Checks how EngineProcess finds, starts or attaches to the engine. A fake engine script at
 * engine/host/holly-engine writes its arguments to args.txt and exits with status 3. ensureRunning
 * therefore fails with that code, and the test can read the command line the script was given. It
 * also covers the messages when there is no engine, and attaching when something already listens
 * on the port.
 */
package uk.callevo.holly.shell

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class EngineProcessTest {
    private val repo = Files.createTempDirectory("holly-repo").toFile()

    @AfterTest
    fun cleanUp() {
        repo.deleteRecursively()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** An engine that writes down its arguments and leaves without listening. */
    private fun recordingEngine(): File =
        File(repo, "engine/host/holly-engine").apply {
            parentFile.mkdirs()
            // The script writes args.txt relative to its working directory. The test reads it from
            // repo, so the process must start in repo.
            writeText("#!/bin/sh\nprintf '%s\\n' \"\$@\" > args.txt\nexit 3\n")
            setExecutable(true)
        }

    @Test
    fun `the engine is spawned in the tree with the settings as arguments`() {
        recordingEngine()
        val port = freePort()
        val trimmed = EngineProcess(repo, port, mediaRoot = "/clips", presetDir = "/presets", audio = "room:9000", audioTrimMs = 12.5)
        // The engine exits before it listens, so ensureRunning throws with the exit code and the
        // port in the message.
        val e = assertFailsWith<IllegalStateException> { trimmed.ensureRunning() }
        assertEquals("engine exited with 3 before listening on $port", e.message)
        assertEquals(
            listOf("--port", "$port", "--child", "--no-output", "--media-root", "/clips", "--presets", "/presets",
                "--audio", "room:9000", "--audio-trim", "12.5"),
            File(repo, "args.txt").readLines(),
        )

        // A zero trim is not passed.
        assertFailsWith<IllegalStateException> { EngineProcess(repo, port, audio = "room:9000", audioTrimMs = 0.0).ensureRunning() }
        // Leaving out mediaRoot and presetDir drops their flags as well.
        assertEquals(listOf("--port", "$port", "--child", "--no-output", "--audio", "room:9000"), File(repo, "args.txt").readLines())
    }

    @Test
    fun `with no engine to run, the failure says where it was looked for`() {
        val port = freePort()
        val inTree = assertFailsWith<IllegalStateException> { EngineProcess(repo, port).ensureRunning() }
        assertEquals("no engine at ${File(repo, "engine/host/holly-engine").path} - build it with `bun run engine:build`", inTree.message)
        // A null repo counts as a packaged copy, which gets its own message.
        val packaged = assertFailsWith<IllegalStateException> { EngineProcess(null, port).ensureRunning() }
        assertEquals("this copy of Holly carries no engine - it was packaged without one (make -C engine/host bundle)", packaged.message)
    }

    @Test
    fun `an engine already on the port is attached to`() {
        // Any listener on the port counts as a running engine: ensureRunning reports ATTACHED and
        // alive is true, with nothing spawned.
        ServerSocket(0).use { running ->
            val engine = EngineProcess(repo, running.localPort)
            assertEquals(EngineProcess.Origin.ATTACHED, engine.ensureRunning())
            assertTrue(engine.alive)
        }
    }
}
