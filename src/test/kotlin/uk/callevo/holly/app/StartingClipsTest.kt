/*
 * Starts an engine on a free local port over a temporary media tree that holds PNGs in two
 * folders, then connects an EngineClient and lets startWithRandomClips pick and play clips from a
 * seeded Random. The test waits until two sources are playing. It then checks that their paths
 * start with different top-level folders and that both report loaded. The scope and the media
 * folder are torn down in finally, which runs inside the engine's use block, so the engine is
 * closed last.
 */
package uk.callevo.holly.app

import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.engine.startEngine
import uk.callevo.holly.net.EngineClient

class StartingClipsTest {
    @Test
    fun twoClipsFromDifferentCollectionsLoadAndPlay() {
        val media = Files.createTempDirectory("holly-media").toFile()
        for (path in listOf("a/one.png", "a/two.png", "b/three.png")) {
            File(media, path).parentFile.mkdirs()
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(media, path))
        }
        // Binding port 0 and closing the socket at once gives a port number that was free a moment
        // ago, for the engine to listen on.
        val port = ServerSocket(0).use { it.localPort }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        startEngine(port, media).use {
            try {
                val client = EngineClient(scope, "127.0.0.1", port)
                scope.launch { client.run() }
                runBlocking {
                    // The loop polls every 20 ms, and the 15-second timeout turns a hang into a
                    // failure.
                    withTimeout(15_000) {
                        startWithRandomClips(client, Random(7))
                        while (client.sources.value.count { it.playing } < 2) delay(20)
                    }
                }
                val (first, second) = client.sources.value
                // substringBefore('/') takes the collection folder, for example "a" from
                // "a/one.png". Since "b" holds only one file, one of the two clips must be
                // "b/three.png".
                assertNotEquals(first.path!!.substringBefore('/'), second.path!!.substringBefore('/'))
                assertEquals(listOf(true, true), listOf(first.loaded, second.loaded))
            } finally {
                scope.cancel()
                media.deleteRecursively()
            }
        }
    }
}
