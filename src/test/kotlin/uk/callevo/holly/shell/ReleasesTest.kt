/*
 * Checks Releases.decide across the installed build, the manifest and the platform, and
 * DesktopUpdater.check against a local HTTP server. The "bad" asset has no byte count and a file
 * path that leaves its folder, so it is never offered.
 */
package uk.callevo.holly.shell

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ReleasesTest {
    private val manifest = Releases.parse(
        """{"build":7,"name":"0.7","assets":{"linux-x64":{"sha256":"ab","bytes":5,"file":"h.tar.gz"},"bad":{"sha256":"cd","file":"../x"}}}""",
    )

    @Test
    fun `decide answers each state`() {
        // With no manifest the answer is a failure, whatever build is installed; with no installed
        // build it is Unknown.
        assertEquals(Releases.State.Failed("no release published"), Releases.decide(6, null, "linux-x64"))
        assertEquals(Releases.State.Unknown, Releases.decide(null, manifest, "linux-x64"))
        // When the installed build equals the manifest's build the answer is Current, even with no
        // platform.
        assertEquals(Releases.State.Current(7), Releases.decide(7, manifest, null))
        assertEquals(Releases.State.NotForThisMachine(7), Releases.decide(6, manifest, null))
        // A newer build with no usable asset for this platform is NotForThisMachine.
        assertEquals(Releases.State.NotForThisMachine(7), Releases.decide(6, manifest, "bad"))
        assertEquals(
            Releases.State.Available(7, "0.7", "linux-x64", "ab", 5, "h.tar.gz"),
            Releases.decide(6, manifest, "linux-x64"),
        )
    }

    @Test
    fun `the updater checks the site's dist manifest`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/site/dist") { ex ->
            val body = """{"build":6,"assets":{}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The base "…/site/" reaches the "/site/dist" context and reads build 6. The base
            // "…/none" matches no context, so the server answers 404.
            assertEquals(Releases.State.Current(6), runBlocking { DesktopUpdater(base = "$base/site/", installed = 6).check() })
            assertEquals(Releases.State.Failed("the site answered 404"), runBlocking { DesktopUpdater(base = "$base/none", installed = 6).check() })
        } finally {
            server.stop(0)
        }
    }
}
