/*
 * Checks readPass against passes signed by a test key, and readStored against stored account
 * files. A pass is accepted only with a signature over its exact body from one of the keys given,
 * for this app, and with a non-blank user. When no keys are given, readPass uses PASS_KEYS, which
 * does not hold the test key. readStored needs a JSON object with a token like "mm_x", not
 * "tok_x", plus a pass and a signature.
 */
package uk.callevo.holly.shell

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PassTest {
    private val key = TestKey()

    @Test
    fun `a pass signed by a key handed in reads, and the pinned keys refuse it`() {
        val signed = key.pass()
        val pass = assertNotNull(readPass(signed, keys = listOf(key.public)))
        assertEquals("u1", pass.user)
        // The body's features ["live","live",null,["x"]] read as just {"live"}: duplicates merge,
        // and null and the nested list are dropped.
        assertEquals(setOf("live"), pass.features)
        // The app's own check knows only PASS_KEYS.
        assertNull(readPass(signed))
    }

    @Test
    fun `forged, foreign-app and blank-user passes are refused`() {
        val keys = listOf(key.public)
        val good = key.pass()
        // forged keeps a good signature but swaps in a body that claims user "admin", so the
        // signature no longer matches the body.
        val forged = SignedPass(key.pass(user = "admin").pass, good.sig)
        val byAnother = TestKey().pass()
        assertNull(readPass(forged, keys), "signature of another body")
        assertNull(readPass(byAnother, keys), "signed by a key not handed in")
        assertNull(readPass(key.pass(app = "other"), keys), "another app")
        assertNull(readPass(key.pass(user = " "), keys), "blank user")
        assertNull(readPass(SignedPass(good.pass, "not base64!"), keys), "malformed signature")
        // "junk" in the key list is skipped, and the good key after it still verifies.
        assertNotNull(readPass(good, listOf("junk", key.public)), "a malformed key is skipped, not fatal")
    }

    @Test
    fun `readStored refuses missing, malformed, non-account tokens and incomplete docs`() {
        val dir = Files.createTempDirectory("holly-stored").toFile()
        fun doc(text: String) = File(dir, "a.json").apply { writeText(text) }
        val p = key.pass()
        assertNull(readStored(File(dir, "none.json")))
        assertNull(readStored(doc("{not json")))
        assertNull(readStored(doc("""["mm_x"]""")))
        assertNull(readStored(doc("""{"token":"tok_x","pass":"${p.pass}","sig":"${p.sig}"}""")))
        assertNull(readStored(doc("""{"token":"mm_x","pass":"${p.pass}"}""")))
        val stored = assertNotNull(readStored(doc("""{"token":"mm_x","pass":"${p.pass}","sig":"${p.sig}"}""")))
        assertEquals("mm_x", stored.token)
        assertEquals(p, stored.signed)
        dir.deleteRecursively()
    }
}
