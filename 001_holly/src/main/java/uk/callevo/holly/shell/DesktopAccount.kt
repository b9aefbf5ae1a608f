package uk.callevo.holly.shell

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Server public keys allowed to sign a pass. */
val PASS_KEYS: List<String> = listOf(
    "MCowBQYDK2VwAyEAIpS6s/JYzM2acIJ7KWTzRAFlGlg9WaG30YvVV7iON0c=",
)

private val AUTH_HOST = "https://auth.exampledev.example"
const val PASS_APP = "holly"
private val json = Json { ignoreUnknownKeys = true }

/**
 * Read a pass with nothing but the server's public key. Ed25519 verified against the pinned keys,
 * then the pass body checked for this app and for a real user account. Returns null for anything
 * else, including a forged pass.
 */
fun readPass(signed: SignedPass, keys: List<String> = PASS_KEYS, app: String = PASS_APP): Pass? {
    // One matching key is enough. A malformed key or signature counts as a failed check rather
    // than throwing, so the next key is still tried.
    val ok = keys.any { key ->
        runCatching {
            val pub = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
            val ver = Signature.getInstance("Ed25519")
            ver.initVerify(pub)
            // The signature covers the encoded pass text exactly as received, so it is checked
            // before anything is decoded.
            ver.update(signed.pass.toByteArray(Charsets.US_ASCII))
            ver.verify(Base64.getUrlDecoder().decode(signed.sig))
        }.getOrDefault(false)
    }
    if (!ok) return null
    val doc = runCatching {
        // Text that decodes to valid JSON but not to an object is rejected as well.
        json.parseToJsonElement(String(Base64.getUrlDecoder().decode(signed.pass))) as? JsonObject
    }.getOrNull() ?: return null
    fun s(k: String) = (doc[k] as? JsonPrimitive)?.contentOrNull
    // A missing or non-integer v fails this check, as does a pass issued for another app.
    if (!(doc["v"] as? JsonPrimitive)?.intOrNull.let { it == 1 } || s("app") != app) return null
    // A blank user id is treated the same as a missing one.
    val user = s("user")?.takeIf { it.isNotBlank() } ?: return null
    // Feature entries that are nested values or JSON null are dropped, and duplicates collapse in
    // the set.
    return Pass(
        user = user,
        name = s("name"),
        email = s("email"),
        app = app,
        features = (doc["features"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet(),
        issuedAt = s("issuedAt") ?: "",
    )
}

/** Where the signed-in session persists, in the shared folder under the user's home. */
fun accountFile(home: File = File(System.getProperty("user.home"))) =
    File(home, ".exampledev/holly/account.json")

/** The stored token must look like an account token (mm_); anything else is rejected, likewise any doc without a full pass. */
internal fun readStored(file: File): Stored? {
    // A missing or unreadable file, or malformed JSON, yields null instead of throwing.
    val doc = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull() ?: return null
    fun s(k: String) = (doc[k] as? JsonPrimitive)?.contentOrNull
    val token = s("token")?.takeIf { it.startsWith("mm_") } ?: return null
    val pass = s("pass") ?: return null
    val sig = s("sig") ?: return null
    return Stored(token, SignedPass(pass, sig))
}

/** Open a URL in the system browser via Desktop, with an xdg-open fallback. */
internal fun openInBrowser(url: String) {
    // Both checks are needed because browse throws where the BROWSE action is unsupported.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    } else {
        // The launched process is not waited on.
        ProcessBuilder("xdg-open", url).start()
    }
}
