/*
 * Drives DesktopAccount's device sign-in against a fake HTTP service that answers by the path
 * after "/api/". Sign-in asks for a device code, shows it and opens the verification address, then
 * polls for a token until it is approved. It then fetches a signed pass, sending the token as
 * bearer, checks the pass against the public keys it was given, and stores token and pass in
 * account.json. A refused or unverifiable pass leaves no file and a problem message; renew keeps
 * the pass when offline and forgets everything on a 401.
 */
package uk.callevo.holly.shell

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopAccountTest {
    private val key = TestKey()
    /**
     * A separate job lets the renew test join every coroutine the account launched.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job)
    private val dir = Files.createTempDirectory("holly-account").toFile()
    private val file = File(dir, "account.json")

    @AfterTest
    fun cleanUp() {
        job.cancel()
        dir.deleteRecursively()
    }

    /** The sign-in service as the test answers it, by the path asked for. */
    private fun service(answer: (path: String, bearer: String?) -> Pair<Int, String>) = object : PassHttp {
        override suspend fun post(url: String, body: String, bearer: String?) =
            answer(url.substringAfter("/api/"), bearer)
    }

    private val device = 200 to """{"device_code":"dev1","user_code":"ABC","verification_uri":"https://x/device","interval":1}"""

    /**
     * first(until) returns the first state that matches, the current value included, and gives up
     * after 10 s.
     */
    private fun <T> StateFlow<T>.await(until: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(until) } }

    @Test
    fun `the device code is shown while pending, and an approved code is kept with its pass`() {
        val polls = AtomicInteger()
        val opened = mutableListOf<String>()
        val signed = key.pass()
        val http = service { path, bearer ->
            when (path) {
                "cli/device" -> device
                "cli/token" ->
                    if (polls.incrementAndGet() < 2) 400 to """{"error":"authorization_pending"}"""
                    else 200 to """{"access_token":"mm_tok"}"""
                "pass" -> if (bearer == "mm_tok") 200 to """{"pass":"${signed.pass}","sig":"${signed.sig}"}""" else 401 to "{}"
                else -> 404 to ""
            }
        }
        val account = DesktopAccount(scope, file, http, listOf(key.public), open = { opened += it }, clientName = "test")
        account.signIn()
        // The device code is visible while signingIn is set. The pass appears only once signingIn
        // has been cleared.
        assertEquals(SignIn("ABC", "https://x/device"), account.state.await { it.signingIn != null }.signingIn)
        val done = account.state.await { it.pass != null && it.signingIn == null }
        assertEquals("u1", done.pass?.user)
        assertNull(done.problem)
        assertEquals(listOf("https://x/device"), opened)
        assertEquals(2, polls.get())
        // The stored file keeps the access token with the pass, for renew to use later.
        assertEquals("mm_tok", readStored(file)?.token)
    }

    @Test
    fun `a refused pass, or one the pinned keys cannot verify, leaves the account signed out`() {
        val foreign = key.pass()
        for ((keys, pass, said) in listOf(
            Triple(listOf(key.public), 403 to """{"error_description":"no pass for this account"}""", "no pass for this account"),
            Triple(PASS_KEYS, 200 to """{"pass":"${foreign.pass}","sig":"${foreign.sig}"}""", "the pass is not one this build can verify"),
        )) {
            val http = service { path, _ ->
                when (path) {
                    "cli/device" -> device
                    "cli/token" -> 200 to """{"access_token":"mm_tok"}"""
                    else -> pass
                }
            }
            val account = DesktopAccount(scope, file, http, keys, open = {}, clientName = "test")
            account.signIn()
            val end = account.state.await { it.problem != null && it.signingIn == null }
            assertEquals("Not signed in: $said", end.problem)
            assertNull(end.pass)
            // Both cases share file, and neither may leave it behind.
            assertFalse(file.exists())
        }
    }

    @Test
    fun `renew keeps the pass when offline and forgets the account on a 401`() {
        val signed = key.pass()
        // The account reads the stored file when it is built, so a pass is already set before any
        // request.
        file.writeText("""{"token":"mm_old","pass":"${signed.pass}","sig":"${signed.sig}"}""")
        // answer is a var so that one service can go from offline to withdrawn between the two
        // renews.
        var answer: () -> Pair<Int, String> = { throw IOException("offline") }
        val account = DesktopAccount(scope, file, service { _, _ -> answer() }, listOf(key.public), open = {}, clientName = "test")
        assertNotNull(account.state.value.pass)

        // renew launches its work in scope, and joining the job's children waits for that work to
        // finish.
        fun renewed() = runBlocking { account.renew(); job.children.toList().joinAll() }
        renewed()
        assertNotNull(account.state.value.pass)
        assertTrue(file.exists())

        answer = { 401 to """{"error":"revoked"}""" }
        renewed()
        // A 401 resets the state to a bare AccountState that holds only the problem.
        assertEquals(AccountState(problem = "This app's sign-in was withdrawn - sign in again."), account.state.value)
        assertFalse(file.exists())
    }
}
