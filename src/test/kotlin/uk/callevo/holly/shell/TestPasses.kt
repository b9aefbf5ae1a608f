/*
 * Makes Ed25519 key pairs and signed passes for the shell tests. The body is base64url-encoded
 * without padding, and the signature covers the ASCII bytes of that encoded text, not the raw
 * JSON.
 */
package uk.callevo.holly.shell

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** A key of the test's own: passes it signs verify only when the test hands its public half in. */
internal class TestKey {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The public half in standard base64 of its X.509 encoding, the form that readPass and
     * DesktopAccount take as a key.
     */
    val public: String = Base64.getEncoder().encodeToString(pair.public.encoded)

    fun sign(body: String): SignedPass {
        val pass = Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray())
        val s = Signature.getInstance("Ed25519").apply { initSign(pair.private); update(pass.toByteArray(Charsets.US_ASCII)) }
        return SignedPass(pass, Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign()))
    }

    fun pass(user: String = "u1", app: String = "holly") =
        sign("""{"v":1,"app":"$app","user":"$user","name":"Ann","features":["live","live",null,["x"]],"issuedAt":"2025-01-01"}""")
}
