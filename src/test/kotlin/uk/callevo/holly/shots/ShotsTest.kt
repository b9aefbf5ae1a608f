/*
 * Runs the screenshot program as a separate JVM for two named shots, then checks that it exits
 * with 0 and writes exactly one PNG per name under build/shots in its working directory.
 */
package uk.callevo.holly.shots

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShotsTest {
    @Test
    fun twoNamedShotsWriteTheirFiles() {
        val dir = Files.createTempDirectory("shots").toFile()
        // The class path is the compiled classes plus the entries listed in target/classpath.txt;
        // each entry is made absolute below because the child runs in the temporary directory.
        val classpath = "target/classes" + File.pathSeparator + File("target/classpath.txt").readText().trim()
        val run = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Dholly.repo=" + File("stubs").absolutePath,
            "-cp", classpath.split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath },
            "uk.callevo.holly.shots.ShotsKt", "rack", "sign-in",
        ).directory(dir).redirectErrorStream(true).start()
        // Errors are merged into this stream, which is read to its end before waiting, so a
        // non-zero exit shows the program's own output as the failure message.
        val said = run.inputStream.bufferedReader().readText()
        assertTrue(run.waitFor(5, TimeUnit.MINUTES))
        assertEquals(0, run.exitValue(), said)
        assertEquals(listOf("rack.png", "sign-in.png"), File(dir, "build/shots").list()!!.sorted())
        assertTrue(File(dir, "build/shots/rack.png").length() > 10_000)
    }
}
